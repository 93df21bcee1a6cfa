/*
 * Persists named byte and string values in record 1 of a device record store and guards them with
 * a checksum entry. In memory the values are a list of entries that are found or created by name,
 * and the typed getters and setters wrap that lookup. Loading reads entries until the stream
 * fails, then drops them all unless the stored entry named " " matches a checksum recomputed from
 * the loaded data. Saving first writes the "t" entry and the checksum, then serializes every entry
 * and adds or replaces the single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
  private String storeName;
  private Vector params;
  
  public SaveStore(String name, boolean load)
  {
    storeName = name;
    params = new Vector();
    if (load)
    {
      ByteArrayInputStream input;
      int i;
      try
      {
        // false means a missing store is not created; the exception path then returns and leaves
        // the list empty.
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        
        try
        {
          // The record bytes are held in memory, so the store can be closed before parsing; the
          // finally block closes it even when reading fails.
          input = new ByteArrayInputStream(store.getRecord(1));
        }
        finally
        {
          store.closeRecordStore();
        }
        i = 0;
      }
      catch (Exception e)
      {
        new StringBuffer().append("rms error: ").append(e).toString();
        return;
      }
      try
      {
        // entries are read one after another until reading throws
        for (;;)
        {
          new StoreParam(params, input);
          i++;
        }
      }
      catch (Exception e)
      {
        // The end of the data surfaces here as an exception; i counts the constructions completed
        // before it.
        GameMenu.logMessage(new StringBuffer().append("rms np err ").append(i).append(" ").append(e).toString());
      }
      new StringBuffer().append("params.size=").append(params.size()).toString();
      if (params.size() > 0)
      {
        try
        {
          // A missing " " entry makes getString throw, and that is handled the same way as a
          // mismatch.
          if (computeChecksum().equals(getString(" ")))
          {
            GameMenu.logMessage("crc ok");
            return;
          }
        }
        catch (Exception e) {}
        GameMenu.logMessage("crc error");
        // Any mismatch discards every loaded value, so callers then see an empty store.
        params.removeAllElements();
      }
    }
  }
  
  public final void save()
  {
    if (params.size() > 0)
    {
      // "t" is written before the checksum because computeChecksum seeds itself with this entry;
      // this order keeps the stored sum equal to what loading recomputes.
      setString("t", new StringBuffer().append("").append(Platform.getDeviceId()).toString());
      // Nothing is added when the list is empty, so an empty store saves an empty record with no
      // checksum.
      setString(" ", computeChecksum());
    }
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, true);
      
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      for (int i = 0; i < params.size(); i++)
      {
        StoreParam param = (StoreParam)params.elementAt(i);
        
        // name length, name, type, then either a byte or a length-prefixed string
        try
        {
          // Names and string values carry a single length byte (the count of the bytes that
          // follow), so longer values cannot round-trip.
          output.write((byte)param.name.length());
          output.write(param.name.getBytes());
          
          // Type 0 writes one value byte, and type 1 writes a length byte and the string bytes;
          // any other type writes only the name and the type.
          output.write(param.type);
          if (param.type == 0) {
            output.write(param.byteValue);
          } else if (param.type == 1)
          {
            output.write((byte)param.stringValue.getBytes().length);
            output.write(param.stringValue.getBytes());
          }
        }
        catch (IOException e) {}
      }
      output.flush();
      
      // A next ID of 1 means no record was ever added, so record 1 is created; otherwise the
      // existing record 1 is overwritten.
      if (store.getNextRecordID() == 1) {
        store.addRecord(output.toByteArray(), 0, output.size());
      } else {
        store.setRecord(1, output.toByteArray(), 0, output.size());
      }
      store.closeRecordStore();
      store = null;
      output.close();
      GameMenu.logMessage(new StringBuffer().append(storeName).append(" saved").toString());
    }
    catch (Exception e)
    {
      GameMenu.logMessage(new StringBuffer().append("error save rms ").append(e).toString());
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception e2) {}
      }
    }
  }
  
  public final void dispose()
  {
    try
    {
      params.removeAllElements();
      // After this, any other instance method fails with a NullPointerException on params.
      params = null;
    }
    catch (Exception e) {}
  }
  
  /**
   * Finds or creates the entry, so setting an existing name overwrites it rather than adding a
   * duplicate.
   */
  public final void setByte(String name, byte value)
  {
    StoreParam param;
    (param = findParam(name, true)).setByteValue(value);
  }
  
  public final void setLong(String name, long value)
  {
    // Longs are stored as decimal strings, which getLong parses back.
    setString(name, new StringBuffer().append("").append(value).toString());
  }
  
  public final void setString(String name, String value)
  {
    StoreParam param = findParam(name, true);
    // Forces string type, so a name once stored as a byte is saved as a string from then on.
    param.type = 1;
    param.stringValue = value;
  }
  
  public final void setBoolean(String name, boolean value)
  {
    StoreParam param = findParam(name, true);
    if (value) {
      // Stored as byte 1 or 0; getBoolean treats only 1 as true.
      param.setByteValue((byte)1);
    } else {
      param.setByteValue((byte)0);
    }
  }
  
  public final byte getByte(String name)
  {
    StoreParam param;
    // findParam returns null for an unknown name, so reading a name that was never set throws a
    // NullPointerException.
    param = findParam(name, false);
    return param.byteValue;
  }
  
  public final int getInt(String name)
  {
    int i;
    String str;
    // Throws NumberFormatException when the stored string is not an integer; getLong behaves the
    // same way.
    i = Integer.parseInt(str = getString(name));
    return i;
  }
  
  public final long getLong(String name)
  {
    long l;
    String str;
    l = Long.parseLong(str = getString(name));
    return l;
  }
  
  public final boolean getBoolean(String name)
  {
    byte b;
    if ((b = getByte(name)) == 1) {
      return true;
    }
    return false;
  }
  
  public final String getString(String name)
  {
    StoreParam param;
    param = findParam(name, false);
    return param.stringValue;
  }
  
  private StoreParam findParam(String name, boolean create)
  {
    // Linear search in insertion order; the first entry with an equal name wins.
    for (int i = 0; i < params.size(); i++)
    {
      StoreParam param;
      if ((param = (StoreParam)params.elementAt(i)).name.equals(name)) {
        return param;
      }
    }
    if (create)
    {
      StoreParam param = new StoreParam(name);
      params.addElement(param);
      return param;
    }
    return null;
  }
  
  public static String getSalt()
  {
    return "10101010101";
  }
  
  public static String getDeviceName()
  {
    try
    {
      // Loading the class first sends handsets without the Bluetooth API into the Throwable catch,
      // which returns "".
      Class.forName("javax.bluetooth.LocalDevice");
      String str;
      if ((str = LocalDevice.getLocalDevice().getFriendlyName()) == null) {
        str = "";
      }
      return str;
    }
    catch (Throwable e) {}
    return "";
  }
  
  /**
   * The handset's IMEI as digits only, from the vendor's system property (the platform name picks
   * which one), else the generic "IMEI" property; "" when none is set.
   */
  public static String loadSessionId()
  {
    String id = null;
    String platform;
    try
    {
      platform = System.getProperty("microedition.platform");
    }
    catch (Exception e)
    {
      platform = null;
    }
    if (platform != null)
    {
      try
      {
        if (platform.indexOf("Sony") >= 0) {
          id = System.getProperty("com.sonyericsson.imei");
        } else if (platform.indexOf("Samsung") >= 0) {
          id = System.getProperty("com.samsung.imei");
        } else if (platform.indexOf("Moto") >= 0) {
          id = System.getProperty("com.motorola.IMEI");
        } else if (platform.indexOf("Nokia") >= 0)
        {
          if ((id = System.getProperty("phone.imei")) == null) {
            id = System.getProperty("com.nokia.IMEI");
          }
          if (id == null) {
            id = System.getProperty("com.nokia.mid.imei");
          }
        } else if (platform.indexOf("Siemens") >= 0) {
          id = System.getProperty("com.siemens.imei");
        }
      }
      catch (Exception e)
      {
        id = null;
      }
    }
    // An empty vendor value is treated like a missing one and also falls back to the generic
    // property.
    if (id == null || id.equals(""))
    {
      try
      {
        id = System.getProperty("IMEI");
      }
      catch (Exception e)
      {
        id = null;
      }
    }
    if (id == null) {
      return "";
    }
    String digits = "";
    // Keeps digits only: "a1-2b3" becomes "123".
    for (int i = 0; i < id.length(); i++)
    {
      char c = id.charAt(i);
      if (c >= '0' && c <= '9') {
        digits = new StringBuffer().append(digits).append(c).toString();
      }
    }
    return digits;
  }
  
  private String getStoredTime()
  {
    try
    {
      return getString("t");
    }
    catch (Exception e) {}
    // Used when "t" is absent, since getString then throws.
    return " ";
  }
  
  private String computeChecksum()
  {
    String seed = new StringBuffer().append(getSalt()).append(getStoredTime()).toString();
    
    String data = "";
    for (int i = 0; i < params.size(); i++)
    {
      StoreParam param;
      // The checksum entry itself is skipped, so storing it does not change the sum.
      if (!(param = (StoreParam)params.elementAt(i)).name.equals(" ")) {
        data = new StringBuffer().append(data).append(StoreParam.serialize(param)).toString();
      }
    }
    byte[] seedBytes = seed.getBytes();
    byte[] dataBytes = data.getBytes();
    byte[] result = new byte[seedBytes.length];
    // the position wraps around the seed length, and every data byte adds to its position
    int i = 0;
    // With a 4-byte seed and 10 data bytes, the positions visited are 0,1,2,3,0,1,2,3,0,1, so
    // positions 0 and 1 each sum three terms and positions 2 and 3 sum two; byte additions wrap on
    // overflow.
    for (int j = 0; j < dataBytes.length; j++)
    {
      result[i] += ((byte)(seedBytes[i] + dataBytes[j] + i - j));
      i++;
      if (i == seedBytes.length) {
        i = 0;
      }
    }
    // The result has the seed's length and becomes a string in the default encoding, which is what
    // loading compares with the " " entry.
    return new String(result);
  }
}

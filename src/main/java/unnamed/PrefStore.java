/*
 * Maps string keys to TextEntry values in a Vector and persists them as record 1 of the named RMS
 * store. Loading reads entries until the stream runs out, then compares the entry under key " "
 * with computeKey, which mixes the device's IMEI digits and the saved "t" timestamp with every
 * other entry's value; on mismatch all entries are dropped. save refreshes "t" and " " before
 * writing, so a record whose values, timestamp or IMEI changed after saving is normally rejected.
 * Getters throw NotFoundException for absent keys; putters create entries on demand.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordStore;

//建立一个PrefStore对象，包括一个存储名和一组TextEntry项集合。
public final class PrefStore {

	private String storeName;
	private Vector entries;

	public PrefStore(String storeFileName, boolean load) {
		storeName = storeFileName;
		entries = new Vector();

		if (load) {
			ByteArrayInputStream bais = null;
			RecordStore rs = null;
			try {
				//尝试打开存在的记录存储
				rs = RecordStore.openRecordStore(storeName, false);
				//读取第1条记录的字节
				bais = new ByteArrayInputStream(rs.getRecord(1));
				//关闭记录存储
				rs.closeRecordStore();
			} catch (Exception e) {
				// A store that does not exist yet throws here, leaving the object with no entries.
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (Exception e2) {
					}
				}
				new StringBuffer().append("r err: ").append(e);
				return;
			}
			// Each TextEntry is built from the vector and the stream; end of data is only detected
			// when a construction throws, and that exception is discarded.
			try {
				//不断读取TextEntry项，直到流读完抛出异常
				for (;; new TextEntry(entries, bais)) {
				}
			} catch (Exception exception1) {
			}
			new StringBuffer().append("size=").append(entries.size());

			//校验存储的键，与重新计算的不一致时清空所有数据
			if (entries.size() > 0) {
				PrefStore prefstore = this;
				try {
					// The " " entry is left out of computeKey, so the key computed now equals the
					// one computed at save time before " " existed.
					if (prefstore.computeKey().equals(prefstore
							.getString(" "))) {
						return;
					}
				} catch (Exception exception2) {
				}
				prefstore.entries.removeAllElements();
			}
		}
	}

	public final void save() {
		if (entries.size() > 0) {
			PrefStore prefstore = this;
			// "t" is written first because computeKey reads it; the argument is evaluated before
			// putString, so on a first save " " does not yet exist while its value is computed.
			prefstore.putString("t", (new StringBuffer()).append(System.currentTimeMillis()).toString());
			prefstore.putString(" ", prefstore
			.computeKey());
		}

		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(storeName, true);
			// Per entry: one length byte, the key bytes, the type byte, then one value byte for
			// type 0 or a length byte plus the string's bytes for type 1; each length takes a
			// single byte.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i = 0; i < entries.size(); i++) {
				TextEntry textentry = (TextEntry) entries.elementAt(i);
				try {
					ByteArrayOutputStream bytearrayoutputstream = baos;
					TextEntry textentry1 = textentry;
					bytearrayoutputstream.write((byte) textentry1.text.length());
					bytearrayoutputstream.write(textentry1.text.getBytes());
					bytearrayoutputstream.write(textentry1.type);
					if (textentry1.type == 0)
						bytearrayoutputstream.write(textentry1.value);
					else if (textentry1.type == 1) {
						byte[] extraBytes = textentry1.extra.getBytes();
						bytearrayoutputstream.write((byte) extraBytes.length);
						bytearrayoutputstream.write(extraBytes);
					}
				} catch (IOException e1) {

				}
			}

			baos.flush();
			// getNextRecordID is 1 only while no record has ever been added, so the first save
			// adds record 1 and later saves overwrite it.
			if (rs.getNextRecordID() == 1)
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			else
				rs.setRecord(1, baos.toByteArray(), 0, baos.size());
			rs.closeRecordStore();
			baos.close();
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
	}

	public final void close() {
		try {
			entries.removeAllElements();
			entries = null;
		} catch (Exception e) {

		}
	}

	public final void putByte(String key, byte value) {
		TextEntry textentry;
		(textentry = findEntry(key, true)).setValue(value);
	}

	/**
	 * Longs are kept as strings and read back by parsing, so a non-numeric value makes getLong or
	 * getInt throw NumberFormatException.
	 */
	public final void putLong(String key, long value) {
		putString(key, String.valueOf(value));
	}

	/*
	***
	*提供一个以键-值对的形式存储驻留的数据的方法*
	***
	*/
	public final void putString(String key, String value) {
		//查找或新建key对应的TextEntry项，并存为字符串类型。
		TextEntry textentry;
		(textentry = findEntry(key, true)).type = 1;
		textentry.extra = value;
	}

	public final void putBool(String key, boolean value) {
		TextEntry textentry = findEntry(key, true);
		// Stored as byte 1 or 0; getBool treats only 1 as true.
		if (value)
			textentry.setValue((byte) 1);
		else
			textentry.setValue((byte) 0);
	}

	public final byte getByte(String key) throws NotFoundException {
		TextEntry textentry;
		if ((textentry = findEntry(key, false)) == null)
			throw new NotFoundException();
		else
			return textentry.value;
	}

	public final int getInt(String key) throws NotFoundException {
		return Integer.parseInt(getString(key));
	}

	public final long getLong(String key) throws NotFoundException {
		return Long.parseLong(getString(key));
	}

	public final boolean getBool(String key) throws NotFoundException {
		if (getByte(key) == 1)
			return true;
		else
			return false;
	}

	public final String getString(String key) throws NotFoundException {
		TextEntry textentry;
		if ((textentry = findEntry(key, false)) == null)
			throw new NotFoundException();
		else
			return textentry.extra;
	}

	/**
	 * Linear search by key; with flag set a missing key is appended as a new entry, otherwise null
	 * is returned.
	 */
	private TextEntry findEntry(String key, boolean flag) {
		for (int i = 0; i < entries.size(); i++) {
			TextEntry textentry;
			if ((textentry = (TextEntry) entries.elementAt(i)).text
					.equals(key))
				return textentry;
		}

		if (flag) {
			TextEntry textentry1 = new TextEntry(key);
			entries.addElement(textentry1);
			return textentry1;
		} else {
			return null;
		}
	}

	//返回IMEI（手机串号）这个一机一码的码。
	public static String getImei() {
		String s1 = null;
		String s2;
		try {
			s2 = System.getProperty("microedition.platform");
		} catch (Exception exception) {
			s2 = null;
		}
		// A vendor name found in microedition.platform picks which vendor-specific property to
		// read; one branch tries three names in turn.
		if (s2 != null) {
			try {
				if (s2.indexOf("Sony") >= 0)
					s1 = System.getProperty("com.sonyericsson.imei");
				else if (s2.indexOf("Samsung") >= 0)
					s1 = System.getProperty("com.samsung.imei");
				else if (s2.indexOf("Moto") >= 0)
					s1 = System.getProperty("com.motorola.IMEI");
				else if (s2.indexOf("Nokia") >= 0) {
					if ((s1 = System.getProperty("phone.imei")) == null)
						s1 = System.getProperty("com.nokia.IMEI");
					if (s1 == null)
						s1 = System.getProperty("com.nokia.mid.imei");
				} else if (s2.indexOf("Siemens") >= 0)
					s1 = System.getProperty("com.siemens.imei");
			} catch (Exception exception) {
				s1 = null;
			}
		}

		if (s1 == null)
			s1 = "";
		// Falls back to the generic IMEI property when no vendor property gave a value.
		if (s1.equals("")) {
			try {
				s1 = System.getProperty("IMEI");
			} catch (Exception exception) {
				s1 = null;
			}
		}

		if (s1 == null)
			s1 = "";
		// Only digits are kept, so separators in the reported value do not change the key; the
		// result is "" when nothing was found.
		if (!s1.equals("")) {
			String s = "";
			for (int i = 0; i < s1.length(); i++) {
				char c;
				if ((c = s1.charAt(i)) >= '0' && c <= '9')
					s = (new StringBuffer()).append(s).append(c).toString();
			}

			s1 = s;
		}
		return s1;
	}

	public static String getBluetoothName() {
		try {
			// Probing the class first lets devices without the Bluetooth API return ""; Throwable
			// is caught so a missing-class error is handled too.
			Class.forName("javax.bluetooth.LocalDevice");
			String s;
			if ((s = LocalDevice.getLocalDevice().getFriendlyName()) == null) {
				s = "";
			}
			return s;
		} catch (Throwable exception) {
			return "";
		}
	}

	private String getLastTime() {
		try {
			return getString("t");
		} catch (Exception exception) {
			return " ";
		}
	}
     //这是计算存储键的方法
	private String computeKey() {
		//它把机器的IMEI和存储的以毫秒计的保存时间联系到一起
		String s3 =(new StringBuffer()).append(getImei()).append(getLastTime()).toString();
		// Collects every value except the " " entry's, in vector order, type 0 as decimal text and
		// type 1 as its string.
		String s5 = "";
		//然后拼接每个键不等于 “ ”的 TextEntry项的值
		for (int i = 0; i < entries.size(); i++) {
			TextEntry textentry;
			if (!(textentry = (TextEntry) entries.elementAt(i)).text
					.equals(" ")) {
				StringBuffer stringbuffer = (new StringBuffer()).append(s5);
				TextEntry textentry1 = textentry;

				s5 = stringbuffer.append(
						textentry.type == 0 ? (new StringBuffer())
								.append(textentry1.value).toString()
								: textentry1.type == 1 ? textentry1.extra : "")
						.toString();
			}
		}

		byte abyte0[] = s3.getBytes();
		byte abyte1[] = s5.getBytes();
		byte abyte2[] = new byte[abyte0.length];
		// The output is as long as s3's bytes; each byte of s5 adds s3[j] + s5[k] + j - k into
		// slot j, with j wrapping, e.g. with 3 bytes of s3 and 5 of s5, k = 0..4 land on slots
		// 0,1,2,0,1.
		int j = 0;
		//把两组字节混合成一个与第一组等长的字节数组，并返回
		for (int k = 0; k < abyte1.length; k++) {
			abyte2[j] += (byte) (abyte0[j] + abyte1[k] + j - k);
			if (++j == abyte0.length)
				j = 0;
		}

		return new String(abyte2);
	}
}

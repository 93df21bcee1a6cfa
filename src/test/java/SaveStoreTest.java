/*
 * Writes four typed entries through SaveStore into the "probe" record store and reads them back
 * through a second SaveStore. It then edits the stored bytes directly with RecordStore and expects
 * the next load to yield no entries. This is tried on the first entry's value, and again on a byte
 * entry placed after a string longer than the checksum's seed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** SaveStore's record: entries written and read back, and a record whose checked bytes were changed is refused. */
public class SaveStoreTest extends PhoneTest {
    /**
     * The boolean picks between starting empty (false) and loading the saved record (true); both
     * open the same "probe" store.
     */
    private Object open(boolean load) throws Exception {
        Constructor<?> c = phone.type("SaveStore").getConstructor(String.class, boolean.class);
        return c.newInstance("probe", load);
    }

    @Test
    public void recordReadsBackAndATamperedOneIsRefused() throws Exception {
        phone = Phone.startToMenu();
        Object store = open(false);
        phone.call(store, "setString", "nick", "Bob");
        phone.call(store, "setBoolean", "vibra", true);
        phone.call(store, "setLong", "xp", 1234567890123L);
        phone.call(store, "setByte", "team", (byte) -3);
        phone.call(store, "save");

        Object back = open(true);
        assertEquals("Bob", phone.call(back, "getString", "nick"));
        assertEquals(true, phone.call(back, "getBoolean", "vibra"));
        assertEquals(1234567890123L, phone.call(back, "getLong", "xp"));
        assertEquals((byte) -3, phone.call(back, "getByte", "team"));
        assertEquals(6, ((Vector<?>) phone.get(back, "params")).size());

        // record: [4]"nick"[1][3]"Bob"...; the checksum covers the first entry's value
        RecordStore rs = RecordStore.openRecordStore("probe", false);
        byte[] rec = rs.getRecord(1);
        // In that layout, index 0 holds the name length, 1 to 4 the name, 5 the type, 6 the value
        // length and 7 to 9 "Bob", so index 9 is its last letter.
        assertEquals('b', rec[9]);
        rec[9] = 'x';
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
        assertTrue(((Vector<?>) phone.get(open(true), "params")).isEmpty());

        // values longer than the checksum's seed: a change far in them is refused too
        store = open(false);
        phone.call(store, "setString", "name", "abcdefghijklmnopqrsAtuvwxyz0123456789a");
        phone.call(store, "setByte", "team", (byte) 3);
        phone.call(store, "save");
        rs = RecordStore.openRecordStore("probe", false);
        rec = rs.getRecord(1);
        // ISO-8859-1 maps each byte to one char, so string indexes are record indexes: 4 past the
        // name is the type byte and 5 past it the value 3.
        int team = new String(rec, "ISO-8859-1").indexOf("team") + 5;
        assertEquals(3, rec[team]);
        rec[team] = 4;
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
        assertTrue(((Vector<?>) phone.get(open(true), "params")).isEmpty());
    }
}

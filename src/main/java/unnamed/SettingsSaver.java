/*
 * A thread that writes the current unit counts, bonus levels, item counts and gold to the
 * "btautosave" preference store, then saves and closes it.
 */
package unnamed;

final class SettingsSaver
        extends Thread {

    public final void run() {
        PrefStore store;
        (store = new PrefStore("btautosave", false)).putByte("wtypes", (byte) 14);
        for (int i = 0; i < 14; ++i) {
            store.putByte(new StringBuffer().append("wcount").append(i).toString(), GameState.initialUnits[i]);
        }
        store.putByte("sks", (byte) 11);
        for (int i = 0; i < 11; ++i) {
            store.putByte(new StringBuffer().append("sk").append(i).toString(), GameState.bonusLevels[i]);
        }
        store.putByte("pitypes", (byte) 5);
        for (int i = 0; i < 5; ++i) {
            store.putByte(new StringBuffer().append("picount").append(i).toString(), GameState.initialItems[i]);
        }
        store.putLong("bm", GameState.gold);
        store.save();
        store.close();
    }
}

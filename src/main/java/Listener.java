/**
 * Callbacks the Bluetooth links (BluetoothScanner, BluetoothServer through Channel, and their threads) make to the
 * menu that started them. GameMenu implements it.
 */
public interface Listener {
    /** A device was found by the inquiry; its (transliterated) name is added to the device list. */
    void onDeviceFound(String name);

    /** The device inquiry finished (or the cached list was shown); the list is complete. */
    void onSearchFinished();

    /** A link failed or ended: codes 0-5 and 7-11 (0/1 scan, 2/5 server, 4/9/10 client connect). */
    void onResult(int code);

    /** The server has connected every pending client: start the level in the given mode. */
    void startLevel(int mode, boolean reload);
}

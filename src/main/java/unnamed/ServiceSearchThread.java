/*
 * Runs one Bluetooth service search on a background thread for its BluetoothSearch owner,
 * optionally after a 5-second wait, and reports completion or failure through the owner's static
 * hooks.
 */
package unnamed;

final class ServiceSearchThread extends Thread {
    private final BluetoothSearch owner;

    ServiceSearchThread(BluetoothSearch owner) {
        this.owner = owner;
    }

    /**
     * Cancellation is checked after the delay, so a search cancelled during the wait never starts.
     * Any exception from the search or from storing records goes to onSearchFailed instead of
     * onSearchComplete.
     */
    public final void run() {
        if (BluetoothSearch.needsDelay(owner)) {
            try {
                sleep(5000L);
            } catch (Exception e) {}
        }
        if (BluetoothSearch.isCancelled(owner)) {
            return;
        }
        BluetoothSearch.markSearching(owner);
        int transId = 0;
        try {
            transId = BluetoothSearch.getAgent(owner).searchServices(null, BluetoothServer.serviceUuids, BluetoothSearch.getDevice(owner), BluetoothSearch.getListener(owner));
            BluetoothSearch.storeRecords(owner, transId);
            BluetoothSearch.onSearchComplete(owner);
        } catch (Exception e) {
            new StringBuffer().append("ss ex ").append(e);
            BluetoothSearch.onSearchFailed(owner);
        }
    }
}

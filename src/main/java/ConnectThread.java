
/**
 * Background thread that starts the service search after a short delay, in case the cancelled inquiry's completion
 * (BluetoothScanner.inquiryCompleted) has not started it by then.
 */
final class ConnectThread extends Thread {

    private final BluetoothScanner s;

    ConnectThread(BluetoothScanner s) {
        this.s = s;
    }

    public final void run() {
        // Wait five seconds before starting the search
        try {
            Thread.yield();
            Thread.sleep(5000L);
        } catch (Exception e) {}

        // A search already started during the wait prevents a second start. An interrupted sleep only makes
        // this check happen early.
        if (!BluetoothScanner.isSearchingServices(s)) {
            BluetoothScanner.startServiceSearch(s);
        }
    }
}

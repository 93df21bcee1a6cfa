
/**
 * Background thread that starts the search after a short delay.
 */
final class ConnectThread extends Thread {

    private final BluetoothSearch s;

    ConnectThread(BluetoothSearch s) {
        this.s = s;
    }

    public final void run() {
        // Wait five seconds before starting the search
        try {
            Thread.yield();
            Thread.sleep(5000L);
        } catch (Exception e) {}

        // A stop during the wait prevents the start. An interrupted sleep only makes this check
        // happen early.
        if (!s.isStopped()) {
            s.beginSearch();
        }
    }
}

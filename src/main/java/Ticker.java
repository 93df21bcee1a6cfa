/*
 * Keeps reading from a SyncChannel on its own thread until the channel's running flag clears,
 * reporting each read failure and carrying on.
 */
import java.io.IOException;

// -----------------------------------------------------------
// Connection read loop
// -----------------------------------------------------------
final class Ticker extends Thread {
    private final SyncChannel connection;

    Ticker(SyncChannel socketConnection) {
        connection = socketConnection;
    }

    public final void run() {
        while(connection.running) {
            try {
                connection.doRead();
            } catch(IOException e) {
                new StringBuffer().append("R Exception ").append(e).toString();

                // Read failures are logged only once a text font exists.
                if(GameConfig.menu != null) {
                    GameMenu.logMessage(new StringBuffer().append("READ: ").append(e).toString());
                }

                // An error does not end the loop; only the running flag does.
                connection.reportError();
            }

            try {
                // Yielding and a 1 ms sleep between reads keep the loop from hogging the CPU.
                yield();
                sleep(1L);
            } catch(Exception ignored) {}
        }
    }
}

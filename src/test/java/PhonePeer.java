import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A second instance of the program in a JVM of its own (MicroEmulator and BlueCove hold one phone per JVM), driven
 * by BluetoothTest through its standard input, one command a line: start | choose TYPE... | key CODE | get PATH |
 * quit. Each command is answered by one line "@@ result" ("@@ ! error" when it failed).
 */
public class PhonePeer {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Phone phone = null;
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ");
            String reply = "ok";
            try {
                if (w[0].equals("start")) {
                    Phone.wipe();
                    phone = Phone.startToMenu();
                } else if (w[0].equals("choose")) {
                    int[] path = new int[w.length - 1];
                    for (int i = 1; i < w.length; i++) {
                        path[i - 1] = Integer.parseInt(w[i]);
                    }
                    phone.choose(path);
                } else if (w[0].equals("key")) {
                    phone.key(Integer.parseInt(w[1]));
                } else if (w[0].equals("get")) {
                    reply = String.valueOf(phone.path(w[1]));
                } else if (w[0].equals("quit")) {
                    break;
                }
            } catch (Throwable e) {
                reply = "! " + e;
            }
            System.out.println("@@ " + reply);
            System.out.flush();
        }
        System.exit(0);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bluetooth matches between two instances of the program over BlueCove's emulator stack. This JVM's instance hosts
 * the emulator service (bluecove.emu.rmiRegistry, a free localhost port); the other instance runs in a child JVM
 * (PhonePeer), since MicroEmulator and BlueCove hold one phone per JVM.
 */
public class BluetoothTest {
    private static String port;
    private Phone phone;
    private Peer peer;

    @BeforeClass
    public static void emulatorService() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = String.valueOf(s.getLocalPort());
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
    }

    @After
    public void end() throws Exception {
        if (peer != null) {
            peer.quit();
        }
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void hostAndJoinPlayTheSameMap() throws Exception {
        phone = Phone.startToMenu();
        assertFalse((Boolean) phone.get("GameMenu", "btUnavailable"));
        peer = new Peer();
        peer.ask("start", 90000);
        Object menu = phone.get("GameConfig", "menu");

        phone.choose(3, 26, 4); // Multiplayer, Create game, Start!
        assertEquals(4, phone.getInt(menu, "screenMode"));
        Object server = phone.get(menu, "channel");
        phone.waitFor("the host to listen", 10000, () -> (Boolean) phone.get(server, "listening"));

        peer.ask("choose 3 5", 20000); // Multiplayer, Join game
        peer.waitFor("the host in the device list", 60000, "GameConfig.menu.lastIndex", "1");
        peer.ask("key " + Phone.FIRE, 5000); // join the listed host
        phone.waitFor("the client's hello", 60000, () -> ((java.util.Vector<?>) phone.get(server, "idleConnections")).size() == 1);

        phone.key(Phone.SOFT_RIGHT); // start the match
        phone.waitFor("the host's world", 60000, () -> (Boolean) phone.path("GameConfig.world.loaded"));
        peer.waitFor("the client's world", 60000, "GameConfig.world.loaded", "true");
        String map = (String) phone.get("Device", "currentMap");
        assertNotNull(map);
        assertEquals(map, peer.ask("get Device.currentMap", 5000));
        assertEquals("2", peer.ask("get Device.player.id", 5000));
        assertEquals(2, ((java.util.Vector<?>) phone.get("Device", "units")).size());

        // both open the armory once the map is loaded; what the client buys there reaches the host when it closes it
        phone.waitFor("the host's armory", 10000, () -> phone.getInt(menu, "screenMode") == 42 && phone.getInt("GameConfig", "frameCount") == 1);
        phone.key('1'); // Resume
        peer.waitFor("the client's armory", 10000, "GameConfig.menu.screenMode", "42");
        peer.ask("key " + Phone.RIGHT, 5000); // from +melons to the weapons
        peer.ask("key " + Phone.DOWN, 5000); // weapon 1
        peer.ask("key " + Phone.FIRE, 5000);
        String ammo = peer.ask("get Device.player.ammo.1", 5000);
        assertFalse("0".equals(ammo));
        peer.ask("key 49", 5000); // Resume
        Object remote = phone.call("PlayerStats", "findById", (byte) 2);
        phone.waitFor("the client's ammo on the host", 10000, () -> ammo.equals(String.valueOf(((int[]) phone.get(remote, "ammo"))[1])));

        // the client takes one step; the host's copy ends it on the same cell
        String before = peer.ask("get Device.player.cellX", 5000) + "," + peer.ask("get Device.player.cellY", 5000);
        String after = before;
        for (int i = 0; i < 8 && after.equals(before); i++) {
            peer.ask("key " + (i % 4 == 0 ? 54 : i % 4 == 1 ? 56 : i % 4 == 2 ? 52 : 50), 5000);
            peer.waitFor("the client's step to end", 5000, "Device.player.phase", "0");
            after = peer.ask("get Device.player.cellX", 5000) + "," + peer.ask("get Device.player.cellY", 5000);
        }
        assertFalse("the client's player did not move", after.equals(before));
        phone.waitFor("the client's step on the host", 10000, () -> !before.equals(phone.get(remote, "cellX") + "," + phone.get(remote, "cellY")) && phone.getInt(remote, "phase") == 0);
        assertEquals(after, phone.get(remote, "cellX") + "," + phone.get(remote, "cellY"));

        // a bot's walk that turns back, as BotBrain sends it: two T_MOVEs (here for the host's unit, which stays put);
        // the client's copy ends the first step on the cell the second was sent from and walks back from there
        Object host = phone.get("Device", "player");
        byte[][] free = (byte[][]) phone.get("Device", "floorGrid");
        byte[] dx = (byte[]) phone.get("GameConfig", "dirX"), dy = (byte[]) phone.get("GameConfig", "dirY");
        int x = phone.getInt(host, "cellX"), y = phone.getInt(host, "cellY"), a = 0;
        while (free[x + dx[a]][y + dy[a]] == 0 || free[x + 2 * dx[a]][y + 2 * dy[a]] == 0) {
            a++;
        }
        phone.call(phone.get("Device", "instance"), "playMove", (byte) 1, (byte) x, (byte) y, (byte) a, true);
        phone.call(phone.get("Device", "instance"), "playMove", (byte) 1, (byte) (x + dx[a]), (byte) (y + dy[a]), (byte) ((a + 2) % 4), true);
        Thread.sleep(500);
        peer.waitFor("the host's copy to stop", 10000, "Device.units.0.phase", "0");
        int along = (Integer.parseInt(peer.ask("get Device.units.0.cellX", 5000)) - x) * dx[a] + (Integer.parseInt(peer.ask("get Device.units.0.cellY", 5000)) - y) * dy[a];
        assertTrue("the copy ran on " + along + " cells", along <= 0);

        // a hit the host's world deals to the client's unit (attacker: the host's player) reaches the client
        int hurt = phone.getInt(remote, "health") - 10;
        phone.call(remote, "setHealth", hurt, 1, 0, false, false);
        peer.waitFor("the hit on the client", 10000, "Device.player.health", String.valueOf(hurt));
    }

    @Test
    public void joinWithNoHostEndsOnTheErrorScreen() throws Exception {
        phone = Phone.startToMenu(); // Bluetooth on, no game hosted
        peer = new Peer();
        peer.ask("start", 90000);
        peer.ask("choose 3 5", 20000); // Multiplayer, Join game
        peer.waitFor("this phone in the device list", 60000, "GameConfig.menu.lastIndex", "1");
        peer.ask("key " + Phone.FIRE, 5000);
        // no game service on it: the searches give up with result 1, the entry is marked and a rescan is offered
        peer.waitFor("the join to fail", 90000, "GameConfig.menu.resultCode", "1");
        assertEquals("5", peer.ask("get GameConfig.menu.screenMode", 5000));
        assertEquals("1", peer.ask("get GameConfig.menu.items.1.value", 5000));
        assertEquals("20", peer.ask("get GameConfig.menu.rightPanel.type", 5000));
        assertEquals("true", peer.ask("get GameConfig.menu.showRightPanel", 5000));

        // Create game > Server stuff > friendly fire reads "Off" while it is off (teammates cannot be hit)
        phone.walk(3, 26, 56, 30);
        assertFalse((Boolean) phone.get("GameConfig", "friendlyFire"));
        Object menu = phone.get("GameConfig", "menu");
        assertTrue(((String) phone.call(((Object[]) phone.get(menu, "items"))[phone.getInt(menu, "selected")], "getDescription")).endsWith(": Off"));
    }

    /** The link's framing (FramedStream over SyncChannel): 4-byte length, then the message. */
    @Test
    public void framesAreReadBackWholeAndEmptyLengthsRefused() throws Exception {
        Link link = new Link();
        PipedOutputStream wire = new PipedOutputStream();
        FramedStream writer = new FramedStream(link, new PipedInputStream(new PipedOutputStream()), wire);
        FramedStream reader = new FramedStream(link, new PipedInputStream(wire, 4096), new ByteArrayOutputStream());
        byte[] position = {20, 2, 5, 7};
        byte[] itemUse = {27, 2, 1};
        writer.enqueue(position);
        writer.enqueue(itemUse);
        writer.flush();
        long end = System.currentTimeMillis() + 5000;
        while (link.delivered.size() < 2 && System.currentTimeMillis() < end) {
            reader.resendPending(); // the world loop's pass hands the queued messages over
            Thread.sleep(20);
        }
        assertEquals(2, link.delivered.size());
        assertArrayEquals(position, link.delivered.get(0));
        assertArrayEquals(itemUse, link.delivered.get(1));

        // a frame announcing 0 bytes is refused: the reader closes the link though its stream stays open
        Link bad = new Link();
        PipedOutputStream badWire = new PipedOutputStream();
        FramedStream refused = new FramedStream(bad, new PipedInputStream(badWire, 4096), new ByteArrayOutputStream());
        badWire.write(new byte[] {0, 0, 0, 0, 20, 2, 5, 7});
        badWire.flush();
        end = System.currentTimeMillis() + 5000;
        while (!bad.logs.contains("XC") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(bad.logs.contains("XC"));
        refused.resendPending();
        assertTrue(bad.delivered.isEmpty());
    }

    /** The world's side of a link as the channel sees it (a server, so no ping goes out). */
    private static final class Link implements Transport {
        final List<byte[]> delivered = new CopyOnWriteArrayList<>();
        final List<String> logs = new CopyOnWriteArrayList<>();

        public boolean trySend(byte[] data, boolean fire) {
            delivered.add(data);
            return true;
        }

        public boolean isReady() {
            return true;
        }

        public void send(byte[] data) {
        }

        public void log(String msg) {
            logs.add(msg);
        }

        public int receive(byte[] data) {
            return 0;
        }

        public void setState(int state) {
        }

        public boolean isOpen() {
            return false;
        }

        public void setFlag(int flag, boolean value) {
        }
    }

    /** A peer instance in a child JVM; the lines it prints besides its replies go to a log file. */
    private static final class Peer {
        private final Process process;
        private final PrintWriter in;
        private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        private final File log;

        Peer() throws IOException {
            File home = Files.createTempDirectory("btpeer").toFile();
            log = new File(home, "peer.log");
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "-Duser.home=" + home, "-Dsupports.mixing=true", "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                    "-Dbluecove.emu.rmiRegistryPort=" + port, "PhonePeer");
            pb.redirectErrorStream(true);
            process = pb.start();
            in = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream())); Writer w = new FileWriter(log)) {
                    for (String line; (line = out.readLine()) != null;) {
                        if (line.startsWith("@@ ")) {
                            replies.add(line.substring(3));
                        } else {
                            w.write(line + "\n");
                            w.flush();
                        }
                    }
                } catch (IOException e) {
                    // the peer ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        String ask(String command, long millis) throws Exception {
            in.println(command);
            String r = replies.poll(millis, TimeUnit.MILLISECONDS);
            if (r == null || r.startsWith("! ")) {
                throw new AssertionError("peer: " + command + " -> " + r + " (log: " + log + ")");
            }
            return r;
        }

        void waitFor(String what, long millis, String path, String value) throws Exception {
            long end = System.currentTimeMillis() + millis;
            while (!value.equals(ask("get " + path, 5000))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("peer: timed out waiting for " + what + " (log: " + log + ")");
                }
                Thread.sleep(200);
            }
        }

        void quit() throws Exception {
            in.println("quit");
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

/**
 * Misc > Update: the check goes to the server the suite's Server-URL attribute names (the suite is started with
 * game.jad's attributes). The stand-in server there answers "no"; a server with a newer version answers its
 * address, which the game hands to the host (platformRequest) before it ends.
 */
public class UpdateTest extends PhoneTest {
    static final String JAD = "src/main/jad/game.jad";
    private HttpServer http;

    /** The stand-in server, started (in-process) on the port the suite's Server-URL names. */
    static HttpServer standIn() throws Exception {
        return server.HttpStandIn.start(serverUrl().getPort());
    }

    static URL serverUrl() throws Exception {
        Properties jad = new Properties();
        FileInputStream in = new FileInputStream(JAD);
        jad.load(in);
        in.close();
        URL url = new URL(jad.getProperty("Server-URL"));
        assertEquals("127.0.0.1", url.getHost());
        return url;
    }

    @After
    public void stopServer() {
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    public void updateCheckAnswersNoUpdate() throws Exception {
        http = standIn();
        phone = Phone.startToMenu("--propertiesjad", JAD);
        final Object menu = phone.get("GameConfig", "menu");
        phone.walk(38, 13);
        phone.key(Phone.FIRE);
        phone.waitFor("the answer", 10000, () -> phone.getInt(menu, "resultCode") != -1);
        assertEquals(8, phone.getInt(menu, "resultCode"));   // 8: no update (7 would be: no answer)
        assertEquals(0, phone.getInt(menu, "screenMode"));
        assertTrue(phone.inMenu());
    }

    @Test
    public void anUpdateIsHandedToTheHostAndTheGameEnds() throws Exception {
        // test double of a server that has a newer version: the body is its download address
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverUrl().getPort()), 0);
        http.createContext("/", ex -> {
            byte[] body = "http://studio.example/game.jad".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        http.start();
        final List<String> told = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                told.add(text);
            }
        });
        phone = Phone.startToMenu("--propertiesjad", JAD);
        final Object game = MIDletBridge.getCurrentMIDlet();
        phone.walk(38, 13);
        phone.key(Phone.FIRE);
        phone.waitFor("the platform request", 10000, () -> told.toString().contains("http://studio.example/game.jad"));
        phone.waitFor("the game to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        phone = null;
    }
}

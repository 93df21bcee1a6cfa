package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's HTTP server (plain Java SE, not part of the MIDlet). GameMenu asks the
 * address in the suite's "Server-URL" attribute (see game.jad) with ?p=4 for the update check and
 * ?p=1 for the registration/SMS list. This server answers the update check with "no" (no update)
 * and always refuses the registration list: it answers "no", which fails GameMenu's checksum test,
 * so the game falls back to its stored or bundled list. It listens on 127.0.0.1 only.
 *
 * Start: java -cp target/classes server.HttpStandIn [port]   (default port 8765)
 */
public final class HttpStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("stand-in game server on http://127.0.0.1:" + port + "/");
    }

    /** Starts the server on 127.0.0.1:port (in-process, e.g. from a test); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getRawQuery();
                String p = param(query, "p");
                int status = 200;
                String body;
                if ("4".equals(p)) {
                    body = "no";              // update check: no newer version
                } else if ("1".equals(p)) {
                    body = "no";              // registration list: refused (not a valid list)
                } else {
                    status = 404;
                    body = "unknown request";
                }
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + body);
                byte[] data = body.getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(status, data.length);
                OutputStream out = ex.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        http.start();
        return http;
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        return null;
    }
}

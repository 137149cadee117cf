/*
 * Stand-in for the app's servers, https://api.example and https://pi-node.example: an in-process
 * HTTP server on a loopback port chosen at start, reached through a URL stream handler that sends
 * https requests for those two hosts to it (other hosts go to the JDK's own handler).
 *   GET  /api/status             -> statusCode: 200 unless a run sets another
 *   GET  /api/pitick/vpn/config  -> 403 always: seq+code is a licence check, which no stand-in passes
 *   POST /api/pitick/report      -> 200, keeping the form fields it received
 *   anything else                -> 404
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServerStandIn {
    /** The form fields of each report POSTed, in order. */
    public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** What GET /api/status answers: a run sets another code to stand for a tunnel that stopped carrying. */
    public static volatile int statusCode = 200;
    private static HttpServer server;

    private ServerStandIn() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ServerStandIn::handle);
        server.start();
        final int port = server.getAddress().getPort();
        Field handler = URL.class.getDeclaredField("handler");
        handler.setAccessible(true);
        final URLStreamHandler jdk = (URLStreamHandler) handler.get(new URL("https://localhost/"));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if ("api.example".equals(u.getHost()) || "pi-node.example".equals(u.getHost())) {
                    // Unlike the real https hosts, requests here reach the loopback port as plain
                    // http, with no TLS handshake or certificate check, and the connection
                    // returned is an HttpURLConnection rather than an HttpsURLConnection, so code
                    // that casts to HttpsURLConnection fails here.
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, u.getFile()).openConnection();
                }
                return new URL(null, u.toExternalForm(), jdk).openConnection();
            }
        });
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean get = "GET".equals(ex.getRequestMethod());
        int code = 404;
        if (get && path.equals("/api/status")) code = statusCode;
        else if (get && path.equals("/api/pitick/vpn/config")) code = 403;
        else if (!get && path.equals("/api/pitick/report")) {
            Map<String, String> form = new HashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            reports.add(form);
            code = 200;
        }
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }
}

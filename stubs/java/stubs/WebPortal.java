/*
 * Stand-in for the web portal behind MainActivity's TARGET_URL (https://portal.sample-host.example/),
 * a reserved name that never resolves. It serves the files of one folder over HTTP on 127.0.0.1:
 * 200 with the file's bytes, 404 when there is no such file. A JVM-wide URL handler points https
 * requests for the portal's host name at it, so the app's own HttpURLConnection reaches it over a
 * real socket. On the test class path only.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class WebPortal implements AutoCloseable {

    public static final String HOST = "portal.sample-host.example";
    /** The setting that points the portal's host name at this machine: "127.0.0.1:port". */
    private static final String ADDRESS_PROPERTY = "stubs.portal.address";

    private final HttpServer server;

    private WebPortal(HttpServer server) {
        this.server = server;
    }

    /** Serves {@code folder} and points the portal's host name at it until closed. */
    public static WebPortal serve(Path folder) throws IOException {
        pointHostHere();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        System.setProperty(ADDRESS_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        return new WebPortal(server);
    }

    @Override
    public void close() {
        System.clearProperty(ADDRESS_PROPERTY);
        server.stop(0);
    }

    /** The factory can be set once per JVM; later calls find it in place. */
    private static synchronized void pointHostHere() {
        if (Boolean.getBoolean(ADDRESS_PROPERTY + ".installed")) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String address = System.getProperty(ADDRESS_PROPERTY);
                if (!HOST.equals(url.getHost()) || address == null) {
                    // This machine's network reaches no other https host.
                    throw new UnknownHostException(url.getHost());
                }
                return new URL("http://" + address + url.getFile()).openConnection();
            }
        } : null);
        System.setProperty(ADDRESS_PROPERTY + ".installed", "true");
    }
}

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the outside servers the app talks to (the store's servers, the ad server): one
 * program on the JDK's HttpServer/HttpsServer, listening on 127.0.0.1 at HTTP port 80
 * and HTTPS port 443, answering each request by its Host header. The host names are mapped to
 * 127.0.0.1 by stubs/hosts, handed to the JVM with -Djdk.net.hosts.file, so no URL in the code
 * changes. HTTPS uses the self-signed certificates of stubs/server/data/star.shop.example.p12, each
 * for the hosts it names (the app ships the *.shop.example one as the asset star.shop.example.crt).
 * Each part registers its host names with {@link #route} from {@link #start}.
 * Run alone, from the project folder after mvn test-compile (AdServer needs Gson):
 * java -cp target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.5/gson-2.8.5.jar stubserver.StubServers
 */
public final class StubServers {

    /** Data folder of the stand-ins; the system property stubs.dir overrides it. */
    public static final File DATA = new File(System.getProperty("stubs.dir", "stubs") + "/server/data");
    public static final String KEY_STORE = "star.shop.example.p12";
    public static final String KEY_STORE_PASSWORD = "stubpass";
    public static final int[] HTTP_PORTS = {80};
    public static final int HTTPS_PORT = 443;

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static boolean started;

    private StubServers() {
    }

    /** Starts every stand-in server once; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        StoreServer.install();
        AdServer.install();
        List<HttpServer> servers = new ArrayList<>();
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            HttpHandler router = StubServers::dispatch;
            for (int port : HTTP_PORTS) {
                HttpServer server = HttpServer.create(new InetSocketAddress(local, port), 50);
                servers.add(server);
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            servers.add(https);
            for (HttpServer server : servers) {
                server.createContext("/", router);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
        } catch (BindException e) {
            // Already running in this machine (another class loader of this JVM, or main()).
            for (HttpServer server : servers) {
                server.stop(0);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
        started = true;
    }

    /** Answers requests for this host name (any port) with the handler. */
    public static void route(String host, HttpHandler handler) {
        HOSTS.put(host.toLowerCase(), handler);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in servers on 127.0.0.1, ports 80, 443: " + HOSTS.keySet());
        Thread.currentThread().join();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no stand-in for host " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer. */
    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads a request's whole body. */
    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA, KEY_STORE))) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        // PKIX picks the key entry whose certificate names the asked host (SNI): *.shop.example or
        // api.adnetwork.example.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}

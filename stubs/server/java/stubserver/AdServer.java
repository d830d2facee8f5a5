package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the ad server (api.adnetwork.example): the showad form post (https) answered with
 * the ads of data/ads/ads.json for the asked adtype and sid (at most adnum), the SDK's stat posts
 * (https), the ads' images, pages and apps (files of data/ads/), and the tracking urls
 * (/track/...). Every request it takes is kept, in order, and listed by GET /log (an https one
 * with its scheme and host).
 */
public final class AdServer {

    public static final String HOST = "api.adnetwork.example";
    private static final File DIR = new File(StubServers.DATA, "ads");
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    private AdServer() {
    }

    static void install() {
        StubServers.route(HOST, AdServer::handle);
        // The exit ad's built-in list: its app icons and apps, files of data/ads/<host>/.
        for (String host : new String[]{"files.adcdn.example", "apps.download.example"}) {
            StubServers.route(host, exchange -> file(exchange, new File(new File(DIR, host), exchange.getRequestURI().getPath())));
        }
    }

    private static void file(HttpExchange exchange, File file) throws IOException {
        LOG.add(exchange.getRequestMethod() + " http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        if (exchange.getRequestURI().getPath().contains("..") || !file.isFile()) {
            StubServers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = file.getName().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
        StubServers.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/log")) {
            StubServers.send(exchange, 200, "text/plain", String.join("\n", LOG).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(StubServers.readBody(exchange), StandardCharsets.UTF_8);
        LOG.add(exchange.getRequestMethod() + " " + (exchange instanceof HttpsExchange ? "https://" + HOST : "")
                + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        if (path.equals("/v2/showad")) {
            StubServers.send(exchange, 200, "application/json", showAd(form(body)).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v2/stat")) {
            StubServers.send(exchange, 200, "application/json", "{\"res\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/track/")) {
            StubServers.send(exchange, 200, "text/plain", new byte[0]);
        } else if (path.startsWith("/ads/") && !path.contains("..") && new File(DIR, path.substring(5)).isFile()) {
            String name = path.substring(5);
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            StubServers.send(exchange, 200, type, Files.readAllBytes(new File(DIR, name).toPath()));
        } else {
            StubServers.send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The ads of the data file for the form's adtype and sid, at most adnum of them. */
    private static String showAd(Map<String, String> form) throws IOException {
        JsonArray all;
        try (Reader in = new InputStreamReader(new FileInputStream(new File(DIR, "ads.json")), StandardCharsets.UTF_8)) {
            all = new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("ads");
        }
        int max = form.containsKey("adnum") ? Integer.parseInt(form.get("adnum")) : Integer.MAX_VALUE;
        JsonArray ads = new JsonArray();
        for (JsonElement element : all) {
            JsonObject ad = element.getAsJsonObject();
            boolean typeMatches = ad.get("adtype").getAsString().equals(form.get("adtype"));
            boolean sidMatches = !ad.has("sid") || ad.get("sid").getAsString().equals(form.get("sid"));
            if (typeMatches && sidMatches && ads.size() < max) {
                ads.add(ad);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("res", ads.size() == 0 ? "0" : "1");
        answer.add("ads", ads);
        return answer.toString();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

// Stand-in for the Specto server, which can't be had here: it takes version uploads as the plugin's
// SpectoService sends them, checks them and stores the mapping, on this machine only.
// Start: java stubs/specto-server/SpectoServer.java PORT API_KEY [STORAGE_DIR]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SpectoServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path storage = Paths.get(args.length > 2 ? args[2] : "target/specto-server");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/android/versions", exchange -> upload(exchange, args[1], storage, port));
        server.start();
        System.out.println("Specto server stand-in on http://localhost:" + port + ", storing into " + storage);
    }

    private static void upload(HttpExchange exchange, String apiKey, Path storage, int port) throws IOException {
        if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"error\": \"Invalid API key\"}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        String applicationId = query.getOrDefault("applicationId", "");
        String versionCode = query.getOrDefault("versionCode", "");
        String versionName = query.getOrDefault("versionName", "");
        // The ID and code name a folder, so they must be plain.
        if (!applicationId.matches("[\\w.]+") || !versionCode.matches("\\d+") || versionName.isEmpty()) {
            answer(exchange, 400, "{\"error\": \"Missing or invalid applicationId, versionCode or versionName\"}");
            return;
        }

        byte[] mapping = exchange.getRequestBody().readAllBytes();
        Path folder = Files.createDirectories(storage.resolve(applicationId).resolve(versionCode));
        if (mapping.length > 0) {
            Files.write(folder.resolve("mapping.txt"), mapping);
        }
        System.out.println("Uploaded " + applicationId + " " + versionName + " (" + versionCode + "), build ID "
            + query.getOrDefault("buildId", "none") + ", mapping " + mapping.length + " bytes");
        answer(exchange, 200, "{\"dashboardUrl\": \"http://localhost:" + port + "/dashboard/" + applicationId + "/"
            + versionCode + "\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

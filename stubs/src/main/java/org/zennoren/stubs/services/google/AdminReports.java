// Stands in for the Admin SDK Reports API (www.googleapis.com/admin/reports/v1): activities list of one application,
// read from DATA_DIR/workspace/APPLICATION.jsonl (one activity a line) and filtered by id.time within startTime..endTime,
// 2 a page with nextPageToken.
// main/p12Key make a PKCS12 service-account key (alias privatekey) and register its account with the token stand-in.
package org.zennoren.stubs.services.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdminReports implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PATH = "/admin/reports/v1/activity/users/([^/]+)/applications/([^/]+)";
    private static final int PAGE_SIZE = 2;

    @Override
    public void register(StandInServer server) {
        server.handle("www.googleapis.com", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!server.validToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
                StandInServer.json(exchange, 401, Map.of("error", Map.of("code", 401, "message", "Login Required.", "status", "UNAUTHENTICATED")));
                return;
            }
            if (!path.matches(PATH)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String user = path.replaceFirst(PATH, "$1");
            Path file = server.dataDir().resolve("workspace").resolve(path.replaceFirst(PATH, "$2") + ".jsonl");
            List<JsonNode> items = new ArrayList<>();
            for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                JsonNode activity = line.isBlank() ? null : MAPPER.readTree(line);
                if (activity != null && (user.equals("all") || user.equals(activity.path("actor").path("email").asText()))
                        && within(activity.path("id").path("time").asText(), query.get("startTime"), query.get("endTime"))) {
                    items.add(activity);
                }
            }
            Map<String, Object> body = new HashMap<>(Map.of("kind", "admin#reports#activities"));
            int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
            if (from < items.size()) {
                body.put("items", items.subList(from, Math.min(from + PAGE_SIZE, items.size())));
            }
            if (from + PAGE_SIZE < items.size()) {
                body.put("nextPageToken", String.valueOf(from + PAGE_SIZE));
            }
            StandInServer.json(exchange, 200, body);
        });
    }

    private static boolean within(String time, String start, String end) {
        Instant instant = Instant.parse(time);
        return (start == null || !instant.isBefore(Instant.parse(start))) && (end == null || !instant.isAfter(Instant.parse(end)));
    }

    // Makes the PKCS12 key file (password notasecret, alias privatekey) with keytool and writes the account's key
    // in the JSON form the token stand-in reads to DATA_DIR/google/ACCOUNT.json.
    public static void p12Key(Path p12, String account, Path dataDir) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + account, "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "notasecret")
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed for " + p12);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, "notasecret".toCharArray());
        }
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                store.getKey("privatekey", "notasecret".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        Files.createDirectories(dataDir.resolve("google"));
        MAPPER.writeValue(dataDir.resolve("google").resolve(account + ".json").toFile(),
                Map.of("type", "service_account", "client_email", account, "private_key", pem));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: AdminReports KEY.p12 SERVICE_ACCOUNT_EMAIL DATA_DIR");
            System.exit(2);
        }
        p12Key(Path.of(args[0]), args[1], Path.of(args[2]));
    }
}

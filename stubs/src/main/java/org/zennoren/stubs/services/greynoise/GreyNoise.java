// Stands in for the GreyNoise API (api.greynoise.io): IP context (/v2/noise/context/{ip}) and RIOT
// (/v2/riot/{ip}) answered from the records in DATA_DIR/greynoise/context.json and riot.json (JSON
// arrays of records with an "ip" field), for requests whose "key" header is a line of
// DATA_DIR/greynoise/keys.txt.
package org.zennoren.stubs.services.greynoise;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the key, then the path, then the IPv4 form, and re-reads keys.txt and the record file on
 * every request, so edits to the data folder apply without a restart. An IP missing from the file
 * gets a generated answer with seen or riot set to false.
 */
public final class GreyNoise implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern PATH = Pattern.compile("/v2/(noise/context|riot)/([^/]+)");
    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");

    @Override
    public void register(StandInServer server) {
        Path dir = server.dataDir().resolve("greynoise");
        server.handle("api.greynoise.io", exchange -> answer(exchange, dir));
    }

    private static void answer(HttpExchange exchange, Path dir) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String key = exchange.getRequestHeaders().getFirst("key");
        if (key == null || !Files.exists(dir.resolve("keys.txt"))
                || !Files.readAllLines(dir.resolve("keys.txt")).contains(key)) {
            StandInServer.json(exchange, 401, Map.of("error", "invalid key"));
        } else if (!path.matches()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (!IPV4.matcher(path.group(2)).matches()) {
            StandInServer.json(exchange, 400, Map.of("error", "invalid ip"));
        } else {
            boolean riot = "riot".equals(path.group(1));
            String ip = path.group(2);
            JsonNode record = find(dir.resolve(riot ? "riot.json" : "context.json"), ip);
            if (record != null) {
                StandInServer.json(exchange, 200, record);
            } else if (riot) {
                StandInServer.json(exchange, 404, Map.of("ip", ip, "riot", false));
            } else {
                StandInServer.json(exchange, 200, Map.of("ip", ip, "seen", false));
            }
        }
    }

    private static JsonNode find(Path file, String ip) throws IOException {
        if (Files.exists(file)) {
            for (JsonNode record : MAPPER.readTree(file.toFile())) {
                if (ip.equals(record.path("ip").asText())) {
                    return record;
                }
            }
        }
        return null;
    }
}

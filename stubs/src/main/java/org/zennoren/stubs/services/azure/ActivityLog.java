// Stands in for the Azure Monitor activity log of Azure Resource Manager
// (https://management.azure.com/subscriptions/ID/providers/Microsoft.Insights/eventtypes/management/values):
// the events of DATA_DIR/azure/ID/events.jsonl (one JSON object a line) whose eventTimestamp is within the
// bounds of $filter=eventTimestamp ge 'FROM' and eventTimestamp le 'TO', oldest first, PAGE_SIZE a page as
// {"value": [...], "nextLink": URL of the next page while events remain}. Requests need a token from the
// Microsoft login stand-in.
package org.zennoren.stubs.services.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.HttpUrl;

import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

public final class ActivityLog implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String HOST = "management.azure.com";
    private static final int PAGE_SIZE = 2;
    private static final Pattern PATH = Pattern.compile("/subscriptions/([^/]+)/providers/Microsoft\\.Insights/eventtypes/management/values");
    private static final Pattern FILTER = Pattern.compile("eventTimestamp ge '([^']+)' and eventTimestamp le '([^']+)'");

    @Override
    public void register(StandInServer server) {
        server.handle(HOST, exchange -> {
            HttpUrl url = HttpUrl.get("https://" + HOST + exchange.getRequestURI());
            Matcher path = PATH.matcher(url.encodedPath());
            Matcher filter = FILTER.matcher(String.valueOf(url.queryParameter("$filter")));
            if (!server.validToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "InvalidAuthenticationToken", "The access token is invalid.");
            } else if (!path.matches() || !Files.isDirectory(server.dataDir().resolve("azure").resolve(path.group(1)))) {
                error(exchange, 404, "SubscriptionNotFound", "The subscription could not be found.");
            } else if (!filter.matches()) {
                error(exchange, 400, "BadRequest", "The $filter must bound eventTimestamp with ge and le.");
            } else {
                Instant from = Instant.parse(filter.group(1));
                Instant to = Instant.parse(filter.group(2));
                List<JsonNode> events;
                try (Stream<String> lines = Files.lines(server.dataDir().resolve("azure").resolve(path.group(1)).resolve("events.jsonl"))) {
                    events = lines.filter(line -> !line.isBlank()).map(ActivityLog::read)
                            .filter(event -> !timestamp(event).isBefore(from) && !timestamp(event).isAfter(to))
                            .sorted(Comparator.comparing(ActivityLog::timestamp))
                            .collect(Collectors.toList());
                }
                int skip = url.queryParameter("$skipToken") == null ? 0 : Integer.parseInt(url.queryParameter("$skipToken"));
                Map<String, Object> page = new HashMap<>();
                page.put("value", events.subList(Math.min(skip, events.size()), Math.min(skip + PAGE_SIZE, events.size())));
                if (skip + PAGE_SIZE < events.size()) {
                    page.put("nextLink", url.newBuilder().setQueryParameter("$skipToken", String.valueOf(skip + PAGE_SIZE)).toString());
                }
                StandInServer.json(exchange, 200, page);
            }
        });
    }

    private static Instant timestamp(JsonNode event) {
        return Instant.parse(event.path("eventTimestamp").asText());
    }

    private static JsonNode read(String line) {
        try {
            return MAPPER.readTree(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        StandInServer.json(exchange, status, Map.of("error", Map.of("code", code, "message", message)));
    }
}

// Stands in for the Okta System Log API (https://ORG.okta.com/api/v1/logs) of each org with a folder
// DATA_DIR/okta/ORG_HOST/: api_token holds the API token (sent as "SSWS TOKEN") and events.jsonl the org's
// events, one JSON object a line. Answers the events published in [since, until) (since defaults to 7 days
// back, until to now), oldest first, `limit` (default 100) a page, each page linked to the next by a
// Link rel="next" header while events remain.
package org.zennoren.stubs.services.okta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

public final class OktaSystemLog implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void register(StandInServer server) {
        server.handle("*.okta.com", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path org = server.dataDir().resolve("okta").resolve(host);
            HttpUrl url = HttpUrl.get("https://" + host + exchange.getRequestURI());
            if (!url.encodedPath().equals("/api/v1/logs") || !Files.isDirectory(org)) {
                StandInServer.json(exchange, 404, Map.of("errorCode", "E0000007", "errorSummary", "Not found: Resource not found"));
                return;
            }
            if (!("SSWS " + Files.readString(org.resolve("api_token")).trim()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                StandInServer.json(exchange, 401, Map.of("errorCode", "E0000011", "errorSummary", "Invalid token provided"));
                return;
            }
            Instant since = Optional.ofNullable(url.queryParameter("since")).map(Instant::parse).orElse(Instant.now().minus(Duration.ofDays(7)));
            Instant until = Optional.ofNullable(url.queryParameter("until")).map(Instant::parse).orElse(Instant.now());
            int limit = Optional.ofNullable(url.queryParameter("limit")).map(Integer::parseInt).orElse(100);
            int after = Optional.ofNullable(url.queryParameter("after")).map(Integer::parseInt).orElse(0);
            List<JsonNode> events;
            try (var lines = Files.lines(org.resolve("events.jsonl"))) {
                events = lines.filter(line -> !line.isBlank()).map(OktaSystemLog::read)
                        .filter(event -> !published(event).isBefore(since) && published(event).isBefore(until))
                        .sorted(Comparator.comparing(OktaSystemLog::published))
                        .collect(Collectors.toList());
            }
            if (after + limit < events.size()) {
                exchange.getResponseHeaders().add("Link", "<" + url.newBuilder().setQueryParameter("after", String.valueOf(after + limit)) + ">; rel=\"next\"");
            }
            StandInServer.json(exchange, 200, events.subList(Math.min(after, events.size()), Math.min(after + limit, events.size())));
        });
    }

    private static Instant published(JsonNode event) {
        return Instant.parse(event.path("published").asText());
    }

    private static JsonNode read(String line) {
        try {
            return MAPPER.readTree(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

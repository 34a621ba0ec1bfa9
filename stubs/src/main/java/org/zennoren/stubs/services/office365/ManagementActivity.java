// Stands in for the Office 365 Management Activity API (https://manage.office.com/api/v1.0/TENANT/activity/feed/):
// subscriptions list/start/stop (kept while the stand-in runs), the content available for a content type
// in [startTime, endTime) (both or neither, at most 24 hours apart, at most 7 days back; neither means the
// last 24 hours), PAGE_SIZE a page with a NextPageUri header while content remains, and content fetch.
// A content blob is a file DATA_DIR/office365/TENANT/CONTENT_TYPE/NAME.json holding a JSON array of audit
// records; the file's modification time is the time the content was created. Requests need a token from
// the Microsoft login stand-in.
package org.zennoren.stubs.services.office365;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.HttpUrl;

import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

/**
 * Routes each request on the path segments after TENANT/activity/feed. An audit/ fetch goes
 * straight to the blob file named by the part of the content ID after the $. Every other operation
 * needs a valid contentType, and listing also needs an earlier start for that tenant. Blobs are
 * listed from the folder on every call, ordered by modification time and then by path, with
 * nextPage as the index of the first blob on a page.
 */
public final class ManagementActivity implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String HOST = "manage.office.com";
    private static final int PAGE_SIZE = 2;
    private static final Set<String> CONTENT_TYPES = Set.of("Audit.AzureActiveDirectory", "Audit.Exchange", "Audit.SharePoint", "Audit.General", "DLP.All");

    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        server.handle(HOST, exchange -> {
            HttpUrl url = HttpUrl.get("https://" + HOST + exchange.getRequestURI());
            List<String> path = url.pathSegments();
            if (!server.validToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "AF10001", "The access token is missing or not valid.");
            } else if (path.size() < 6 || !path.subList(0, 2).equals(List.of("api", "v1.0")) || !path.subList(3, 5).equals(List.of("activity", "feed"))) {
                error(exchange, 404, "AF20000", "Unknown operation.");
            } else {
                Path tenant = server.dataDir().resolve("office365").resolve(path.get(2));
                Set<String> subscribed = subscriptions.computeIfAbsent(path.get(2), t -> ConcurrentHashMap.newKeySet());
                String contentType = url.queryParameter("contentType");
                String operation = String.join("/", path.subList(5, path.size()));
                if (operation.equals("subscriptions/list")) {
                    StandInServer.json(exchange, 200, subscribed.stream().map(ManagementActivity::subscription).collect(Collectors.toList()));
                } else if (operation.startsWith("audit/")) {
                    String[] id = path.get(6).split("\\$", 2);
                    Path blob = tenant.resolve(id[0]).resolve(id[id.length - 1] + ".json");
                    if (id.length == 2 && CONTENT_TYPES.contains(id[0]) && Files.exists(blob)) {
                        StandInServer.json(exchange, 200, MAPPER.readTree(blob.toFile()));
                    } else {
                        error(exchange, 404, "AF20051", "Content requested with the key " + path.get(6) + " has already expired or does not exist.");
                    }
                } else if (!CONTENT_TYPES.contains(contentType)) {
                    error(exchange, 400, "AF20011", "Specified content type is not valid.");
                } else if (operation.equals("subscriptions/start")) {
                    // The request body is never read, so a webhook sent with start, which the real
                    // API accepts, is neither stored nor called.
                    subscribed.add(contentType);
                    StandInServer.json(exchange, 200, subscription(contentType));
                } else if (operation.equals("subscriptions/stop")) {
                    subscribed.remove(contentType);
                    exchange.sendResponseHeaders(204, -1);
                } else if (operation.equals("subscriptions/content")) {
                    listContent(exchange, url, tenant, path.get(2), contentType, subscribed.contains(contentType));
                } else {
                    error(exchange, 404, "AF20000", "Unknown operation.");
                }
            }
        });
    }

    private static void listContent(HttpExchange exchange, HttpUrl url, Path tenant, String tenantId, String contentType, boolean subscribed) throws IOException {
        String startParam = url.queryParameter("startTime");
        String endParam = url.queryParameter("endTime");
        Instant now = Instant.now();
        Instant end = endParam == null ? now : time(endParam);
        Instant start = startParam == null ? end.minus(Duration.ofHours(24)) : time(startParam);
        if (!subscribed) {
            error(exchange, 400, "AF20022", "No subscription found for the specified content type.");
        } else if ((startParam == null) != (endParam == null) || start.isBefore(end.minus(Duration.ofHours(24)))
                || start.isBefore(now.minus(Duration.ofDays(7))) || !start.isBefore(end)) {
            error(exchange, 400, "AF20055", "Start time and end time must both be specified (or both omitted), at most 24 hours apart"
                    + " with the start time no more than 7 days in the past.");
        } else {
            List<Path> blobs = new ArrayList<>();
            Path folder = tenant.resolve(contentType);
            if (Files.isDirectory(folder)) {
                try (Stream<Path> files = Files.list(folder)) {
                    files.filter(file -> file.toString().endsWith(".json"))
                            .filter(file -> !created(file).isBefore(start) && created(file).isBefore(end))
                            .sorted(Comparator.comparing(ManagementActivity::created).thenComparing(Path::toString))
                            .forEach(blobs::add);
                }
            }
            int from = url.queryParameter("nextPage") == null ? 0 : Integer.parseInt(url.queryParameter("nextPage"));
            if (from + PAGE_SIZE < blobs.size()) {
                exchange.getResponseHeaders().set("NextPageUri", url.newBuilder().setQueryParameter("nextPage", String.valueOf(from + PAGE_SIZE)).toString());
            }
            StandInServer.json(exchange, 200, blobs.subList(Math.min(from, blobs.size()), Math.min(from + PAGE_SIZE, blobs.size())).stream().map(blob -> {
                String contentId = contentType + "$" + blob.getFileName().toString().replaceFirst("\\.json$", "");
                return Map.of("contentType", contentType, "contentId", contentId,
                        "contentUri", "https://" + HOST + "/api/v1.0/" + tenantId + "/activity/feed/audit/" + contentId,
                        "contentCreated", created(blob).toString(), "contentExpiration", created(blob).plus(Duration.ofDays(7)).toString());
            }).collect(Collectors.toList()));
        }
    }

    private static Map<String, String> subscription(String contentType) {
        return Map.of("contentType", contentType, "status", "enabled");
    }

    // The API takes times in UTC with or without the trailing Z.
    private static Instant time(String text) {
        return Instant.parse(text.endsWith("Z") ? text : text + "Z");
    }

    private static Instant created(Path blob) {
        try {
            return Files.getLastModifiedTime(blob).toInstant();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        StandInServer.json(exchange, status, Map.of("error", Map.of("code", code, "message", message)));
    }
}

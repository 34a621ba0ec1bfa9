// Stands in for the BigQuery REST API (bigquery.googleapis.com/bigquery/v2): datasets get/insert, tables list/delete,
// tabledata insertAll and jobs.query for "SELECT TO_JSON_STRING(t) ... FROM p.d.t AS t where F >= A and F <= B" (either
// side may be "true", no bound).
// A dataset is the folder DATA_DIR/bigquery/PROJECT/DATASET, a table its file TABLE.jsonl (one row a line); the file's
// modification time is the table's creation time (insertAll keeps it).
package org.zennoren.stubs.services.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.stream.Stream;

public final class BigQuery implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern PATH = Pattern.compile("/bigquery/v2/projects/([^/]+)/(datasets|queries)(?:/([^/]+))?(?:/tables(?:/([^/]+))?)?(/insertAll)?");
    private static final Pattern QUERY = Pattern.compile(
            "(?is)select to_json_string\\(t\\) as json\\s+from\\s+([\\w-]+)\\.(\\w+)\\.(\\w+) as t\\s+where\\s+"
            + "(?:true|([\\w.]+) >= ('?)([^' ;]+)'?)\\s+and\\s+(?:true|([\\w.]+) <= ('?)([^' ;]+)'?)\\s*;?\\s*");

    @Override
    public void register(StandInServer server) {
        server.handle("bigquery.googleapis.com", exchange -> {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!server.validToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "UNAUTHENTICATED", "Request is missing a valid access token.");
            } else if (!path.matches()) {
                error(exchange, 404, "NOT_FOUND", "No such method " + exchange.getRequestURI());
            } else {
                handle(exchange, server.dataDir().resolve("bigquery").resolve(path.group(1)), path);
            }
        });
    }

    private static synchronized void handle(HttpExchange exchange, Path project, Matcher path) throws IOException {
        String method = exchange.getRequestMethod();
        String dataset = path.group(3);
        String table = path.group(4);
        if (path.group(2).equals("queries") && method.equals("POST")) {
            query(exchange, project, body(exchange).path("query").asText());
        } else if (dataset == null && method.equals("POST")) {
            JsonNode reference = body(exchange).path("datasetReference");
            Path folder = project.resolve(reference.path("datasetId").asText());
            if (Files.isDirectory(folder)) {
                error(exchange, 409, "ALREADY_EXISTS", "Already Exists: Dataset " + folder.getFileName());
            } else {
                Files.createDirectories(folder);
                dataset(exchange, project, reference.path("datasetId").asText());
            }
        } else if (dataset == null || !Files.isDirectory(project.resolve(dataset))) {
            error(exchange, 404, "NOT_FOUND", "Not found: Dataset " + dataset);
        } else if (path.group(0).endsWith("/tables") && method.equals("GET")) {
            tables(exchange, project, dataset);
        } else if (table == null && method.equals("GET")) {
            dataset(exchange, project, dataset);
        } else if (table == null || !Files.exists(project.resolve(dataset).resolve(table + ".jsonl"))) {
            error(exchange, 404, "NOT_FOUND", "Not found: Table " + dataset + "." + table);
        } else if (path.group(5) != null && method.equals("POST")) {
            insertAll(exchange, project.resolve(dataset).resolve(table + ".jsonl"));
        } else if (method.equals("DELETE")) {
            Files.delete(project.resolve(dataset).resolve(table + ".jsonl"));
            exchange.sendResponseHeaders(204, -1);
        } else {
            error(exchange, 405, "INVALID_ARGUMENT", method + " is not supported here");
        }
    }

    private static void dataset(HttpExchange exchange, Path project, String dataset) throws IOException {
        String projectId = project.getFileName().toString();
        StandInServer.json(exchange, 200, Map.of("kind", "bigquery#dataset", "id", projectId + ":" + dataset,
                "datasetReference", Map.of("projectId", projectId, "datasetId", dataset), "location", "US"));
    }

    private static void tables(HttpExchange exchange, Path project, String dataset) throws IOException {
        List<Map<String, Object>> tables = new ArrayList<>();
        try (Stream<Path> files = Files.list(project.resolve(dataset))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".jsonl")).sorted().toList()) {
                String table = file.getFileName().toString().replaceFirst("\\.jsonl$", "");
                String projectId = project.getFileName().toString();
                tables.add(Map.of("kind", "bigquery#table", "id", projectId + ":" + dataset + "." + table, "type", "TABLE",
                        "tableReference", Map.of("projectId", projectId, "datasetId", dataset, "tableId", table),
                        "creationTime", String.valueOf(Files.getLastModifiedTime(file).toMillis())));
            }
        }
        StandInServer.json(exchange, 200, Map.of("kind", "bigquery#tableList", "tables", tables, "totalItems", tables.size()));
    }

    private static void insertAll(HttpExchange exchange, Path file) throws IOException {
        FileTime created = Files.getLastModifiedTime(file);
        StringBuilder lines = new StringBuilder();
        for (JsonNode row : body(exchange).path("rows")) {
            lines.append(MAPPER.writeValueAsString(row.path("json"))).append('\n');
        }
        Files.writeString(file, lines, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        Files.setLastModifiedTime(file, created);
        StandInServer.json(exchange, 200, Map.of("kind", "bigquery#tableDataInsertAllResponse"));
    }

    private static void query(HttpExchange exchange, Path project, String sql) throws IOException {
        Matcher query = QUERY.matcher(sql);
        if (!query.matches()) {
            error(exchange, 400, "INVALID_ARGUMENT", "Query not understood by the stand-in: " + sql);
            return;
        }
        Path file = project.resolveSibling(query.group(1)).resolve(query.group(2)).resolve(query.group(3) + ".jsonl");
        if (!Files.exists(file)) {
            error(exchange, 404, "NOT_FOUND", "Not found: Table " + query.group(1) + ":" + query.group(2) + "." + query.group(3));
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank()) {
                continue;
            }
            JsonNode row = MAPPER.readTree(line);
            if (within(row, query, 4, 1) && within(row, query, 7, -1)) {
                rows.add(Map.of("f", List.of(Map.of("v", MAPPER.writeValueAsString(row)))));
            }
        }
        StandInServer.json(exchange, 200, Map.of("kind", "bigquery#queryResponse", "jobComplete", true,
                "jobReference", Map.of("projectId", project.getFileName().toString(), "jobId", UUID.randomUUID().toString(), "location", "US"),
                "schema", Map.of("fields", List.of(Map.of("name", "json", "type", "STRING", "mode", "NULLABLE"))),
                "totalRows", String.valueOf(rows.size()), "rows", rows));
    }

    // The bound at groups field, field + 1 (quote: a timestamp) and field + 2; sign 1 for >=, -1 for <=; "true" is no bound.
    private static boolean within(JsonNode row, Matcher query, int field, int sign) {
        if (query.group(field) == null) {
            return true;
        }
        JsonNode value = row.at("/" + query.group(field).replace('.', '/'));
        return !value.isMissingNode() && sign * compare(value, query.group(field + 2), !query.group(field + 1).isEmpty()) >= 0;
    }

    private static int compare(JsonNode value, String bound, boolean time) {
        return time ? Instant.parse(value.asText()).compareTo(Instant.parse(bound)) : Long.compare(value.asLong(), Long.parseLong(bound));
    }

    // The client sends its bodies gzip-compressed.
    private static JsonNode body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return MAPPER.readTree("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
    }

    private static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
        StandInServer.json(exchange, code, Map.of("error", Map.of("code", code, "message", message, "status", status,
                "errors", List.of(Map.of("reason", code == 404 ? "notFound" : status.toLowerCase(), "message", message, "domain", "global")))));
    }
}

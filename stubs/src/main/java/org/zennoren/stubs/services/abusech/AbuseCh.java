// Stands in for the abuse.ch feed downloads: the ThreatFox full CSV export
// (threatfox.abuse.ch/export/csv/full/) and the URLhaus CSV dump (urlhaus.abuse.ch/downloads/csv/),
// served zipped from DATA_DIR/abusech/threatfox.csv and urlhaus.csv with Last-Modified (the file's
// time), answering 304 to an If-Modified-Since not older than the file.
package org.zennoren.stubs.services.abusech;

import com.sun.net.httpserver.HttpExchange;
import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AbuseCh implements StandIn {
    @Override
    public void register(StandInServer server) {
        Path dir = server.dataDir().resolve("abusech");
        server.handle("threatfox.abuse.ch", exchange -> serve(exchange, "/export/csv/full/", dir.resolve("threatfox.csv"), "full.csv"));
        server.handle("urlhaus.abuse.ch", exchange -> serve(exchange, "/downloads/csv/", dir.resolve("urlhaus.csv"), "csv.txt"));
    }

    private static void serve(HttpExchange exchange, String path, Path file, String entryName) throws IOException {
        if (!path.equals(exchange.getRequestURI().getPath()) || !Files.exists(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && !modified.isAfter(parse(since))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            Files.copy(file, zip);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private static Instant parse(String httpDate) {
        try {
            return ZonedDateTime.parse(httpDate, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            return Instant.EPOCH;
        }
    }
}

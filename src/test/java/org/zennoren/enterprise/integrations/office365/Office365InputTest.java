/*
 * Tests the Office 365 input through InputHarness: Office365Transport lists content blobs, files
 * under dataDir/office365/t1/<content type> whose modification time is their creation time, and
 * Office365Codec decodes their records. One test seeds blobs at several ages plus a preset
 * checkpoint, then runs three polls to check the API's time windows, that each record is read
 * once, and that a wrong secret yields nothing. Another checks O365Resource against the single app
 * entry the harness writes.
 */
package org.zennoren.enterprise.integrations.office365;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.office365.api.O365Resource;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Office365InputTest {
    @TempDir
    static Path dataDir;
    private static InputHarness harness;
    private static O365ClientFactory clientFactory;

    @BeforeAll
    static void start() throws Exception {
        harness = new InputHarness(dataDir, O365Checkpoints.class);
        // One client factory shared by the transports and the resource.
        clientFactory = new O365ClientFactory(harness.objectMapper, new OkHttpClient());
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Each blob holds one record whose Id is the blob id; all records share one fixed
     * CreationTime, so only the file time set here decides which window a blob falls in.
     */
    private static void blob(String contentType, String id, Instant created) throws Exception {
        final Path file = Files.createDirectories(dataDir.resolve("office365/t1/" + contentType)).resolve(id + ".json");
        Files.writeString(file, "[{\"Id\": \"" + id + "\", \"CreationTime\": \"2024-05-01T10:00:00\", \"Operation\": \"FileAccessed\","
                + " \"Workload\": \"SharePoint\", \"UserId\": \"ann@example.com\", \"ClientIP\": \"10.0.0.2\", \"RecordType\": 6}]");
        Files.setLastModifiedTime(file, FileTime.from(created));
    }

    private static List<Object> ids(List<Message> messages) {
        // Sorted ids keep the assertions independent of read order.
        return messages.stream().map(message -> message.getField("o365_id")).sorted().collect(Collectors.toList());
    }

    @Test
    void readsEachRecordOnceWithinTheApiTimeWindows() throws Exception {
        final Instant now = Instant.now();
        // Beyond the 7 days the API keeps, then within them but more than a 24-hour window back.
        blob("Audit.Exchange", "x0", now.minus(Duration.ofDays(8)));
        blob("Audit.Exchange", "x1", now.minus(Duration.ofDays(6)));
        // Without a checkpoint the last day is read: s1 is older; s2-s4 take two pages.
        blob("Audit.SharePoint", "s1", now.minus(Duration.ofDays(2)));
        for (int i = 2; i <= 4; i++) {
            blob("Audit.SharePoint", "s" + i, now.minus(Duration.ofHours(i)));
        }
        // Only Audit.Exchange gets a checkpoint, ten days back; the test expects x1 read and x0
        // skipped, so the read start is held within the kept days.
        harness.inputStatusService.save("input-1", O365Checkpoints.create(ImmutableMap.of("Audit.Exchange", DateTime.now().minusDays(10))));
        final Office365Codec codec = new Office365Codec(null, harness.objectMapper);

        final List<Message> first = harness.run(transport("s1"), codec);
        // Four records: SharePoint s2 to s4 and Exchange x1; s1 and x0 are left out.
        assertEquals(List.of("s2", "s3", "s4", "x1"), ids(first));
        // All records share every field but Id, so checking the first message holds whichever it
        // is.
        final Message message = first.get(0);
        assertEquals("SharePoint: [FileAccessed] ann@example.com", message.getMessage());
        // CreationTime carries no zone and is read as UTC, as the Z on the expected value shows.
        assertEquals(DateTime.parse("2024-05-01T10:00:00Z").getMillis(), message.getTimestamp().getMillis());
        assertEquals("10.0.0.2", message.getField("o365_client_ip"));
        // The source input id is the fixed id run gives the input.
        assertEquals("input-1", message.getSourceInputId());

        // The end of the SharePoint window saved by the first run.
        final DateTime readUntil = ((O365Checkpoints) harness.inputStatusService.get("input-1").orElseThrow()).readUntil().get("Audit.SharePoint");
        Thread.sleep(1100);
        // s5 is stamped exactly at that end, and the second run is expected to read it, so the
        // next window starts at that instant inclusively.
        blob("Audit.SharePoint", "s5", Instant.ofEpochMilli(readUntil.getMillis()));
        // The argument is the client secret, which matches the harness app entry and merely shares
        // its text with blob s1; only s5 is new.
        assertEquals(List.of("s5"), ids(harness.run(transport("s1"), codec)));
        // A wrong secret makes run return nothing rather than throw.
        assertTrue(harness.run(transport("wrong"), codec).isEmpty());
    }

    @Test
    void resourceChecksCredentials() {
        final O365Resource resource = new O365Resource(clientFactory);
        assertEquals(true, resource.checkCredentials(Map.of("tenant_id", "t1", "client_id", "c1", "client_secret", "s1")).get("valid"));
        // The same tenant and client with another secret must be refused.
        assertEquals(false, resource.checkCredentials(Map.of("tenant_id", "t1", "client_id", "c1", "client_secret", "wrong")).get("valid"));
    }

    private static Office365Transport transport(String secret) {
        // The client secret goes in encrypted through harness.config; the remaining keys select
        // the tenant, client and the two content types polled.
        return new Office365Transport(new Configuration(harness.config(Office365Transport.CK_CLIENT_SECRET, secret,
                Office365Transport.CK_TENANT_ID, "t1", Office365Transport.CK_CLIENT_ID, "c1",
                Office365Transport.CK_CONTENT_TYPES, "Audit.Exchange,Audit.SharePoint")),
                harness.executor(), clientFactory, harness.objectMapper, harness.encryptedValueService, harness.inputStatusService);
    }
}

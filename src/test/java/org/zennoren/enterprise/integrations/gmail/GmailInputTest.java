/*
 * Tests the Gmail input: GmailTransport reads rows from daily BigQuery tables kept as JSON-lines
 * files, GmailCodec turns them into messages, and InputHarness carries the checkpoint from one
 * poll to the next. The main test seeds rows of several ages and one table whose modification time
 * lies days back, then polls twice to show that each row is read once and the old table is
 * deleted. A key file of the wrong type must yield no messages, and GmailResource must refuse it
 * with an error naming that type.
 */
package org.zennoren.enterprise.integrations.gmail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.gmail.api.GmailResource;
import org.zennoren.enterprise.integrations.gmail.external.GmailClient;
import org.zennoren.enterprise.integrations.gmail.external.GmailClientFactory;
import org.zennoren.enterprise.integrations.office365.InputHarness;
import org.zennoren.stubs.services.GoogleToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GmailInputTest {
    @TempDir
    static Path dataDir;
    private static InputHarness harness;
    private static Path key;
    private static Path notAKey;

    @BeforeAll
    static void start() throws Exception {
        harness = new InputHarness(dataDir, GmailCheckpoint.class);
        key = Files.createDirectories(dataDir.resolve("google")).resolve("reader.json");
        Files.writeString(key, GoogleToken.serviceAccountKey("reader@p1.iam.gserviceaccount.com", "p1"));
        // A credentials file of type authorized_user rather than a service account key; both tests
        // expect it to be refused.
        notAKey = Files.writeString(dataDir.resolve("user.json"), "{\"type\": \"authorized_user\"}");
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Appends one JSON line, creating the file if absent, so repeated calls build up a table;
     * timestamp_usec is microseconds, so 1,000 ms becomes 1,000,000.
     */
    private static void row(Path table, String subject, DateTime time) throws Exception {
        Files.writeString(table, "{\"event_info\": {\"timestamp_usec\": " + time.getMillis() * 1000 + "}, \"message_info\": {\"subject\": \""
                + subject + "\", \"action_type\": 10, \"connection_info\": {\"client_ip\": \"10.0.0.1\"}}}\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Each poll builds a new transport and executor; only the checkpoint in the harness persists
     * between polls.
     */
    private static List<Message> poll(String keyPath) throws Exception {
        final GmailTransport transport = new GmailTransport(new Configuration(Map.of(GmailTransport.CK_PROJECT_ID, "p1", GmailTransport.CK_KEY_PATH, keyPath)),
                harness.executor(), new GmailClientFactory(harness.objectMapper), harness.objectMapper, harness.encryptedValueService, harness.inputStatusService);
        return harness.run(transport, new GmailCodec(null, harness.objectMapper));
    }

    private static List<Object> subjects(List<Message> messages) {
        // Sorting keeps the assertions independent of the order in which rows were read.
        return messages.stream().map(message -> message.getField("email_subject")).sorted().collect(Collectors.toList());
    }

    @Test
    void readsEachRowOnceAndDeletesTablesReadDaysAgo() throws Exception {
        final Path dataset = Files.createDirectories(dataDir.resolve("bigquery/p1/gmail_dataset"));
        final Path today = dataset.resolve("daily_20240502.jsonl");
        final Path old = dataset.resolve("daily_20240429.jsonl");
        row(today, "new", DateTime.now().minusHours(1));
        // Two days back, and the first poll does not return it, although its table is read.
        row(today, "before the first window", DateTime.now().minusDays(2));
        row(old, "in an old table", DateTime.now().minusHours(3));
        // The old table's modification time is set three days back; its row, one hour newer than
        // the first, is still expected in the first poll, and the file must be gone afterwards.
        Files.setLastModifiedTime(old, FileTime.fromMillis(DateTime.now().minusDays(3).getMillis()));

        final List<Message> first = poll(key.toString());
        assertEquals(List.of("in an old table", "new"), subjects(first));
        assertTrue(first.stream().anyMatch(message -> message.getMessage().equals("Google Mail: [new] ")));
        // Every row has the same client IP and action type, so these checks hold whichever message
        // comes first; action type 10 arrives as the string "10".
        assertEquals("10.0.0.1", first.get(0).getField("source_ip"));
        assertEquals("10", first.get(0).getField("gmail_action_type"));
        assertFalse(Files.exists(old));

        // Appended after the first poll with the current time, so it is the only row newer than
        // the checkpoint.
        row(today, "later", DateTime.now());
        assertEquals(List.of("later"), subjects(poll(key.toString())));
        // The wrong key type gives an empty result from run rather than an exception.
        assertTrue(poll(notAKey.toString()).isEmpty());

        final GmailClient client = new GmailClientFactory(harness.objectMapper).getClient("p1", "p1", key.toString());
        client.provideBigQueryService();
        // Today's table still holds all three rows written to it, new, the two-day-old one and
        // later, so polling does not remove rows.
        assertEquals(3, client.fetchLogs("daily_20240502", null, null).size());
    }

    @Test
    void resourceChecksKeyFiles() throws Exception {
        final GmailResource resource = new GmailResource(new GmailClientFactory(harness.objectMapper));
        assertEquals(true, resource.checkCredentials(Map.of(GmailTransport.CK_KEY_PATH, key.toString())).get("valid"));
        final Map<String, Object> refused = resource.checkCredentials(Map.of(GmailTransport.CK_KEY_PATH, notAKey.toString()));
        assertEquals(false, refused.get("valid"));
        // The error is a JSON string whose result field names the refused credential type.
        assertTrue(harness.objectMapper.readTree((String) refused.get("error")).path("result").asText().contains("authorized_user"));
    }
}

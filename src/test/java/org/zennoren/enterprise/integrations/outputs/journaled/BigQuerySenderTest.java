/*
 * Runs the BigQuery sender through the journaled output chain against a local service started for
 * this JVM, whose tables are JSON-lines files under the data directory. Two messages sent to an
 * existing table become two rows and leave nothing uncommitted. One message sent to a table with
 * no file stays uncommitted in its own journal.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.BigQuerySender;
import org.zennoren.stubs.services.GoogleToken;
import org.zennoren.stubs.services.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.zennoren.enterprise.integrations.outputs.journaled.JournaledOutputsTest.MAPPER;
import static org.zennoren.enterprise.integrations.outputs.journaled.JournaledOutputsTest.assertUncommitted;

/**
 * The BigQuery output from behind its licence check, against the BigQuery stand-in.
 */
class BigQuerySenderTest {
    @TempDir
    Path dir;

    @Test
    void insertsEachMessageAsARowAndCommitsNothingForAMissingTable() throws Exception {
        final Path data = dir.resolve("services");
        final Path key = Files.createDirectories(data.resolve("google")).resolve("key.json");
        // Service account key for project proj, written where the configuration points.
        Files.writeString(key, GoogleToken.serviceAccountKey("output@proj.iam.gserviceaccount.com", "proj"));
        final Path table = Files.createDirectories(data.resolve("bigquery/proj/logs")).resolve("events.jsonl");
        // The empty file makes the table events exist in dataset logs of proj; no file exists for
        // the table missing.
        Files.writeString(table, "");

        try (StandInServer ignored = StandInServer.startForThisJvm(data)) {
            new JournaledOutputsTest.Chain(dir.resolve("j1"), new BigQuerySender(MAPPER), config(key, "events")).writeAndStop("one", "two");
            final List<String> rows = Files.readAllLines(table);
            assertEquals(2, rows.size());
            assertEquals("one", MAPPER.readTree(rows.get(0)).path("message").asText());
            assertEquals("two", MAPPER.readTree(rows.get(1)).path("message").asText());
            assertUncommitted(dir.resolve("j1"), 0);

            // A separate journal directory keeps this count apart from j1's.
            new JournaledOutputsTest.Chain(dir.resolve("j2"), new BigQuerySender(MAPPER), config(key, "missing")).writeAndStop("three");
            assertUncommitted(dir.resolve("j2"), 1);
        }
    }

    private static Map<String, Object> config(Path key, String table) {
        // The json transformer turns each message into its fields as JSON, which is why each row
        // has a message key.
        return Map.of("transformer", "json", "project_id", "proj", "service_account_key_file", key.toString(),
                "dataset", "logs", "table", table);
    }
}

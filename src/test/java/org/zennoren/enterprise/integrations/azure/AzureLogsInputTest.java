/*
 * Tests the activity-log input end to end. Events are written as JSON lines into a file under the
 * data directory for subscription sub-1, and read back through an AzureLogsClient, an
 * AzureLogsTransport and the codec inside an InputHarness that stores checkpoints. The test covers
 * the first-run window, paging, field mapping, resuming from the stored read-until time, a wrong
 * secret and the credential-check resource.
 */
package org.zennoren.enterprise.integrations.azure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.azure.api.AzureLogsResource;
import org.zennoren.enterprise.integrations.azure.external.AzureLogsClient;
import org.zennoren.enterprise.integrations.office365.InputHarness;
import org.zennoren.enterprise.integrations.office365.Office365Transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AzureLogsInputTest {
    /**
     * Builds one event line with fixed fields apart from id and time. The trailing newline lets
     * calls be concatenated into a JSON lines file.
     */
    private static String event(String id, Instant timestamp) {
        return "{\"eventDataId\": \"" + id + "\", \"eventTimestamp\": \"" + timestamp + "\", \"caller\": \"ann@example.com\","
                + " \"operationName\": {\"value\": \"Microsoft.Compute/virtualMachines/write\", \"localizedValue\": \"Create or Update Virtual Machine\"},"
                + " \"status\": {\"value\": \"Succeeded\"}, \"resourceGroupName\": \"rg1\"}\n";
    }

    /**
     * Reduces messages to their event ids in order, so a whole run compares in one assertion.
     */
    private static List<Object> ids(List<Message> messages) {
        return messages.stream().map(message -> message.getField("azure_event_data_id")).collect(Collectors.toList());
    }

    @Test
    void readsEachEventOnceFromTheCheckpoint(@TempDir Path dataDir) throws Exception {
        final Path events = Files.createDirectories(dataDir.resolve("azure/sub-1")).resolve("events.jsonl");
        final Instant now = Instant.now();
        // Without a checkpoint the last day is read: e1 is older; e2-e4 take two pages.
        Files.writeString(events, event("e1", now.minus(Duration.ofDays(2))) + event("e2", now.minus(Duration.ofHours(3)))
                + event("e3", now.minus(Duration.ofHours(2))) + event("e4", now.minus(Duration.ofHours(1))));
        try (InputHarness harness = new InputHarness(dataDir, AzureLogsCheckpoints.class)) {
            final AzureLogsClient client = new AzureLogsClient(harness.objectMapper, new OkHttpClient());
            final AzureLogsCodec codec = new AzureLogsCodec(null, harness.objectMapper);

            final List<Message> first = harness.run(transport(harness, client, "s1"), codec);
            assertEquals(List.of("e2", "e3", "e4"), ids(first));
            final Message message = first.get(0);
            // The message text joins the operation's localized name and the status value with a
            // colon.
            assertEquals("Create or Update Virtual Machine: Succeeded", message.getMessage());
            assertEquals(now.minus(Duration.ofHours(3)).toEpochMilli(), message.getTimestamp().getMillis());
            assertEquals("ann@example.com", message.getField("azure_caller"));
            assertEquals("rg1", message.getField("azure_resource_group"));

            // The checkpoint stored for input-1 after the first run holds the time the next run
            // resumes from.
            final DateTime readUntil = ((AzureLogsCheckpoints) harness.inputStatusService.get("input-1").orElseThrow()).readUntil();
            // e5 is stamped exactly at readUntil and is still returned, while e2 to e4 are not
            // returned again, so the resume bound includes that instant.
            Files.writeString(events, event("e5", Instant.ofEpochMilli(readUntil.getMillis())), StandardOpenOption.APPEND);
            assertEquals(List.of("e5"), ids(harness.run(transport(harness, client, "s1"), codec)));
            // A transport built with the wrong client secret yields no messages.
            assertTrue(harness.run(transport(harness, client, "wrong"), codec).isEmpty());

            final AzureLogsResource resource = new AzureLogsResource(client);
            // checkCredentials reports the outcome as a Boolean under the valid key, for good and
            // bad secrets alike.
            assertEquals(true, resource.checkCredentials(Map.of("tenant_id", "t1", "client_id", "c1", "client_secret", "s1", "subscription_id", "sub-1")).get("valid"));
            assertEquals(false, resource.checkCredentials(Map.of("tenant_id", "t1", "client_id", "c1", "client_secret", "wrong", "subscription_id", "sub-1")).get("valid"));
        }
    }

    /**
     * A fresh transport is built for each run with tenant t1, client c1 and subscription sub-1,
     * and only the secret varies. The harness's shared status service carries the checkpoint from
     * one run to the next.
     */
    private static AzureLogsTransport transport(InputHarness harness, AzureLogsClient client, String secret) {
        return new AzureLogsTransport(new Configuration(harness.config(Office365Transport.CK_CLIENT_SECRET, secret,
                Office365Transport.CK_TENANT_ID, "t1", Office365Transport.CK_CLIENT_ID, "c1", AzureLogsTransport.CK_SUBSCRIPTION_ID, "sub-1")),
                harness.executor(), client, harness.objectMapper, harness.encryptedValueService, harness.inputStatusService);
    }
}

/*
 * Checks an Okta system-log input across several runs, using events the test writes as JSON lines
 * into a temporary data directory. The first run returns all 101 events with their mapped fields.
 * A second run with nothing new returns none. An appended event then comes back alone. A run with
 * a wrong token returns nothing and leaves the stored checkpoint unchanged. transport() builds a
 * fresh transport for every run, so only the checkpoint held by the harness's input status service
 * carries the read position from one run to the next.
 */
package org.zennoren.enterprise.integrations.okta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.OkHttpClient;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.office365.InputHarness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OktaSyslogInputTest {
    /**
     * Builds one JSON-lines record with uuid "e" + i and the given published instant, ending in a
     * newline so that joined records stay one per line.
     */
    private static String event(int i, Instant published) {
        return "{\"uuid\": \"e" + i + "\", \"published\": \"" + published + "\", \"eventType\": \"user.session.start\","
                + " \"displayMessage\": \"User login to Okta\", \"actor\": {\"alternateId\": \"ann@example.com\"},"
                + " \"client\": {\"ipAddress\": \"10.0.0.1\"}, \"outcome\": {\"result\": \"SUCCESS\"},"
                + " \"target\": [{\"id\": \"a1\", \"displayName\": \"App\"}, {\"id\": \"a2\", \"displayName\": \"Other\"}]}\n";
    }

    @Test
    void readsEachEventOnceAcrossPagesPollsAndRestarts(@TempDir Path dataDir) throws Exception {
        final Path org = Files.createDirectories(dataDir.resolve("okta/example.okta.com"));
        Files.writeString(org.resolve("api_token"), "token-1\n");
        // Truncating to milliseconds keeps the published value equal to what toEpochMilli checks
        // below. Going back one hour puts all 101 events, at start+0s through start+100s, in the
        // past.
        final Instant start = Instant.now().truncatedTo(ChronoUnit.MILLIS).minusSeconds(3600);
        // 101 events: one more than the API's page.
        Files.writeString(org.resolve("events.jsonl"), IntStream.range(0, 101).mapToObj(i -> event(i, start.plusSeconds(i))).collect(Collectors.joining()));
        try (InputHarness harness = new InputHarness(dataDir, OktaSyslogCheckpoint.class)) {
            final OktaSyslogCodec codec = new OktaSyslogCodec(null, harness.objectMapper);

            final List<Message> first = harness.run(transport(harness, "token-1"), codec);
            assertEquals(101, first.size());
            // Index 100 is the last event, published at start+100s.
            final Message message = first.get(100);
            assertEquals("User login to Okta", message.getMessage());
            assertEquals(start.plusSeconds(100).toEpochMilli(), message.getTimestamp().getMillis());
            assertEquals("input-1", message.getSourceInputId());
            assertEquals("ann@example.com", message.getField("okta_actor_alternate_id"));
            assertEquals("10.0.0.1", message.getField("okta_client_ip"));
            assertEquals("SUCCESS", message.getField("okta_outcome_result"));
            assertEquals(List.of("a1", "a2"), message.getField("okta_target_ids"));

            // A second run with the stored checkpoint returns nothing, so no event is read twice.
            assertTrue(harness.run(transport(harness, "token-1"), codec).isEmpty());
            // The appended event is published 1 ms before now, which places it after all earlier
            // events without putting it in the future.
            Files.writeString(org.resolve("events.jsonl"), event(101, Instant.now().truncatedTo(ChronoUnit.MILLIS).minusMillis(1)), StandardOpenOption.APPEND);
            assertEquals(List.of("e101"), harness.run(transport(harness, "token-1"), codec).stream().map(m -> m.getField("okta_event_uuid")).collect(Collectors.toList()));

            // The checkpoint is captured after e101 has been read; the run with token "wrong" must
            // return no messages and must not move it.
            final OktaSyslogCheckpoint checkpoint = (OktaSyslogCheckpoint) harness.inputStatusService.get("input-1").orElseThrow();
            assertTrue(harness.run(transport(harness, "wrong"), codec).isEmpty());
            assertEquals(checkpoint, harness.inputStatusService.get("input-1").orElseThrow());
        }
    }

    /**
     * Builds a transport with the given token and the domain that matches the
     * okta/example.okta.com directory.
     */
    private static OktaSyslogTransport transport(InputHarness harness, String token) {
        return new OktaSyslogTransport(new Configuration(harness.config(OktaSyslogTransport.CK_API_TOKEN, token,
                OktaSyslogTransport.CK_OKTA_DOMAIN, "example.okta.com")), harness.executor(), new OkHttpClient(),
                harness.objectMapper, harness.encryptedValueService, harness.inputStatusService);
    }
}

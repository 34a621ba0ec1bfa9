/*
 * Decodes one GELF JSON payload with ForwarderGelfCodec and checks how the standard fields map
 * onto the message and how underscore-prefixed extras become fields without their prefix.
 */
package org.zennoren.enterprise.integrations.inputs.codec;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ForwarderGelfCodecTest {
    @Test
    void decodesGelfJson() {
        final String gelf = "{\"version\":\"1.1\",\"host\":\"web-1\",\"short_message\":\"GET /\",\"full_message\":\"GET / 200\","
                + "\"timestamp\":1714564800.25,\"level\":6,\"_status\":200,\"_path\":\"/\",\"_id\":\"not-allowed\"}";
        final Message message = new ForwarderGelfCodec(new Configuration(Map.of()), new ObjectMapper())
                .decode(new RawMessage(gelf.getBytes(StandardCharsets.UTF_8)));

        assertEquals("GET /", message.getMessage());
        assertEquals("web-1", message.getSource());
        // Fractional seconds become milliseconds: the .25 adds 250 ms to the whole seconds times
        // 1000, in UTC.
        assertEquals(new DateTime(1714564800250L, DateTimeZone.UTC), message.getTimestamp());
        assertEquals("GET / 200", message.getField("full_message"));
        // level comes back as a Long, while the _status extra stays an Integer.
        assertEquals(6L, message.getField("level"));
        // The leading underscore is stripped from extra field names.
        assertEquals(200, message.getField("status"));
        assertEquals("/", message.getField("path"));
        // The _id extra must not become the message id.
        assertNotEquals("not-allowed", message.getId());
    }
}

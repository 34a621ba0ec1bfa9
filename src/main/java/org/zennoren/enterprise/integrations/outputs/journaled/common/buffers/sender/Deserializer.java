package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lmax.disruptor.WorkHandler;

import java.io.IOException;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Reads the message back from its journal entry (the message's fields as JSON).
 */
public class Deserializer<T extends SenderEvent> implements WorkHandler<T> {
    private static final TypeReference<Map<String, Object>> FIELDS = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;

    public Deserializer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void onEvent(T event) throws IOException {
        // Ring slots are reused: clear what the slot's previous event left, so a failed stage drops
        // this event instead of sending the old one.
        event.setMessage(null);
        event.setPayload(null);
        final Map<String, Object> fields = objectMapper.readValue(event.getRawBytes(), FIELDS);
        fields.computeIfPresent(Message.FIELD_TIMESTAMP, (key, value) -> new DateTime(value, DateTimeZone.UTC));
        event.setMessage(new Message(fields));
    }
}

/*
 * Turns all fields of an event's message into one JSON object, using a writer made from the
 * injected ObjectMapper. With WRITE_DATES_AS_TIMESTAMPS turned off, date values such as the
 * timestamp come out as text rather than epoch numbers.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * All of the message's fields as one JSON object, times as ISO 8601 text.
 */
public class JSONTransformer extends AbstractOutputTransformer {
    public static final String NAME = "json";

    private final ObjectWriter writer;

    @Inject
    public JSONTransformer(ObjectMapper objectMapper) {
        // The writer is built once and reused for every event, since Jackson's ObjectWriter is
        // immutable and can be shared across threads.
        this.writer = objectMapper.writer().without(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public byte[] transform(SenderEvent event) throws IOException {
        return writer.writeValueAsBytes(event.getMessage().getFields());
    }
}

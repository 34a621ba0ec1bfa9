/*
 * Passes one message through each output transformer and compares the bytes each writes, decoded
 * as UTF-8. transform() wraps the message in an event that also carries fixed raw bytes, so
 * NoOpTransformer's output shows that it returns those raw bytes and ignores the message.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.nio.charset.StandardCharsets;

import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.FullMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.JSONTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.NoOpTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineMessageTransformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransformersTest {
    private static String transform(AbstractOutputTransformer transformer, Message message) throws Exception {
        final GraylogMessageEvent event = new GraylogMessageEvent();
        event.setRawBytes("{\"raw\":1}".getBytes(StandardCharsets.UTF_8));
        event.setMessage(message);
        return new String(transformer.transform(event), StandardCharsets.UTF_8);
    }

    @Test
    void eachTransformerWritesItsForm() throws Exception {
        final Message message = new Message("short", "host1", new DateTime(2024, 5, 1, 10, 0, DateTimeZone.UTC));
        // Removes the id field that the Message constructor adds, which would otherwise change the
        // JSON output on every run.
        message.getFields().remove(Message.FIELD_ID);

        assertEquals("{\"message\":\"short\",\"source\":\"host1\",\"timestamp\":\"2024-05-01T10:00:00.000Z\"}",
                transform(new JSONTransformer(new ObjectMapper().registerModule(new JodaModule())), message));
        assertEquals("short", transform(new PipelineMessageTransformer(), message));
        assertEquals("short", transform(new FullMessageTransformer(), message));
        assertEquals("{\"raw\":1}", transform(new NoOpTransformer(), message));

        // Once full_message is set, FullMessageTransformer writes it instead of the short message
        // used above.
        message.addField("full_message", "short and long");
        assertEquals("short and long", transform(new FullMessageTransformer(), message));
    }
}

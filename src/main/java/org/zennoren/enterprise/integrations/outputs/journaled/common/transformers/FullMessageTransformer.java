/*
 * Turns an event's message into UTF-8 text bytes. It takes the full_message field when the message
 * has one and the message field otherwise. The name returned by getName is what an output's
 * configuration uses to select this transformer.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import java.nio.charset.StandardCharsets;

import org.graylog2.plugin.Message;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * The message's full_message field (the whole original text), or its message field when it has none.
 */
public class FullMessageTransformer extends AbstractOutputTransformer {
    private static final String FIELD_FULL_MESSAGE = "full_message";

    @Override
    public String getName() {
        return "full_message";
    }

    @Override
    public byte[] transform(SenderEvent event) {
        final Message message = event.getMessage();
        final Object text = message.hasField(FIELD_FULL_MESSAGE) ? message.getField(FIELD_FULL_MESSAGE) : message.getMessage();
        // String.valueOf turns a null field value into the text "null" rather than throwing.
        return String.valueOf(text).getBytes(StandardCharsets.UTF_8);
    }
}

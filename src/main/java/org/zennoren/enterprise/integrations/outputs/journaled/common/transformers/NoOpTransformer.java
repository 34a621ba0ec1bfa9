/*
 * Hands back the event's raw journaled bytes as the payload, unchanged; an output selects it with
 * the transformer name no_op.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * The journal entry unchanged.
 */
public class NoOpTransformer extends AbstractOutputTransformer {
    @Override
    public String getName() {
        return "no_op";
    }

    @Override
    public byte[] transform(SenderEvent event) {
        return event.getRawBytes();
    }
}

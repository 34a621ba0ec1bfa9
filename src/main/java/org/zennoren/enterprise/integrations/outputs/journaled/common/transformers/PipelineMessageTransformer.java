package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import java.nio.charset.StandardCharsets;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * The message field as the pipeline stage left it: pipeline rules write the text to send there.
 */
public class PipelineMessageTransformer extends AbstractOutputTransformer {
    @Override
    public String getName() {
        return "pipeline_message";
    }

    @Override
    public byte[] transform(SenderEvent event) {
        return event.getMessage().getMessage().getBytes(StandardCharsets.UTF_8);
    }
}

package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import java.io.IOException;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * Makes the bytes an output sends from a message; the output's config names the transformer.
 */
public abstract class AbstractOutputTransformer {
    public abstract String getName();

    public abstract byte[] transform(SenderEvent event) throws IOException;
}

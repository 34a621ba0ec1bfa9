package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.google.auto.value.AutoValue;

/**
 * Size of the send buffer's ring (a power of two) and the number of workers of each stage.
 */
@AutoValue
public abstract class SenderConfiguration {
    public abstract int getSendBufferSize();

    public abstract int getSendBufferPipelines();

    public abstract int getSendBufferTransformers();

    public abstract int getSendBufferSenders();

    public static SenderConfiguration create(int sendBufferSize, int pipelines, int transformers, int senders) {
        return new AutoValue_SenderConfiguration(sendBufferSize, pipelines, transformers, senders);
    }
}

/*
 * Runs a Disruptor ring buffer that carries raw message bytes, each tagged with a journal offset,
 * through a chain of worker pools. insert claims a slot, stores the bytes and offset, and
 * publishes the slot. The event then passes a deserializer pool and optional pipeline, transform
 * and sender pools, then a final handler that commits the offset to the journal. shutdown sets a
 * flag so later inserts are dropped, runs the hook once and then the parent's shutdown.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.EventHandlerGroup;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.JournaledOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.plugin.streams.Output;
import org.graylog2.shared.buffers.LoggingExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenderBuffer<T extends SenderEvent> extends JournaledOutputBuffer<T> {
    private static final Logger LOG = LoggerFactory.getLogger(SenderBuffer.class);
    /**
     * Set only by shutdown and never cleared, and read by insert to refuse new messages.
     */
    private final AtomicBoolean inShutdown = new AtomicBoolean(false);
    private final ShutdownHook shutdownHook;

    /**
     * Combined with the output id in buildThreadFactory to create the handler threads' factory.
     */
    private static final String METRIC_PREFIX = "syslog-read";

    @Inject
    public SenderBuffer(@Assisted Output output,
                        @Assisted EventFactory<T> eventFactory,
                        @Assisted @Nullable PipelineHandler pipelineHandler,
                        @Assisted @Nullable TransformHandler transformHandler,
                        @Assisted("sender") @Nullable AbstractOutputSender sender,
                        @Assisted final ShutdownHook shutdownHook,
                        @Assisted SenderConfiguration configuration,
                        @Assisted String metricPrefix,
                        @Assisted final StreamOutputJournal journal,
                        MetricRegistry metricRegistry,
                        ObjectMapper objectMapper) {

        this.shutdownHook = shutdownHook;
        // The Disruptor needs bufferSize to be a power of two: 1024 is accepted, but 1000 makes
        // the constructor throw IllegalArgumentException.
        final int bufferSize = configuration.getSendBufferSize();
        final int pipelineCount = configuration.getSendBufferPipelines();
        final int transformerCount = configuration.getSendBufferTransformers();
        final int senderCount = configuration.getSendBufferSenders();

        LOG.debug("Initializing Syslog send buffer with size [{}] serializers [{}] senderCount [{}]", bufferSize, transformerCount, senderCount);

        this.disruptor = new Disruptor<>(eventFactory, bufferSize,
                buildThreadFactory(METRIC_PREFIX, output.getId(), metricRegistry));
        disruptor.setDefaultExceptionHandler(new LoggingExceptionHandler(LOG));

        // The deserializer pool is sized by the transformer count, not by a setting of its own,
        // with at least one worker, since a transformer count of zero only skips the transform
        // stage. Every slot holds the same instance, so Deserializer is called from several
        // threads at once.
        @SuppressWarnings("unchecked")
        Deserializer<T>[] deserializers = new Deserializer[Math.max(transformerCount, 1)];
        Deserializer<T> eventDeserializer = new Deserializer<T>(objectMapper);
        Arrays.fill(deserializers, eventDeserializer);

        // A worker pool gives each event to exactly one of its workers. Each later stage chains
        // from the returned group and sees an event only after this stage has finished it.
        EventHandlerGroup<T> previousGroup = disruptor.handleEventsWithWorkerPool(deserializers);

        // A stage is added only when its handler is non-null and its count is above zero. For
        // example, pipelineCount 0, transformerCount 4 and senderCount 2 give deserializers(4),
        // then transformers(4), then senders(2), then the commit handler.
        if(null != pipelineHandler && pipelineCount > 0) {
            @SuppressWarnings("unchecked")
            WorkHandler<T>[] pipelineHandlers = new WorkHandler[pipelineCount];
            Arrays.fill(pipelineHandlers, pipelineHandler);
            previousGroup = previousGroup.handleEventsWithWorkerPool(pipelineHandlers);
        }

        if(null != transformHandler && transformerCount > 0) {
            @SuppressWarnings("unchecked")
            WorkHandler<T>[] transformHandlers = new WorkHandler[transformerCount];
            Arrays.fill(transformHandlers, transformHandler);
            previousGroup = previousGroup.handleEventsWithWorkerPool(transformHandlers);
        }

        // With a null sender or senderCount 0 there is no sender stage, and offsets are committed
        // once the earlier stages finish.
        if(null != sender && senderCount > 0) {
            @SuppressWarnings("unchecked")
            WorkHandler<T>[] senders = new WorkHandler[senderCount];
            Arrays.fill(senders, sender);
            previousGroup = previousGroup.handleEventsWithWorkerPool(senders);
        }

        // Commit the journal offset once per batch, after all stages have handled it.
        previousGroup.handleEventsWith((sendEvent, sequence, endOfBatch) -> {
            // endOfBatch marks the last event of a batch. For example, if sequences 10 to 14
            // arrive together, only the event at 14 commits its offset.
            if (!endOfBatch) {
                return;
            }

            journal.markJournalOffsetCommitted(sendEvent.getMessageJournalOffset());
        });

        // start launches the handler threads and returns the ring buffer, so every stage must be
        // registered before this call.
        ringBuffer = disruptor.start();
    }

    public void insert(byte[] messageBytes, long messageOffset) {
        if (inShutdown.get()) {
            // Drop messages while shutting down.
            return;
        }

        // next waits while the ring is full, so a slow stage holds back callers of insert.
        final long sequence = ringBuffer.next();

        final T event = ringBuffer.get(sequence);
        // Slot events are reused, so both fields must be overwritten before publish. Every claimed
        // sequence must be published, or the consumers stall at it.
        event.setRawBytes(messageBytes);
        event.setMessageJournalOffset(messageOffset);

        ringBuffer.publish(sequence);
    }

    @Override
    public void shutdown() {
        // getAndSet lets only the first call proceed, and any later or concurrent call returns at
        // once.
        if (inShutdown.getAndSet(true)) {
            // Already in shutdown mode;
            return;
        }

        // A failing hook is logged and swallowed so the parent's shutdown still runs.
        try {
            shutdownHook.run(this);
        } catch (Exception e) {
            LOG.warn("Message output shutdown hook threw an exception, running rest of the shutdown code.", e);
        }
        super.shutdown();
        LOG.debug("Tearing down metrics");
        LOG.debug("Send buffer shutdown complete.");
    }

    /**
     * The method is generic, so one hook object can serve buffers of any event type.
     */
    public interface ShutdownHook {
        <T extends SenderEvent> void run(SenderBuffer<T> senderBuffer);
    }

    /**
     * Its parameters match the constructor's assisted ones, while MetricRegistry and ObjectMapper
     * still come from the injector.
     */
    public interface Factory<T extends SenderEvent> {
        SenderBuffer<T> create(@Assisted Output output,
                            @Assisted EventFactory<T> eventFactory,
                            @Assisted PipelineHandler pipelineHandler,
                            @Assisted TransformHandler transformHandler,
                            @Assisted("sender") AbstractOutputSender sender,
                            @Assisted ShutdownHook shutdownHook,
                            @Assisted SenderConfiguration serializerConfig,
                            @Assisted String sendReadMetricName,
                            @Assisted StreamOutputJournal journal);
    }

}

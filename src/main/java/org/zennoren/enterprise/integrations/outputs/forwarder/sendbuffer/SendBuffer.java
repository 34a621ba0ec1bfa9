/*
 * ForwarderOutput publishes each journal entry into a slot through insert. Two converter workers
 * split the events between them, each event handled by one of them. A single sender worker takes
 * an event only after its converter is done, so requests are sent in ring sequence order. shutdown
 * empties the ring, then waits for answers, then closes the channel.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.sendbuffer;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;

import java.io.File;

import org.zennoren.enterprise.integrations.outputs.forwarder.OutputConfiguration;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.graylog2.shared.buffers.LoggingExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ring of journal entries on their way to the forwarder input: converters turn the bytes into
 * requests stamped with their offsets, then one sender streams them in journal order, and the
 * input's answers commit the offsets.
 */
public class SendBuffer {
    private static final Logger LOG = LoggerFactory.getLogger(SendBuffer.class);
    /**
     * Disruptor ring sizes must be powers of two. When all 1024 slots are taken, insert waits
     * until the handlers free one.
     */
    private static final int RING_SIZE = 1024;
    private static final int CONVERTERS = 2;

    private final Disruptor<SendBufferEvent> disruptor;
    private final RingBuffer<SendBufferEvent> ringBuffer;
    private final SendBufferSenderHandler sender;

    public SendBuffer(String outputId, ForwarderJournal journal, MetricRegistry metricRegistry,
                      OutputConfiguration configuration, File certChainFile) {
        // Daemon threads named after the output, so they never keep the JVM alive and are told
        // apart per output in thread dumps.
        disruptor = new Disruptor<>(SendBufferEvent::new, RING_SIZE,
                new ThreadFactoryBuilder().setNameFormat("forwarder-output-" + outputId + "-%d").setDaemon(true).build());
        disruptor.setDefaultExceptionHandler(new LoggingExceptionHandler(LOG));

        final SendBufferConverterHandler[] converters = new SendBufferConverterHandler[CONVERTERS];
        for (int i = 0; i < CONVERTERS; i++) {
            converters[i] = new SendBufferConverterHandler(metricRegistry, outputId);
        }
        // Metrics are named from SendBuffer plus the output ID, so each output has its own
        // in-flight timer and its own sent-message and sent-byte meters.
        sender = new SendBufferSenderHandler(journal, metricRegistry, configuration,
                metricRegistry.timer(MetricRegistry.name(SendBuffer.class, outputId, "inFlightTime")),
                metricRegistry.meter(MetricRegistry.name(SendBuffer.class, outputId, "sentMessages")),
                metricRegistry.meter(MetricRegistry.name(SendBuffer.class, outputId, "sentBytes")),
                configuration.getEnableTls(), certChainFile);
        // The sender pool of one runs behind the converter pool, so conversion runs in parallel
        // while sending follows sequence order.
        disruptor.handleEventsWithWorkerPool(converters).thenHandleEventsWithWorkerPool(sender);
        ringBuffer = disruptor.start();
    }

    public void insert(byte[] protobufBytes, long journalOffset) {
        // Slots are reused, so both fields are overwritten before publish makes the event visible.
        // A sequence taken but never published would stall every handler behind it.
        final long sequence = ringBuffer.next();
        final SendBufferEvent event = ringBuffer.get(sequence);
        event.setRawProtobufBytes(protobufBytes);
        event.setMessageJournalOffset(journalOffset);
        ringBuffer.publish(sequence);
    }

    /**
     * Sends what is in the ring, waits for the input's answers, then closes the connection.
     */
    public void shutdown() {
        // Returns only once every published event has passed all handlers, so drain sees the last
        // request already sent.
        disruptor.shutdown();
        sender.drain();
        sender.shutdown();
    }
}

/*
 * Feeds the messages written to an output through a disruptor ring into that output's journal.
 * insert publishes each message into a ring slot. A single handler, started in the constructor,
 * turns the slot's message fields into JSON with Jackson and appends the bytes through
 * journal.write, so entries land in publish order. The disruptor and ring live in the fields
 * inherited from JournaledOutputBuffer, whose shutdown waits for the ring to empty and then halts
 * it.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.dsl.Disruptor;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.JournaledOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Output;
import org.graylog2.shared.buffers.LoggingExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the messages written to an output and appends each, as JSON of its fields, to the output's
 * journal, in the order written.
 */
public class StreamOutputBuffer extends JournaledOutputBuffer<GraylogMessageEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(StreamOutputBuffer.class);
    private static final String THREAD_PREFIX = "stream-output";
    /**
     * The disruptor needs a power of two here. Once all 1024 slots are taken, insert waits for the
     * handler to free one.
     */
    private static final int RING_SIZE = 1024;

    @Inject
    public StreamOutputBuffer(@Assisted Output output,
                              @Assisted StreamOutputJournal journal,
                              MetricRegistry metricRegistry,
                              ObjectMapper objectMapper) {
        disruptor = new Disruptor<>(GraylogMessageEvent::new, RING_SIZE, buildThreadFactory(THREAD_PREFIX, output.getId(), metricRegistry));
        // Exceptions thrown while handling an event, such as a failed journal write or JSON error,
        // go to this handler, which logs them through LOG.
        disruptor.setDefaultExceptionHandler(new LoggingExceptionHandler(LOG));
        disruptor.handleEventsWith((EventHandler<GraylogMessageEvent>) (event, sequence, endOfBatch) ->
                journal.write(objectMapper.writeValueAsBytes(event.getMessage().getFields())));
        // start launches the handler thread and returns the ring, and insert may only publish
        // after this.
        ringBuffer = disruptor.start();
    }

    public void insert(Message message) {
        // Only the message reference goes into the reused slot, and the handler reads it later on
        // its own thread.
        ringBuffer.publishEvent((event, sequence) -> event.setMessage(message));
    }

    public interface Factory {
        StreamOutputBuffer create(Output output, StreamOutputJournal journal);
    }
}

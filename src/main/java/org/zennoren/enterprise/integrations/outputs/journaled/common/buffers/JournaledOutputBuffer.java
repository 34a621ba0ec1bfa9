package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers;

import com.codahale.metrics.InstrumentedThreadFactory;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The common part of the journaled outputs' disruptor rings.
 */
public abstract class JournaledOutputBuffer<T> {
    private static final Logger LOG = LoggerFactory.getLogger(JournaledOutputBuffer.class);
    private static final long SHUTDOWN_TIMEOUT_MILLIS = 5000;

    protected Disruptor<T> disruptor;
    protected RingBuffer<T> ringBuffer;

    protected ThreadFactory buildThreadFactory(String prefix, String outputId, MetricRegistry metricRegistry) {
        final String name = prefix + "-" + outputId;
        return new InstrumentedThreadFactory(new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build(),
                metricRegistry, MetricRegistry.name(getClass(), name, "threads"));
    }

    /**
     * Waits until every event in the ring has passed the last stage, then stops the stages. Events
     * still in the ring after SHUTDOWN_TIMEOUT_MILLIS (a sender that cannot send) are left unhandled.
     */
    public void shutdown() {
        final long deadline = System.currentTimeMillis() + SHUTDOWN_TIMEOUT_MILLIS;
        while (ringBuffer.remainingCapacity() < ringBuffer.getBufferSize() && System.currentTimeMillis() < deadline) {
            Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
        }
        if (ringBuffer.remainingCapacity() < ringBuffer.getBufferSize()) {
            LOG.warn("Stopping with {} events unhandled.", ringBuffer.getBufferSize() - ringBuffer.remainingCapacity());
        }
        disruptor.halt();
    }
}

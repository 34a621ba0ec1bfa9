/*
 * Runs one daemon thread that reads the journal in batches of up to BATCH_SIZE entries and hands
 * each entry's payload and offset to the send buffer. When the journal has nothing new, the thread
 * sleeps POLL_MILLIS before asking again. start must be called once to begin. stop clears the
 * running flag and waits up to STOP_TIMEOUT_MILLIS for the thread to hand on what was journaled
 * and exit. An IOException from the journal logs an error and ends the thread.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that hands the journal's entries, oldest first, to the send buffer.
 */
public class StreamOutputJournalReader<T extends SenderEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(StreamOutputJournalReader.class);
    private static final int BATCH_SIZE = 100;
    private static final long POLL_MILLIS = 50;
    private static final long STOP_TIMEOUT_MILLIS = 5000;

    private final StreamOutputJournal journal;
    private final SenderBuffer<T> buffer;
    private final Thread thread;
    /**
     * Volatile so the reader thread sees the write made by stop() without locking.
     */
    private volatile boolean running = true;

    @Inject
    public StreamOutputJournalReader(@Assisted StreamOutputJournal journal,
                                     @Assisted String threadPrefix,
                                     @Assisted Output output,
                                     @Assisted SenderBuffer<T> buffer) {
        this.journal = journal;
        this.buffer = buffer;
        this.thread = new Thread(this::run, threadPrefix + "-journal-reader-" + output.getId());
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    private void run() {
        try {
            while (true) {
                // Read whether to stop before reading, so entries journaled before stop() are all read.
                final boolean stopping = !running;
                // The journal keeps its own read position, so each call returns only entries after
                // those already returned.
                final List<StreamOutputJournal.Entry> entries = journal.read(BATCH_SIZE);
                entries.forEach(entry -> buffer.insert(entry.payload(), entry.offset()));
                if (entries.isEmpty()) {
                    // Exits only after an empty read that began with stopping already set. For
                    // example, a stop during a full 100-entry batch causes another read, and
                    // another, until one comes back empty.
                    if (stopping) {
                        return;
                    }
                    Uninterruptibles.sleepUninterruptibly(POLL_MILLIS, TimeUnit.MILLISECONDS);
                }
            }
        } catch (IOException e) {
            LOG.error("Cannot read the journal; {} stops.", thread.getName(), e);
        }
    }

    /**
     * Stops once everything journaled so far is handed on (waiting at most STOP_TIMEOUT_MILLIS).
     */
    public void stop() {
        running = false;
        // If the thread is still busy after the timeout, stop returns anyway and the daemon thread
        // keeps running.
        Uninterruptibles.joinUninterruptibly(thread, STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    public interface Factory<T extends SenderEvent> {
        StreamOutputJournalReader<T> create(StreamOutputJournal journal, String threadPrefix, Output output, SenderBuffer<T> buffer);
    }
}

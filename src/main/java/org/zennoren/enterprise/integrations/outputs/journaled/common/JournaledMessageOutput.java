/*
 * Subclasses supply the stages and factories, and the constructor wires them in dependency order:
 * licence check, stage initialisation, journal, sender buffer, then the journal reader that feeds
 * it. The buffer that accepts writes comes only after that. A null pipeline, transform or sender
 * is not initialised, and a null sender is not stopped. stop can be reached from the server, the
 * graceful shutdown service or the scheduled licence check, and it runs once.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common;

import com.codahale.metrics.MetricRegistry;
import com.lmax.disruptor.EventFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.streams.OutputService;
import org.graylog2.system.shutdown.GracefulShutdownHook;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output that journals what it is given and sends it on from the journal: write puts each
 * message through the StreamOutputBuffer into the journal under data_dir/stream-output-journal/
 * OUTPUT_ID; the journal reader hands the uncommitted entries to the SenderBuffer, which reads each
 * back, runs the pipeline, transform and send stages and commits its offset. Entries journaled but
 * not committed are sent after a restart. Refused by the licence check at creation; stopped when the
 * scheduled check fails.
 */
public abstract class JournaledMessageOutput implements MessageOutput {
    private static final Logger LOG = LoggerFactory.getLogger(JournaledMessageOutput.class);
    private static final String JOURNAL_FOLDER = "stream-output-journal";
    /**
     * Filled with the output's title, so the notification and the exception name the output
     * concerned.
     */
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The output [%s] has been stopped, because a valid enterprise license was not found. A valid license is required to use this feature.";
    // One worker per stage keeps the messages in order.
    private static final SenderConfiguration SENDER_CONFIGURATION = SenderConfiguration.create(1024, 1, 1, 1);

    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Kept in a field because each evaluation of this::stop creates a new object; register and
     * unregister must receive the same instance.
     */
    private final GracefulShutdownHook gracefulShutdownHook = this::stop;
    private final GracefulShutdownService gracefulShutdownService;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final AbstractOutputSender sender;
    private final StreamOutputJournal journal;
    private final SenderBuffer<?> senderBuffer;
    private final StreamOutputJournalReader<?> journalReader;
    private final StreamOutputBuffer streamOutputBuffer;

    protected <T extends SenderEvent> JournaledMessageOutput(MetricRegistry metricRegistry,
                                                             Output output,
                                                             Path dataDir,
                                                             Configuration configuration,
                                                             StreamOutputJournal.Factory journalFactory,
                                                             StreamOutputJournalReader.Factory<T> journalReaderFactory,
                                                             StreamOutputBuffer.Factory streamOutputBufferFactory,
                                                             GracefulShutdownService gracefulShutdownService,
                                                             PipelineHandler pipelineHandler,
                                                             TransformHandler transformHandler,
                                                             AbstractOutputSender sender,
                                                             SenderBuffer.Factory<T> senderBufferFactory,
                                                             EventFactory<T> eventFactory,
                                                             SenderBuffer.ShutdownHook shutdownHook,
                                                             OutputService outputService,
                                                             EnterpriseIntegrationsLicenseChecker licenseChecker) throws MisfireException {
        final String licenseCheckFailedMessage = String.format(LICENSE_CHECK_FAILED_MESSAGE, output.getTitle());
        // Checked before any stage or the journal is touched, so a refused licence opens nothing.
        if (!licenseChecker.checkLicenseStatus(licenseCheckFailedMessage)) {
            throw new MisfireException(licenseCheckFailedMessage);
        }
        this.gracefulShutdownService = gracefulShutdownService;
        this.licenseChecker = licenseChecker;
        this.sender = sender;

        if (pipelineHandler != null) {
            pipelineHandler.initialize(configuration);
        }
        if (transformHandler != null) {
            transformHandler.initialize(configuration);
        }
        if (sender != null) {
            sender.initialize(configuration);
        }
        try {
            // Per-output folder data_dir/stream-output-journal/<output ID>, so an output restarted
            // under the same ID reopens its own uncommitted entries.
            journal = journalFactory.create(dataDir.resolve(JOURNAL_FOLDER).resolve(output.getId()));
        } catch (IOException e) {
            throw new MisfireException("Cannot open the journal of output " + output.getId(), e);
        }
        // Built before the reader because the reader is created with this buffer as its target.
        // The buffer gets the same output ID and journal.
        final SenderBuffer<T> buffer = senderBufferFactory.create(output, eventFactory, pipelineHandler, transformHandler,
                sender, shutdownHook, SENDER_CONFIGURATION, output.getId(), journal);
        senderBuffer = buffer;
        journalReader = journalReaderFactory.create(journal, getClass().getSimpleName(), output, buffer);
        // Started before the write buffer exists, so the reader is already working through the
        // journal when the first new message can be written.
        journalReader.start();
        streamOutputBuffer = streamOutputBufferFactory.create(output, journal);

        // Scheduled and registered last, so neither a failed licence check nor a server shutdown
        // can call stop before every field is set.
        licenseChecker.scheduleLicenseCheck(licenseCheckFailedMessage, this::stop);
        gracefulShutdownService.register(gracefulShutdownHook);
    }

    @Override
    public void write(Message message) {
        streamOutputBuffer.insert(message);
    }

    @Override
    public void write(List<Message> messages) {
        messages.forEach(this::write);
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Journals what was written, sends what the journal holds (for as long as the buffers allow),
     * then closes the journal.
     */
    @Override
    public void stop() {
        // getAndSet lets exactly one caller through when the server, the shutdown hook and the
        // licence check race to stop.
        if (!running.getAndSet(false)) {
            return;
        }
        // Nothing further is scheduled, and the hook is withdrawn because this output is already
        // stopping.
        licenseChecker.shutdownLicenseCheckScheduler();
        gracefulShutdownService.unregister(gracefulShutdownHook);
        // Shutdown follows the data path. The write buffer goes first so every accepted message
        // reaches the journal, then the reader and sender buffer that send from it, then the
        // sender. The journal closes last because each stage before it may still write or commit.
        streamOutputBuffer.shutdown();
        journalReader.stop();
        senderBuffer.shutdown();
        if (sender != null) {
            sender.stop();
        }
        journal.close();
    }

    public static class SenderShutdownHook implements SenderBuffer.ShutdownHook {
        @Override
        public <T extends SenderEvent> void run(SenderBuffer<T> senderBuffer) {
            LOG.debug("Stopping the send buffer once its events are sent.");
        }
    }

    /**
     * The form: the fields of the pipeline, transform and sender configs given (null ones left out).
     */
    public static class Config extends MessageOutput.Config {
        private final List<MessageOutput.Config> configs;

        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      AbstractOutputSender.Config senderConfig) {
            // Null configs are dropped here so getRequestedConfiguration never touches them;
            // toList() gives an unmodifiable list.
            this.configs = Stream.of(pipelineConfig, transformConfig, senderConfig).filter(Objects::nonNull).toList();
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = new ConfigurationRequest();
            // Fields are added in pipeline, transform, sender order, as the list was built.
            configs.forEach(config -> cr.addFields(config.getRequestedConfiguration().getFields().values()));
            return cr;
        }
    }
}

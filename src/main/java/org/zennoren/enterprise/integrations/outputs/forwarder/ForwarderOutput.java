/*
 * Construction runs in a fixed order: check the licence, validate the TLS trust file, open a
 * journal keyed by the output's ID, build the send buffer over it, and push every entry left
 * uncommitted into the ring. Only after that can new writes arrive. From then on, write journals a
 * message and publishes its bytes and offset to the send buffer, where answers from the input
 * commit offsets. stop runs at most once, whether the server or the scheduled licence check calls
 * it. It shuts the send buffer down before closing the journal that buffer commits into.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.zennoren.enterprise.integrations.outputs.forwarder.sendbuffer.SendBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;

/**
 * Forwards a stream's messages to a forwarder input of another cluster. Each message is written to
 * the output's journal under data_dir and handed to the send buffer; the input's answer commits
 * its offset, and entries still uncommitted when the output starts are sent again.
 */
public class ForwarderOutput implements MessageOutput {
    public static final String NAME = "Cluster-to-Cluster Forwarder";
    private static final String JOURNAL_FOLDER = "forwarder-output-journal";
    /**
     * Only limits one read during the start-up replay. With 250 pending entries the loop reads
     * 100, 100, then 50, and an empty list ends it.
     */
    private static final int REPLAY_BATCH = 100;
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The Forwarder output has been stopped, because a valid enterprise license was not found. A valid license is required to use this feature.";

    private final ForwarderLicenseChecker licenseChecker;
    private final ForwarderJournal journal;
    private final SendBuffer sendBuffer;
    /**
     * Starts true because a constructor that returns has already started sending; stop flips it
     * exactly once.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    @Inject
    public ForwarderOutput(@Assisted Output output,
                           @Assisted Stream stream,
                           @Assisted Configuration configuration,
                           MetricRegistry metricRegistry,
                           @Named("data_dir") Path dataDir,
                           StreamOutputJournal.Factory journalFactory,
                           ForwarderLicenseChecker licenseChecker) throws MisfireException {
        // Checked before anything is opened, so a refused licence leaves no journal, threads or
        // channel behind.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new MisfireException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        this.licenseChecker = licenseChecker;

        final OutputConfiguration outputConfiguration = new OutputConfiguration(configuration);
        File certChainFile = null;
        // The trust file is only required with TLS on; otherwise certChainFile stays null and is
        // passed on as null. The check runs before the journal opens so a missing file fails fast.
        if (outputConfiguration.getEnableTls()) {
            certChainFile = new File(outputConfiguration.getTlsTrustCertChain());
            if (!certChainFile.isFile()) {
                throw new MisfireException(String.format(Locale.ENGLISH, "The specified %s is invalid. The file does not exist.",
                        OutputConfiguration.TLS_TRUST_CERT_CHAIN_HUMAN_NAME));
            }
        }
        try {
            // Each output has its own folder, data_dir/forwarder-output-journal/<output ID>, so
            // outputs never share offsets.
            journal = new ForwarderJournal(journalFactory.create(dataDir.resolve(JOURNAL_FOLDER).resolve(output.getId())));
            sendBuffer = new SendBuffer(output.getId(), journal, metricRegistry, outputConfiguration, certChainFile);
            // Replay happens inside the constructor, before the output is returned. Old entries
            // therefore enter the ring ahead of any new write.
            for (List<StreamOutputJournal.Entry> batch; !(batch = journal.read(REPLAY_BATCH)).isEmpty(); ) {
                batch.forEach(entry -> sendBuffer.insert(entry.payload(), entry.offset()));
            }
        } catch (IOException e) {
            throw new MisfireException("Could not open the forwarder output journal", e);
        }
        // Scheduled last, so a failing periodic check can only call stop on a fully built output.
        licenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE, this::stop);
    }

    @Override
    public synchronized void write(Message message) throws Exception {
        final StreamOutputJournal.Entry entry = journal.write(message);
        sendBuffer.insert(entry.payload(), entry.offset());
    }

    @Override
    public void write(List<Message> messages) throws Exception {
        // A failure part way through leaves the earlier messages journaled and queued, and the
        // rest unwritten.
        for (Message message : messages) {
            write(message);
        }
    }

    @Override
    public void stop() {
        // getAndSet turns a second call into a no-op, for example when the licence check fires
        // after the server already stopped the output.
        if (running.getAndSet(false)) {
            licenseChecker.shutdownLicenseCheckScheduler();
            // The send buffer goes first because answers arriving while it drains still commit
            // offsets into the journal.
            sendBuffer.shutdown();
            journal.close();
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    public interface Factory extends MessageOutput.Factory2<ForwarderOutput> {
        @Override
        ForwarderOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return OutputConfiguration.requestedConfiguration();
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }
}

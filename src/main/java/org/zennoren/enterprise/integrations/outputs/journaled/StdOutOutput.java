/*
 * Registers a journaled stream output whose sender is StdOutSender. Construction only wires
 * collaborators: Guice assisted factories create the output, its sender buffer and journal reader,
 * and the constructor passes the injected pipeline handler, transform handler, sender, factories
 * and a per-instance shutdown hook to JournaledMessageOutput, which owns the journal and
 * buffering. Config combines the pipeline, transform and StdOutSender configs, and Descriptor
 * gives the output type its label.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledMessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.StdOutSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.OutputService;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdOutOutput extends JournaledMessageOutput {
    private static final Logger LOG = LoggerFactory.getLogger(StdOutOutput.class);

    private static final String NAME = "STDOUT [Enterprise]";

    /**
     * getConfig and getDescriptor are narrowed here so the generated factory yields StdOutOutput's
     * own Config and Descriptor.
     */
    public interface Factory extends MessageOutput.Factory2<StdOutOutput> {
        @Override
        StdOutOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        StdOutOutput.Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        SenderBuffer<GraylogMessageEvent> create(
                @Assisted Output output,
                @Assisted EventFactory<GraylogMessageEvent> eventFactory,
                @Assisted PipelineHandler pipelineHandler,
                @Assisted TransformHandler transformHandler,
                @Assisted("sender") AbstractOutputSender sender,
                @Assisted SenderBuffer.ShutdownHook shutdownHook,
                @Assisted SenderConfiguration senderConfiguration,
                @Assisted final String name,
                @Assisted final StreamOutputJournal journal);
    }

    /**
     * The journal reader receives the journal, a name, the output and the buffer it feeds; with no
     * annotations, Guice pairs these parameters with the reader's assisted constructor by type.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(
                final StreamOutputJournal journal,
                final String name,
                final Output output,
                SenderBuffer<GraylogMessageEvent> buffer);
    }

    @Inject
    public StdOutOutput(@Assisted Output output,
                        @Assisted Configuration configuration,
                        MetricRegistry metricRegistry,
                        @Named("data_dir") Path dataDir,
                        GracefulShutdownService gracefulShutdownService,
                        StreamOutputJournal.Factory journalFactory,
                        JournalReaderFactory journalReaderFactory,
                        StreamOutputBuffer.Factory streamOutputBufferFactory,
                        PipelineHandler pipelineHandler,
                        TransformHandler transformHandler,
                        StdOutSender sender,
                        SenderBufferFactory senderBufferFactory,
                        final OutputService outputService,
                        EnterpriseIntegrationsLicenseChecker licenseChecker) throws MisfireException {
        super(metricRegistry,
                output,
                dataDir,
                configuration,
                journalFactory,
                journalReaderFactory,
                streamOutputBufferFactory,
                gracefulShutdownService,
                pipelineHandler,
                transformHandler,
                sender,
                senderBufferFactory,
                GraylogMessageEvent::new,
                new SenderShutdownHook(), outputService, licenseChecker);
    }

    public static class Config extends JournaledMessageOutput.Config {
        @Inject
        public Config(final PipelineHandler.Config pipelineConfig,
                      final TransformHandler.Config transformConfig,
                      final StdOutSender.Config senderConfig) {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Adds nothing to the request built by the base config and returns it unchanged.
            return super.getRequestedConfiguration();
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            // NAME is used for both the first and last argument, so type name and display name are
            // the same label.
            super(NAME, false, "", NAME);
        }
    }
}

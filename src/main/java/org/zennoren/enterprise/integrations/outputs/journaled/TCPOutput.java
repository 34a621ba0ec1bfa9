/*
 * Registers a journaled stream output whose sender is TCPSender. Guice assisted factories build
 * the output, its sender buffer and journal reader, and the constructor passes the injected
 * pipeline handler, transform handler, TCP sender and those factories to JournaledMessageOutput
 * with a new shutdown hook for each instance. Config merges the pipeline, transform and TCPSender
 * configs, and Descriptor labels the output type.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSender;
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

public class TCPOutput extends JournaledMessageOutput {
    private static final Logger LOG = LoggerFactory.getLogger(TCPOutput.class);

    private static final String NAME = "TCP Raw/Plaintext [Enterprise]";

    /**
     * The overrides narrow return types so the generated factory returns TCPOutput's own Config
     * and Descriptor; getDescriptor names the nested class explicitly.
     */
    public interface Factory extends MessageOutput.Factory2<TCPOutput> {
        @Override
        TCPOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        TCPOutput.Config getConfig();

        @Override
        TCPOutput.Descriptor getDescriptor();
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
     * The unannotated parameters are matched by type alone against the journal reader's assisted
     * constructor.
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
    public TCPOutput(@Assisted Output output,
                     @Assisted Configuration configuration,
                     MetricRegistry metricRegistry,
                     @Named("data_dir") Path dataDir,
                     GracefulShutdownService gracefulShutdownService,
                     StreamOutputJournal.Factory journalFactory,
                     JournalReaderFactory journalReaderFactory,
                     StreamOutputBuffer.Factory streamOutputBufferFactory,
                     PipelineHandler pipelineHandler,
                     TransformHandler transformHandler,
                     TCPSender sender,
                     SenderBufferFactory senderBufferFactory,
                     EnterpriseIntegrationsLicenseChecker licenseChecker,
                     final OutputService outputService) throws MisfireException {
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
                      final TCPSender.Config senderConfig) {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The base config's request is returned unchanged; no TCP-specific fields are added
            // here.
            return super.getRequestedConfiguration();
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            // NAME fills the first and last arguments, so the type name and display name share one
            // label.
            super(NAME, false, "", NAME);
        }
    }
}

/*
 * Registers a journaled stream output whose sender writes to BigQuery. It adds no send logic
 * itself: the nested factory interfaces let Guice assisted injection build the output, its sender
 * buffer and its journal reader, and the constructor hands the BigQuery sender, the pipeline and
 * transform handlers and these factories to JournaledMessageOutput. Config gathers the matching
 * pipeline, transform and sender configs, and Descriptor supplies the label shown for the output
 * type.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.BigQuerySender;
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

public class BigQueryOutput extends JournaledMessageOutput {
    private static final Logger LOG = LoggerFactory.getLogger(BigQueryOutput.class);

    private static final String NAME = "Google Cloud BigQuery [Enterprise]";

    /**
     * The overrides narrow the return types of Factory2, so the generated factory hands out this
     * output's own Config and Descriptor instead of the base types.
     */
    public interface Factory extends MessageOutput.Factory2<BigQueryOutput> {
        @Override
        BigQueryOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        BigQueryOutput.Config getConfig();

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
     * Builds the reader that moves journal entries into the given sender buffer; these unannotated
     * factory parameters are matched by type alone against the implementation's assisted
     * constructor parameters.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(
                final StreamOutputJournal journal,
                final String name,
                final Output output,
                SenderBuffer<GraylogMessageEvent> buffer);
    }

    /**
     * Only output and configuration come from the Factory call; every other argument is bound by
     * Guice, the data directory through the binding named data_dir.
     */
    @Inject
    public BigQueryOutput(@Assisted Output output,
                          @Assisted Configuration configuration,
                          MetricRegistry metricRegistry,
                          @Named("data_dir") Path dataDir,
                          GracefulShutdownService gracefulShutdownService,
                          StreamOutputJournal.Factory journalFactory,
                          JournalReaderFactory journalReaderFactory,
                          StreamOutputBuffer.Factory streamOutputBufferFactory,
                          PipelineHandler pipelineHandler,
                          TransformHandler transformHandler,
                          BigQuerySender sender,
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
        /**
         * Guice resolves all three sub-configs through this constructor and passes them to the
         * base config in pipeline, transform, sender order.
         */
        @Inject
        public Config(final PipelineHandler.Config pipelineConfig,
                      final TransformHandler.Config transformConfig,
                      final BigQuerySender.Config senderConfig) {
            super(pipelineConfig,
                    transformConfig,
                    senderConfig);
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Returns the request assembled by the base config unchanged; no fields are added
            // here.
            return super.getRequestedConfiguration();
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            // NAME fills both the first and the last argument, so the same label serves as type
            // name and display name.
            super(NAME, false, "", NAME);
        }
    }
}

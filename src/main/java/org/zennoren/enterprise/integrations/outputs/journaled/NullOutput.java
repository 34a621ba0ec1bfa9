/*
 * Registers a journaled stream output with no sender. It builds the same journal, reader and
 * sender-buffer chain through Guice assisted factories as the other journaled outputs, but hands
 * JournaledMessageOutput null in place of the pipeline handler, transform handler and sender, and
 * its Config likewise passes null for all three sub-configs. A fresh shutdown hook is still
 * created for each instance.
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

public class NullOutput extends JournaledMessageOutput {
    private static final Logger LOG = LoggerFactory.getLogger(NullOutput.class);

    private static final String NAME = "NULL [Enterprise]";

    /**
     * The covariant overrides make the generated factory return NullOutput's own Config and
     * Descriptor types.
     */
    public interface Factory extends MessageOutput.Factory2<NullOutput>  {
        @Override
        NullOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        NullOutput.Config getConfig();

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
     * The journal reader factory's parameters carry no annotation, so Guice matches them by type
     * against the reader's assisted constructor.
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
    public NullOutput(@Assisted Output output,
                      @Assisted Configuration configuration,
                      MetricRegistry metricRegistry,
                      @Named("data_dir") Path dataDir,
                      GracefulShutdownService gracefulShutdownService,
                      StreamOutputJournal.Factory journalFactory,
                      JournalReaderFactory journalReaderFactory,
                      StreamOutputBuffer.Factory streamOutputBufferFactory,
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
                null,
                null,
                null,
                senderBufferFactory,
                GraylogMessageEvent::new,
                new SenderShutdownHook(), outputService, licenseChecker);
    }

    public static class Config extends JournaledMessageOutput.Config {

        public Config() {
            super(null, null, null);
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Whatever the base config produces from its null sub-configs is returned as is.
            return super.getRequestedConfiguration();
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            // The same NAME is passed as first and last argument, giving one label for type name
            // and display name.
            super(NAME, false, "", NAME);
        }
    }

}

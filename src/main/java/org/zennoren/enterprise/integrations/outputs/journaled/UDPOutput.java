/*
 * Defines a stream output that sends raw or plain-text messages over UDP, built on the shared
 * journaled output machinery. Injection supplies a UDPSender, and the constructor passes it with
 * the other collaborators to JournaledMessageOutput. The constructor also supplies a
 * GraylogMessageEvent constructor reference as the event factory and a new SenderShutdownHook. The
 * nested factory interfaces pin the generic reader and sender-buffer factories to
 * GraylogMessageEvent. Config adds the UDP sender's settings to the shared ones, and Descriptor
 * names the output type.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.UDPSender;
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

public class UDPOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(UDPOutput.class);
    private static final String NAME = "UDP Raw/Plaintext [Enterprise]";

    /**
     * The Factory's create call provides Output and Configuration, and the injector fills
     * everything else.
     */
    @Inject
    public UDPOutput(@Assisted Output output,
                     @Assisted Configuration configuration,
                     MetricRegistry metricRegistry,
                     @Named("data_dir") Path dataDir,
                     GracefulShutdownService gracefulShutdownService,
                     StreamOutputJournal.Factory journalFactory,
                     JournalReaderFactory journalReaderFactory,
                     StreamOutputBuffer.Factory streamOutputBufferFactory,
                     PipelineHandler pipelineHandler,
                     TransformHandler transformHandler,
                     UDPSender sender,
                     SenderBufferFactory senderBufferFactory,
                     EnterpriseIntegrationsLicenseChecker licenseChecker,
                     OutputService outputService) throws MisfireException {
        // licenseChecker and outputService are listed in the other order above, which is harmless
        // for injection. The order in this call must still follow the parent constructor's
        // parameters.
        super(metricRegistry, output, dataDir, configuration, journalFactory, journalReaderFactory, streamOutputBufferFactory, gracefulShutdownService,
                pipelineHandler, transformHandler, sender, senderBufferFactory, GraylogMessageEvent::new,
                new SenderShutdownHook(), outputService, licenseChecker);
    }

    /**
     * Concrete, non-generic form of the reader factory with the event type fixed to
     * GraylogMessageEvent, so injection can bind it directly.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(StreamOutputJournal journal, String threadPrefix, Output output, SenderBuffer<GraylogMessageEvent> buffer);
    }

    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        @Override
        SenderBuffer<GraylogMessageEvent> create(@Assisted Output output,
                                          @Assisted EventFactory<GraylogMessageEvent> eventFactory,
                                          @Assisted PipelineHandler pipelineHandler,
                                          @Assisted TransformHandler transformHandler,
                                          @Assisted("sender") AbstractOutputSender sender,
                                          @Assisted SenderBuffer.ShutdownHook shutdownHook,
                                          @Assisted SenderConfiguration senderConfiguration,
                                          @Assisted String name,
                                          @Assisted StreamOutputJournal journal);
    }

    /**
     * Lists this output type, passing NAME as both the first and the last argument.
     */
    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }

    /**
     * Factory the platform uses to build one instance per configured output, with getConfig and
     * getDescriptor narrowed to the UDP types.
     */
    public interface Factory extends MessageOutput.Factory2<UDPOutput> {
        @Override
        UDPOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        UDPOutput.Descriptor getDescriptor();
    }

    /**
     * Combines the UDP sender's configuration with the shared pipeline and transform
     * configurations.
     */
    public static class Config extends JournaledMessageOutput.Config {
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      UDPSender.Config senderConfig) {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        /**
         * Adds nothing of its own and returns the parent's request as is.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }

}

/*
 * Defines a stream output that sends messages over TCP syslog using the shared journaled output
 * machinery. The injected constructor passes every collaborator to the JournaledMessageOutput
 * constructor. It also passes a GraylogMessageEvent constructor reference as the event factory and
 * a new SenderShutdownHook, so the journaling, buffering and sending behaviour here comes from
 * that parent. The nested factory interfaces fix the generic journal-reader and sender-buffer
 * factories to GraylogMessageEvent. Config and Descriptor describe this output's settings and its
 * listing.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;

import java.nio.file.Path;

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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSyslogSender;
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

public class TCPSyslogOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(TCPSyslogOutput.class);

    private static final String NAME = "TCP Syslog [Enterprise]";

    /**
     * Output and Configuration are supplied by the Factory's create call, and all other arguments
     * come from the injector.
     */
    @Inject
    public TCPSyslogOutput(@Assisted Output output,
                           @Assisted Configuration configuration,
                           MetricRegistry metricRegistry,
                           @Named("data_dir") Path dataDir,
                           GracefulShutdownService gracefulShutdownService,
                           StreamOutputJournal.Factory journalFactory,
                           JournalReaderFactory journalReaderFactory,
                           StreamOutputBuffer.Factory streamOutputBufferFactory,
                           PipelineHandler pipelineHandler,
                           TransformHandler transformHandler,
                           TCPSyslogSender sender,
                           SenderBufferFactory senderBufferFactory,
                           OutputService outputService, EnterpriseIntegrationsLicenseChecker licenseChecker) throws MisfireException {
        // Argument order here follows the parent's parameter list, not this constructor's. The
        // injector matches the parameters above by type and annotation, so their order is free,
        // but a wrong order here would swap same-typed values.
        super(metricRegistry, output, dataDir, configuration, journalFactory, journalReaderFactory, streamOutputBufferFactory, gracefulShutdownService,
                pipelineHandler, transformHandler, sender, senderBufferFactory, GraylogMessageEvent::new,
                new SenderShutdownHook(), outputService, licenseChecker);
    }

    /**
     * Factory the platform calls with an Output, Stream and Configuration. getConfig and
     * getDescriptor narrow their return types to this output's own Config and Descriptor.
     */
    public interface Factory extends MessageOutput.Factory2<TCPSyslogOutput> {
        @Override
        TCPSyslogOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Settings holder that combines the TCP syslog sender's configuration with the shared pipeline
     * and transform configurations.
     */
    public static class Config extends JournaledMessageOutput.Config {
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      TCPSyslogSender.Config senderConfig) {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        /**
         * Returns the parent's request unchanged, so no TCP-specific fields are added at this
         * level.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }

    /**
     * Re-declares the generic reader factory with GraylogMessageEvent fixed, which gives injection
     * a concrete, non-generic interface type to bind.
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
     * Descriptor under which the platform lists this output type, with NAME passed as both the
     * first and the last argument.
     */
    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }

}

/*
 * Defines a message input that starts only when the forwarder license checker reports a valid
 * license, and keeps checking after that. Guice builds it through the assisted Factory, which
 * creates the gRPC transport and the forwarder codec from the same configuration. On launch the
 * license is checked once, then a periodic check is scheduled whose failure action stops this
 * input through the input registry. Only after that does the base launch run. On stop, the
 * scheduler is shut down before the base stop.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.zennoren.enterprise.integrations.outputs.forwarder.ForwarderLicenseChecker;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.shared.inputs.InputRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwarderInput extends MessageInput {
    public static final String NAME = "Cluster-to-Cluster Forwarder";

    private static final Logger LOG = LoggerFactory.getLogger(ForwarderInput.class);

    private ForwarderLicenseChecker forwarderLicenseChecker;

    private InputRegistry inputRegistry;

    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The Graylog Forwarder input has been stopped, because a valid enterprise license was not found. A valid license is required to use this feature.";

    @Inject
    public ForwarderInput(@Assisted Configuration configuration,
                          MetricRegistry metricRegistry,
                          GRPCTransport.Factory transport,
                          LocalMetricRegistry localRegistry,
                          ForwarderCodec.Factory codec,
                          Config config,
                          Descriptor descriptor,
                          ServerStatus serverStatus,
                          ForwarderLicenseChecker forwarderLicenseChecker,
                          InputRegistry inputRegistry) {
        // The transport and codec are built from the same per-input configuration given to the
        // factory, so both see the settings declared by Config.
        super(metricRegistry, configuration, transport.create(configuration), localRegistry, codec.create(configuration), config, descriptor, serverStatus);
        this.forwarderLicenseChecker = forwarderLicenseChecker;
        this.inputRegistry = inputRegistry;
    }

    @Override
    public void launch(final InputBuffer buffer) throws MisfireException {
        // Performing initial license check before launching the input.
        if (!forwarderLicenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            // Throwing here means super.launch never runs, so the transport is not started without
            // a valid license.
            throw new MisfireException(LICENSE_CHECK_FAILED_MESSAGE);
        }

        LOG.debug("A valid Enterprise License was found.");

        // Schedule further license checks to be done periodically.
        forwarderLicenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE, () -> inputRegistry.stop(this));

        // The base input starts last, so the periodic check is already scheduled once the
        // transport is running.
        super.launch(buffer);
    }

    @Override
    public void stop() {
        // Shutting the scheduler down before the base stop ends the periodic checks, which would
        // otherwise keep running for an input that is no longer active.
        forwarderLicenseChecker.shutdownLicenseCheckScheduler();

        super.stop();
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<ForwarderInput> {
        @Override
        ForwarderInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends MessageInput.Descriptor {
        public Descriptor() {
            super(NAME, false, "");
        }
    }

    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(GRPCTransport.Factory transport, ForwarderCodec.Factory codec) {
            // The input's configuration form is the transport's fields merged with the codec's,
            // both taken from the injected factories.
            super(transport.getConfig(), codec.getConfig());
        }
    }
}

/*
 * Registers the Google Workspace input with the input framework. The constructor builds the
 * transport and the codec from the same input configuration through their factories and passes
 * both to the base input. Config combines the transport's and the codec's requested fields into
 * one settings form. Descriptor supplies the display name, and Factory lets injection create the
 * input from a configuration and expose its Config and Descriptor.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;

public class WorkspaceInput extends MessageInput {
    public static final String NAME = "Google Workspace Log Events";

    @Inject
    public WorkspaceInput(@Assisted Configuration configuration,
                          MetricRegistry metricRegistry,
                          WorkspaceTransport.Factory transport,
                          LocalMetricRegistry localRegistry,
                          WorkspaceCodec.Factory codec,
                          Config config,
                          Descriptor descriptor,
                          ServerStatus serverStatus) {
        // Both factories receive the same configuration, so the transport's and the codec's
        // settings come from one saved input.
        super(metricRegistry, configuration, transport.create(configuration), localRegistry, codec.create(configuration), config, descriptor, serverStatus);
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<WorkspaceInput> {
        @Override
        WorkspaceInput create(Configuration configuration);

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
        public Config(WorkspaceTransport.Factory transport, WorkspaceCodec.Factory codec) {
            // The fields come from the factories' config objects, so the form can be built before
            // any transport or codec instance exists.
            super(transport.getConfig(), codec.getConfig());
        }
    }
}

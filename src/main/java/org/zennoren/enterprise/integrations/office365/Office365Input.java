/*
 * Registers the Office 365 log input. The injected factories build its transport and codec from
 * the configuration this instance was created with. Its Config joins the fields both of them
 * request, so the form shows the transport's app, endpoint, content type and polling fields next
 * to whatever the codec asks for.
 */
package org.zennoren.enterprise.integrations.office365;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;

public class Office365Input extends MessageInput {
    public static final String NAME = "Office 365 Log Events";

    @Inject
    public Office365Input(@Assisted Configuration configuration,
                          MetricRegistry metricRegistry,
                          Office365Transport.Factory transport,
                          LocalMetricRegistry localRegistry,
                          Office365Codec.Factory codec,
                          Config config,
                          Descriptor descriptor,
                          ServerStatus serverStatus) {
        // A new transport and codec are created for each input instance, both from the same
        // configuration, before the base class takes them over.
        super(metricRegistry, configuration, transport.create(configuration), localRegistry, codec.create(configuration), config, descriptor, serverStatus);
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<Office365Input> {
        @Override
        Office365Input create(Configuration configuration);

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

    /**
     * Built by injection from the two factories; the configuration request it hands on is the one
     * produced by the transport's Config together with the codec's.
     */
    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(Office365Transport.Factory transport, Office365Codec.Factory codec) {
            super(transport.getConfig(), codec.getConfig());
        }
    }
}

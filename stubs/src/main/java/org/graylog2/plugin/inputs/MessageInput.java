/* Stand-in for the log server's plug-in API: an input: a transport and a codec. */
package org.graylog2.plugin.inputs;

import com.codahale.metrics.MetricRegistry;

import java.util.UUID;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;

public abstract class MessageInput {
    private final Configuration configuration;
    private final Transport transport;
    private final Codec codec;
    private final Descriptor descriptor;
    private final ServerStatus serverStatus;
    private String id = UUID.randomUUID().toString();
    private InputBuffer inputBuffer;

    /**
     * The metric registries and the config are ignored here, while the public class keeps them for
     * its metrics and requested configuration.
     */
    protected MessageInput(MetricRegistry metricRegistry, Configuration configuration, Transport transport,
                           LocalMetricRegistry localRegistry, Codec codec, Config config, Descriptor descriptor,
                           ServerStatus serverStatus) {
        this.configuration = configuration;
        this.transport = transport;
        this.codec = codec;
        this.descriptor = descriptor;
        this.serverStatus = serverStatus;
    }

    public void launch(InputBuffer buffer) throws MisfireException {
        this.inputBuffer = buffer;
        transport.launch(this);
    }

    public void stop() {
        transport.stop();
    }

    /**
     * Only tags the source node and inserts here; the public class also counts incoming messages
     * and their raw size in its metrics.
     */
    public void processRawMessage(RawMessage rawMessage) {
        rawMessage.addSourceNode(id, serverStatus.getNodeId());
        inputBuffer.insert(rawMessage);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return descriptor.getName();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Codec getCodec() {
        return codec;
    }

    public interface Factory<M> {
        M create(Configuration configuration);

        Config getConfig();

        Descriptor getDescriptor();
    }

    public static class Config {
        private final Transport.Config transportConfig;
        private final Codec.Config codecConfig;

        public Config(Transport.Config transportConfig, Codec.Config codecConfig) {
            this.transportConfig = transportConfig;
            this.codecConfig = codecConfig;
        }

        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addFields(transportConfig.getRequestedConfiguration().getFields().values());
            request.addFields(codecConfig.getRequestedConfiguration().getFields().values());
            return request;
        }
    }

    public static class Descriptor {
        private final String name;
        private final boolean exclusive;
        private final String linkToDocs;

        public Descriptor(String name, boolean exclusive, String linkToDocs) {
            this.name = name;
            this.exclusive = exclusive;
            this.linkToDocs = linkToDocs;
        }

        public String getName() {
            return name;
        }
    }
}

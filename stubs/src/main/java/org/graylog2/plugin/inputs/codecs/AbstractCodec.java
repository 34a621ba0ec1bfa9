/* Stand-in for the log server's plug-in API: the common part of codecs. */
package org.graylog2.plugin.inputs.codecs;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;

/**
 * The public interface also declares getConfiguration and getAggregator; they are not declared
 * here.
 */
public abstract class AbstractCodec implements Codec {
    protected final Configuration configuration;

    protected AbstractCodec(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public abstract static class Config implements Codec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }
}

/* Stand-in for the log server's plug-in API: a codec: raw message to message. */
package org.graylog2.plugin.inputs.codecs;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.journal.RawMessage;

public interface Codec {
    @Nullable
    Message decode(@Nonnull RawMessage rawMessage);

    String getName();

    interface Factory<C extends Codec> {
        C create(Configuration configuration);

        Config getConfig();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();
    }
}

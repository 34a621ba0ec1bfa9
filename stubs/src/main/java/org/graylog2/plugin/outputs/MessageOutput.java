/* Stand-in for the log server's plug-in API: a message output. */
package org.graylog2.plugin.outputs;

import java.util.List;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;

public interface MessageOutput {
    void stop();

    boolean isRunning();

    void write(Message message) throws Exception;

    void write(List<Message> messages) throws Exception;

    interface Factory2<T> {
        T create(Output output, Stream stream, Configuration configuration);

        Config getConfig();

        Descriptor getDescriptor();
    }

    abstract class Config {
        public abstract ConfigurationRequest getRequestedConfiguration();
    }

    class Descriptor {
        private final String name;
        private final boolean exclusive;
        private final String linkToDocs;
        private final String humanName;

        public Descriptor(String name, boolean exclusive, String linkToDocs, String humanName) {
            this.name = name;
            this.exclusive = exclusive;
            this.linkToDocs = linkToDocs;
            this.humanName = humanName;
        }

        public String getName() {
            return name;
        }

        public String getHumanName() {
            return humanName;
        }
    }
}

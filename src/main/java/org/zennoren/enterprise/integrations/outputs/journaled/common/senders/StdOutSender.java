/*
 * Writes each event's payload to standard output as UTF-8 text followed by a line separator. It
 * needs no settings, so initialize does nothing and the configuration form is empty.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import java.nio.charset.StandardCharsets;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;

/**
 * Prints each message to standard output, one a line.
 */
public class StdOutSender extends AbstractOutputSender {
    @Override
    public void initialize(Configuration configuration) {
    }

    @Override
    protected void send(SenderEvent event) {
        // println adds the platform's line separator after the decoded payload.
        System.out.println(new String(event.getPayload(), StandardCharsets.UTF_8));
    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }
}

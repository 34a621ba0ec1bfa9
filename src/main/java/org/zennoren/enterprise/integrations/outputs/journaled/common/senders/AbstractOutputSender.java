package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.lmax.disruptor.WorkHandler;

import java.io.IOException;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The send stage; an event without payload (its message could not be read or transformed, which
 * the buffer has logged) is skipped. A failed send is logged and tried again (after closing the connection, so the
 * next try opens a new one) until it succeeds or the sender is stopped; the send buffer commits an
 * event's journal offset only after this returns.
 */
public abstract class AbstractOutputSender implements WorkHandler<SenderEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractOutputSender.class);
    private static final long RETRY_MILLIS = 1000;
    static final String CK_HOSTNAME = "hostname";
    static final String CK_PORT = "port";

    private volatile boolean stopped;

    public abstract void initialize(Configuration configuration) throws MisfireException;

    protected abstract void send(SenderEvent event) throws Exception;

    protected void close() throws IOException {
    }

    @Override
    public void onEvent(SenderEvent event) throws Exception {
        while (event.getPayload() != null) {
            try {
                send(event);
                return;
            } catch (Exception e) {
                if (stopped) {
                    throw e;
                }
                LOG.error("{} cannot send journal entry {}, trying again in {} ms: {}",
                        getClass().getSimpleName(), event.getMessageJournalOffset(), RETRY_MILLIS, e.toString());
                closeQuietly();
                Thread.sleep(RETRY_MILLIS);
            }
        }
    }

    public void stop() {
        stopped = true;
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            close();
        } catch (IOException e) {
            LOG.debug("Closing the connection failed", e);
        }
    }

    public abstract static class Config extends MessageOutput.Config {
    }

    /**
     * The form of the senders that send to a host and port.
     */
    static ConfigurationRequest hostAndPort() {
        final ConfigurationRequest cr = new ConfigurationRequest();
        cr.addField(new TextField(CK_HOSTNAME, "Host", "", "Host name or address to send to"));
        cr.addField(new NumberField(CK_PORT, "Port", 514, "Port to send to", NumberField.Attribute.IS_PORT_NUMBER));
        return cr;
    }
}

/*
 * Sends each event's framed payload over a TCP connection that is opened on the first send and
 * kept for later ones. frame, which subclasses override, gives the payload plus a newline by
 * default. close drops the socket, so after a failure the next try from AbstractOutputSender
 * connects again.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.net.Socket;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;

/**
 * Sends each message over one TCP connection, ended by a newline; reconnects after a failure.
 */
public class TCPSender extends AbstractOutputSender {
    private String hostname;
    private int port;
    /**
     * Volatile because stop() may close it from a thread other than the sending one.
     */
    private volatile Socket socket;

    @Override
    public void initialize(Configuration configuration) {
        hostname = configuration.getString(CK_HOSTNAME);
        port = configuration.getInt(CK_PORT);
    }

    @Override
    protected void send(SenderEvent event) throws IOException {
        if (socket == null) {
            socket = new Socket(hostname, port);
        }
        socket.getOutputStream().write(frame(event));
    }

    protected byte[] frame(SenderEvent event) {
        return Bytes.concat(event.getPayload(), new byte[]{'\n'});
    }

    @Override
    protected void close() throws IOException {
        // The field is cleared before closing so that the next send opens a fresh connection, even
        // if closing throws.
        final Socket open = socket;
        socket = null;
        if (open != null) {
            open.close();
        }
    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return hostAndPort();
        }
    }
}

/*
 * Sends each event's payload as a single UDP datagram to the configured host and port, from a
 * socket opened on the first send. close discards that socket, so after a failed send
 * AbstractOutputSender's next try opens a new one.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;

/**
 * Sends each message as one UDP datagram.
 */
public class UDPSender extends AbstractOutputSender {
    private InetSocketAddress address;
    /**
     * Volatile because stop() may close it from a thread other than the sending one.
     */
    private volatile DatagramSocket socket;

    @Override
    public void initialize(Configuration configuration) {
        // The host name is resolved once here, when the sender is initialized.
        address = new InetSocketAddress(configuration.getString(CK_HOSTNAME), configuration.getInt(CK_PORT));
    }

    @Override
    protected void send(SenderEvent event) throws IOException {
        if (socket == null) {
            socket = new DatagramSocket();
        }
        // UDP does not confirm delivery, so a send that returns counts the event as sent.
        socket.send(new DatagramPacket(event.getPayload(), event.getPayload().length, address));
    }

    @Override
    protected void close() {
        final DatagramSocket open = socket;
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

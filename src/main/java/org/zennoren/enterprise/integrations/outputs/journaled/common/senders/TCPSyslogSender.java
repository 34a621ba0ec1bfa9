package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.Message;

/**
 * Sends each message as an RFC 5424 syslog line (facility user, severity informational, host = the
 * message's source) framed by octet counting (RFC 6587): "LENGTH SP SYSLOG-LINE".
 */
public class TCPSyslogSender extends TCPSender {
    private static final int PRIORITY = 14;

    @Override
    protected byte[] frame(SenderEvent event) {
        final Message message = event.getMessage();
        final String header = "<" + PRIORITY + ">1 " + message.getTimestamp() + " "
                + (message.getSource() == null ? "-" : message.getSource()) + " - - - - ";
        final byte[] line = Bytes.concat(header.getBytes(StandardCharsets.UTF_8), event.getPayload());
        return Bytes.concat((line.length + " ").getBytes(StandardCharsets.US_ASCII), line);
    }

    public static class Config extends TCPSender.Config {
    }
}

package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import org.graylog2.plugin.Message;

/**
 * A ring slot of the send buffer: the journal entry and its offset, the message read from it, and
 * the bytes the transformer made of the message for the sender.
 */
public abstract class SenderEvent {
    private byte[] rawBytes;
    private long messageJournalOffset;
    private Message message;
    private byte[] payload;

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public long getMessageJournalOffset() {
        return messageJournalOffset;
    }

    public void setMessageJournalOffset(long messageJournalOffset) {
        this.messageJournalOffset = messageJournalOffset;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}

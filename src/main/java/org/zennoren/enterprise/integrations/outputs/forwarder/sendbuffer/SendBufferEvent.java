package org.zennoren.enterprise.integrations.outputs.forwarder.sendbuffer;

import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;

/**
 * A send buffer slot: the journal entry's protobuf bytes and offset, and the request the converter
 * made of them.
 */
public class SendBufferEvent {
    private byte[] rawProtobufBytes;
    private long messageJournalOffset;
    private ForwardMessageRequest message;

    public byte[] getRawProtobufBytes() {
        return rawProtobufBytes;
    }

    public void setRawProtobufBytes(byte[] rawProtobufBytes) {
        this.rawProtobufBytes = rawProtobufBytes;
    }

    public long getMessageJournalOffset() {
        return messageJournalOffset;
    }

    public void setMessageJournalOffset(long messageJournalOffset) {
        this.messageJournalOffset = messageJournalOffset;
    }

    public ForwardMessageRequest getMessage() {
        return message;
    }

    public void setMessage(ForwardMessageRequest message) {
        this.message = message;
    }
}

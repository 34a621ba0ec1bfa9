/*
 * Writing turns a Message into protobuf bytes and returns them with the offset the journal
 * assigned. ForwarderOutput reads batches back to replay them at start-up, and offsets are
 * committed through markJournalOffsetCommitted once the input answers. The payload carries only
 * the message fields, so the offset travels beside it in the Entry.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.journal;

import java.io.IOException;
import java.util.List;

import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.FieldValue;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardedMessage;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

/**
 * The forwarder output's journal: each message kept as the bytes of a ForwardMessageRequest in a
 * StreamOutputJournal (the journal offset is stamped in when it is sent).
 */
public class ForwarderJournal {
    private final StreamOutputJournal journal;

    public ForwarderJournal(StreamOutputJournal journal) {
        this.journal = journal;
    }

    public StreamOutputJournal.Entry write(Message message) throws IOException {
        final ForwardedMessage.Builder forwarded = ForwardedMessage.newBuilder();
        // Every field is copied, with each value mapped to one typed slot of FieldValue.
        message.getFields().forEach((name, value) -> forwarded.putFields(name, toFieldValue(value)));
        final byte[] payload = ForwardMessageRequest.newBuilder().setMessage(forwarded).build().toByteArray();
        // The returned offset is the one the journal gave these exact bytes.
        return new StreamOutputJournal.Entry(journal.write(payload), payload);
    }

    private static FieldValue toFieldValue(Object value) {
        final FieldValue.Builder field = FieldValue.newBuilder();
        // Integer and Long are tested before the general Number case so they keep integer slots.
        // Any other Number becomes a double, so a Short 3 or a Float 1.5f is stored as 3.0 or 1.5.
        if (value instanceof Integer) {
            field.setIntValue((Integer) value);
        } else if (value instanceof Long) {
            field.setLongValue((Long) value);
        } else if (value instanceof Number) {
            field.setDoubleValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            field.setBoolValue((Boolean) value);
        } else if (value instanceof DateTime) {
            field.setTimestampMillis(((DateTime) value).getMillis());
        } else {
            // Everything else is stored as text via String.valueOf, so a null value becomes the
            // string null.
            field.setStringValue(String.valueOf(value));
        }
        return field.build();
    }

    /**
     * The entries not yet committed when the journal was opened, oldest first, maxEntries at a time.
     */
    public List<StreamOutputJournal.Entry> read(int maxEntries) throws IOException {
        return journal.read(maxEntries);
    }

    public void markJournalOffsetCommitted(long offset) {
        journal.markJournalOffsetCommitted(offset);
    }

    public void close() {
        journal.close();
    }
}

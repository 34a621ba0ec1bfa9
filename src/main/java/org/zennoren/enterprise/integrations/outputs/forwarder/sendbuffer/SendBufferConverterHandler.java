/*
 * Turns each send-buffer event's raw protobuf bytes into a ForwardMessageRequest stamped with that
 * event's journal offset, and stores the result back on the event, where the sender handler reads
 * it through getMessage(); parsing is timed per output.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.sendbuffer;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.lmax.disruptor.WorkHandler;

import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;

public class SendBufferConverterHandler implements WorkHandler<SendBufferEvent> {
    private final static String METRIC_PARSE_TIME = "requestParseTime";
    private final Timer parseTimer;

    public SendBufferConverterHandler(MetricRegistry metricRegistry, String outputId) {
        // MetricRegistry.name joins class name, output id and suffix with dots, so each output id
        // gets its own parse timer and handlers built for the same output share one.
        parseTimer = metricRegistry.timer(MetricRegistry.name(this.getClass(), outputId, METRIC_PARSE_TIME));
    }

    @Override
    public void onEvent(SendBufferEvent event) throws Exception {
        final ForwardMessageRequest messageRequestFromJournal;

        try (Timer.Context ignored = parseTimer.time()) {
            // A malformed payload throws out of onEvent before any message is set on the event;
            // the timer context still closes.
            messageRequestFromJournal = ForwardMessageRequest.parseFrom(event.getRawProtobufBytes());
        }

        final ForwardMessageRequest newRequest = ForwardMessageRequest.newBuilder(messageRequestFromJournal).setJournalOffset(event.getMessageJournalOffset()).build();

        event.setMessage(newRequest);
    }
}

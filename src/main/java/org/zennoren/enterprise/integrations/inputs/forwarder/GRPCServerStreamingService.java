/*
 * Serves the forwarder's bidirectional stream. Each stream's response observer is tracked in
 * openStreams, and each request is handed to the input and acknowledged on the same stream. The
 * response observer is also the lock that orders onNext against completion. Once a stream has been
 * completed, whether by the client or by shutdown, no further response is written to it.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import io.grpc.stub.StreamObserver;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageServiceGrpc;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each forwarded message to the input as a raw message and answers with the request's
 * journal offset, so the sending output can commit it.
 */
public class GRPCServerStreamingService extends ForwardMessageServiceGrpc.ForwardMessageServiceImplBase {
    private static final Logger LOG = LoggerFactory.getLogger(GRPCServerStreamingService.class);

    private final MessageInput input;
    /**
     * A concurrent set, because streams, their error callbacks and shutdown can reach it from
     * different threads. A stream leaves the set once, and only the call that removes it completes
     * it.
     */
    private final Set<StreamObserver<ForwardMessageResponse>> openStreams = ConcurrentHashMap.newKeySet();

    public GRPCServerStreamingService(MessageInput input) {
        this.input = input;
    }

    @Override
    public StreamObserver<ForwardMessageRequest> streamMessages(StreamObserver<ForwardMessageResponse> responseObserver) {
        openStreams.add(responseObserver);
        return new StreamObserver<>() {
            @Override
            public void onNext(ForwardMessageRequest request) {
                // Holding the observer's lock stops this write from interleaving with complete. A
                // stream that has already been removed drops the request without processing or
                // acknowledging it.
                synchronized (responseObserver) {
                    if (!openStreams.contains(responseObserver)) {
                        return;
                    }
                    input.processRawMessage(new RawMessage(request.getMessage().toByteArray()));
                    // The acknowledgement is sent only after processRawMessage returns and carries
                    // the request's journal offset back unchanged; if processing throws, no
                    // acknowledgement goes out.
                    responseObserver.onNext(ForwardMessageResponse.newBuilder()
                            .setRequestJournalOffset(request.getJournalOffset())
                            .build());
                }
            }

            @Override
            public void onError(Throwable t) {
                LOG.debug("Forwarder stream ended with an error.", t);
                // An errored stream is removed without calling onCompleted, so later requests are
                // ignored and shutdown will not complete it.
                openStreams.remove(responseObserver);
            }

            @Override
            public void onCompleted() {
                complete(responseObserver);
            }
        };
    }

    private void complete(StreamObserver<ForwardMessageResponse> stream) {
        synchronized (stream) {
            // remove returns true only for the first caller, so onCompleted runs at most once,
            // even when the client's completion and shutdown race.
            if (openStreams.remove(stream)) {
                stream.onCompleted();
            }
        }
    }

    public void shutdown() {
        // Completes every stream that is still open. Each completion takes that stream's lock, so
        // it waits for any request being processed on it.
        openStreams.forEach(this::complete);
    }
}

/*
 * Callers send requests one at a time under the client's lock. Each request is queued as
 * unanswered before it is written, and each answer removes every queued request whose offset is at
 * or below the answer's offset. When a stream ends, whether by error, by completion or by drain,
 * requestStream is cleared, so the next send opens a fresh stream and first sends the queue again.
 * The lock guards requestStream, streamEnded and unanswered, and the answer callback and endStream
 * take it too. drain waits on the stream's latch outside the lock.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import io.grpc.ManagedChannel;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams forward requests to a forwarder input over one gRPC stream, opened on the first send
 * and again after the stream ended; a new stream first sends again the requests not yet answered.
 * Each answer goes to the response handler. The stream waits
 * for the channel to be ready, so requests sent while the input is down are delivered once it is
 * up; requestTimeout (seconds) bounds how long drain and shutdown wait for outstanding answers.
 */
public class GRPCStreamingSenderClient {
    private static final Logger LOG = LoggerFactory.getLogger(GRPCStreamingSenderClient.class);

    private final ManagedChannel channel;
    private final ForwardMessageServiceGrpc.ForwardMessageServiceStub stub;
    private final int requestTimeout;
    /**
     * Read on the gRPC callback thread for every answer without a null check, so it must be set
     * before the first send.
     */
    private ResponseHandler responseHandler;
    private StreamObserver<ForwardMessageRequest> requestStream;
    /**
     * Latch of the current stream, counted down when that stream ends; drain waits on it.
     */
    private CountDownLatch streamEnded;
    /**
     * Requests sent but not yet covered by an answer, in send order. The queue outlives streams so
     * that a new stream can send them again.
     */
    private final Deque<ForwardMessageRequest> unanswered = new ArrayDeque<>();

    public GRPCStreamingSenderClient(String hostname, int port, boolean enableCompression, int requestTimeout,
                                     boolean enableTls, File certChainFile) {
        final NettyChannelBuilder builder = NettyChannelBuilder.forAddress(hostname, port);
        if (enableTls) {
            try {
                // The server certificate is verified against the certificates in the chain file.
                // SSLException is an IOException, hence the UncheckedIOException wrapper.
                builder.sslContext(GrpcSslContexts.forClient().trustManager(certChainFile).build());
            } catch (SSLException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            builder.usePlaintext();
        }
        this.channel = builder.build();
        // With wait-for-ready, a stream opened while the channel is connecting or failing waits
        // for it instead of failing at once.
        final ForwardMessageServiceGrpc.ForwardMessageServiceStub readyStub = ForwardMessageServiceGrpc.newStub(channel).withWaitForReady();
        this.stub = enableCompression ? readyStub.withCompression("gzip") : readyStub;
        this.requestTimeout = requestTimeout;
    }

    public void setServerResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public synchronized void send(ForwardMessageRequest request) {
        if (requestStream == null) {
            // Each stream gets its own latch, captured by its observer, so callbacks from an old
            // stream can be told apart from those of the current one.
            final CountDownLatch ended = new CountDownLatch(1);
            streamEnded = ended;
            requestStream = stub.streamMessages(new StreamObserver<>() {
                @Override
                public void onNext(ForwardMessageResponse response) {
                    synchronized (GRPCStreamingSenderClient.this) {
                        // Answers acknowledge cumulatively. With queued offsets 5, 6, 7 and an
                        // answer for 6, offsets 5 and 6 are dropped and 7 stays.
                        while (!unanswered.isEmpty() && unanswered.peek().getJournalOffset() <= response.getRequestJournalOffset()) {
                            unanswered.poll();
                        }
                    }
                    // Called outside the lock so a slow handler does not hold up send.
                    responseHandler.handleServerResponse(response);
                }

                @Override
                public void onError(Throwable t) {
                    LOG.warn("Forwarder stream failed: {}", t.getMessage());
                    endStream(ended);
                }

                @Override
                public void onCompleted() {
                    endStream(ended);
                }
            });
            // On a fresh stream the queue is sent again, oldest first, before the new request; for
            // the very first stream the queue is empty.
            unanswered.forEach(requestStream::onNext);
        }
        unanswered.add(request);
        requestStream.onNext(request);
    }

    private synchronized void endStream(CountDownLatch ended) {
        // Only the stream this latch belongs to is cleared, so a late end of an older stream
        // cannot drop a newer one.
        if (streamEnded == ended) {
            requestStream = null;
        }
        ended.countDown();
    }

    /**
     * Ends the stream and waits until the server has answered every request sent on it.
     */
    public void drain() {
        final CountDownLatch ended;
        synchronized (this) {
            if (requestStream == null) {
                return;
            }
            // Half-closes the stream, and the latch falls once the server completes or fails it.
            // requestStream is cleared under the lock so a later send opens a new stream, and the
            // unanswered queue is kept for that stream.
            requestStream.onCompleted();
            requestStream = null;
            ended = streamEnded;
        }
        try {
            // Waits outside the lock so answers can still take it meanwhile; a timeout is only
            // logged.
            if (!ended.await(requestTimeout, TimeUnit.SECONDS)) {
                LOG.warn("The forwarder input did not answer all requests within [{}] seconds.", requestTimeout);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void shutdown() {
        try {
            // Graceful shutdown first, forced after requestTimeout seconds or on interrupt, with
            // the interrupt flag restored.
            if (!channel.shutdown().awaitTermination(requestTimeout, TimeUnit.SECONDS)) {
                channel.shutdownNow();
            }
        } catch (InterruptedException e) {
            channel.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public interface ResponseHandler {
        void handleServerResponse(ForwardMessageResponse response);
    }
}

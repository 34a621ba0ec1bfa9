/*
 * Sends forward requests over a gRPC streaming client and commits journal offsets only when the
 * server answers. The constructor builds the client from the output configuration's host, port,
 * compression and timeout plus the TLS arguments, then installs a response handler that marks the
 * acknowledged offset committed in the journal. onEvent sends the message the converter left on
 * the event and records timing and throughput. drain and shutdown pass straight through to the
 * client.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.sendbuffer;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.lmax.disruptor.WorkHandler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.forwarder.OutputConfiguration;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.GRPCStreamingSenderClient;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendBufferSenderHandler implements WorkHandler<SendBufferEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(SendBufferSenderHandler.class);
    private final Timer inFlightTimer;

    private final Meter sentMessagesMeter;
    private final Meter sentByteRateMeter;

    private GRPCStreamingSenderClient grpcStreamingSenderClient;

    private final AtomicBoolean inShutdown = new AtomicBoolean(false);

    @Inject
    public SendBufferSenderHandler(final ForwarderJournal journal,
                                   final MetricRegistry metricRegistry,
                                   final OutputConfiguration outputConfiguration,
                                   final Timer inFlightTimer,
                                   final Meter sentMessagesMeter,
                                   final Meter sentByteRateMeter,
                                   final boolean enableTls,
                                   final File certChainFile) {
        this.inFlightTimer = inFlightTimer;
        this.sentMessagesMeter = sentMessagesMeter;
        this.sentByteRateMeter = sentByteRateMeter;

        final String hostname = outputConfiguration.getHostName();
        final int portNumber = outputConfiguration.getPort();
        final boolean enableCompression = outputConfiguration.getEnableCompression();
        final int requestTimeout = outputConfiguration.getRequestTimeout();


        final GRPCStreamingSenderClient grpcClient = new GRPCStreamingSenderClient(hostname, portNumber, enableCompression, requestTimeout, enableTls, certChainFile);

        // Offsets are committed on the server's response, not when send returns, so a request sent
        // but never acknowledged is not marked committed by this code; the offset read back is the
        // one the converter stamped into the request.
        grpcClient.setServerResponseHandler(new GRPCStreamingSenderClient.ResponseHandler() {
            @Override
            public void handleServerResponse(final ForwardMessageResponse response) {
                LOG.debug("Marked Forwarder output journal offset [{}]", response.getRequestJournalOffset());
                journal.markJournalOffsetCommitted(response.getRequestJournalOffset());
            }
        });

        this.grpcStreamingSenderClient = grpcClient;
    }

    @Override
    public void onEvent(SendBufferEvent messageEvent) {
        // The in-flight timer covers only the send call and stops even when send throws.
        try (Timer.Context ignored = inFlightTimer.time()) {
            grpcStreamingSenderClient.send(messageEvent.getMessage());

            // The byte meter counts the raw journal bytes rather than the re-encoded request with
            // its offset field; both meters are marked only after send returns normally, so a
            // failed send leaves them untouched.
            sentByteRateMeter.mark(messageEvent.getRawProtobufBytes().length);
            sentMessagesMeter.mark();
        }
    }

    public void drain() {
        grpcStreamingSenderClient.drain();
    }

    public void shutdown() {
        grpcStreamingSenderClient.shutdown();
    }
}

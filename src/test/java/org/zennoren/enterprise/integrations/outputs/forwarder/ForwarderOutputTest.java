/*
 * Sends two journaled messages through the forwarder output's send buffer to a gRPC forwarder
 * input on a local port, once without TLS and once with it. The test checks that both arrive with
 * equal fields and that the journal has no uncommitted entry afterwards. Each message is written
 * to the journal first, and the returned payload and offset go into the send buffer. The test then
 * polls for up to ten seconds for two arrivals, shuts down the buffer, the input and the journal,
 * and reopens the journal from disk to count what is left.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.codahale.metrics.MetricRegistry;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.zennoren.enterprise.integrations.inputs.forwarder.GRPCTransport;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.zennoren.enterprise.integrations.outputs.forwarder.sendbuffer.SendBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForwarderOutputTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void journaledMessagesArriveEqualAndAreCommittedOnTheAnswer(boolean tls) throws Exception {
        final int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so that
        // the input can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The certificate path goes to both the input and the send buffer even without TLS; the
        // files are only written when tls is true.
        final File cert = dir.resolve("cert.pem").toFile();
        final Configuration inputConfig = new Configuration(Map.of("host_name", "127.0.0.1", "port_number", port,
                "enable_tls", tls, "tls_trust_cert_chain", cert.getPath(), "tls_private_key_file", dir.resolve("key.pem").toString()));
        if (tls) {
            // The key and certificate must exist before the input is built from inputConfig and
            // launched.
            writeSelfSignedCertificate();
        }
        final MessageInput input = new MessageInput(new MetricRegistry(), inputConfig, new GRPCTransport(inputConfig),
                new LocalMetricRegistry(), new ForwarderCodec(inputConfig), null,
                new MessageInput.Descriptor("forwarder", false, ""), new ServerStatus(new NodeId("node-1"))) {
        };
        // The input's threads add to this list while the test thread reads its size, hence a
        // copy-on-write list.
        final List<RawMessage> received = new CopyOnWriteArrayList<>();
        input.launch(received::add);

        final StreamOutputJournal.Factory journals = new StreamOutputJournal.Factory();
        final ForwarderJournal journal = new ForwarderJournal(journals.create(dir.resolve("journal")));
        final SendBuffer sendBuffer = new SendBuffer("output-1", journal, new MetricRegistry(), new OutputConfiguration(
                new Configuration(Map.of("hostname", "127.0.0.1", "port", port, "enable_compression", true, "enable_tls", tls))), cert);
        final Message first = new Message("login failed", "host-a", new DateTime(2024, 5, 1, 12, 0, DateTimeZone.UTC));
        first.addFields(Map.of("attempts", 3, "bytes", 12345678901L, "ratio", 0.5, "admin", true, "user", "ann"));
        final Message second = new Message("logout", "host-b", new DateTime(2024, 5, 1, 12, 1, DateTimeZone.UTC));
        for (Message message : List.of(first, second)) {
            // The send buffer gets the journal offset together with the payload, so that offset
            // can be committed once the input has answered.
            final StreamOutputJournal.Entry entry = journal.write(message);
            sendBuffer.insert(entry.payload(), entry.offset());
        }

        final long deadline = System.currentTimeMillis() + 10_000;
        // Waits until both messages arrive or 10 seconds pass; the assertions below report a
        // shortfall.
        while (received.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        sendBuffer.shutdown();
        input.stop();
        journal.close();
        // The journal is closed and reopened from the same directory, so an empty read means both
        // offsets were committed to disk.
        final StreamOutputJournal reopened = journals.create(dir.resolve("journal"));
        assertTrue(reopened.read(10).isEmpty());
        reopened.close();

        // Decodes each raw message with the input's own codec and compares whole field maps. These
        // include 12345678901L, which is beyond the int range, a double and a boolean, so each
        // must keep its type over the wire.
        assertEquals(List.of(first.getFields(), second.getFields()),
                received.stream().map(raw -> input.getCodec().decode(raw).getFields()).toList());
        // The sender's node id comes from the ServerStatus given to the input.
        assertEquals("node-1", received.get(0).getSourceNodes().get(0).nodeId);
    }

    private void writeSelfSignedCertificate() throws Exception {
        final Path keyStore = dir.resolve("tls.p12");
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keyStore.toString(), "-storepass", "secret",
                "-alias", "tls", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor());
        // KeyStore.getInstance(File, char[]) detects the store type from the file itself.
        final KeyStore store = KeyStore.getInstance(keyStore.toFile(), "secret".toCharArray());
        Files.writeString(dir.resolve("cert.pem"), pem("CERTIFICATE", store.getCertificate("tls").getEncoded()));
        Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", store.getKey("tls", "secret".toCharArray()).getEncoded()));
    }

    /**
     * Wraps DER bytes as PEM; the MIME Base64 encoder breaks lines at 76 characters.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }
}

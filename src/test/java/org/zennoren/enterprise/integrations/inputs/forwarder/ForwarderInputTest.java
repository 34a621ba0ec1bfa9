/*
 * Checks two ways that launching the forwarder ends in a MisfireException: ForwarderInput built
 * through the Host injector without a licence, and GRPCTransport given TLS file paths that are
 * missing or point at a directory. The first test also checks that no listener stayed bound to the
 * port it used; the second checks the exact message naming which TLS field was wrong.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.graylog2.Host;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForwarderInputTest {
    @TempDir
    Path dir;

    @Test
    void refusedLicenceStartsNoServer() throws Exception {
        final int port;
        // A port the system reports free, released at once so the input can be configured with it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final MessageInput input = new Host(dir).injector().getInstance(ForwarderInput.Factory.class)
                .create(new Configuration(Map.of("host_name", "127.0.0.1", "port_number", port)));

        // The empty callback receives nothing; launch itself must throw.
        final MisfireException refused = assertThrows(MisfireException.class, () -> input.launch(raw -> {
        }));
        assertTrue(refused.getMessage().contains("a valid enterprise license was not found"));
        // Binding the same port again succeeds only if the refused launch left nothing listening
        // there; otherwise this throws and fails the test.
        new ServerSocket(port).close();
    }

    @Test
    void missingOrDirectoryTlsFilesNameTheField() throws Exception {
        final Path cert = Files.writeString(dir.resolve("cert.pem"), "-");
        // Only the chain path is bad here, so the message names the chain field.
        assertEquals("The specified TLS Trusted Certificate Chain File is invalid. The file does not exist.",
                launchWithTls(dir.resolve("missing.pem"), cert));
        // Passing the directory itself as the chain gives the directory message instead of the
        // missing-file one.
        assertEquals("The specified TLS Trusted Certificate Chain File is invalid. The specified path is a directory.",
                launchWithTls(dir, cert));
        // cert.pem, a file holding just a dash, now passes as the chain, so these checks look at
        // existence and file kind, and the missing key path is the one reported.
        assertEquals("The specified TLS Private Key File is invalid. The file does not exist.",
                launchWithTls(cert, dir.resolve("missing.key")));
    }

    /**
     * Builds a transport with TLS on and the two paths, launches it with a null callback and
     * returns the MisfireException message.
     */
    private static String launchWithTls(Path certChain, Path privateKey) {
        final GRPCTransport transport = new GRPCTransport(new Configuration(Map.of("host_name", "127.0.0.1", "port_number", 0,
                "enable_tls", true, "tls_trust_cert_chain", certChain.toString(), "tls_private_key_file", privateKey.toString())));
        return assertThrows(MisfireException.class, () -> transport.launch(null)).getMessage();
    }
}

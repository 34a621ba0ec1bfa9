/*
 * Runs a Netty-backed gRPC server that serves a GRPCServerStreamingService built around the owning
 * input. launch reads the bind address, port and TLS switch from the configuration. When TLS is
 * on, it checks the certificate chain and key files, then registers the service and starts the
 * server. stop shuts the service down first, then the server, and forces the server down after a
 * grace period. stop relies on the service and server fields that launch sets. Config declares the
 * fields whose keys launch reads.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import com.codahale.metrics.MetricSet;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.CodecAggregator;
import org.graylog2.plugin.inputs.transports.Transport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the gRPC input server for the Graylog Forwarder plugin.
 */
public class GRPCTransport implements Transport {
    public static final String NAME = "grpc_transport";
    private static final String CK_HOST_NAME = "host_name";
    private static final String CK_PORT_NUMBER = "port_number";
    private static final String CK_TLS_TRUST_CERT_CHAIN = "tls_trust_cert_chain";
    private static final String CK_TLS_PRIVATE_KEY_FILE = "tls_private_key_file";
    private static final String CK_ENABLE_TLS = "enable_tls";
    /**
     * Together with the unit below, stop waits at most 5 seconds for running calls before forcing
     * the server down.
     */
    private static final int GRACEFUL_SHUTDOWN_TIMEOUT = 5;
    private static final TimeUnit GRACEFUL_SHUTDOWN_TIMEOUT_UNIT = TimeUnit.SECONDS;
    private static final String TLS_TRUST_CERT_CHAIN_HUMAN_NAME = "TLS Trusted Certificate Chain File";
    private static final String TLS_PRIVATE_KEY_FILE_HUMAN_NAME = "TLS Private Key File";
    /**
     * Used as the getBoolean fallback, so a configuration without the TLS key starts a plaintext
     * server.
     */
    private static final boolean ENABLE_TLS_DEFAULT_VALUE = false;

    private Configuration configuration;

    private Server grpcServer;

    private static final Logger LOG = LoggerFactory.getLogger(GRPCTransport.class);

    private GRPCServerStreamingService messageService;

    @AssistedInject
    public GRPCTransport(@Assisted Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void setMessageAggregator(CodecAggregator aggregator) {
        // no-op
    }

    @Override
    public void launch(final MessageInput input) throws MisfireException {
        // instantiate the service
        messageService = new GRPCServerStreamingService(input);

        // fetch configurations
        final boolean enableTls = configuration.getBoolean(CK_ENABLE_TLS, ENABLE_TLS_DEFAULT_VALUE);
        // Host and port are read without fallbacks, unlike the TLS flag; Config declares the port
        // field as not optional.
        final String hostname = configuration.getString(CK_HOST_NAME);
        final int port = configuration.getInt(CK_PORT_NUMBER);

        // build the server. Plaintext by default
        final NettyServerBuilder serverBuilder = NettyServerBuilder.forAddress(new InetSocketAddress(hostname, port));
        // The two path fields are read and checked only when TLS is on; otherwise whatever they
        // hold is ignored.
        if (enableTls) {
            // check TLS trust cert chain file is valid
            final File certChainFile = new File(configuration.getString(CK_TLS_TRUST_CERT_CHAIN));
            // Checking before useTransportSecurity gives a MisfireException naming the field; for
            // example, a directory path for the chain yields "The specified TLS Trusted
            // Certificate Chain File is invalid. The specified path is a directory."
            verifyFileIsValid(certChainFile, TLS_TRUST_CERT_CHAIN_HUMAN_NAME);

            // check TLS private key file is valid
            final File privateKeyFile = new File(configuration.getString(CK_TLS_PRIVATE_KEY_FILE));
            verifyFileIsValid(privateKeyFile, TLS_PRIVATE_KEY_FILE_HUMAN_NAME);

            // build the TLS context
            serverBuilder.useTransportSecurity(certChainFile, privateKeyFile);
        }

        // build the server and add the MessageService we created
        grpcServer = serverBuilder.addService(messageService).build();
        // A bind failure, such as a port already in use, surfaces as IOException from start and is
        // rethrown as MisfireException, so the input reports a failed launch.
        try {
            // initialize and start
            grpcServer.start();
        } catch (IOException e) {
            // wrap the exception and throw it back up to the inputs handler
            throw new MisfireException("The gRPC server failed to start", e);
        }
    }

    /**
     * Verifies whether the file in the given path is a valid file.
     *
     * @param file path to the file.
     * @param fieldName a human readable name for the field
     * @throws MisfireException if file is not valid or does not exist.
     */
    private void verifyFileIsValid(final File file, final String fieldName) throws MisfireException {
        // validate file path
        if (file.getAbsoluteFile().isDirectory()) {
            // getAbsoluteFile resolves a relative path against the working directory, and the
            // directory test runs before the existence test, so an existing directory gets the
            // directory message.
            throw new MisfireException(String.format(Locale.ENGLISH, "The specified %s is invalid. The specified path is a directory.", fieldName));
        }

        // Only existence and not being a directory are checked here, not whether the file can be
        // read.
        if (!file.exists()) {
            throw new MisfireException(String.format(Locale.ENGLISH, "The specified %s is invalid. The file does not exist.", fieldName));
        }
    }

    /**
     * Stops the gRPC server.
     */
    @Override
    public void stop() {
        // Expects launch to have set both fields; the service is shut down before the server.
        messageService.shutdown();
        try {
            // shutdown refuses new calls and lets running ones finish; awaitTermination returns
            // false if they are still running after 5 seconds.
            if (!grpcServer.shutdown().awaitTermination(GRACEFUL_SHUTDOWN_TIMEOUT, GRACEFUL_SHUTDOWN_TIMEOUT_UNIT)) {
                LOG.error("Failed to gracefully terminate gRPC server within [{} {}]. Forcefully terminating now.", GRACEFUL_SHUTDOWN_TIMEOUT, GRACEFUL_SHUTDOWN_TIMEOUT_UNIT);
                grpcServer.shutdownNow();
            } else {
                LOG.debug("Graceful gRPC shutdown complete.");
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait ends stop with a warning and skips the forced shutdown.
            LOG.warn("Interrupted server shutdown.", e);
        }
    }

    @Override
    public MetricSet getMetricSet() {
        // No transport metrics are exposed; callers receive null.
        return null;
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GRPCTransport> {
        @Override
        GRPCTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Field keys match the CK_ constants that launch reads, so renaming a key here without
            // changing launch breaks the lookup.
            final ConfigurationRequest configurationRequest = new ConfigurationRequest();

            configurationRequest.addField(new TextField(CK_HOST_NAME,
                    "Bind Address",
                    "0.0.0.0",
                    "Address to listen on. For example 0.0.0.0 or 127.0.0.1."));

            // Declared as a required port number with default 13301.
            configurationRequest.addField(new NumberField(CK_PORT_NUMBER,
                    "Port",
                    13301,
                    "Port number to listen on",
                    ConfigurationField.Optional.NOT_OPTIONAL,
                    NumberField.Attribute.IS_PORT_NUMBER));

            // The form default false matches ENABLE_TLS_DEFAULT_VALUE, which launch uses as its
            // fallback.
            configurationRequest.addField(new BooleanField(CK_ENABLE_TLS,
                    "Enable TLS",
                    false,
                    "Option to enable TLS for connection"));

            // Optional because both path fields matter only with TLS enabled; launch then requires
            // each to name an existing file.
            configurationRequest.addField(new TextField(CK_TLS_TRUST_CERT_CHAIN,
                    TLS_TRUST_CERT_CHAIN_HUMAN_NAME,
                    "",
                    "Path to the trusted certificate chain file. The file should contain an X.509 " +
                            "certificate collection in PEM format.",
                    ConfigurationField.Optional.OPTIONAL));

            configurationRequest.addField(new TextField(CK_TLS_PRIVATE_KEY_FILE,
                    TLS_PRIVATE_KEY_FILE_HUMAN_NAME,
                    "",
                    "Path to the TLS private key file. The file should be in PEM format",
                    ConfigurationField.Optional.OPTIONAL));

            return configurationRequest;
        }
    }
}

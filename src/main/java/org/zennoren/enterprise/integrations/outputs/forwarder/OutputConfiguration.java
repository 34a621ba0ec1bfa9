/*
 * Wraps a plugin Configuration and reads each setting under the key that requestedConfiguration
 * registers for its form field, using the same defaults the form shows. ForwarderOutput builds one
 * per output and hands it to the send buffer. The TLS getters decide whether a trust file is
 * checked and used.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;

/**
 * The forwarder output's settings: where the forwarder input listens and how to reach it.
 */
public class OutputConfiguration {
    static final String CK_HOST_NAME = "hostname";
    static final String CK_PORT = "port";
    static final String CK_ENABLE_COMPRESSION = "enable_compression";
    static final String CK_REQUEST_TIMEOUT = "request_timeout";
    static final String CK_ENABLE_TLS = "enable_tls";
    static final String CK_TLS_TRUST_CERT_CHAIN = "tls_trust_cert_chain";
    /**
     * Shared by the form field and the missing-file error in ForwarderOutput so both show the same
     * label.
     */
    static final String TLS_TRUST_CERT_CHAIN_HUMAN_NAME = "TLS Trusted Certificate Chain File";

    private final Configuration configuration;

    public OutputConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public String getHostName() {
        return configuration.getString(CK_HOST_NAME);
    }

    public int getPort() {
        // Falls back to 13301, the same default the form field offers; keep the two equal.
        return configuration.getInt(CK_PORT, 13301);
    }

    public boolean getEnableCompression() {
        return configuration.getBoolean(CK_ENABLE_COMPRESSION, false);
    }

    public int getRequestTimeout() {
        // In seconds, 30 when unset. The gRPC client uses it both to wait for the input's answers
        // and to wait for the channel to terminate.
        return configuration.getInt(CK_REQUEST_TIMEOUT, 30);
    }

    public boolean getEnableTls() {
        return configuration.getBoolean(CK_ENABLE_TLS, false);
    }

    public String getTlsTrustCertChain() {
        // Used as a file path only when TLS is on; ForwarderOutput, not this class, checks that
        // the file exists.
        return configuration.getString(CK_TLS_TRUST_CERT_CHAIN);
    }

    /**
     * Each field key must equal the CK_ constant its getter reads; otherwise a saved value lands
     * under a key nothing reads.
     */
    static ConfigurationRequest requestedConfiguration() {
        final ConfigurationRequest request = new ConfigurationRequest();
        request.addField(new TextField(CK_HOST_NAME, "Destination Host", "", "Host name or address of the forwarder input."));
        request.addField(new NumberField(CK_PORT, "Destination Port", 13301, "Port of the forwarder input.",
                ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.IS_PORT_NUMBER));
        request.addField(new BooleanField(CK_ENABLE_COMPRESSION, "Enable Compression", false, "Compress requests with gzip."));
        request.addField(new NumberField(CK_REQUEST_TIMEOUT, "Request Timeout", 30,
                "Seconds to wait for the input's outstanding answers when the output stops."));
        request.addField(new BooleanField(CK_ENABLE_TLS, "Enable TLS", false, "Connect to the input with TLS."));
        // Optional because it is needed only with TLS enabled.
        request.addField(new TextField(CK_TLS_TRUST_CERT_CHAIN, TLS_TRUST_CERT_CHAIN_HUMAN_NAME, "",
                "Path to the trusted certificate chain file (X.509 certificates in PEM format).",
                ConfigurationField.Optional.OPTIONAL));
        return request;
    }
}

/*
 * Serves IP lookups for a lookup table. It passes each key, along with the decrypted API token
 * from its configuration, to GreyNoiseFullIPClient and returns that client's LookupResult. Every
 * lookup first asks the license checker and throws IllegalStateException when the license is not
 * valid, then rejects null or blank keys. Start, stop and refresh do nothing and writes are
 * ignored, since the adapter holds no lookup data of its own. Config is an immutable value read
 * from JSON through its builder, and the Factory and Descriptor let the lookup framework create
 * adapters and default configurations.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;
import javax.validation.constraints.NotEmpty;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GreyNoiseFullIPDataAdapter extends LookupDataAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(GreyNoiseFullIPDataAdapter.class);

    public static final String NAME = "GreyNoise Lookup [Enterprise]";

    /**
     * Passed to the license checker and also used as the exception message when the check fails.
     */
    private static final String LICENSE_CHECK_FAILED_MESSAGE =
            "The GreyNoise Full IP Lookup [Enterprise] data adapter been stopped, because a valid enterprise license was not found. A valid license is required to use this feature.";


    private final EnterpriseIntegrationsLicenseChecker licenseChecker;

    private final EncryptedValueService encryptedValueService;

    private final GreyNoiseFullIPClient greyNoiseClient;

    private final Config config;


    @Inject
    public GreyNoiseFullIPDataAdapter(@Assisted("id") String id,
                                      @Assisted("name") String name,
                                      @Assisted LookupDataAdapterConfiguration config,
                                      MetricRegistry metricRegistry,
                                      EnterpriseIntegrationsLicenseChecker licenseChecker,
                                      EncryptedValueService encryptedValueService,
                                      GreyNoiseFullIPClient greyNoiseClient) {
        super(id, name, config, metricRegistry);
        // Assumes the framework passes this adapter's own Config; any other configuration type
        // throws ClassCastException during construction.
        this.config = (Config) config;
        this.licenseChecker = licenseChecker;
        this.encryptedValueService = encryptedValueService;
        this.greyNoiseClient = greyNoiseClient;
    }

    @Override
    public void doStart() throws Exception {
        // nothing to do here
    }

    @Override
    public void doStop() throws Exception {
        // nothing to do here
    }

    @Override
    public Duration refreshInterval() {
        // Zero goes with the empty doRefresh: the adapter keeps no data of its own to reload.
        return Duration.ZERO;
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        // nothing to do here
    }

    @Override
    protected LookupResult doGet(Object keyObject) {

        // The license is checked on every lookup and before the key, so an unlicensed instance
        // fails even for an empty key.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");
        final String ipAddress =
                keyObject == null ? "" : keyObject.toString().trim();

        if (ipAddress.isEmpty()) {
            throw new IllegalArgumentException(String.format("[%s] requires an IP address to perform Lookup", NAME));
        }

        // The token is decrypted on each call rather than kept in plain text in a field, and the
        // client receives the trimmed address.
        return greyNoiseClient.getLookupResult(ipAddress, encryptedValueService.decrypt(config.apiToken()));

    }

    /**
     * Writes are dropped without throwing, so callers get no signal that nothing was stored.
     */
    @Override
    public void set(Object key, Object value) {
        // This data adapter does not support writing
        // Nothing to do here
    }

    /**
     * Assisted-injection factory; the "id" and "name" qualifiers keep the two String parameters
     * apart and must match those on the constructor.
     */
    public interface Factory extends LookupDataAdapter.Factory<GreyNoiseFullIPDataAdapter> {
        @Override
        GreyNoiseFullIPDataAdapter create(@Assisted("id") String id,
                                          @Assisted("name") String name,
                                          LookupDataAdapterConfiguration config);

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }
        @Override
        public Config defaultConfiguration() {
            // The type is NAME, the same value as @JsonTypeName on Config, and the token starts
            // unset.
            return Config.builder()
                    .type(NAME)
                    .apiToken(EncryptedValue.createUnset())
                    .build();
        }
    }

    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("api_token")
        @NotEmpty
        public abstract EncryptedValue apiToken();

        public static Builder builder() {
            return new AutoValue_GreyNoiseFullIPDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonCreator
            public static Builder create() {
                return builder();
            }

            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("api_token")
            public abstract Builder apiToken(EncryptedValue apiToken);

            public abstract Config build();
        }
    }

}

/*
 * Lookup data adapter that resolves keys against an LDAP directory over one connection kept for
 * the adapter's lifetime. doStart opens the connection, plain or TLS, and binds with the decrypted
 * password. doGet runs one subtree search per key, and doStop closes the connection. Refresh does
 * nothing and set always throws. The nested Config is the stored JSON configuration built through
 * its AutoValue Builder, and Descriptor supplies defaults for a new adapter.
 */
package org.zennoren.enterprise.integrations.dataadapters;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks a key up in an LDAP directory: the search filter with "{key}" replaced by the key finds
 * the entry, whose DN is the single value and whose attributes are the fields.
 */
public class LDAPDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(LDAPDataAdapter.class);
    public static final String NAME = "LDAP";

    private final Config config;
    private final EncryptedValueService encryptedValueService;
    /**
     * Opened in doStart and shared by every lookup. It is null before start, which is why doStop
     * checks it.
     */
    private LDAPConnection connection;

    @Inject
    public LDAPDataAdapter(@Assisted("id") String id,
                           @Assisted("name") String name,
                           @Assisted LookupDataAdapterConfiguration config,
                           MetricRegistry metricRegistry,
                           EncryptedValueService encryptedValueService) {
        super(id, name, config, metricRegistry);
        // Assumes the configuration is this adapter's Config. Any other type fails here with a
        // ClassCastException.
        this.config = (Config) config;
        this.encryptedValueService = encryptedValueService;
    }

    @Override
    protected void doStart() throws Exception {
        // With use_tls the socket comes from the JVM's default SSL context, so the server
        // certificate is checked against the JVM's default trust store. The port is used as
        // configured, so TLS on 636 needs the port changed from the default 389.
        connection = config.useTls()
                ? new LDAPConnection(SSLContext.getDefault().getSocketFactory(), config.hostname(), config.port())
                : new LDAPConnection(config.hostname(), config.port());
        try {
            // The password is kept encrypted in the configuration and decrypted only for this
            // bind.
            connection.bind(config.bindDn(), encryptedValueService.decrypt(config.bindPassword()));
        } catch (LDAPException e) {
            // Closes the already opened connection when the bind fails, then rethrows so the start
            // fails.
            connection.close();
            throw e;
        }
    }

    @Override
    protected void doStop() {
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public Duration refreshInterval() {
        // Returns a zero interval, and doRefresh has no work to do either way.
        return Duration.ZERO;
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) {
        // nothing is kept locally
    }

    @Override
    protected LookupResult doGet(Object keyObject) {
        // A null key becomes "" and keys are trimmed. So " alice " searches for "alice", and "   "
        // is rejected just like null.
        final String key = keyObject == null ? "" : keyObject.toString().trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException(String.format("[%s] requires a key to perform a lookup", NAME));
        }
        final List<SearchResultEntry> entries;
        try {
            // Filter.encodeValue escapes filter special characters in the key before it replaces
            // every "{key}". With "(uid={key})" and the key "a*b", the filter is "(uid=a\2ab)",
            // which matches a literal asterisk. An empty attributes list becomes an empty array,
            // which asks for all user attributes.
            entries = connection.search(config.baseDn(), SearchScope.SUB,
                    Filter.create(config.searchFilter().replace("{key}", Filter.encodeValue(key))),
                    config.attributes().toArray(new String[0])).getSearchEntries();
        } catch (LDAPException e) {
            // Search failures are logged and returned as an error result, not thrown to the
            // caller.
            LOG.error("LDAP lookup of [{}] failed", key, e);
            return LookupResult.withError();
        }
        if (entries.isEmpty()) {
            // No matching entry gives an empty result.
            return LookupResult.empty();
        }
        final Map<Object, Object> fields = new LinkedHashMap<>();
        // When several entries match, only the first one returned is used.
        for (Attribute attribute : entries.get(0).getAttributes()) {
            // An attribute with one value is stored as that string, and one with several values as
            // a list. For example, cn with one value gives a string, while memberOf with two
            // values gives a two-element list.
            fields.put(attribute.getName(), attribute.getValues().length == 1 ? attribute.getValue() : Arrays.asList(attribute.getValues()));
        }
        return LookupResult.multi(entries.get(0).getDN(), fields);
    }

    @Override
    public void set(Object key, Object value) {
        // This adapter is read-only, so every write throws.
        throw new UnsupportedOperationException();
    }

    public interface Factory extends LookupDataAdapter.Factory<LDAPDataAdapter> {
        @Override
        LDAPDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // Defaults for a new adapter's form. The port stays 389 even if use_tls is switched on
            // later.
            return Config.builder()
                    .type(NAME)
                    .hostname("localhost")
                    .port(389)
                    .useTls(false)
                    .bindDn("")
                    .bindPassword(EncryptedValue.createUnset())
                    .baseDn("")
                    .searchFilter("(uid={key})")
                    .attributes(List.of())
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

        @JsonProperty("hostname")
        public abstract String hostname();

        @JsonProperty("port")
        public abstract int port();

        @JsonProperty("use_tls")
        public abstract boolean useTls();

        @JsonProperty("bind_dn")
        public abstract String bindDn();

        @JsonProperty("bind_password")
        public abstract EncryptedValue bindPassword();

        @JsonProperty("base_dn")
        public abstract String baseDn();

        /**
         * An LDAP filter in which "{key}" stands for the looked-up key, e.g. "(uid={key})".
         */
        @JsonProperty("search_filter")
        public abstract String searchFilter();

        /**
         * The attributes to return; empty returns all user attributes.
         */
        @JsonProperty("attributes")
        public abstract List<String> attributes();

        public static Builder builder() {
            return new AutoValue_LDAPDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonCreator
            public static Builder create() {
                // Jackson deserializes from this builder, so stored JSON may lack use_tls and
                // attributes, which default to false and an empty list. No other property has a
                // default, and build() fails if any of them is missing.
                return builder().useTls(false).attributes(List.of());
            }

            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("hostname")
            public abstract Builder hostname(String hostname);

            @JsonProperty("port")
            public abstract Builder port(int port);

            @JsonProperty("use_tls")
            public abstract Builder useTls(boolean useTls);

            @JsonProperty("bind_dn")
            public abstract Builder bindDn(String bindDn);

            @JsonProperty("bind_password")
            public abstract Builder bindPassword(EncryptedValue bindPassword);

            @JsonProperty("base_dn")
            public abstract Builder baseDn(String baseDn);

            @JsonProperty("search_filter")
            public abstract Builder searchFilter(String searchFilter);

            @JsonProperty("attributes")
            public abstract Builder attributes(List<String> attributes);

            public abstract Config build();
        }
    }
}

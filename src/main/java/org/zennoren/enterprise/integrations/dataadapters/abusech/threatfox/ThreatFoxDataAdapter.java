/*
 * Serves lookup-table queries from a CSV threat-indicator feed that is downloaded, parsed and
 * stored in shared storage keyed by indicator value. Only the cluster's master node writes:
 * doStart checks the license, empties the storage and loads the full feed. doRefresh reloads only
 * when the feed has changed, deletes rows not touched in that pass, purges cached lookups and
 * posts an update event. Every node answers doGet from the same storage, so all nodes see what the
 * master wrote. populateDB and parseLine turn CSV lines into records and write them in batches,
 * and Config supplies the refresh interval and two optional flags used throughout.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import au.com.bytecode.opencsv.CSVParser;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Ints;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.validation.constraints.Min;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloader;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloaderFactory;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorage;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorageFactory;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;
import org.graylog2.cluster.Node;
import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.cluster.NodeService;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.lookup.adapters.LookupDataAdapterValidationContext;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.events.AdapterSharedStoresUpdated;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatFoxDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(ThreatFoxDataAdapter.class);
    public static final String NAME = "threatfox";
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The abuse.ch ThreatFox data adapter been stopped because a valid enterprise license was not found. A valid license is required to use this feature.";
    private static final int MINIMUM_REFRESH_SECONDS = 3600;
    /**
     * Number of parsed rows populateDB buffers before each upsert.
     */
    private static final int MONGO_INSERT_BATCH_SIZE = 1000;
    /**
     * The ZZ part requires a zone offset, so parseLine appends "Z" to each feed timestamp to read
     * it as UTC.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ");
    private static final String FULL_FEED_URL = "https://threatfox.abuse.ch/export/csv/full/";
    private final Config config;
    /**
     * One downloader per adapter id, fetched once in the constructor and reused by every load.
     */
    private final AbuseChDataDownloader dataDownloader;
    /**
     * Storage is bound to this adapter instance, so each adapter keeps its own rows.
     */
    private final LookupStorage mongoStorage;
    private final DBDataAdapterService dataAdapterService;
    private final ServerStatus serverStatus;
    private final NodeService nodeService;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final ObjectMapper objectMapper;
    private final CSVParser csvParser;
    private final EventBus eventBus;

    @Inject
    public ThreatFoxDataAdapter(@Assisted("id") final String id,
                               @Assisted("name") final String name,
                               @Assisted final LookupDataAdapterConfiguration config,
                               final MetricRegistry metricRegistry,
                               final AbuseChDataDownloaderFactory dataDownloaderFactory,
                               final EnterpriseIntegrationsLicenseChecker licenseChecker,
                               final DBDataAdapterService dataAdapterService,
                               final LookupStorageFactory mongoStorageFactory,
                               final ServerStatus serverStatus,
                               final NodeService nodeService,
                               final CSVParser csvParser,
                               final ObjectMapper objectMapper,
                               final EventBus eventBus) {
        super(id, name, config, metricRegistry);
        // The configuration must be this class's Config; any other implementation fails here with
        // a ClassCastException.
        this.config = (Config) config;
        this.dataDownloader = dataDownloaderFactory.getDataDownloader(id);
        this.csvParser = csvParser;
        this.licenseChecker = licenseChecker;
        this.dataAdapterService = dataAdapterService;
        this.mongoStorage = mongoStorageFactory.getStorage(this);
        this.serverStatus = serverStatus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
        this.eventBus = eventBus;
    }

    @Override
    public void doStart() throws Exception {
        // Only the master node should manage updating the data.  The other nodes will read from a shared mongo collection.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        } else {
            LOG.debug("A valid Enterprise License was found.");
        }
        LOG.debug("Starting abuse.ch ThreatFox data adapter");
        // Non-master nodes stop here without touching storage, so they also skip the interval
        // check below.
        if (!shouldHandleUpdates()) {
            return;
        }
        // With the 3600-second floor, 3600 passes and 1800 throws, which aborts the start.
        if (config.refreshInterval() < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalStateException("Refresh interval setting cannot be smaller than " + MINIMUM_REFRESH_SECONDS);
        }

        // init runs before purgeTable, and the purge means a restart always rebuilds the data from
        // a fresh full download.
        mongoStorage.init();
        // Make sure the collection is empty before starting
        mongoStorage.purgeTable();

        // try-with-resources closes the line stream, and the finally block runs cleanUpData even
        // if parsing or storage fails.
        try (final Stream<String> csvData = dataDownloader.getData(FULL_FEED_URL, true)) {
            // Use the same updatedAt timestamp for all items saved while executing doStart
            final DateTime updateTime = Tools.nowUTC();
            populateDB(csvData, updateTime);
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    @Override
    public Duration refreshInterval() {
        // saturatedCast clamps the long setting to the int range: 7200 stays 7200 seconds, while
        // anything above Integer.MAX_VALUE becomes 2147483647.
        return Duration.standardSeconds(Ints.saturatedCast(config.refreshInterval()));
    }

    @Override
    protected void doRefresh(final LookupCachePurge cachePurge) throws Exception {
        if (!shouldHandleUpdates()) {
            return;
        }

        // An empty Optional means the feed is unchanged, so storage, cache and error state are
        // left as they are.
        final Optional<Stream<String>> optionalCsvData = dataDownloader.getDataIfModified(FULL_FEED_URL, true);
        if (!optionalCsvData.isPresent()) {
            return;
        }

        try (final Stream<String> csvData = optionalCsvData.get()) {
            final DateTime updateTime = Tools.nowUTC();
            populateDB(csvData, updateTime);
            // Clean up old records
            mongoStorage.deleteNotUpdatedSince(updateTime);
            // These operations need to be run on the node that is acting as the master:
            clearError();
            // Cached results from the old data would otherwise keep being served until they
            // expired.
            cachePurge.purgeAll();

            // The event tells other nodes that the shared storage changed.
            eventBus.post(AdapterSharedStoresUpdated.create(id()));
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    /**
     * Streams the lines through parseLine, skipping nulls, and upserts rows in batches so the
     * whole feed never sits in memory as records at once.
     */
    private void populateDB(final Stream<String> csvData, final DateTime updateTime) {
        final List<LookupStorageDto> dbRecords = Lists.newArrayList();
        final Iterator<String> csvIterator = csvData.iterator();
        while (csvIterator.hasNext()) {
            final String line = csvIterator.next();
            final ThreatFoxRecord record = parseLine(line);

            if (null == record) {
                // Did not get a record, either because there's an error parsing it, or because
                // it was excluded based on the configuration (filter out older records)
                continue;
            }

            // Apply the case transformation while saving the item to the collection.
            // Use the IoC field as the key, and store the rest in the value portion.
            final String key = config.isCaseInsensitiveLookup() ? record.iocValue().toLowerCase(Locale.ENGLISH) : record.iocValue();

            // Keys are lower-cased here exactly as doGet lower-cases queries; changing one side
            // alone would make case-insensitive lookups miss.
            dbRecords.add(LookupStorageDto.builder()
                    .key(key)
                    .data(record)
                    .updatedAt(updateTime)
                    .build());
            // For 2500 kept records this upserts 1000, then 1000, and the remaining 500 go in the
            // final upsert after the loop.
            if (MONGO_INSERT_BATCH_SIZE == dbRecords.size()) {
                mongoStorage.upsert(dbRecords);
                dbRecords.clear();
            }
        }

        // save any remaining records to mongo
        if (dbRecords.size() > 0) {
            mongoStorage.upsert(dbRecords);
        }
    }

    @Override
    public void doStop() throws Exception {
        LOG.debug("Stopping abuse.ch ThreatFox data adapter");
        // Only the master removes storage, matching the fact that only it creates and fills it.
        if (!shouldHandleUpdates()) {
            return;
        }

        // Only delete the mongo table if the adapter is being deleted.
        if (!dataAdapterService.get(id()).isPresent()) {
            mongoStorage.tearDown();
        }
    }

    @Override
    public LookupResult doGet(final Object key) {
        // Same key transform as populateDB, so "Example.COM" finds a row stored as "example.com".
        // A null key becomes the string "null".
        final String stringKey = config.isCaseInsensitiveLookup() ? String.valueOf(key).toLowerCase(Locale.ENGLISH) : String.valueOf(key);

        final Object value = mongoStorage.lookup(stringKey).orElse(null);

        if (value == null) {
            return LookupResult.empty();
        }

        // The stored value is converted twice: into a typed record to build the summary string and
        // into a map to return every field.
        final ThreatFoxRecord record = objectMapper.convertValue(value, ThreatFoxRecord.class);
        final Map<Object, Object> recordAsMap = objectMapper.convertValue(value, TypeReferences.MAP_OBJECT_OBJECT);

        // The single value reads as "<fkMalware> | <threatType> | <iocType>", and the map carries
        // all record fields.
        return LookupResult.multi(
                record.fkMalware() + " | " + record.threatType() + " | " + record.iocType(),
                recordAsMap);
    }

    @Override
    public void set(Object key, Object value) {
        // The table is read-only because its contents come only from the feed.
        throw new UnsupportedOperationException();
    }

    /**
     * If running in a multi-node environment, only the master node should handle refreshing the data.
     *
     * @return true if we should update the data, false otherwise.
     */
    private boolean shouldHandleUpdates() {
        // A node that cannot find its own registration returns false, so it neither loads,
        // refreshes nor tears down data.
        try {
            final Node myNode = nodeService.byNodeId(serverStatus.getNodeId());
            return myNode.isMaster();
        } catch (NodeNotFoundException ex) {
            return false;
        }
    }

    /**
     * Maps the 14 CSV columns by position into a record, or returns null for blank lines,
     * comments, records that are too old and lines that raise IOException.
     */
    private ThreatFoxRecord parseLine(final String line) {
        // Return null (which will be ignored) if the line cannot be parsed or should be excluded.
        // Skip empty lines and comment lines - Lines beginning with a # symbol are to be ignored
        if (line.isEmpty() || '#' == line.charAt(0)) {
            return null;
        }
        try {
            // The CSV parser keeps quoted fields intact, so commas inside the alias or tag columns
            // do not shift the column positions.
            final String[] values = csvParser.parseLine(line);

            // Convert the date strings to DateTime objects in the UTC time zone
            final String firstSeenUtcString = values[0] + "Z";
            // For example "2021-03-08 10:00:00" becomes "2021-03-08 10:00:00Z" and parses as 10:00
            // UTC.
            final DateTime parsedFirstSeenUtc = DateTime.parse(firstSeenUtcString, DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);

            // Return "null" if this record should be ignored based on its first_seen_utc date and the "include older records" flag
            if (!config.isIncludeOlderIocs() && parsedFirstSeenUtc.isBefore(Tools.nowUTC().minusDays(90))) {
                return null;
            }

            final String lastSeenUtcString = values[8] + "Z";
            // NOTE: Valid values for the last_seen_utc field will be either null (no value), or a valid date string
            final DateTime parsedLastSeenUtc = (lastSeenUtcString.length() < 20) ? null : DateTime.parse(lastSeenUtcString, DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);

            return ThreatFoxRecord.builder()
                    .firstSeenUtc(parsedFirstSeenUtc)
                    .iocId(values[1])
                    .iocValue(values[2])
                    .iocType(values[3])
                    .threatType(values[4])
                    .fkMalware(values[5])
                    .malwareAlias(Arrays.asList(values[6].split(",")))
                    .malwarePrintable(values[7])
                    .lastSeenUtc(parsedLastSeenUtc)
                    .confidenceLevel(Integer.parseInt(values[9]))
                    .reference(values[10])
                    .tags(Arrays.asList(values[11].split(",")))
                    .anonymous("1".equals(values[12]))
                    .reporter(values[13])
                    .build();
        } catch (IOException ex) {
            // Only IOException is caught here, and the line is then logged and skipped while the
            // rest of the feed keeps loading.
            LOG.error("Failed to parse CSV line [{}]", line, ex);
            return null;
        }
    }


    /**
     * Assisted-injection factory: id, name and config come from the caller, and the remaining
     * constructor arguments are injected.
     */
    public interface Factory extends LookupDataAdapter.Factory<ThreatFoxDataAdapter> {
        @Override
        ThreatFoxDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Registers the adapter under NAME with Config as its configuration class.
     */
    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // include_older_iocs stays unset, so isIncludeOlderIocs reports false and new adapters
            // keep only the last 90 days.
            return Config.builder()
                    .type(NAME)
                    .refreshInterval(MINIMUM_REFRESH_SECONDS)
                    .caseInsensitiveLookup(false)
                    .build();
        }
    }

    /**
     * Immutable, JSON-mapped settings. Fields left empty are omitted on serialization, and
     * deserialization goes through the AutoValue builder.
     */
    @JsonAutoDetect
    @AutoValue
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(builder = AutoValue_ThreatFoxDataAdapter_Config.Builder.class)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("refresh_interval")
        @Min(MINIMUM_REFRESH_SECONDS)
        public abstract long refreshInterval();

        /**
         * Absent means false through isIncludeOlderIocs, which is the accessor the loading code
         * reads.
         */
        @JsonProperty("include_older_iocs")
        public abstract Optional<Boolean> includeOlderIocs();

        /**
         * Absent means false through isCaseInsensitiveLookup, which both storing and lookup use to
         * pick the key form.
         */
        @JsonProperty("case_insensitive_lookup")
        public abstract Optional<Boolean> caseInsensitiveLookup();

        public boolean isIncludeOlderIocs() {
            return includeOlderIocs().orElse(false);
        }

        public boolean isCaseInsensitiveLookup() {
            return caseInsensitiveLookup().orElse(false);
        }

        public static Builder builder() {
            return new AutoValue_ThreatFoxDataAdapter_Config.Builder();
        }

        @Override
        public Optional<Multimap<String, String>> validate(final LookupDataAdapterValidationContext validationContext) {
            final Multimap<String, String> errors = ArrayListMultimap.create();

            return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("refresh_interval")
            public abstract Builder refreshInterval(long refreshInterval);

            @JsonProperty("include_older_iocs")
            public abstract Builder includeOlderIocs(Boolean includeOlderIocs);

            @JsonProperty("case_insensitive_lookup")
            public abstract Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup);

            public abstract Config build();
        }
    }
}

/*
 * Serves lookup-table queries from the URLhaus CSV feed of malware URLs, in the same way as
 * ThreatFoxDataAdapter: the master node loads the feed into shared storage keyed by URL on start,
 * reloads it on refresh when it has changed, and every node answers lookups from that storage.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import au.com.bytecode.opencsv.CSVParser;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.Optional;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.validation.constraints.Min;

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
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloader;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloaderFactory;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorage;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorageFactory;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;

/**
 * Holds no rows itself: all feed data lives in the collection that mongoStorage names after this
 * adapter's id, so the master writes it and every node reads it.
 */
public class URLhausDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(URLhausDataAdapter.class);
    public static final String NAME = "urlhaus";
    /**
     * Passed to the license checker and reused as the exception text, so a failed start carries
     * the same message.
     */
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The abuse.ch URLhaus data adapter has been stopped because a valid enterprise license was not found. A valid license is required to use this feature.";
    private static final int MINIMUM_REFRESH_SECONDS = 3600;
    /**
     * Rows per bulk write in populateDB; a feed with 2,500 kept rows is written as 1,000, 1,000
     * and then the remaining 500.
     */
    private static final int MONGO_INSERT_BATCH_SIZE = 1000;
    /**
     * Reads the feed's timestamps; parseDate appends Z so that the zone part of the pattern has
     * something to read.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ");
    private static final String FEED_URL = "https://urlhaus.abuse.ch/downloads/csv/";
    private final Config config;
    /**
     * Created once per adapter id and kept across start and refreshes, because it holds the
     * Last-Modified value that doRefresh sends.
     */
    private final AbuseChDataDownloader dataDownloader;
    private final LookupStorage mongoStorage;
    private final DBDataAdapterService dataAdapterService;
    private final ServerStatus serverStatus;
    private final NodeService nodeService;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final ObjectMapper objectMapper;
    private final CSVParser csvParser;
    private final EventBus eventBus;

    @Inject
    public URLhausDataAdapter(@Assisted("id") final String id,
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
        // The configuration arrives as the general interface and is cast here, so a configuration
        // of another adapter type fails with ClassCastException.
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
        // The license check comes first, so an unlicensed node throws before touching storage or
        // the network.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("Starting abuse.ch URLhaus data adapter");
        // Only the master loads the feed; other nodes return here and answer lookups from the
        // collection the master fills.
        if (!shouldHandleUpdates()) {
            return;
        }
        // Checked only after the master test, so nodes other than the master start even with a
        // smaller interval.
        if (config.refreshInterval() < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalStateException("Refresh interval setting cannot be smaller than " + MINIMUM_REFRESH_SECONDS);
        }
        // The index is created before the purge and the load, so the unique key holds from the
        // first upsert. The purge then removes rows from an earlier run, and every start reloads
        // the full feed.
        mongoStorage.init();
        mongoStorage.purgeTable();
        // getData sends no If-Modified-Since, so the feed is downloaded even when it is unchanged,
        // and its Last-Modified is kept for doRefresh. The true flag unzips the download and
        // streams its first entry.
        try (final Stream<String> csvData = dataDownloader.getData(FEED_URL, true)) {
            populateDB(csvData, Tools.nowUTC());
        } finally {
            // Try-with-resources closes the stream, and with it the zip file, before this runs;
            // the temp file is then deleted even when parsing or writing failed.
            dataDownloader.cleanUpData();
        }
    }

    @Override
    public Duration refreshInterval() {
        // Config holds a long; saturatedCast clamps it to the int range, so 3600 gives one hour
        // and anything above Integer.MAX_VALUE gives Integer.MAX_VALUE seconds.
        return Duration.standardSeconds(Ints.saturatedCast(config.refreshInterval()));
    }

    @Override
    protected void doRefresh(final LookupCachePurge cachePurge) throws Exception {
        if (!shouldHandleUpdates()) {
            return;
        }
        // Sends the Last-Modified of the previous download; an empty Optional means HTTP 304, and
        // nothing is written, purged or announced.
        final Optional<Stream<String>> optionalCsvData = dataDownloader.getDataIfModified(FEED_URL, true);
        if (!optionalCsvData.isPresent()) {
            return;
        }
        try (final Stream<String> csvData = optionalCsvData.get()) {
            // Taken before the load, so every row written in this pass carries exactly this time.
            // deleteNotUpdatedSince then removes only older rows, which are URLs gone from the
            // feed or now dropped by the 90-day filter.
            final DateTime updateTime = Tools.nowUTC();
            populateDB(csvData, updateTime);
            mongoStorage.deleteNotUpdatedSince(updateTime);
            // Reached only after the load and the delete succeed, so an exception in either leaves
            // the error state and the caches untouched here.
            clearError();
            // Purged only after the rows are final, so results cached before or during the load
            // are dropped.
            cachePurge.purgeAll();
            eventBus.post(AdapterSharedStoresUpdated.create(id()));
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    /**
     * Reads the feed line by line and writes it in batches rather than holding the whole feed in
     * memory; lines that parseLine rejects are skipped. A URL that appears twice ends as one row
     * holding the later line, because the bulk writes are applied in order against the unique key.
     */
    private void populateDB(final Stream<String> csvData, final DateTime updateTime) {
        final List<LookupStorageDto> dbRecords = Lists.newArrayList();
        final Iterator<String> csvIterator = csvData.iterator();
        while (csvIterator.hasNext()) {
            final URLhausRecord record = parseLine(csvIterator.next());
            if (record == null) {
                continue;
            }
            dbRecords.add(LookupStorageDto.builder()
                    .key(lookupKey(record.url()))
                    .data(record)
                    .updatedAt(updateTime)
                    .build());
            if (MONGO_INSERT_BATCH_SIZE == dbRecords.size()) {
                mongoStorage.upsert(dbRecords);
                // Clearing after each flush keeps at most 1,000 rows in memory at a time.
                dbRecords.clear();
            }
        }
        // Writes the last partial batch; the check skips the call when no line was kept or the
        // count was an exact multiple of 1,000.
        if (!dbRecords.isEmpty()) {
            mongoStorage.upsert(dbRecords);
        }
    }

    private String lookupKey(final String key) {
        return config.isCaseInsensitiveLookup() ? key.toLowerCase(Locale.ENGLISH) : key;
    }

    @Override
    public void doStop() throws Exception {
        LOG.debug("Stopping abuse.ch URLhaus data adapter");
        // Drops the collection only on the master and only when the adapter is no longer stored,
        // so a plain stop or restart keeps the rows while a deleted adapter loses them.
        if (shouldHandleUpdates() && !dataAdapterService.get(id()).isPresent()) {
            mongoStorage.tearDown();
        }
    }

    @Override
    public LookupResult doGet(final Object key) {
        // String.valueOf turns a null key into the text null, which is then looked up like any
        // other key.
        final Object value = mongoStorage.lookup(lookupKey(String.valueOf(key))).orElse(null);
        if (value == null) {
            return LookupResult.empty();
        }
        // The stored value is the record's field map; it is read back as a URLhausRecord only to
        // build the single value, so threat T and status S give T | S, while the multi value is
        // the whole map.
        final URLhausRecord record = objectMapper.convertValue(value, URLhausRecord.class);
        return LookupResult.multi(record.threat() + " | " + record.urlStatus(),
                objectMapper.convertValue(value, TypeReferences.MAP_OBJECT_OBJECT));
    }

    @Override
    public void set(Object key, Object value) {
        // Rows come only from the feed, so writes through the lookup API are refused.
        throw new UnsupportedOperationException();
    }

    /**
     * True only when this node is registered and is the master. An unknown node id counts as not
     * master, so that node neither loads, refreshes nor drops the collection.
     */
    private boolean shouldHandleUpdates() {
        try {
            return nodeService.byNodeId(serverStatus.getNodeId()).isMaster();
        } catch (NodeNotFoundException ex) {
            return false;
        }
    }

    /**
     * Maps the 9 feed columns (id, dateadded, url, url_status, last_online, threat, tags,
     * urlhaus_link, reporter) into a record, or returns null for blank and comment lines, records
     * added more than 90 days ago (unless included) and lines that raise IOException.
     */
    private URLhausRecord parseLine(final String line) {
        // Skips blank lines and lines starting with #; the empty check must come first, since
        // charAt(0) would throw on an empty line.
        if (line.isEmpty() || '#' == line.charAt(0)) {
            return null;
        }
        try {
            final String[] values = csvParser.parseLine(line);
            // The date is parsed before the record is built, so the age filter can drop a line
            // without building anything.
            final DateTime dateAdded = parseDate(values[1]);
            // The cutoff is now minus 90 days, computed again for every line; with the option off,
            // a row added 91 days ago is dropped and one added 89 days ago is kept.
            if (!config.isIncludeOlderRecords() && dateAdded.isBefore(Tools.nowUTC().minusDays(90))) {
                return null;
            }
            // last_online is parsed only when it has the 19 characters of yyyy-MM-dd HH:mm:ss; any
            // other text, such as an empty column, stores null.
            return URLhausRecord.builder()
                    .id(values[0])
                    .dateAdded(dateAdded)
                    .url(values[2])
                    .urlStatus(values[3])
                    .lastOnline(values[4].length() == 19 ? parseDate(values[4]) : null)
                    .threat(values[5])
                    .tags(Arrays.asList(values[6].split(",")))
                    .urlhausLink(values[7])
                    .reporter(values[8])
                    .build();
        } catch (IOException ex) {
            // The line is logged with its exception and skipped, and the load continues with the
            // next line.
            LOG.error("Failed to parse CSV line [{}]", line, ex);
            return null;
        }
    }

    private static DateTime parseDate(final String utc) {
        // The appended Z is read by the ZZ part of the pattern as a zero offset, so feed times are
        // taken as UTC, and withZone keeps the resulting DateTime in UTC.
        return DateTime.parse(utc + "Z", DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);
    }

    public interface Factory extends LookupDataAdapter.Factory<URLhausDataAdapter> {
        @Override
        URLhausDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // Uses the one-hour minimum and case-sensitive keys; include_older_records is left
            // unset, which isIncludeOlderRecords reads as false.
            return Config.builder()
                    .type(NAME)
                    .refreshInterval(MINIMUM_REFRESH_SECONDS)
                    .caseInsensitiveLookup(false)
                    .build();
        }
    }

    @JsonAutoDetect
    @AutoValue
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(builder = Config.Builder.class)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("refresh_interval")
        @Min(MINIMUM_REFRESH_SECONDS)
        public abstract long refreshInterval();

        /**
         * Optional, so configurations without this key still deserialize.
         */
        @JsonProperty("include_older_records")
        public abstract Optional<Boolean> includeOlderRecords();

        @JsonProperty("case_insensitive_lookup")
        public abstract Optional<Boolean> caseInsensitiveLookup();

        public boolean isIncludeOlderRecords() {
            return includeOlderRecords().orElse(false);
        }

        public boolean isCaseInsensitiveLookup() {
            return caseInsensitiveLookup().orElse(false);
        }

        public static Builder builder() {
            return new AutoValue_URLhausDataAdapter_Config.Builder();
        }

        @Override
        public Optional<Multimap<String, String>> validate(final LookupDataAdapterValidationContext validationContext) {
            final Multimap<String, String> errors = ArrayListMultimap.create();
            // Uses the same bound as @Min and doStart; a value of 1800 gives one error under
            // refresh_interval, and no errors gives an empty Optional.
            if (refreshInterval() < MINIMUM_REFRESH_SECONDS) {
                errors.put("refresh_interval", "Refresh interval cannot be smaller than " + MINIMUM_REFRESH_SECONDS + " seconds");
            }
            return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonCreator
            public static Builder create() {
                return builder();
            }

            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("refresh_interval")
            public abstract Builder refreshInterval(long refreshInterval);

            @JsonProperty("include_older_records")
            public abstract Builder includeOlderRecords(Boolean includeOlderRecords);

            @JsonProperty("case_insensitive_lookup")
            public abstract Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup);

            public abstract Config build();
        }
    }
}

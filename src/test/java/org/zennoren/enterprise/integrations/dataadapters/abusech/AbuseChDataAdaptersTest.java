/*
 * Tests the ThreatFox and URLhaus lookup adapters against feed CSV files written into a temporary
 * abusech directory. An in-memory Mongo server backs lookup storage, and a StandInServer runs for
 * the JVM. Adapters are built by reflection through their full constructor, with a licence checker
 * given a supplier of false and a purge that only counts purgeAll calls. The tests cover age
 * filtering, case handling, field parsing, replacement on a changed feed, skipping an unchanged
 * feed, the refresh interval rule and refusal to start.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech;

import au.com.bytecode.opencsv.CSVParser;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import okhttp3.OkHttpClient;
import org.graylog2.HostModule;
import org.graylog2.cluster.NodeService;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsModule;
import org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox.ThreatFoxDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus.URLhausDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloaderFactory;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorageFactory;
import org.zennoren.stubs.services.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbuseChDataAdaptersTest {
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule()).registerModule(new Jdk8Module());
    private static final NodeId NODE = new NodeId("node-1");
    private static Path feeds;
    private static StandInServer standIn;
    private static MongoServer mongoServer;
    private static MongoClient mongoClient;
    private static CSVParser csvParser;
    /**
     * These are instance fields, and JUnit Jupiter makes a new instance per test, so each test
     * starts with a purge count of zero.
     */
    private final AtomicInteger purges = new AtomicInteger();
    private final LookupCachePurge purge = new LookupCachePurge() {
        @Override
        public void purgeAll() {
            purges.incrementAndGet();
        }

        @Override
        public void purgeKey(Object key) {
        }
    };

    @BeforeAll
    static void start(@TempDir Path dataDir) throws Exception {
        feeds = Files.createDirectories(dataDir.resolve("abusech"));
        standIn = StandInServer.startForThisJvm(dataDir);
        mongoServer = new MongoServer(new MemoryBackend());
        mongoClient = MongoClients.create(mongoServer.bindAndGetConnectionString());
        // The CSVParser comes from the plugin's own Guice module, so feeds are parsed with the
        // settings the plugin binds.
        csvParser = Guice.createInjector(new HostModule(dataDir), new EnterpriseIntegrationsModule()).getInstance(CSVParser.class);
    }

    @AfterAll
    static void stop() {
        mongoClient.close();
        mongoServer.shutdownNow();
        standIn.close();
    }

    /**
     * Formats a UTC time daysAgo days back in the feed's date layout, so row ages stay relative to
     * when the test runs.
     */
    private static String date(int daysAgo) {
        return DateTime.now(DateTimeZone.UTC).minusDays(daysAgo).toString("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Builds one ThreatFox row with quoted fields separated by comma and space. Only the
     * first-seen date, id and value vary; the other columns are fixed values that the assertions
     * read back.
     */
    private static String ioc(int daysAgo, String id, String value) {
        return String.format("\"%s\", \"%s\", \"%s\", \"domain\", \"botnet_cc\", \"win.cobalt_strike\", \"BEACON,CobaltStrike\", \"Cobalt Strike\", \"\", \"75\", \"None\", \"c2,cs\", \"0\", \"abuse_ch\"",
                date(daysAgo), id, value);
    }

    private static void feed(String file, String... lines) throws Exception {
        Path path = feeds.resolve(file);
        FileTime previous = Files.exists(path) ? Files.getLastModifiedTime(path) : FileTime.fromMillis(0);
        Files.write(path, List.of(lines));
        // The new modification time is at least two seconds past the previous one, so a rewrite
        // within the same second still counts as changed. For example, a previous time of 10000 ms
        // with the clock at 9000 gives 12000. A missing file counts as epoch zero.
        Files.setLastModifiedTime(path, FileTime.fromMillis(Math.max(System.currentTimeMillis(), previous.toMillis() + 2000)));
    }

    /**
     * Fills the thirteen-parameter constructor shared by both adapter types. The first string
     * differs on every call through System.nanoTime.
     */
    private static <T extends LookupDataAdapter> T adapter(Class<T> type, Object config) throws Exception {
        return type.getConstructor(String.class, String.class, LookupDataAdapterConfiguration.class,
                        MetricRegistry.class, AbuseChDataDownloaderFactory.class, EnterpriseIntegrationsLicenseChecker.class,
                        DBDataAdapterService.class, LookupStorageFactory.class, ServerStatus.class, NodeService.class,
                        CSVParser.class, ObjectMapper.class, EventBus.class)
                .newInstance("adapter" + System.nanoTime(), "feed", config, new MetricRegistry(),
                        new AbuseChDataDownloaderFactory(new OkHttpClient()),
                        new EnterpriseIntegrationsLicenseChecker(null, NODE, () -> false, new NotificationService()),
                        new DBDataAdapterService(), new LookupStorageFactory(() -> mongoClient.getDatabase("graylog"), MAPPER),
                        new ServerStatus(NODE), new NodeService(NODE), csvParser, MAPPER, new EventBus());
    }

    /**
     * includeOlder decides whether rows past the adapter's age limit are loaded: the 100-day-old
     * row appears only with it.
     */
    private static ThreatFoxDataAdapter threatFox(boolean includeOlder) throws Exception {
        return adapter(ThreatFoxDataAdapter.class, ThreatFoxDataAdapter.Config.builder().type(ThreatFoxDataAdapter.NAME)
                .refreshInterval(3600).includeOlderIocs(includeOlder).caseInsensitiveLookup(true).build());
    }

    @Test
    void threatFoxLoadsRecentRecordsAndLooksThemUpIgnoringCase() throws Exception {
        // The header comment and blank line must be skipped. Row 43 leaves the alias and other
        // columns empty and has 1 in the anonymous column.
        feed("threatfox.csv", "# first_seen_utc,ioc_id,ioc_value,...", "", ioc(1, "41", "Gaga.com"), ioc(100, "42", "old.com"),
                String.format("\"%s\", \"43\", \"anon.example\", \"domain\", \"botnet_cc\", \"win.emotet\", \"\", \"Emotet\", \"\", \"75\", \"\", \"emotet\", \"1\", \"abuse_ch\"", date(1)));
        ThreatFoxDataAdapter adapter = threatFox(false);
        adapter.refresh(purge);

        LookupResult result = adapter.get("GAGA.COM");
        // The single value joins malware, threat type and IOC type with " | ". GAGA.COM finds the
        // row stored as Gaga.com because caseInsensitiveLookup is on.
        assertEquals("win.cobalt_strike | botnet_cc | domain", result.singleValue());
        assertEquals("41", result.multiValue().get("ioc_id"));
        // The alias field is split on commas into a list, and an empty field gives a list holding
        // one empty string.
        assertEquals(List.of("BEACON", "CobaltStrike"), result.multiValue().get("malware_alias"));
        assertTrue(adapter.get("old.com").isEmpty());
        final Map<Object, Object> anonymous = adapter.get("anon.example").multiValue();
        assertEquals(List.of(""), anonymous.get("malware_alias"));
        assertEquals("", anonymous.get("reference"));
        // The anonymous column's 1 is read back as Boolean true.
        assertEquals(true, anonymous.get("anonymous"));

        ThreatFoxDataAdapter withOlder = threatFox(true);
        withOlder.refresh(purge);
        assertEquals("42", withOlder.get("old.com").multiValue().get("ioc_id"));
    }

    @Test
    void threatFoxRefreshReplacesChangedFeedAndSkipsUnchangedOne() throws Exception {
        feed("threatfox.csv", ioc(1, "1", "a.com"), ioc(1, "2", "b.com"));
        ThreatFoxDataAdapter adapter = threatFox(false);
        adapter.refresh(purge);
        // The rewrite drops a.com, changes b.com's id and adds c.com.
        feed("threatfox.csv", ioc(1, "3", "b.com"), ioc(1, "4", "c.com"));
        adapter.refresh(purge);

        assertTrue(adapter.get("a.com").isEmpty());
        assertEquals("3", adapter.get("b.com").multiValue().get("ioc_id"));
        assertEquals("4", adapter.get("c.com").multiValue().get("ioc_id"));
        // Two loads of a changed feed gave exactly two purgeAll calls.
        assertEquals(2, purges.get());
        // A third refresh with the file untouched neither purges nor loses entries.
        adapter.refresh(purge);
        assertEquals(2, purges.get());
        assertEquals("4", adapter.get("c.com").multiValue().get("ioc_id"));
        // No temporary file starting with abusech-, the adapter id and a dash may remain in
        // java.io.tmpdir after the refreshes.
        try (Stream<Path> temp = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            assertTrue(temp.noneMatch(file -> file.getFileName().toString().startsWith("abusech-" + adapter.id() + "-")));
        }
    }

    @Test
    void urlhausLoadsFeedAndLooksUpUrls() throws Exception {
        // Row 7 is two days old and online. Row 8 is 200 days old, offline, and has empty
        // last_online and tags.
        feed("urlhaus.csv", "# id,dateadded,url,url_status,last_online,threat,tags,urlhaus_link,reporter",
                String.format("\"7\",\"%s\",\"http://bad.example/x.exe\",\"online\",\"%s\",\"malware_download\",\"elf,mozi\",\"https://urlhaus.abuse.ch/url/7/\",\"r1\"", date(2), date(1)),
                String.format("\"8\",\"%s\",\"http://old.example/\",\"offline\",\"\",\"malware_download\",\"\",\"https://urlhaus.abuse.ch/url/8/\",\"r2\"", date(200)));
        URLhausDataAdapter adapter = adapter(URLhausDataAdapter.class, URLhausDataAdapter.Config.builder()
                .type(URLhausDataAdapter.NAME).refreshInterval(3600).build());
        adapter.refresh(purge);

        LookupResult result = adapter.get("http://bad.example/x.exe");
        // The single value joins threat and url_status with " | ", and tags are split on commas.
        assertEquals("malware_download | online", result.singleValue());
        assertEquals(List.of("elf", "mozi"), result.multiValue().get("tags"));
        // URL lookups here are case-sensitive, so an upper-case scheme finds nothing.
        assertTrue(adapter.get("HTTP://bad.example/x.exe").isEmpty());
        assertTrue(adapter.get("http://old.example/").isEmpty());
    }

    @Test
    void urlhausRefusesRefreshIntervalUnderAnHour() {
        // validate takes null here and returns its error map in an Optional. 1800 seconds is under
        // an hour, so refresh_interval is among the keys.
        assertTrue(URLhausDataAdapter.Config.builder().type(URLhausDataAdapter.NAME).refreshInterval(1800).build()
                .validate(null).orElseThrow().containsKey("refresh_interval"));
    }

    @Test
    void startWithoutLicenceFails() throws Exception {
        // The licence checker refuses, so start throws for both adapter types, including URLhaus
        // with its default configuration.
        assertTrue(assertThrows(IllegalStateException.class, () -> threatFox(false).start()).getMessage().contains("valid enterprise license"));
        URLhausDataAdapter urlhaus = adapter(URLhausDataAdapter.class, new URLhausDataAdapter.Descriptor().defaultConfiguration());
        assertTrue(assertThrows(IllegalStateException.class, urlhaus::start).getMessage().contains("valid enterprise license"));
    }
}

/*
 * Tests GreyNoiseFullIPClient and the adapter around it against a StandInServer that answers
 * lookups from files written once into a shared temporary directory. The setup writes one accepted
 * key, one context record and one RIOT record, starts the server for this JVM and builds a single
 * client that every test reuses. The server is closed after all tests. The tests check which
 * fields a known address yields, that an unknown address is empty rather than failed, that a bad
 * key or malformed address is an error, and that the adapter refuses lookups when the licence
 * check answers no.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import okhttp3.OkHttpClient;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.stubs.services.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GreyNoiseFullIPClientTest {
    private static StandInServer standIn;
    private static GreyNoiseFullIPClient client;

    @BeforeAll
    static void start(@TempDir Path dataDir) throws Exception {
        Path dir = Files.createDirectories(dataDir.resolve("greynoise"));
        // Only key-1 is listed, so wrongKeyOrBadIpIsError expects any other key to be refused.
        Files.writeString(dir.resolve("keys.txt"), "key-1\n");
        // The two scan entries share one protocol, which lets the test below show that ports are
        // kept per entry while protocols are collapsed.
        Files.writeString(dir.resolve("context.json"), "[{\"ip\": \"71.6.135.131\", \"seen\": true, \"classification\": \"malicious\","
                + " \"actor\": \"unknown\", \"tags\": [\"SSH Scanner\"], \"metadata\": {\"country\": \"Germany\", \"tor\": false},"
                + " \"raw_data\": {\"scan\": [{\"port\": 22, \"protocol\": \"TCP\"}, {\"port\": 2222, \"protocol\": \"TCP\"}]}}]");
        Files.writeString(dir.resolve("riot.json"), "[{\"ip\": \"8.8.8.8\", \"riot\": true, \"category\": \"public_dns\","
                + " \"name\": \"Google Public DNS\", \"trust_level\": \"1\"}]");
        standIn = StandInServer.startForThisJvm(dataDir);
        client = new GreyNoiseFullIPClient(new OkHttpClient(), new ObjectMapper());
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    @Test
    void contextAndRiotFieldsOfKnownIps() {
        LookupResult noise = client.getLookupResult("71.6.135.131", "key-1");
        assertEquals("malicious", noise.singleValue());
        assertEquals("Germany", noise.multiValue().get("country"));
        // Ports come from both scan entries in file order, while the two TCP entries yield a
        // single protocol, so duplicates are dropped from scan_protocols but not from scan_ports.
        assertEquals(List.of(22, 2222), noise.multiValue().get("scan_ports"));
        assertEquals(List.of("TCP"), noise.multiValue().get("scan_protocols"));
        // A context hit still reports riot as false, although the RIOT file has no record for this
        // address.
        assertEquals(false, noise.multiValue().get("riot"));

        LookupResult riot = client.getLookupResult("8.8.8.8", "key-1");
        // For a RIOT hit the single value is the name, whereas for a context hit it is the
        // classification.
        assertEquals("Google Public DNS", riot.singleValue());
        assertEquals("public_dns", riot.multiValue().get("category"));
        // Symmetrically, a RIOT hit reports seen as false, although it has no context record.
        assertEquals(false, riot.multiValue().get("seen"));
    }

    @Test
    void unknownIpIsEmpty() {
        LookupResult result = client.getLookupResult("10.0.0.1", "key-1");
        // Not found must stay distinct from a failure: the result is empty and carries no error.
        assertTrue(result.isEmpty() && !result.hasError());
    }

    @Test
    void wrongKeyOrBadIpIsError() {
        assertTrue(client.getLookupResult("8.8.8.8", "wrong").hasError());
        assertTrue(client.getLookupResult("not-an-ip", "key-1").hasError());
    }

    @Test
    void lookupWithoutLicenceFails() {
        EncryptedValueService encryption = new EncryptedValueService(new byte[16]);
        // The licence checker's supplier always returns false, so get must throw
        // IllegalStateException whose message mentions the licence, whatever the client could
        // answer.
        GreyNoiseFullIPDataAdapter adapter = new GreyNoiseFullIPDataAdapter("gn", "gn",
                GreyNoiseFullIPDataAdapter.Config.builder().type(GreyNoiseFullIPDataAdapter.NAME).apiToken(encryption.encrypt("key-1")).build(),
                new MetricRegistry(), new EnterpriseIntegrationsLicenseChecker(null, new NodeId("n"), () -> false, new NotificationService()),
                encryption, client);
        assertTrue(assertThrows(IllegalStateException.class, () -> adapter.get("8.8.8.8")).getMessage().contains("valid enterprise license"));
    }
}

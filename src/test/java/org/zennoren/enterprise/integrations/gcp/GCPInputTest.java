/*
 * Tests the GCP input end to end: GCPTransport polls BigQuery tables that are JSON-lines files
 * under dataDir, GCPCodec decodes what it emits, and InputHarness keeps the per-input checkpoint
 * between polls. One harness and one service account key file serve all tests in the class, so the
 * checkpoint saved by one poll is where the next poll starts. A second test drives GCPResource to
 * create the dataset and sink twice and to reject a missing key path.
 */
package org.zennoren.enterprise.integrations.gcp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.gcp.api.GCPResource;
import org.zennoren.enterprise.integrations.gcp.external.GCPClient;
import org.zennoren.enterprise.integrations.gcp.external.GCPClientFactory;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.office365.InputHarness;
import org.zennoren.stubs.services.GoogleToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GCPInputTest {
    /**
     * Constructor reference handed both to every transport and to the resource, and called
     * directly at the end of the first test, so all of them build BigQueryService the same way.
     */
    private static final BigQueryService.BigQueryServiceFactory SERVICES = BigQueryService::new;
    @TempDir
    static Path dataDir;
    private static InputHarness harness;
    /**
     * Holds the project id and key path; poll and both tests take the key path from here.
     */
    private static Map<String, String> credentials;

    @BeforeAll
    static void start() throws Exception {
        harness = new InputHarness(dataDir, GCPCheckPoints.class);
        // The key is a service account of project p1 produced by GoogleToken, kept under
        // dataDir/google.
        final Path key = Files.createDirectories(dataDir.resolve("google")).resolve("reader.json");
        Files.writeString(key, GoogleToken.serviceAccountKey("reader@p1.iam.gserviceaccount.com", "p1"));
        credentials = Map.of(GCPTransport.CK_PROJECT_ID, "p1", GCPTransport.CK_KEY_PATH, key.toString());
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Each call builds a new transport with a new executor, as run requires, and picks log types
     * from a comma-separated list; only this list changes between calls, while the checkpoint
     * lives on in harness.inputStatusService.
     */
    private static List<Message> poll(String logTypes) throws Exception {
        final GCPTransport transport = new GCPTransport(new Configuration(Map.of(GCPTransport.CK_PROJECT_ID, "p1",
                GCPTransport.CK_KEY_PATH, credentials.get(GCPTransport.CK_KEY_PATH), GCPTransport.CK_LOG_TYPES, logTypes)),
                harness.executor(), new GCPClientFactory(), SERVICES, harness.objectMapper, harness.encryptedValueService, harness.inputStatusService);
        return harness.run(transport, new GCPCodec(null, harness.objectMapper));
    }

    @Test
    void readsEachLogTypeFromItsOwnCheckpoint() throws Exception {
        final Path dataset = Files.createDirectories(dataDir.resolve("bigquery/p1/gcpgraylogdataset"));
        // Both rows are stamped one hour ago in UTC, and the assertions expect both read, so this
        // time must lie within the window a first poll covers.
        final String hourAgo = DateTime.now(DateTimeZone.UTC).minusHours(1).toString();
        // The table name is the log name with dots and the encoded slash turned into underscores,
        // plus a suffix; the firewall and activity rows sit in separate tables.
        Files.writeString(dataset.resolve("compute_googleapis_com_firewall_20240501.jsonl"), "{\"timestamp\": \"" + hourAgo + "\","
                + " \"logName\": \"projects/p1/logs/compute.googleapis.com%2Ffirewall\", \"resource\": {\"labels\": {\"project_id\": \"p1\"}},"
                + " \"jsonPayload\": {\"connection\": {\"src_ip\": \"10.0.0.1\", \"src_port\": 5000, \"dest_ip\": \"10.0.0.2\", \"dest_port\": 22,"
                + " \"protocol\": 6}, \"disposition\": \"DENIED\", \"rule_details\": {\"reference\": \"network:default/firewall:deny-ssh\"}}}\n");
        Files.writeString(dataset.resolve("cloudaudit_googleapis_com_activity_20240501.jsonl"), "{\"timestamp\": \"" + hourAgo + "\","
                + " \"logName\": \"projects/p1/logs/cloudaudit.googleapis.com%2Factivity\", \"protopayload_auditlog\": {\"methodName\": \"v1.compute.instances.insert\","
                + " \"authenticationInfo\": {\"principalEmail\": \"ann@example.com\"}, \"requestMetadata\": {\"callerIp\": \"10.0.0.3\", \"callerSuppliedUserAgent\": null}}}\n");

        // Only firewall logs are selected, so the activity table is left unread and exactly one
        // message comes back.
        final List<Message> first = poll("FIREWALL_LOGS");
        assertEquals(1, first.size());
        final Message firewall = first.get(0);
        // The expected text ends in a space after the bracket.
        assertEquals("GCP firewall: [10.0.0.1:5000 -> 10.0.0.2:22 DENIED] ", firewall.getMessage());
        assertEquals("network:default/firewall:deny-ssh", firewall.getField("gcp_firewall_rule"));
        // The destination port stays an Integer, as the JSON number was.
        assertEquals(22, firewall.getField("destination_port"));

        // Adding activity logs still yields one message: the firewall row is not returned again,
        // while the activity type, with no checkpoint yet, reads its row.
        final List<Message> second = poll("FIREWALL_LOGS,AUDIT_LOGS_ACTIVITY");
        assertEquals(1, second.size());
        assertEquals("GCP activity: [v1.compute.instances.insert by ann@example.com] ", second.get(0).getMessage());
        assertEquals("10.0.0.3", second.get(0).getField("source_ip"));
        assertEquals("", second.get(0).getField("http_user_agent"));
        // Checkpoints are saved under the harness's fixed id input-1; the VPC time stays null
        // because VPC logs were never selected.
        final GCPCheckPoints checkpoints = (GCPCheckPoints) harness.inputStatusService.get("input-1").orElseThrow();
        assertNotNull(checkpoints.auditActivityTime());
        assertNull(checkpoints.vpcTime());

        // Reading the firewall table directly, with both further arguments null, still finds its
        // row, so polling leaves table rows in place; the service must be created and set on the
        // client before fetchLogs.
        final GCPClient client = new GCPClientFactory().getClient("p1", "p1", credentials.get(GCPTransport.CK_KEY_PATH));
        final BigQueryService service = SERVICES.create(client.getCredentials(), "p1");
        service.createBigQueryService();
        client.setBigQueryService(service);
        assertEquals(1, client.fetchLogs("compute_googleapis_com_firewall_20240501", null, null).size());
    }

    @Test
    void resourceCreatesDatasetAndSinkOnce() throws Exception {
        final GCPResource resource = new GCPResource(new GCPClientFactory(), SERVICES);
        final Map<String, String> request = Map.of(GCPTransport.CK_PROJECT_ID, "p2", GCPTransport.CK_KEY_PATH, credentials.get(GCPTransport.CK_KEY_PATH));
        // The second call on the same project must not fail although the dataset and sink now
        // exist.
        resource.createLoggingSink(request);
        resource.createLoggingSink(request);
        assertTrue(Files.isDirectory(dataDir.resolve("bigquery/p2/gcpgraylogdataset")));
        // The sink written under logging/p2 must name the firewall log among those it routes.
        assertTrue(Files.readString(dataDir.resolve("logging/p2/sinks/gcpgraylogsink.json")).contains("projects/p2/logs/compute.googleapis.com%2Ffirewall"));
        // A key path that does not exist yields valid false instead of an exception.
        assertEquals(false, resource.checkCredentials(Map.of(GCPTransport.CK_PROJECT_ID, "p2", GCPTransport.CK_KEY_PATH, "missing.json")).get("valid"));
    }
}

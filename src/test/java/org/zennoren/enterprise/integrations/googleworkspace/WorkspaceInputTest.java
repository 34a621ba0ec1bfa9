/*
 * Tests the Google Workspace input: WorkspaceTransport fetches activities per application from
 * JSON-lines files under dataDir/workspace, WorkspaceCodec decodes them, and InputHarness keeps
 * the checkpoint between polls. Setup writes a P12 key for one service account through
 * AdminReports and a config selecting only login and drive activity. The tests check that each
 * activity is read once, that unselected applications and activities older than the first window
 * are skipped, and that WorkspaceResource accepts the configured account but not another.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.googleworkspace.api.WorkspaceResource;
import org.zennoren.enterprise.integrations.googleworkspace.external.WorkspaceClientFactory;
import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;
import org.zennoren.enterprise.integrations.office365.InputHarness;
import org.zennoren.stubs.services.google.AdminReports;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkspaceInputTest {
    private static final String ACCOUNT = "reports@p1.iam.gserviceaccount.com";
    @TempDir
    static Path dataDir;
    private static InputHarness harness;
    private static Map<String, Object> config;

    @BeforeAll
    static void start() throws Exception {
        harness = new InputHarness(dataDir, WorkspaceCheckpoints.class);
        // The key is written for ACCOUNT; resourceChecksCredentials expects a different account id
        // to fail with the same file.
        AdminReports.p12Key(dataDir.resolve("key.p12"), ACCOUNT, dataDir);
        // Only login and drive activity are selected, so admin activity must never appear.
        config = Map.of(WorkspaceTransport.CK_ACCOUNT_ID, ACCOUNT, WorkspaceTransport.CK_ADMIN_USER, "admin@example.com",
                WorkspaceTransport.CK_KEY_PATH, dataDir.resolve("key.p12").toString(), WorkspaceTransport.CK_CLIENT_ID, "1001",
                WorkspaceTransport.CK_LOG_TYPES, "LOGIN_ACTIVITY_LOGS,DRIVE_ACTIVITY_LOGS");
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Appends one activity to the application's file, creating the directory and file as needed;
     * each activity carries the same single parameter, which poll checks on every decoded message.
     */
    private static void activity(String application, String name, DateTime time) throws Exception {
        Files.writeString(Files.createDirectories(dataDir.resolve("workspace")).resolve(application + ".jsonl"),
                "{\"id\": {\"time\": \"" + time.withZone(DateTimeZone.UTC) + "\", \"applicationName\": \"" + application + "\", \"customerId\": \"C01\"},"
                        + " \"actor\": {\"email\": \"ann@example.com\"}, \"ipAddress\": \"10.0.0.4\", \"events\": [{\"type\": \"" + application
                        + "\", \"name\": \"" + name + "\", \"parameters\": [{\"name\": \"login_type\", \"value\": \"google_password\"}]}]}\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static List<Object> poll() throws Exception {
        final WorkspaceTransport transport = new WorkspaceTransport(new Configuration(config), harness.executor(), new WorkspaceClientFactory(),
                harness.objectMapper, harness.encryptedValueService, harness.inputStatusService);
        final List<Message> messages = harness.run(transport, new WorkspaceCodec(null, harness.objectMapper));
        // Each parameter must be rendered as its name, a colon and its values in brackets.
        messages.forEach(message -> assertEquals("login_type: [google_password]", message.getField("vendor_event_description")));
        // Returns the sorted action names so the tests compare without depending on read order.
        return messages.stream().map(message -> message.getField("vendor_event_action")).sorted().collect(Collectors.toList());
    }

    @Test
    void readsEachActivityOnce() throws Exception {
        activity("login", "login_success", DateTime.now().minusHours(1));
        activity("login", "login_failure", DateTime.now().minusHours(2));
        activity("login", "login_challenge", DateTime.now().minusHours(3));
        // Two days back; the first poll leaves it out.
        activity("login", "before the first window", DateTime.now().minusDays(2));
        activity("drive", "view", DateTime.now().minusHours(2));
        activity("admin", "not chosen", DateTime.now().minusHours(1));
        // Three recent logins and the drive view come back; the two-day-old login and the
        // unselected admin activity do not.
        assertEquals(List.of("login_challenge", "login_failure", "login_success", "view"), poll());

        activity("login", "logout", DateTime.now());
        // Only the newly appended logout is read, so the checkpoint saved by the first poll held.
        assertEquals(List.of("logout"), poll());
        // A direct fetch with both further arguments null returns all five login activities on
        // file, including the old one and the logout, so polling removed nothing.
        assertEquals(5, new WorkspaceClientFactory().getClient(ACCOUNT, "admin@example.com", dataDir.resolve("key.p12").toString(), "1001")
                .fetchLogs(WorkspaceLogType.LOGIN_ACTIVITY_LOGS, null, null).size());
    }

    @Test
    void resourceChecksCredentials() {
        final WorkspaceResource resource = new WorkspaceResource(new WorkspaceClientFactory());
        // Copies config into a new map with every value as a string, the form checkCredentials
        // takes, so one entry can be replaced below.
        final Map<String, String> request = config.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
        assertEquals(true, resource.checkCredentials(request).get("valid"));
        // The same key file under a different account id must be refused.
        request.put(WorkspaceTransport.CK_ACCOUNT_ID, "stranger@p1.iam.gserviceaccount.com");
        assertEquals(false, resource.checkCredentials(request).get("valid"));
    }
}

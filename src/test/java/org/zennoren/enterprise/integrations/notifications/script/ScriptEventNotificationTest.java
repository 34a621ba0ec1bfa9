/*
 * Tests ScriptEventNotification by writing a small shell script into a temporary directory,
 * reading its config from JSON through the registered subtype name, and running it for one event
 * read from JSON. The tests cover the arguments and the event passed on standard input, failure on
 * a non-zero exit or a timeout, validation of an empty path, and a round trip through the content
 * pack entity.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptEventNotificationTest {
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JodaModule());

    @TempDir
    Path dir;

    private ScriptEventNotificationConfig config(String body, String args, long timeout) throws Exception {
        // Each call overwrites the same notify.sh, so the configs of one test share a script path
        // and the body written last is the one run.
        final Path script = Files.writeString(dir.resolve("notify.sh"), "#!/bin/sh\n" + body + "\n");
        // Owner-only read, write and execute lets the script run through its shebang line; setting
        // these needs a POSIX file system.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        // Lets the type field in the JSON below select ScriptEventNotificationConfig; later calls
        // repeat the same registration.
        objectMapper.registerSubtypes(new NamedType(ScriptEventNotificationConfig.class, ScriptEventNotificationConfig.TYPE_NAME));
        // args is spliced in as it is, so callers pass JSON strings already quoted and
        // comma-separated, or an empty string for none; the timeout is in milliseconds, as the 300
        // ms message below shows.
        return (ScriptEventNotificationConfig) objectMapper.readValue("{\"type\":\"script-notification-v1\",\"script_path\":\""
                + script + "\",\"script_args\":[" + args + "],\"script_send_stdin\":true,\"script_timeout\":" + timeout + "}",
                EventNotificationConfig.class);
    }

    private void execute(ScriptEventNotificationConfig config) throws Exception {
        // The event is read from JSON with only an id, message, priority and fields; the test
        // expects the message and fields to reach the script's standard input as JSON.
        final EventDto event = objectMapper.readValue("{\"id\":\"ev-1\",\"message\":\"Failed logins\",\"priority\":2,"
                + "\"fields\":{\"user\":\"alice\"}}", EventDto.class);
        new ScriptEventNotification(objectMapper).execute(new EventNotificationContext(config, event));
    }

    @Test
    void passesArgumentsAndEvent() throws Exception {
        final Path out = dir.resolve("out");
        // The script echoes all its arguments into the file named by the first, then appends
        // standard input, so the file starts with the path, a space, x y and a newline, followed
        // by the event JSON.
        final ScriptEventNotificationConfig config = config("echo \"$@\" > \"$1\"; cat >> \"$1\"", "\"" + out + "\",\"x y\"", 2000);
        assertFalse(config.validate().failed());
        execute(config);

        final String written = Files.readString(out);
        // The file content is the failure message, so a mismatch shows what the script wrote.
        assertTrue(written.startsWith(out + " x y\n"), written);
        assertTrue(written.contains("\"message\":\"Failed logins\""), written);
        assertTrue(written.contains("\"fields\":{\"user\":\"alice\"}"), written);
    }

    @Test
    void nonZeroExitAndTimeoutFail() throws Exception {
        // The script writes to standard error and exits 1; the message must carry both the exit
        // code and that text.
        final EventNotificationException exit = assertThrows(EventNotificationException.class,
                () -> execute(config("echo broken >&2; exit 1", "", 2000)));
        assertTrue(exit.getMessage().contains("exited with code 1. Output: broken"), exit.getMessage());
        final EventNotificationException timeout = assertThrows(EventNotificationException.class,
                () -> execute(config("sleep 10", "", 300)));
        assertTrue(timeout.getMessage().contains("did not end within 300 ms"), timeout.getMessage());
    }

    @Test
    void validateRefusesEmptyPath() {
        // An empty path with null args; validate must report exactly one error, keyed by
        // script_path.
        final ScriptEventNotificationConfig config = ScriptEventNotificationConfig.create(
                ScriptEventNotificationConfig.TYPE_NAME, "", null, false, 1000);
        assertEquals(Map.of("script_path", "The script path is empty"), config.validate().getErrors());
    }

    @Test
    void contentPackEntityTurnsIntoTheConfig() throws Exception {
        final ScriptEventNotificationConfig config = config("true", "\"a\"", 1000);
        // Converting to the content pack entity and back must give a config equal to the one read
        // from JSON.
        assertEquals(config, config.toContentPackEntity().toNativeEntity());
    }
}

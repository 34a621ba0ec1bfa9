/*
 * Tests that run a real shell script as the alarm callback. The helper writes the script into a
 * temporary directory and can make it executable. It then initializes a ScriptAlarmCallback with
 * stdin enabled and a 2000 ms timeout, and each test may override those keys. The tests cover
 * argument passing with the JSON alert on stdin, failure on a non-zero exit, failure on timeout,
 * and the configuration check's refusals. Because of setPosixFilePermissions they need a POSIX
 * file system.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.alarms.callbacks.AlarmCallbackException;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.streams.Stream;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptAlarmCallbackTest {
    /**
     * Only the id and title are supplied, and these are the two values passesArgumentsAndAlert
     * expects under the stream key of the alert JSON.
     */
    private static final Stream STREAM = new Stream() {
        public String getId() {
            return "stream-1";
        }

        public String getTitle() {
            return "Logins";
        }
    };
    private static final AlertCondition.CheckResult RESULT = new AlertCondition.CheckResult("3 failed logins",
            new DateTime(2024, 5, 1, 12, 0), List.of(Map.of("source", "host-a")));

    @TempDir
    Path dir;

    private ScriptAlarmCallback callback(String body, boolean executable, Map<String, Object> extra) throws Exception {
        final Path script = Files.writeString(dir.resolve("alert.sh"), "#!/bin/sh\n" + body + "\n");
        if (executable) {
            Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        }
        final ScriptAlarmCallback callback = new ScriptAlarmCallback(new ObjectMapper().registerModule(new JodaModule()));
        // The settings are copied into a mutable HashMap so putAll can replace defaults, since
        // Map.of cannot be changed. For example, timeoutFails turns script_timeout 2000 into 300.
        final Map<String, Object> config = new java.util.HashMap<>(Map.of(
                "script_path", script.toString(), "script_send_stdin", true, "script_timeout", 2000));
        config.putAll(extra);
        callback.initialize(new Configuration(config));
        return callback;
    }

    @Test
    void passesArgumentsAndAlert() throws Exception {
        final Path out = dir.resolve("out");
        // The script writes all its arguments into the file named by its first argument, then
        // appends whatever arrives on stdin.
        final ScriptAlarmCallback callback = callback("echo \"$@\" > \"$1\"; cat >> \"$1\"; printf 'caf\\351\\n'", true,
                Map.of("script_args", out + "  second"));
        callback.checkConfiguration();
        callback.call(STREAM, RESULT);

        final List<String> lines = Files.readAllLines(out);
        assertEquals(out + " second", lines.get(0));
        // Line two is the alert JSON from stdin; checking substrings keeps the test independent of
        // field order.
        assertTrue(lines.get(1).contains("\"stream\":{\"id\":\"stream-1\",\"title\":\"Logins\"}"), lines.get(1));
        assertTrue(lines.get(1).contains("\"result_description\":\"3 failed logins\""), lines.get(1));
        assertTrue(lines.get(1).contains("\"matching_messages\":[{\"source\":\"host-a\"}]"), lines.get(1));
    }

    @Test
    void nonZeroExitFailsWithOutput() throws Exception {
        final ScriptAlarmCallback callback = callback("echo broken; exit 3", true, Map.of());
        final AlarmCallbackException e = assertThrows(AlarmCallbackException.class, () -> callback.call(STREAM, RESULT));
        assertTrue(e.getMessage().contains("exited with code 3. Output: broken"), e.getMessage());
    }

    @Test
    void timeoutFails() throws Exception {
        final ScriptAlarmCallback callback = callback("echo started; sleep 10", true, Map.of("script_timeout", 300));
        final long start = System.nanoTime();
        final AlarmCallbackException e = assertThrows(AlarmCallbackException.class, () -> callback.call(STREAM, RESULT));
        assertTrue(e.getMessage().contains("did not end within 300 ms. Output: started"), e.getMessage());
        // The five-second bound shows the script's sleep 10 was cut short at the timeout instead
        // of being waited out.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
    }

    @Test
    void checkRefusesEmptyMissingAndNonExecutableScripts() throws Exception {
        final ScriptAlarmCallback notExecutable = callback("true", false, Map.of());
        assertTrue(assertThrows(ConfigurationException.class, notExecutable::checkConfiguration).getMessage().contains("not executable"));
        final ScriptAlarmCallback missing = callback("true", true, Map.of("script_path", dir.resolve("none.sh").toString()));
        assertTrue(assertThrows(ConfigurationException.class, missing::checkConfiguration).getMessage().contains("does not exist"));
        // An empty script_path replaces the written script's path and must produce its own exact
        // message, not the does-not-exist one.
        final ScriptAlarmCallback empty = callback("true", true, Map.of("script_path", ""));
        assertEquals("The script path is empty", assertThrows(ConfigurationException.class, empty::checkConfiguration).getMessage());
    }
}

package org.zennoren.enterprise.integrations.notifications.script;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a script for the script alarm callback and the script notification. The script's standard
 * input comes from a temporary file and its output and error go to one, so a script that ignores
 * its input or never ends cannot block the caller.
 */
public final class ScriptRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);

    private ScriptRunner() {
    }

    /**
     * Returns why the script cannot be run, or null when it can.
     */
    @Nullable
    public static String check(@Nullable String scriptPath) {
        if (scriptPath == null || scriptPath.isBlank()) {
            return "The script path is empty";
        }
        final Path script = Paths.get(scriptPath);
        if (!Files.isRegularFile(script)) {
            return "The script " + scriptPath + " does not exist";
        }
        if (!Files.isExecutable(script)) {
            return "The script " + scriptPath + " is not executable";
        }
        return null;
    }

    /**
     * Runs the script with the arguments, writes stdin (when not null) to its standard input and
     * waits up to timeoutMs. A timeout or a non-zero exit fails with the script's output.
     */
    public static void run(String scriptPath, List<String> args, @Nullable String stdin, long timeoutMs)
            throws IOException, InterruptedException {
        final Path input = Files.writeString(Files.createTempFile("script-", ".in"), stdin == null ? "" : stdin);
        final Path output = Files.createTempFile("script-", ".out");
        try {
            final Process process = new ProcessBuilder(ImmutableList.<String>builder().add(scriptPath).addAll(args).build())
                    .redirectInput(input.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(output.toFile())
                    .start();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                final List<ProcessHandle> descendants = process.descendants().toList();
                process.destroyForcibly();
                descendants.forEach(ProcessHandle::destroyForcibly);
                throw new IOException("The script " + scriptPath + " did not end within " + timeoutMs + " ms. Output: " + read(output));
            }
            if (process.exitValue() != 0) {
                throw new IOException("The script " + scriptPath + " exited with code " + process.exitValue() + ". Output: " + read(output));
            }
            LOG.debug("The script {} ended. Output: {}", scriptPath, read(output));
        } finally {
            Files.delete(input);
            Files.delete(output);
        }
    }

    /**
     * Lenient: bytes that are not UTF-8 are replaced, so any output of the script can be reported.
     */
    private static String read(Path output) throws IOException {
        return new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
    }
}

/*
 * Serves as the input buffer for log-event input tests: a test takes a fresh executor, builds its
 * transport with it and the shared services, and calls run, which launches the input, waits for
 * its first poll, stops it and decodes every raw message inserted meanwhile. The object mapper,
 * encrypted value service and InputStatusService live as long as the harness, so a checkpoint
 * saved in one run is what the next run finds. The constructor also writes one Microsoft app entry
 * and starts StandInServer over the data directory; close stops it.
 */
package org.zennoren.enterprise.integrations.office365;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.stubs.services.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs a log-event input against the stand-ins as the host does: launch (the first poll), stop,
 * decode what the input received. Its checkpoint is kept between runs.
 */
public class InputHarness implements InputBuffer, AutoCloseable {
    public final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JodaModule());
    public final EncryptedValueService encryptedValueService = new EncryptedValueService(new byte[16]);
    /**
     * Keeps checkpoints under dataDir; tests read them back under input-1 after run.
     */
    public final InputStatusService inputStatusService;
    public final StandInServer server;
    /**
     * Filled by insert while an input runs and cleared at the start of each run, so results of
     * separate runs never mix.
     */
    private final List<RawMessage> received = new ArrayList<>();
    /**
     * Only the executor most recently handed out; run waits on and checks this one, so executor()
     * must be called for the very transport that run is given.
     */
    private ScheduledExecutorService executor;

    public InputHarness(Path dataDir, Class<?> checkpointClass) throws Exception {
        // The checkpoint type is registered as a subtype so the shared mapper can write and read
        // it.
        objectMapper.registerSubtypes(checkpointClass);
        inputStatusService = new InputStatusService(objectMapper, dataDir);
        Files.createDirectories(dataDir.resolve("microsoft"));
        // One app entry whose tenant, client id and secret Office365InputTest configures; every
        // harness writes it, whichever input it tests.
        Files.writeString(dataDir.resolve("microsoft/apps.json"), "[{\"tenant\": \"t1\", \"client_id\": \"c1\", \"client_secret\": \"s1\"}]");
        server = StandInServer.startForThisJvm(dataDir);
    }

    /**
     * A new executor for each transport, as the module's providers give.
     */
    public ScheduledExecutorService executor() {
        return executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * The secret is stored encrypted under secretKey as a map of encrypted_value and salt, then
     * the varargs are read as key, value pairs; an odd count makes index i + 1 run past the end,
     * so three arguments throw on the third.
     */
    public Map<String, Object> config(String secretKey, String secret, String... keyValues) {
        final Map<String, Object> config = new HashMap<>();
        final EncryptedValue encrypted = encryptedValueService.encrypt(secret);
        config.put(secretKey, Map.of("encrypted_value", encrypted.value(), "salt", encrypted.salt()));
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    public List<Message> run(Transport transport, Codec codec) throws Exception {
        received.clear();
        // An empty anonymous subclass yields a MessageInput carrying the given transport and
        // codec.
        final MessageInput input = new MessageInput(new MetricRegistry(), null, transport, new LocalMetricRegistry(), codec, null,
                new MessageInput.Descriptor("test", false, ""), new ServerStatus(new NodeId("node-1"))) {
        };
        // The fixed id under which transports save their checkpoints.
        input.setId("input-1");
        // The harness is the buffer, so everything the transport emits lands in received through
        // insert.
        input.launch(this);
        // A no-op task on the single-thread executor completes only after the tasks queued ahead
        // of it, so waiting on it lets the first poll finish before stop.
        executor.submit(() -> { }).get();
        input.stop();
        // A transport that leaves its executor running after stop fails the run here.
        assertTrue(executor.isShutdown(), "the transport's executor runs on after stop");
        // Decoding happens only after stop, in insert order, with the codec the test passed.
        return received.stream().map(codec::decode).collect(Collectors.toList());
    }

    @Override
    public void insert(RawMessage message) {
        received.add(message);
    }

    @Override
    public void close() {
        server.close();
    }
}

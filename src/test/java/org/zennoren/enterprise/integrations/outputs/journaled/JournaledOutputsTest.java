/*
 * Wires each journaled output's parts by hand around one sender: journal, sender buffer, journal
 * reader and output buffer. Each test writes messages, shuts everything down and checks what the
 * sender produced. assertUncommitted then reopens the journal directory and counts entries still
 * left to read. The senders covered are stdout, TCP, UDP, octet-counted TCP syslog and no sender
 * at all. The last test builds an output factory through Guice and checks that it refuses to
 * create an output without a licence.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.base.Throwables;
import com.google.inject.Guice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graylog2.HostModule;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.streams.Output;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsModule;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledMessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.StdOutSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSyslogSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.UDPSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.FullMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.JSONTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.NoOpTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Each journaled output from behind its licence check: the journal, sender buffer, journal reader and
 * output buffer that JournaledMessageOutput builds, with the output's sender.
 */
class JournaledOutputsTest {
    /**
     * Registers JodaModule so that DateTime field values can be serialized; BigQuerySenderTest
     * uses this mapper too.
     */
    static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule());
    /**
     * One fixed output, with id and title out1, shared by every chain.
     */
    static final Output OUTPUT = new Output() {
        public String getId() {
            return "out1";
        }

        public String getTitle() {
            return "out1";
        }

        public String getType() {
            return "test";
        }
    };

    @TempDir
    Path dir;

    /**
     * Chain owns one journal directory for its lifetime; it must be stopped with writeAndStop
     * before another Chain or assertUncommitted opens the same directory.
     */
    static final class Chain {
        final StreamOutputJournal journal;
        final SenderBuffer<GraylogMessageEvent> senderBuffer;
        final StreamOutputJournalReader<GraylogMessageEvent> reader;
        final StreamOutputBuffer buffer;
        final AbstractOutputSender sender;

        /**
         * Uses a default sender configuration; nullOutputJournalsAndCommitsWithoutSending passes
         * its own with the third value set to 0.
         */
        Chain(Path dir, AbstractOutputSender sender, Map<String, Object> config) throws Exception {
            this(dir, sender, config, SenderConfiguration.create(1024, 1, 1, 1));
        }

        Chain(Path dir, AbstractOutputSender sender, Map<String, Object> config, SenderConfiguration counts) throws Exception {
            final Configuration configuration = new Configuration(config);
            final PipelineHandler pipeline = new PipelineHandler(new PipelineInterpreter());
            // The pipeline and transform handlers are initialised from the same configuration as
            // the sender. The tests' "transformer" values json, full_message and pipeline_message
            // give the output forms checked below.
            pipeline.initialize(configuration);
            final TransformHandler transform = new TransformHandler(Set.of(new JSONTransformer(MAPPER),
                    new PipelineMessageTransformer(), new FullMessageTransformer(), new NoOpTransformer()));
            transform.initialize(configuration);
            // A null sender means no output; the pipeline and transform handlers are then also
            // passed to the sender buffer as null.
            if (sender != null) {
                sender.initialize(configuration);
            }
            this.sender = sender;
            // The journal is opened on the directory as it stands, so entries left uncommitted by
            // an earlier journal on that directory are read as well.
            journal = new StreamOutputJournal.Factory().create(dir);
            senderBuffer = new SenderBuffer<>(OUTPUT, GraylogMessageEvent::new, sender == null ? null : pipeline,
                    sender == null ? null : transform, sender, new JournaledMessageOutput.SenderShutdownHook(),
                    counts, "out1", journal, new MetricRegistry(), MAPPER);
            reader = new StreamOutputJournalReader<>(journal, "test", OUTPUT, senderBuffer);
            // The reader starts before the output buffer exists, so it picks up old entries before
            // any new message is inserted.
            reader.start();
            buffer = new StreamOutputBuffer(OUTPUT, journal, new MetricRegistry(), MAPPER);
        }

        /**
         * Inserts every text as a message, then stops the producer before its consumers: output
         * buffer, reader, sender buffer and sender. The journal is closed last, leaving its
         * committed state on disk for assertUncommitted.
         */
        void writeAndStop(String... texts) {
            for (String text : texts) {
                buffer.insert(message(text));
            }
            buffer.shutdown();
            reader.stop();
            senderBuffer.shutdown();
            if (sender != null) {
                sender.stop();
            }
            journal.close();
        }
    }

    static Message message(String text) {
        // A fixed source host1 and timestamp 2024-05-01T10:00Z let the tests compare the output
        // with literal strings.
        return new Message(text, "host1", new DateTime(2024, 5, 1, 10, 0, DateTimeZone.UTC));
    }

    static Map<String, Object> config(String transformer, int port) {
        // Port 0 is passed where the sender needs no socket, as with stdout.
        return Map.of("transformer", transformer, "hostname", "127.0.0.1", "port", port);
    }

    /**
     * Reads at most 10 entries, which is more than any test here writes.
     */
    static void assertUncommitted(Path journalDir, int expected) throws Exception {
        final StreamOutputJournal journal = new StreamOutputJournal.Factory().create(journalDir);
        assertEquals(expected, journal.read(10).size());
        journal.close();
    }

    @Test
    void stdoutPrintsEachMessage() throws Exception {
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Replaces System.out so that StdOutSender's lines are captured; the finally block
        // restores it even if the chain throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new Chain(dir, new StdOutSender(), config("full_message", 0)).writeAndStop("one", "two");
        } finally {
            System.setOut(stdout);
        }
        // Neither message has a full_message field, so the full_message form prints the short
        // message, one line each.
        assertEquals("one\ntwo\n", printed.toString(StandardCharsets.UTF_8));
        assertUncommitted(dir, 0);
    }

    @Test
    void tcpSendsJournaledEntriesLeftFromBeforeAndNewOnes() throws Exception {
        // Writes one entry as JSON field bytes and closes the journal before the chain opens the
        // same directory, so "left over" is still uncommitted and must be sent before "new".
        final StreamOutputJournal before = new StreamOutputJournal.Factory().create(dir);
        before.write(MAPPER.writeValueAsBytes(message("left over").getFields()));
        before.close();
        // The server socket is bound before the chain runs, so the sender's connection waits in
        // its backlog and is accepted only after writeAndStop. readAllBytes ends when the sender
        // closes the connection on stop.
        try (ServerSocket server = new ServerSocket(0)) {
            new Chain(dir, new TCPSender(), config("pipeline_message", server.getLocalPort())).writeAndStop("new");
            try (Socket socket = server.accept()) {
                assertEquals("left over\nnew\n", new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertUncommitted(dir, 0);
    }

    @Test
    void udpSendsOneDatagramPerMessage() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            // A 5-second timeout makes a lost datagram fail the test rather than hang it.
            socket.setSoTimeout(5000);
            new Chain(dir, new UDPSender(), config("json", socket.getLocalPort())).writeAndStop("one", "two");
            for (String expected : List.of("one", "two")) {
                // 2048 bytes is ample for one small JSON message; getLength bounds the parse to
                // the bytes actually received.
                final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                socket.receive(packet);
                final Map<?, ?> fields = MAPPER.readValue(packet.getData(), 0, packet.getLength(), Map.class);
                assertEquals(expected, fields.get("message"));
                assertEquals("2024-05-01T10:00:00.000Z", fields.get("timestamp"));
            }
        }
        assertUncommitted(dir, 0);
    }

    @Test
    void tcpSyslogFramesByOctetCount() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The octet count covers bytes, not characters: "<14>1 2024-05-01T10:00:00.000Z host1
            // - - - - héllo" is 50 characters, and é takes two bytes in UTF-8, giving 51.
            new Chain(dir, new TCPSyslogSender(), config("pipeline_message", server.getLocalPort())).writeAndStop("héllo");
            try (Socket socket = server.accept()) {
                assertEquals("51 <14>1 2024-05-01T10:00:00.000Z host1 - - - - héllo",
                        new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertUncommitted(dir, 0);
    }

    @Test
    void nullOutputJournalsAndCommitsWithoutSending() throws Exception {
        // With no sender, entries are still journaled and must all end up committed. The second
        // chain repeats this with the third sender configuration value set to 0.
        new Chain(dir, null, Map.of()).writeAndStop("one", "two");
        assertUncommitted(dir, 0);

        final Path noTransformers = dir.resolve("no-transformers");
        new Chain(noTransformers, null, Map.of(), SenderConfiguration.create(1024, 1, 0, 1)).writeAndStop("one", "two");
        assertUncommitted(noTransformers, 0);
    }

    @Test
    void outputFactoryRefusesWithoutLicence() {
        // The temporary directory holds no licence, so creating the output fails. The exception
        // can arrive wrapped, hence the check on the root cause's message.
        final StdOutOutput.Factory factory = Guice.createInjector(new HostModule(dir), new EnterpriseIntegrationsModule())
                .getInstance(StdOutOutput.Factory.class);
        final Exception e = assertThrows(Exception.class, () -> factory.create(OUTPUT, null, new Configuration(Map.of())));
        assertEquals("The output [out1] has been stopped, because a valid enterprise license was not found. A valid license is required to use this feature.",
                Throwables.getRootCause(e).getMessage());
    }
}

/* Stand-in for the log server: the bindings the server hands to plug-ins. */
package org.graylog2;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;

import okhttp3.OkHttpClient;

import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.events.notifications.EventNotification;

public class HostModule extends AbstractModule {
    static final String LICENSE_CHECK = "org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck";

    static final TypeLiteral<MessageInput.Factory<? extends MessageInput>> INPUT_FACTORY = new TypeLiteral<>() {
    };
    static final TypeLiteral<Codec.Factory<? extends Codec>> CODEC_FACTORY = new TypeLiteral<>() {
    };
    static final TypeLiteral<Transport.Factory<? extends Transport>> TRANSPORT_FACTORY = new TypeLiteral<>() {
    };
    static final TypeLiteral<MessageOutput.Factory2<? extends MessageOutput>> OUTPUT_FACTORY = new TypeLiteral<>() {
    };
    static final TypeLiteral<Class<? extends PluginRestResource>> REST_RESOURCE = new TypeLiteral<>() {
    };
    static final TypeLiteral<Class<? extends AlarmCallback>> ALARM_CALLBACK = new TypeLiteral<>() {
    };

    private final Path dataDir;

    public HostModule(Path dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void configure() {
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), INPUT_FACTORY);
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), CODEC_FACTORY);
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), TRANSPORT_FACTORY);
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), OUTPUT_FACTORY);
        MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory.class);
        MapBinder.newMapBinder(binder(), String.class, EventNotification.Factory.class);
        Multibinder.newSetBinder(binder(), REST_RESOURCE);
        Multibinder.newSetBinder(binder(), ALARM_CALLBACK);
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class);
        Multibinder.newSetBinder(binder(), NamedType.class);

        bind(Path.class).annotatedWith(Names.named("data_dir")).toInstance(dataDir);
        // The log server keeps its node id in a file so it survives restarts; this stub draws a
        // new random id for every injector it builds.
        bind(NodeId.class).toInstance(new NodeId(UUID.randomUUID().toString()));
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        bind(EventBus.class).toInstance(new EventBus());
        bind(OkHttpClient.class).toInstance(new OkHttpClient());
        try {
            final Class licenseCheck = Class.forName(LICENSE_CHECK);
            // The licence server is the host's own: this stand-in refuses every licence.
            bind(licenseCheck).toInstance(Proxy.newProxyInstance(licenseCheck.getClassLoader(), new Class[]{licenseCheck},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "isValid" -> false;
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> "refusing licence check";
                    }));
        } catch (ClassNotFoundException e) {
            // No plug-in asks for the licence.
        }
    }

    @Provides
    @Singleton
    EncryptedValueService encryptedValueService() throws IOException {
        // The log server takes its password secret from its configuration; this stub makes a
        // random 16-byte secret once and keeps it in data_dir, so encrypted values stay readable
        // across runs that share the directory.
        final Path secret = dataDir.resolve("password_secret");
        if (!Files.exists(secret)) {
            final byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            Files.createDirectories(dataDir);
            Files.write(secret, bytes);
        }
        return new EncryptedValueService(Files.readAllBytes(secret));
    }

    @Provides
    @Singleton
    ObjectMapper objectMapper(Set<NamedType> subtypes, EncryptedValueService encryptedValueService) {
        final ObjectMapper mapper = new ObjectMapper()
                .registerModule(new JodaModule())
                .registerModule(new Jdk8Module())
                .registerModule(new SimpleModule().addDeserializer(EncryptedValue.class, new StdDeserializer<>(EncryptedValue.class) {
                    @Override
                    public EncryptedValue deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                        final JsonNode node = parser.readValueAsTree();
                        if (node.has("set_value")) {
                            return encryptedValueService.encrypt(node.get("set_value").asText());
                        }
                        return new EncryptedValue(node.path("encrypted_value").asText(), node.path("salt").asText());
                    }
                }))
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.registerSubtypes(subtypes.toArray(new NamedType[0]));
        return mapper;
    }

    @Provides
    @Singleton
    @Named("daemonScheduler")
    ScheduledExecutorService daemonScheduler() {
        return Executors.newScheduledThreadPool(1, runnable -> {
            final Thread thread = new Thread(runnable, "daemon-scheduler");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Provides
    @Singleton
    MongoConnection mongoConnection() {
        // The log server connects to the MongoDB given in its configuration; this stub starts an
        // in-memory mongo-java-server for each injector, so nothing stored outlives the process.
        final MongoServer server = new MongoServer(new MemoryBackend());
        final String uri = server.bindAndGetConnectionString();
        final com.mongodb.client.MongoDatabase database = MongoClients.create(uri).getDatabase("graylog");
        return () -> database;
    }
}

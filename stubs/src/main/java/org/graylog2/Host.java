/* Stand-in for the log server: loads the plug-ins and runs one of their jobs from the command line. */
package org.graylog2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.ProvisionException;
import com.google.inject.TypeLiteral;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.joda.time.DateTime;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationContext;

public class Host {
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {
    };

    private final Injector injector;
    private final ObjectMapper objectMapper;

    public Host(Path dataDir) {
        final List<Module> modules = new ArrayList<>();
        modules.add(new HostModule(dataDir));
        for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
            modules.addAll(plugin.modules());
        }
        this.injector = Guice.createInjector(modules);
        this.objectMapper = injector.getInstance(ObjectMapper.class);
    }

    public Injector injector() {
        return injector;
    }

    public static void main(String[] args) throws Exception {
        final List<String> rest = new ArrayList<>(List.of(args));
        Path dataDir = Paths.get("host-data");
        if (rest.size() > 1 && rest.get(0).equals("--data-dir")) {
            dataDir = Paths.get(rest.get(1));
            rest.subList(0, 2).clear();
        }
        int exit = 0;
        try {
            new Host(dataDir).run(rest);
        } catch (Exception e) {
            Throwable cause = e;
            while ((cause instanceof ProvisionException || cause.getMessage() == null) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.err.println("ERROR: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            exit = 1;
        }
        System.exit(exit);
    }

    void run(List<String> args) throws Exception {
        if (args.isEmpty()) {
            list();
            return;
        }
        final String command = args.get(0);
        switch (command) {
            case "input" -> input(args.get(1), new File(args.get(2)), args.size() > 3 ? Integer.parseInt(args.get(3)) : 10);
            case "output" -> output(args.get(1), new File(args.get(2)));
            case "lookup" -> lookup(args.get(1), new File(args.get(2)), args.subList(3, args.size()));
            case "alarm" -> alarm(args.get(1), new File(args.get(2)), new File(args.get(3)));
            case "notification" -> notification(args.get(1), new File(args.get(2)), new File(args.get(3)));
            case "rest" -> rest(Integer.parseInt(args.get(1)));
            default -> throw new IllegalArgumentException("Unknown command " + command
                    + "; use: input TYPE CONFIG.json [SECONDS] | output TYPE CONFIG.json | lookup TYPE CONFIG.json KEY... "
                    + "| notification TYPE CONFIG.json EVENT.json | alarm TYPE CONFIG.json ALERT.json | rest PORT");
        }
    }

    private <T> T instance(TypeLiteral<T> type) {
        return injector.getInstance(Key.get(type));
    }

    private void list() {
        print("inputs", instance(new TypeLiteral<Map<String, MessageInput.Factory<? extends MessageInput>>>() {
        }).values().stream().map(f -> f.getDescriptor().getName()).toList());
        print("codecs", instance(new TypeLiteral<Map<String, org.graylog2.plugin.inputs.codecs.Codec.Factory<? extends org.graylog2.plugin.inputs.codecs.Codec>>>() {
        }).keySet());
        print("transports", instance(new TypeLiteral<Map<String, org.graylog2.plugin.inputs.transports.Transport.Factory<? extends org.graylog2.plugin.inputs.transports.Transport>>>() {
        }).keySet());
        print("lookup adapters", instance(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {
        }).keySet());
        print("outputs", instance(new TypeLiteral<Map<String, MessageOutput.Factory2<? extends MessageOutput>>>() {
        }).values().stream().map(f -> f.getDescriptor().getHumanName()).toList());
        print("notification types", instance(new TypeLiteral<Map<String, EventNotification.Factory>>() {
        }).keySet());
        print("alarm callbacks", instance(new TypeLiteral<Set<Class<? extends AlarmCallback>>>() {
        }).stream().map(Class::getName).toList());
        print("REST resources", restResources().stream().map(Class::getName).toList());
        print("audit event types", instance(new TypeLiteral<Set<PluginAuditEventTypes>>() {
        }).stream().flatMap(t -> t.auditEventTypes().stream()).toList());
    }

    private Set<Class<? extends org.graylog2.plugin.rest.PluginRestResource>> restResources() {
        return instance(new TypeLiteral<Set<Class<? extends org.graylog2.plugin.rest.PluginRestResource>>>() {
        });
    }

    private static void print(String title, java.util.Collection<?> names) {
        System.out.println(title + ":");
        names.forEach(name -> System.out.println("  " + name));
    }

    private static String id(File config) {
        return config.getName().replaceFirst("\\.json$", "");
    }

    /**
     * Reads a configuration, turning each {"set_value": ...} into an encrypted value as the server does.
     */
    Map<String, Object> readConfig(File file) throws Exception {
        final Map<String, Object> config = objectMapper.readValue(file, MAP);
        config.replaceAll((key, value) -> value instanceof Map<?, ?> map && map.containsKey("set_value")
                ? objectMapper.convertValue(objectMapper.convertValue(map, EncryptedValue.class), MAP) : value);
        return config;
    }

    private static <F> F find(Map<String, F> factories, String type, java.util.function.Function<F, String> name) {
        return factories.entrySet().stream()
                .filter(e -> e.getKey().equals(type) || name.apply(e.getValue()).equals(type))
                .map(Map.Entry::getValue).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such type registered: " + type));
    }

    private void input(String type, File config, int seconds) throws Exception {
        final MessageInput.Factory<? extends MessageInput> factory = find(instance(new TypeLiteral<Map<String, MessageInput.Factory<? extends MessageInput>>>() {
        }), type, f -> f.getDescriptor().getName());
        final MessageInput input = factory.create(new Configuration(readConfig(config)));
        input.setId(id(config));
        input.launch(raw -> {
            final Message message = input.getCodec().decode(raw);
            if (message != null) {
                printMessage(message);
            }
        });
        Thread.sleep(seconds * 1000L);
        input.stop();
    }

    private synchronized void printMessage(Message message) {
        try {
            final Map<String, Object> fields = new LinkedHashMap<>(message.getFields());
            fields.replaceAll((key, value) -> value instanceof DateTime ? value.toString() : value);
            System.out.println(objectMapper.writeValueAsString(fields));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void output(String type, File config) throws Exception {
        final MessageOutput.Factory2<? extends MessageOutput> factory = find(instance(new TypeLiteral<Map<String, MessageOutput.Factory2<? extends MessageOutput>>>() {
        }), type, f -> f.getDescriptor().getHumanName());
        final String id = id(config);
        final Output output = new Output() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getTitle() {
                return id;
            }

            @Override
            public String getType() {
                return type;
            }
        };
        final MessageOutput messageOutput = factory.create(output, stream("000000000000000000000001", "All messages"), new Configuration(readConfig(config)));
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            final Map<String, Object> fields = objectMapper.readValue(line, MAP);
            fields.putIfAbsent(Message.FIELD_ID, java.util.UUID.randomUUID().toString());
            fields.put(Message.FIELD_TIMESTAMP, fields.containsKey(Message.FIELD_TIMESTAMP)
                    ? DateTime.parse(fields.get(Message.FIELD_TIMESTAMP).toString()) : DateTime.now());
            messageOutput.write(new Message(fields));
        }
        messageOutput.stop();
        injector.getInstance(GracefulShutdownService.class).shutdown();
    }

    private static Stream stream(String id, String title) {
        return new Stream() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getTitle() {
                return title;
            }
        };
    }

    private void alarm(String type, File config, File alert) throws Exception {
        final Class<? extends AlarmCallback> callbackClass = instance(new TypeLiteral<Set<Class<? extends AlarmCallback>>>() {
        }).stream().filter(c -> c.getName().equals(type) || c.getSimpleName().equals(type)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such type registered: " + type));
        final AlarmCallback callback = injector.getInstance(callbackClass);
        callback.initialize(new Configuration(readConfig(config)));
        callback.checkConfiguration();
        final JsonNode json = objectMapper.readTree(alert);
        callback.call(stream(json.path("stream").path("id").asText(), json.path("stream").path("title").asText()),
                objectMapper.treeToValue(json.get("check_result"), AlertCondition.CheckResult.class));
        System.out.println("alarm callback " + callback.getName() + " ran");
    }

    private void notification(String type, File config, File event) throws Exception {
        final EventNotificationConfig notificationConfig = objectMapper.readValue(config, EventNotificationConfig.class);
        final ValidationResult validation = notificationConfig.validate();
        if (validation.failed()) {
            throw new IllegalArgumentException("Invalid configuration: " + validation.getErrors());
        }
        final EventNotification.Factory<?> factory = find(instance(new TypeLiteral<Map<String, EventNotification.Factory>>() {
        }), type, f -> type);
        factory.create().execute(new EventNotificationContext(notificationConfig, objectMapper.readValue(event, EventDto.class)));
        System.out.println("notification " + type + " ran");
    }

    private void lookup(String type, File config, List<String> keys) throws Exception {
        final LookupDataAdapter.Factory<?> factory = find(instance(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {
        }), type, f -> f.getDescriptor().getType());
        final ObjectNode json = (ObjectNode) objectMapper.readTree(config);
        final LookupDataAdapter.Descriptor<?> descriptor = factory.getDescriptor();
        json.put("type", descriptor.getType());
        final LookupDataAdapterConfiguration configuration = objectMapper.treeToValue(json, descriptor.getConfigClass());
        final String id = id(config);
        injector.getInstance(DBDataAdapterService.class).save(id);
        final LookupDataAdapter adapter = factory.create(id, id, configuration);
        adapter.start();
        try {
            for (String key : keys) {
                System.out.println(key + " => " + adapter.get(key));
            }
        } finally {
            adapter.stop();
        }
    }

    private void rest(int port) throws Exception {
        final ResourceConfig config = new ResourceConfig()
                .register(JacksonFeature.class)
                .register((ContextResolver<ObjectMapper>) type -> objectMapper)
                .register(new ContainerResponseFilter() {
                    @Context
                    ResourceInfo resourceInfo;

                    @Override
                    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
                        final AuditEvent audit = resourceInfo.getResourceMethod() == null ? null
                                : resourceInfo.getResourceMethod().getAnnotation(AuditEvent.class);
                        if (audit != null) {
                            System.out.println("AUDIT " + audit.type() + " " + response.getStatus());
                        }
                    }
                });
        for (Class<?> resource : restResources()) {
            config.register(injector.getInstance(resource));
        }
        JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config);
        System.out.println("Serving " + restResources().size() + " REST resources on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }
}

/* Stand-in for the log server's plug-in API: the Guice module a plug-in registers its parts with. */
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.Collections;
import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.rest.PluginRestResource;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;

public abstract class PluginModule extends AbstractModule {
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.emptySet();
    }

    protected boolean isCloud() {
        return Boolean.parseBoolean(System.getProperty("graylog.cloud"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Class<?> factoryOf(Class<?> type) {
        for (Class<?> inner : type.getDeclaredClasses()) {
            if (inner.isAnnotationPresent(FactoryClass.class)) {
                return inner;
            }
        }
        throw new IllegalArgumentException("No @FactoryClass in " + type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addMessageInput(Class<? extends MessageInput> inputClass) {
        final Class factory = factoryOf(inputClass);
        install(new FactoryModuleBuilder().build(factory));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<MessageInput.Factory<? extends MessageInput>>() {
        }).addBinding(inputClass.getName()).to(factory);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addCodec(String name, Class<? extends Codec> codecClass) {
        final Class factory = factoryOf(codecClass);
        install(new FactoryModuleBuilder().build(factory));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<Codec.Factory<? extends Codec>>() {
        }).addBinding(name).to(factory);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addTransport(String name, Class<? extends Transport> transportClass) {
        final Class factory = factoryOf(transportClass);
        install(new FactoryModuleBuilder().build(factory));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<Transport.Factory<? extends Transport>>() {
        }).addBinding(name).to(factory);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void installLookupDataAdapter(String name, Class<? extends LookupDataAdapter> adapterClass,
                                            Class<? extends LookupDataAdapter.Factory> factoryClass,
                                            Class<? extends LookupDataAdapterConfiguration> configClass) {
        install(new FactoryModuleBuilder().implement(LookupDataAdapter.class, adapterClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory.class).addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T extends MessageOutput> void addMessageOutput2(Class<T> outputClass, Class<? extends MessageOutput.Factory2<T>> factoryClass) {
        install(new FactoryModuleBuilder().build(factoryClass));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<MessageOutput.Factory2<? extends MessageOutput>>() {
        }).addBinding(outputClass.getName()).to((Class) factoryClass);
    }

    protected void addRestResource(Class<? extends PluginRestResource> resourceClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends PluginRestResource>>() {
        }).addBinding().toInstance(resourceClass);
    }

    protected void addAuditEventTypes(Class<? extends PluginAuditEventTypes> typesClass) {
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class).addBinding().to(typesClass);
    }

    protected void addAlarmCallback(Class<? extends AlarmCallback> alarmCallbackClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends AlarmCallback>>() {
        }).addBinding().toInstance(alarmCallbackClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addNotificationType(String name,
                                       Class<? extends EventNotificationConfig> configClass,
                                       Class<? extends EventNotification> handlerClass,
                                       Class<? extends EventNotification.Factory> factoryClass,
                                       String contentPackEntityName,
                                       Class<? extends EventNotificationConfigEntity> contentPackEntityClass) {
        registerJacksonSubtype(configClass, name);
        registerJacksonSubtype(contentPackEntityClass, contentPackEntityName);
        install(new FactoryModuleBuilder().implement(EventNotification.class, handlerClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), String.class, EventNotification.Factory.class).addBinding(name).to(factoryClass);
    }

    protected void registerJacksonSubtype(Class<?> type, String name) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(type, name));
    }
}

/*
 * Registers the plugin's components with Graylog's Guice-based plugin system. Lookup data
 * adapters, REST resources, audit event types, the alarm callback, the notification type, outputs
 * and output transformers are bound only when not running as a forwarder; the script, forwarder
 * and journaled outputs are also left out in cloud. Forwarder, Okta, Office 365, Azure, Gmail,
 * Google Workspace and GCP inputs, with their codecs, transports and checkpoint types, are bound
 * in every setup. The module also provides one scheduled executor per log-polling input and the
 * CSV parser used for the abuse.ch feeds.
 */
package org.zennoren.enterprise.integrations;

import au.com.bytecode.opencsv.CSVParser;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptAlarmCallback;
import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.enterprise.integrations.azure.AzureLogsCheckpoints;
import org.zennoren.enterprise.integrations.azure.AzureLogsCodec;
import org.zennoren.enterprise.integrations.azure.AzureLogsInput;
import org.zennoren.enterprise.integrations.azure.AzureLogsTransport;
import org.zennoren.enterprise.integrations.azure.api.AzureLogsResource;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.enterprise.integrations.dataadapters.LDAPDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox.ThreatFoxDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus.URLhausDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.GreyNoiseFullIPDataAdapter;
import org.zennoren.enterprise.integrations.gcp.GCPCheckPoints;
import org.zennoren.enterprise.integrations.gcp.GCPCodec;
import org.zennoren.enterprise.integrations.gcp.GCPInput;
import org.zennoren.enterprise.integrations.gcp.GCPTransport;
import org.zennoren.enterprise.integrations.gcp.api.GCPResource;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.gmail.GmailCheckpoint;
import org.zennoren.enterprise.integrations.gmail.GmailCodec;
import org.zennoren.enterprise.integrations.gmail.GmailInput;
import org.zennoren.enterprise.integrations.gmail.GmailTransport;
import org.zennoren.enterprise.integrations.gmail.api.GmailResource;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCheckpoints;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCodec;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceInput;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceTransport;
import org.zennoren.enterprise.integrations.googleworkspace.api.WorkspaceResource;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderGelfCodec;
import org.zennoren.enterprise.integrations.inputs.forwarder.ForwarderInput;
import org.zennoren.enterprise.integrations.inputs.forwarder.GRPCTransport;
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotification;
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotificationConfig;
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotificationConfigEntity;
import org.zennoren.enterprise.integrations.office365.O365Checkpoints;
import org.zennoren.enterprise.integrations.office365.Office365Codec;
import org.zennoren.enterprise.integrations.office365.Office365Input;
import org.zennoren.enterprise.integrations.office365.Office365Transport;
import org.zennoren.enterprise.integrations.office365.api.O365Resource;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCheckpoint;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCodec;
import org.zennoren.enterprise.integrations.okta.OktaSyslogInput;
import org.zennoren.enterprise.integrations.okta.OktaSyslogTransport;
import org.zennoren.enterprise.integrations.outputs.forwarder.ForwarderOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.BigQueryOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.NullOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.StdOutOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.TCPOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.TCPSyslogOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.UDPOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledMessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledOutputModule;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.FullMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.JSONTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.NoOpTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineMessageTransformer;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.outputs.MessageOutput;

public class EnterpriseIntegrationsModule extends PluginModule {
    /**
     * Returns all configuration beans required by this plugin.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Builds a fresh configuration bean on each call, and ImmutableSet keeps the returned set
        // unmodifiable.
        return ImmutableSet.of(new EnterpriseIntegrationsPluginConfiguration());
    }

    /**
     * Registers one journaled output in three parts: the output with its factory, plus
     * assisted-inject factories for its journal reader and its sender buffer. The shared type
     * parameter T ties the reader and buffer factories to the same SenderEvent type, so a
     * mismatched pair does not compile.
     */
    protected <O extends JournaledMessageOutput, T extends SenderEvent> void addJournalMessageOutput(
            Class<O> outputClass,
            Class<? extends MessageOutput.Factory2<O>> factoryClass,
            Class<? extends StreamOutputJournalReader.Factory<T>> journalReaderFactoryClass,
            Class<? extends SenderBuffer.Factory<T>> senderBufferFactoryClass) {

        addMessageOutput2(outputClass, factoryClass);

        // FactoryModuleBuilder.build generates an implementation of the factory interface whose
        // create methods combine the caller's arguments with injected dependencies. Without it,
        // nothing would bind the reader factory.
        install(new FactoryModuleBuilder()
                .build(journalReaderFactoryClass));

        install(new FactoryModuleBuilder()
                .build(senderBufferFactoryClass));
    }

    @Override
    protected void configure() {
        /*
         * These bindings are only registered if this module is not running on a forwarder.
         * Some of them are additionally skipped when running in cloud.
         */
        configureServerOnlyBindings();

        /*
         * Bindings in this method can be used universally in all Graylog scenarios
         */
        configureUniversalBindings();
    }

    private void configureServerOnlyBindings() {
        // On a forwarder none of the adapters, REST resources, audit types or outputs below are
        // bound, so code that also runs on a forwarder must not depend on them.
        if (!isForwarder()) {
            // Each call pairs a display name with the adapter class, its nested Factory and its
            // nested Config. All four adapters follow that same layout.
            installLookupDataAdapter(
                    "LDAP",
                    LDAPDataAdapter.class,
                    LDAPDataAdapter.Factory.class,
                    LDAPDataAdapter.Config.class);

            installLookupDataAdapter(
                    "GreyNoise Lookup [Enterprise]",
                    GreyNoiseFullIPDataAdapter.class,
                    GreyNoiseFullIPDataAdapter.Factory.class,
                    GreyNoiseFullIPDataAdapter.Config.class);

            installLookupDataAdapter(
                    "urlhaus",
                    URLhausDataAdapter.class,
                    URLhausDataAdapter.Factory.class,
                    URLhausDataAdapter.Config.class);

            installLookupDataAdapter(
                    "threatfox",
                    ThreatFoxDataAdapter.class,
                    ThreatFoxDataAdapter.Factory.class,
                    ThreatFoxDataAdapter.Config.class);

            // These REST resources belong to the cloud log inputs. They are bound only on servers,
            // although the inputs themselves are registered everywhere in
            // configureUniversalBindings.
            addRestResource(O365Resource.class);
            addRestResource(GmailResource.class);
            addRestResource(WorkspaceResource.class);
            addRestResource(GCPResource.class);
            addRestResource(AzureLogsResource.class);

            addAuditEventTypes(EnterpriseIntegrationsAuditEventTypes.class);

            // Script execution, the forwarder output and all journaled outputs are skipped in
            // cloud as well as on forwarders.
            if (!isCloud()) {
                addAlarmCallback(ScriptAlarmCallback.class);
                addMessageOutput2(ForwarderOutput.class, ForwarderOutput.Factory.class);
                // The same id string is passed twice, once beside the config and handler classes
                // and once beside the entity class, so renaming it means changing both.
                addNotificationType(
                        "script-notification-v1",
                        ScriptEventNotificationConfig.class,
                        ScriptEventNotification.class,
                        ScriptEventNotification.Factory.class,
                        "script-notification-v1",
                        ScriptEventNotificationConfigEntity.class);

                install(new JournaledOutputModule());

                // Each journaled output supplies its own nested Factory, JournalReaderFactory and
                // SenderBufferFactory. A new output needs all three plus a call like these.
                addJournalMessageOutput(StdOutOutput.class,
                        StdOutOutput.Factory.class,
                        StdOutOutput.JournalReaderFactory.class,
                        StdOutOutput.SenderBufferFactory.class
                );

                addJournalMessageOutput(TCPOutput.class,
                        TCPOutput.Factory.class,
                        TCPOutput.JournalReaderFactory.class,
                        TCPOutput.SenderBufferFactory.class
                );

                addJournalMessageOutput(UDPOutput.class,
                        UDPOutput.Factory.class,
                        UDPOutput.JournalReaderFactory.class,
                        UDPOutput.SenderBufferFactory.class
                );

                addJournalMessageOutput(TCPSyslogOutput.class,
                        TCPSyslogOutput.Factory.class,
                        TCPSyslogOutput.JournalReaderFactory.class,
                        TCPSyslogOutput.SenderBufferFactory.class
                );

                addJournalMessageOutput(NullOutput.class,
                        NullOutput.Factory.class,
                        NullOutput.JournalReaderFactory.class,
                        NullOutput.SenderBufferFactory.class
                );

                addJournalMessageOutput(BigQueryOutput.class,
                        BigQueryOutput.Factory.class,
                        BigQueryOutput.JournalReaderFactory.class,
                        BigQueryOutput.SenderBufferFactory.class
                );

                // Creates a Guice set binding: anything that injects
                // Set<AbstractOutputTransformer> receives all four transformers, and other modules
                // may add to the same set.
                Multibinder<AbstractOutputTransformer> transformerBinder = Multibinder.newSetBinder(binder(), AbstractOutputTransformer.class);
                transformerBinder.addBinding().to(JSONTransformer.class);
                transformerBinder.addBinding().to(PipelineMessageTransformer.class);
                transformerBinder.addBinding().to(FullMessageTransformer.class);
                transformerBinder.addBinding().to(NoOpTransformer.class);
            }
        }
    }

    /**
     * Bound on servers and forwarders alike, so these inputs are available on a forwarder too.
     * Each cloud source follows the same four steps: input, transport, codec and a named
     * checkpoint subtype.
     */
    private void configureUniversalBindings() {
        // The names given to addCodec and addTransport are the keys the plugin framework registers
        // them under, so renaming one changes that key.
        addCodec("Forwarder", ForwarderCodec.class);
        addCodec("forwarder-gelf", ForwarderGelfCodec.class);
        addTransport("Cluster-to-Cluster Forwarder", GRPCTransport.class);
        addMessageInput(ForwarderInput.class);

        addMessageInput(OktaSyslogInput.class);
        addCodec("OktaSyslogCodec", OktaSyslogCodec.class);
        addTransport("Okta Log Events", OktaSyslogTransport.class);
        // The subtype name is the JSON type id Jackson writes and reads for this checkpoint class,
        // and JSON already written under an old name would no longer map to the class. The names
        // differ in case ("okta_syslog_checkpoint" against "Gmail_log_checkpoint"), so copy them
        // exactly.
        registerJacksonSubtype(OktaSyslogCheckpoint.class, "okta_syslog_checkpoint");

        addMessageInput(Office365Input.class);
        addTransport("Office 365 Log Events", Office365Transport.class);
        addCodec("Office365Codec", Office365Codec.class);
        registerJacksonSubtype(O365Checkpoints.class, "o365_syslog_checkpoint");

        addMessageInput(AzureLogsInput.class);
        addTransport("Azure Log Events", AzureLogsTransport.class);
        addCodec("AzureLogsCodec", AzureLogsCodec.class);
        registerJacksonSubtype(AzureLogsCheckpoints.class, "azure_log_checkpoint");

        addMessageInput(GmailInput.class);
        addTransport("Gmail Log Events", GmailTransport.class);
        addCodec("GmailCodec", GmailCodec.class);
        registerJacksonSubtype(GmailCheckpoint.class, "Gmail_log_checkpoint");

        addMessageInput(WorkspaceInput.class);
        addTransport("Google Workspace Log Events", WorkspaceTransport.class);
        addCodec("WorkspaceCodec", WorkspaceCodec.class);
        registerJacksonSubtype(WorkspaceCheckpoints.class, "Workspace_log_checkpoint");

        addMessageInput(GCPInput.class);
        addTransport("GCP Log Events", GCPTransport.class);
        addCodec("GCPCodec", GCPCodec.class);
        registerJacksonSubtype(GCPCheckPoints.class, "GCP_log_checkpoint");

        // Bound outside the server-only block, so this factory exists on forwarders too, even
        // though BigQueryOutput itself is registered only on servers outside cloud.
        configureBigQueryServiceBinding();
    }

    private void configureBigQueryServiceBinding() {
        // An assisted-inject factory: callers pass per-instance arguments to its create methods,
        // and Guice supplies the remaining dependencies.
        install(new FactoryModuleBuilder()
                .build(BigQueryService.BigQueryServiceFactory.class));
    }

    /**
     * These providers carry no scope annotation, so Guice calls them again, creating a new
     * single-thread scheduler, for every injection point that asks for the named executor. Each
     * scheduler runs its tasks one at a time on its one thread.
     */
    @Provides
    @Named("Okta Executor")
    protected ScheduledExecutorService oktaScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("O365 Executor")
    protected ScheduledExecutorService o365ScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("AzureLogs Executor")
    protected ScheduledExecutorService azureScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("Gmail Executor")
    protected ScheduledExecutorService gmailScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("Workspace Executor")
    protected ScheduledExecutorService workspaceScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("GCP Executor")
    protected ScheduledExecutorService gcpScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Strict quotes: the abuse.ch feeds quote every column, and ThreatFox puts a space after each
     * comma, which must not become part of the next column.
     */
    @Provides
    protected CSVParser csvParser() {
        // The arguments are separator, quote character, escape character and the strict-quotes
        // flag. The provider is unscoped, so each injection gets its own parser.
        return new CSVParser(',', '"', '\\', true);
    }

    boolean isForwarder() {
        // An unset property, or any value other than "true" in any letter case, gives false, so a
        // run without the property is treated as a server.
        return Boolean.parseBoolean(System.getProperty("graylog.forwarder"));
    }
}

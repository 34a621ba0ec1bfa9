/*
 * Tests that build the full host injector over a temporary data directory and check what the
 * plugin contributes to it. They look at the input factories keyed by class name, an output
 * factory's display name and the set of lookup adapter factories. They also check how the licence
 * checker reports a refused licence through the notification service.
 */
package org.zennoren.enterprise.integrations;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.graylog2.Host;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.outputs.MessageOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.outputs.journaled.NullOutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnterpriseIntegrationsPluginTest {
    @TempDir
    Path dataDir;

    @Test
    void pluginLoadsIntoTheHostInjector() {
        final Injector injector = new Host(dataDir).injector();

        final Map<String, MessageInput.Factory<? extends MessageInput>> inputs = injector.getInstance(Key.get(new TypeLiteral<>() {
        }));
        // Exactly seven input factories are expected, so binding or removing an input changes this
        // count.
        assertEquals(7, inputs.size());
        assertEquals("Okta Log Events", inputs.get("org.zennoren.enterprise.integrations.okta.OktaSyslogInput").getDescriptor().getName());

        final Map<String, MessageOutput.Factory2<? extends MessageOutput>> outputs = injector.getInstance(Key.get(new TypeLiteral<>() {
        }));
        assertEquals("NULL [Enterprise]", outputs.get(NullOutput.class.getName()).getDescriptor().getHumanName());

        final Map<String, LookupDataAdapter.Factory> adapters = injector.getInstance(Key.get(new TypeLiteral<>() {
        }));
        // The adapter keys are sorted before comparing, so binding order does not matter, but the
        // four names must match exactly.
        assertEquals(List.of("GreyNoise Lookup [Enterprise]", "LDAP", "threatfox", "urlhaus"), adapters.keySet().stream().sorted().toList());
    }

    @Test
    void refusedLicencePublishesOneUrgentNotification() {
        final Injector injector = new Host(dataDir).injector();
        final EnterpriseIntegrationsLicenseChecker checker = injector.getInstance(EnterpriseIntegrationsLicenseChecker.class);

        assertFalse(checker.checkLicenseStatus("no licence"));
        // The refusal is repeated so that the single-notification assertion shows a second refusal
        // does not publish again.
        assertFalse(checker.checkLicenseStatus("no licence"));

        final List<Notification> published = injector.getInstance(NotificationService.class).published();
        assertEquals(1, published.size());
        // Severity is compared with the enum constant itself, so the notification map must hold a
        // Notification.Severity rather than its string form.
        assertEquals(Notification.Severity.URGENT, published.get(0).asMap().get("severity"));
        assertEquals("no licence", published.get(0).asMap().get("description"));
        assertTrue(published.get(0).asMap().containsKey("node_id"));
    }
}

/*
 * Registers the plug-in with the Graylog server: metadata() reports a fixed id, name, version and
 * description, and modules() hands the server exactly one module, EnterpriseIntegrationsModule, to
 * install.
 */
package org.zennoren.enterprise.integrations;

import java.util.Collection;
import java.util.Collections;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

public class EnterpriseIntegrationsPlugin implements Plugin {
    @Override
    public PluginMetaData metadata() {
        return new PluginMetaData() {
            @Override
            public String getUniqueId() {
                // The fully qualified class name serves as the unique id, so moving or renaming
                // this class changes the id.
                return EnterpriseIntegrationsPlugin.class.getName();
            }

            @Override
            public String getName() {
                return "Enterprise Integrations";
            }

            @Override
            public String getVersion() {
                return "1.0.0";
            }

            @Override
            public String getDescription() {
                return "Inputs, lookup adapters, outputs, alarm callbacks and notifications for outside services";
            }
        };
    }

    @Override
    public Collection<PluginModule> modules() {
        return Collections.singleton(new EnterpriseIntegrationsModule());
    }
}

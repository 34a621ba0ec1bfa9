package org.zennoren.enterprise.integrations.configuration;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The plug-in's settings in the server's configuration; it has none of its own yet.
 */
public class EnterpriseIntegrationsPluginConfiguration implements PluginConfigBean {
}

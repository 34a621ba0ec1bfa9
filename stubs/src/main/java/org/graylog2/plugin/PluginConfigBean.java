/* Stand-in for the log server's plug-in API: a plug-in's configuration bean. */
package org.graylog2.plugin;

public interface PluginConfigBean {
}

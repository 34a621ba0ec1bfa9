/* Stand-in for the log server's plug-in API: what a plug-in says of itself. */
package org.graylog2.plugin;

public interface PluginMetaData {
    String getUniqueId();

    String getName();

    String getVersion();

    String getDescription();
}

/* Stand-in for the log server's plug-in API: a plug-in the host loads with ServiceLoader. */
package org.graylog2.plugin;

import java.util.Collection;

public interface Plugin {
    PluginMetaData metadata();

    Collection<PluginModule> modules();
}

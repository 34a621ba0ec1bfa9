/* Stand-in for the log server's plug-in API: the purge of a lookup cache. */
package org.graylog2.plugin.lookup;

public interface LookupCachePurge {
    void purgeAll();

    void purgeKey(Object key);
}

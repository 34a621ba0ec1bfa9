/* Stand-in for the log server's plug-in API: a configured output. */
package org.graylog2.plugin.streams;

public interface Output {
    String getId();

    String getTitle();

    String getType();
}

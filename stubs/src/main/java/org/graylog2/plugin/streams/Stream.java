/* Stand-in for the log server's plug-in API: a stream of messages. */
package org.graylog2.plugin.streams;

public interface Stream {
    String getId();

    String getTitle();
}

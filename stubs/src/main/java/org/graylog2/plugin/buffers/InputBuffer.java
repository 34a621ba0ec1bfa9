/* Stand-in for the log server's plug-in API: the buffer inputs hand raw messages to. */
package org.graylog2.plugin.buffers;

import org.graylog2.plugin.journal.RawMessage;

public interface InputBuffer {
    void insert(RawMessage message);
}

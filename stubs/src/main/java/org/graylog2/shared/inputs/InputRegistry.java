/* Stand-in for the log server's plug-in API: the running inputs. */
package org.graylog2.shared.inputs;

import org.graylog2.plugin.inputs.MessageInput;

public class InputRegistry {
    public void stop(MessageInput input) {
        input.stop();
    }
}

/* Stand-in for the host's pipeline processor: runs the given pipelines' rules on a message. This
   stand-in holds no pipelines or rules and passes every message through unchanged. */
package org.zennoren.plugins.pipelineprocessor.processors;

import java.util.Set;

import org.graylog2.plugin.Message;

public class PipelineInterpreter {
    public Message process(Message message, Set<String> pipelineIds) {
        return message;
    }
}

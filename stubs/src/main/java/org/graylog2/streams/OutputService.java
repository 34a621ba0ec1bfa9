/* Stand-in for the log server's plug-in API: the store of configured outputs. */
package org.graylog2.streams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.graylog2.plugin.streams.Output;

@Singleton
public class OutputService {
    private final Map<String, Output> outputs = new ConcurrentHashMap<>();

    public Output save(Output output) {
        outputs.put(output.getId(), output);
        return output;
    }

    public Output load(String id) {
        return outputs.get(id);
    }
}

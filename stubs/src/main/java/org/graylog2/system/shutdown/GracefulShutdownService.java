/* Stand-in for the log server's plug-in API: the host's shutdown: runs the registered hooks. */
package org.graylog2.system.shutdown;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GracefulShutdownService {
    private static final Logger LOG = LoggerFactory.getLogger(GracefulShutdownService.class);
    private final Set<GracefulShutdownHook> hooks = ConcurrentHashMap.newKeySet();

    public void register(GracefulShutdownHook hook) {
        hooks.add(hook);
    }

    public void unregister(GracefulShutdownHook hook) {
        hooks.remove(hook);
    }

    public void shutdown() {
        for (GracefulShutdownHook hook : hooks) {
            try {
                hook.doGracefulShutdown();
            } catch (Exception e) {
                LOG.error("Shutdown hook failed", e);
            }
        }
        hooks.clear();
    }
}

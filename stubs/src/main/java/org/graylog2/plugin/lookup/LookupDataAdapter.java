/* Stand-in for the log server's plug-in API: a lookup data adapter: start, get, refresh, stop. */
package org.graylog2.plugin.lookup;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import org.joda.time.Duration;

public abstract class LookupDataAdapter {
    private final String id;
    private final String name;
    private final LookupDataAdapterConfiguration config;

    protected LookupDataAdapter(String id, String name, LookupDataAdapterConfiguration config, MetricRegistry metricRegistry) {
        this.id = id;
        this.name = name;
        this.config = config;
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;

    public abstract Duration refreshInterval();

    protected abstract void doRefresh(LookupCachePurge cachePurge) throws Exception;

    protected abstract LookupResult doGet(Object key);

    public abstract void set(Object key, Object value);

    /**
     * Calls the hook directly; the public class runs start and stop as a Guava service that tracks
     * its state.
     */
    public void start() throws Exception {
        doStart();
    }

    public void stop() throws Exception {
        doStop();
    }

    public void refresh(LookupCachePurge cachePurge) throws Exception {
        doRefresh(cachePurge);
    }

    public LookupResult get(Object key) {
        return doGet(key);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public LookupDataAdapterConfiguration getConfig() {
        return config;
    }

    /**
     * Does nothing here, while the public class resets the adapter's stored error.
     */
    protected void clearError() {
        // This host keeps no adapter error state.
    }

    public interface Factory<T extends LookupDataAdapter> {
        T create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration configuration);

        Descriptor getDescriptor();
    }

    public abstract static class Descriptor<C extends LookupDataAdapterConfiguration> {
        private final String type;
        private final Class<C> configClass;

        public Descriptor(String type, Class<C> configClass) {
            this.type = type;
            this.configClass = configClass;
        }

        public String getType() {
            return type;
        }

        public Class<C> getConfigClass() {
            return configClass;
        }

        public abstract C defaultConfiguration();
    }
}

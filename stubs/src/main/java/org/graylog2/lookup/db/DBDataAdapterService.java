/* Stand-in for the log server's plug-in API: the store of configured lookup adapters. */
package org.graylog2.lookup.db;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public class DBDataAdapterService {
    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    public void save(String id) {
        ids.add(id);
    }

    public Optional<String> get(String id) {
        return ids.contains(id) ? Optional.of(id) : Optional.empty();
    }
}

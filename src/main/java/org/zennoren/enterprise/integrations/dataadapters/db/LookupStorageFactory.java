/*
 * Gives each lookup adapter its own collection in the shared MongoDB database, named from the
 * adapter's id, and hands it the injected ObjectMapper for row conversion.
 */
package org.zennoren.enterprise.integrations.dataadapters.db;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.lookup.LookupDataAdapter;

public class LookupStorageFactory {
    private final MongoConnection mongoConnection;
    private final ObjectMapper objectMapper;

    @Inject
    public LookupStorageFactory(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.mongoConnection = mongoConnection;
        this.objectMapper = objectMapper;
    }

    /**
     * An adapter with id abc uses collection lookup_adapter_abc, so two adapter objects with the
     * same id read and write the same rows.
     */
    public LookupStorage getStorage(LookupDataAdapter adapter) {
        return new LookupStorage(mongoConnection.getMongoDatabase().getCollection("lookup_adapter_" + adapter.id()), objectMapper);
    }
}

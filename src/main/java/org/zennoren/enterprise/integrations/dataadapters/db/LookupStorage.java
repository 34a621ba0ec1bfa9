/*
 * Stores each row as a document with key, a data subdocument and updated_at, and serves lookups by
 * key. init must run before writes so that the unique key index exists. upsert replaces by key,
 * deleteNotUpdatedSince removes rows older than a load, purgeTable empties the collection, and
 * tearDown drops it together with its index.
 */
package org.zennoren.enterprise.integrations.dataadapters.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.Document;
import org.graylog2.jackson.TypeReferences;
import org.joda.time.DateTime;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;

/**
 * The rows of one lookup adapter in their own MongoDB collection, unique by key.
 */
public class LookupStorage {
    private static final String KEY = "key";
    private static final String DATA = "data";
    private static final String UPDATED_AT = "updated_at";

    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    LookupStorage(MongoCollection<Document> collection, ObjectMapper objectMapper) {
        this.collection = collection;
        this.objectMapper = objectMapper;
    }

    public void init() {
        // Creating an index that already exists with the same options does nothing, so calling
        // init on every start is harmless.
        collection.createIndex(Indexes.ascending(KEY), new IndexOptions().unique(true));
    }

    public void purgeTable() {
        collection.deleteMany(new Document());
    }

    public void upsert(List<LookupStorageDto> records) {
        // Each record replaces the document with the same key, or is inserted when none exists.
        // data is converted to a String-keyed map and updated_at to a java.util.Date for the
        // driver. populateDB only calls this with at least one row.
        collection.bulkWrite(records.stream()
                .map(record -> new ReplaceOneModel<>(Filters.eq(KEY, record.key()),
                        new Document(KEY, record.key())
                                .append(DATA, new Document(objectMapper.convertValue(record.data(), TypeReferences.MAP_STRING_OBJECT)))
                                .append(UPDATED_AT, record.updatedAt().toDate()),
                        new ReplaceOptions().upsert(true)))
                .collect(Collectors.toList()));
    }

    public void deleteNotUpdatedSince(DateTime updatedAt) {
        // Strictly older than the given time, so rows stamped with exactly that time survive.
        collection.deleteMany(Filters.lt(UPDATED_AT, updatedAt.toDate()));
    }

    public Optional<Object> lookup(String key) {
        // Returns only the data subdocument, or empty when no document has the key; the unique
        // index leaves at most one match.
        return Optional.ofNullable(collection.find(Filters.eq(KEY, key)).first()).map(document -> document.get(DATA));
    }

    public void tearDown() {
        collection.drop();
    }
}

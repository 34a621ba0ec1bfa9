/* Stand-in for the log server's plug-in API: the host's MongoDB connection (here an in-process mongo-java-server). */
package org.graylog2.database;

import com.mongodb.client.MongoDatabase;

public interface MongoConnection {
    MongoDatabase getMongoDatabase();
}

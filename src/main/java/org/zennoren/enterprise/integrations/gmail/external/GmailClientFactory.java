/*
 * Builds Gmail BigQuery clients from a service account key file, and checks whether such a file
 * can be loaded at all. Both methods open the file at the given path, parse it with
 * ServiceAccountCredentials.fromStream and close it through try-with-resources. The injected
 * ObjectMapper is handed to every client and is also used to build error replies.
 */
package org.zennoren.enterprise.integrations.gmail.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.File;
import java.io.FileInputStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating and returning clients that communicate with the Gmail data in BigQuery.
 */
public class GmailClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(GmailClientFactory.class);
    private final ObjectMapper objectMapper;

    @Inject
    public GmailClientFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }


    /**
     * clientId is only written to the debug log. Any failure to open or parse the key file goes to
     * the caller instead of being caught here.
     */
    public GmailClient getClient(String projectId, String clientId, String path) throws Exception {
        LOG.debug("Creating new Gmail client for  Account ID [{}]", clientId);

        try (FileInputStream in = new FileInputStream(new File(path))) {
            GoogleCredentials credentials = ServiceAccountCredentials.fromStream(in);
            return new GmailClient(projectId, credentials, objectMapper);
        }

    }

    /**
     * Returns a JSON string instead of throwing. A missing file and an unparsable key both reach
     * the catch block, because that block also covers opening the stream.
     */
    public String checkCredentials(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(path))) {
            ServiceAccountCredentials.fromStream(in);
            return "{\"result\":\"valid\"}";
        }catch(Exception e){
            LOG.error("credentials invalid"+e.getMessage());
            // The ObjectMapper escapes quotes in the exception message, so the reply stays valid
            // JSON.
            return objectMapper.createObjectNode().put("result", "Error, Invalid credentials: " + e.getMessage()).toString();
        }
    }
}

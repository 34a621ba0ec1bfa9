/*
 * Loads service-account credentials from the key file at path and wraps them with projectId in a
 * new GCPClient; clientId is used only in the debug log.
 */
package org.zennoren.enterprise.integrations.gcp.external;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCPClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(GCPClientFactory.class);

    public GCPClient getClient(String projectId, String clientId, String path) throws IOException {
        LOG.debug("Creating new GCP client for  Client ID [{}]", clientId);
        GoogleCredentials credentials;
        // try-with-resources closes the file even when parsing fails; a missing file or invalid
        // key reaches the caller as IOException.
        try (FileInputStream credentialsStream = new FileInputStream(new File(path))) {
            credentials = ServiceAccountCredentials.fromStream(credentialsStream);
        }
        return new GCPClient(projectId, credentials);
    }
}

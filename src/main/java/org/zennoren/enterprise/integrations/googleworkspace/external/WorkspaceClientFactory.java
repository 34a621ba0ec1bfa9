package org.zennoren.enterprise.integrations.googleworkspace.external;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.enterprise.integrations.googleworkspace.util.WorkspaceProperty.DEFAULT_PASSWORD;

/**
 * Used to create the GoogleCredentials and
 * WorkspaceClient objects
 */
public class WorkspaceClientFactory
{
    private static final Logger LOG = LoggerFactory.getLogger( WorkspaceClientFactory.class );
    PrivateKey privateKey;

    public WorkspaceClientFactory()
    {
    }

    /**
     * Creates a service account credential from where
     * the GoogleCredentials object will be created
     * @param accountId service account unique identifier
     * @param accountUser admin account that has access to the API scope given
     * @param path path to the certificate
     * @param clientId service account client ID
     * @return the WorkspaceClient
     *
     * @throws Exception when the certificate does not exist
     */
    public WorkspaceClient getClient( String accountId, String accountUser, String path, String clientId )
            throws Exception
    {
        LOG.debug( "Creating new Workspace client for  Account ID [{}]", accountId );
        KeyStore keystore = KeyStore.getInstance( "PKCS12" );
        // The same password opens both the PKCS12 store and the key entry inside it.
        try ( InputStream in = Files.newInputStream( Paths.get( path ) ) ){
            keystore.load( in, DEFAULT_PASSWORD.toCharArray() );
        }
        // The key is read from the entry with alias "privatekey", and the service account
        // credentials below are signed with it.
        privateKey =
                (PrivateKey) keystore.getKey( "privatekey", DEFAULT_PASSWORD.toCharArray() );

        // Setting the service account user makes the credentials act on behalf of that admin
        // account. The single scope limits them to read-only access to audit reports.
        GoogleCredentials credentials = ServiceAccountCredentials.newBuilder()
                .setClientEmail( accountId )
                .setPrivateKey( privateKey )
                .setServiceAccountUser( accountUser )
                .setClientId( clientId )
                .setScopes( Collections.singleton( "https://www.googleapis.com/auth/admin.reports.audit.readonly" ) )
                .build();
        return new WorkspaceClient( credentials );
    }
}

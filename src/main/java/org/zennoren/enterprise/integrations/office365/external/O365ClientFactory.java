/*
 * Builds an O365Client for one tenant and app registration from two parts. One is an MSAL
 * confidential client that authenticates with the client secret against the tenant's authority.
 * The other is a Retrofit proxy of RawO365ManagementApi that uses the injected OkHttpClient and
 * ObjectMapper. Each getClient call creates new objects, so clients share the HTTP client but each
 * keeps its own cached token.
 */
package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IClientCredential;

import java.net.MalformedURLException;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class O365ClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(O365ClientFactory.class);

    /**
     * The tenant ID fills the placeholder to form the authority URL passed to MSAL.
     */
    private static final String AUTHORITY_PATTERN = "https://login.microsoftonline.com/%s/";

    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;

    @Inject
    public O365ClientFactory(ObjectMapper objectMapper,
                             OkHttpClient okHttpClient) {
        this.objectMapper = objectMapper;
        this.okHttpClient = okHttpClient;
    }

    /**
     * Throws MalformedURLException when the authority built from tenantId is not a valid URL; only
     * the tenant and client IDs are logged, not the secret.
     */
    public O365Client getClient(O365Endpoints endpoint, String tenantId, String clientId, String clientSecret, boolean enableRetries) throws MalformedURLException {
        LOG.debug("Creating new O365 client for Tenant ID [{}] Client ID [{}]", tenantId, clientId);
        final IClientCredential credential = ClientCredentialFactory.createFromSecret(clientSecret);
        final ConfidentialClientApplication cca = ConfidentialClientApplication
                .builder(clientId, credential)
                .authority(String.format(AUTHORITY_PATTERN, tenantId))
                .build();

        // Scalars is registered before Jackson, and Retrofit uses the first converter that accepts
        // a type. String bodies, such as the stopSubscription response, are therefore read as
        // plain text, and other types as JSON.
        final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(endpoint.tenantUrl(tenantId))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();
        final RawO365ManagementApi rawApi = retrofit.create(RawO365ManagementApi.class);
        return new O365Client(endpoint, cca, rawApi, enableRetries);
    }

}

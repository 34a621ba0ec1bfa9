/*
 * Fetches a subscription's activity log events from the Azure management API. Each fetchEvents
 * call first gets an access token with the app's client id and secret, then issues the filtered
 * list request and follows nextLink pages. It collects every event in memory before returning. The
 * Retrofit API is built once in the constructor on the injected OkHttp client and Jackson mapper.
 */
package org.zennoren.enterprise.integrations.azure.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Reads a subscription's activity log with a client-credential token that the app gets from the
 * same Microsoft login authority as the Office 365 client.
 */
public class AzureLogsClient {
    /**
     * The tenant id fills the %s, so each tenant gets its own login authority.
     */
    private static final String AUTHORITY_PATTERN = "https://login.microsoftonline.com/%s/";
    private static final Set<String> SCOPE = ImmutableSet.of("https://management.azure.com/.default");
    /**
     * Both bounds are written with DateTime.toString, which is ISO 8601 including the value's own
     * zone offset.
     */
    private static final String FILTER = "eventTimestamp ge '%s' and eventTimestamp le '%s'";

    private final RawAzureLogsApi api;

    @Inject
    public AzureLogsClient(ObjectMapper objectMapper, OkHttpClient okHttpClient) {
        this.api = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl("https://management.azure.com/")
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
                .create(RawAzureLogsApi.class);
    }

    /**
     * The events of all pages whose eventTimestamp lies between from and to, both included.
     */
    public List<JsonNode> fetchEvents(String tenantId, String clientId, String clientSecret, String subscriptionId,
                                      DateTime from, DateTime to) throws Exception {
        // A new client application and token are created on every call, and nothing is cached
        // here. The wait for the token is capped at one minute, after which get throws a
        // TimeoutException.
        final String authorization = "Bearer " + ConfidentialClientApplication
                .builder(clientId, ClientCredentialFactory.createFromSecret(clientSecret))
                .authority(String.format(AUTHORITY_PATTERN, tenantId))
                .build()
                .acquireToken(ClientCredentialParameters.builder(SCOPE).build())
                .get(1, TimeUnit.MINUTES)
                .accessToken();
        final List<JsonNode> events = new ArrayList<>();
        // The filter is sent as $filter on the first request only. Later pages are fetched from
        // nextLink exactly as the service returns it.
        Call<JsonNode> call = api.listEvents(authorization, subscriptionId, String.format(FILTER, from, to));
        while (call != null) {
            final Response<JsonNode> response = call.execute();
            // A non-2xx answer on any page ends the fetch with an IOException carrying the status
            // code and error body, and events already gathered are discarded.
            if (!response.isSuccessful()) {
                throw new IOException("Azure activity log request failed with " + response.code() + ": " + response.errorBody().string());
            }
            response.body().path("value").forEach(events::add);
            // A nextLink that is present and not null leads to another request with the same
            // token. When it is absent or null, call becomes null and the loop ends.
            call = response.body().hasNonNull("nextLink") ? api.nextPage(authorization, response.body().get("nextLink").asText()) : null;
        }
        return events;
    }
}

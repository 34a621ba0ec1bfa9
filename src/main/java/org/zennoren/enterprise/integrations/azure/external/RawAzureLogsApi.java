package org.zennoren.enterprise.integrations.azure.external;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The Azure Monitor activity log of a subscription, relative to https://management.azure.com/. A
 * page is {"value": [events], "nextLink": URL of the next page, absent on the last}.
 */
public interface RawAzureLogsApi {
    @GET("subscriptions/{subscriptionId}/providers/Microsoft.Insights/eventtypes/management/values?api-version=2015-04-01")
    Call<JsonNode> listEvents(@Header("Authorization") String authorization,
                              @Path("subscriptionId") String subscriptionId,
                              @Query("$filter") String filter);

    @GET
    Call<JsonNode> nextPage(@Header("Authorization") String authorization, @Url String nextLink);
}

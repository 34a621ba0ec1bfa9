/*
 * Retrofit declarations of the Management Activity API calls: start, stop and list subscriptions,
 * list the content blobs of a type in a time range, and fetch one blob's records as raw JSON.
 * Every call takes the full Authorization header value from the caller.
 */
package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.zennoren.enterprise.integrations.office365.external.model.ContentRecord;
import org.zennoren.enterprise.integrations.office365.external.model.Subscription;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Office 365 Management Activity API, relative to a tenant's feed URL (O365Endpoints.tenantUrl).
 * A null query value leaves the parameter out.
 */
public interface RawO365ManagementApi {
    @POST("subscriptions/start")
    Call<Subscription> startSubscription(@Header("Authorization") String authorization, @Query("contentType") String contentType);

    @POST("subscriptions/stop")
    Call<String> stopSubscription(@Header("Authorization") String authorization, @Query("contentType") String contentType);

    @GET("subscriptions/list")
    Call<List<Subscription>> listSubscriptions(@Header("Authorization") String authorization);

    /**
     * Content is listed per type between startTime and endTime; nextPage, when not null, asks for
     * a further page of the same listing.
     */
    @GET("subscriptions/content")
    Call<List<ContentRecord>> listAvailableContent(@Header("Authorization") String authorization,
                                                   @Query("contentType") String contentType,
                                                   @Query("startTime") String startTime,
                                                   @Query("endTime") String endTime,
                                                   @Query("nextPage") String nextPage);

    /**
     * The contentId goes into the path, so each blob listed by listAvailableContent is fetched
     * with one call.
     */
    @GET("audit/{contentId}")
    Call<List<JsonNode>> fetchContent(@Header("Authorization") String authorization, @Path("contentId") String contentId);
}

/*
 * Calls the Office 365 management REST API for subscriptions and content through a Retrofit
 * interface, adding a client-credentials bearer token to every request. Each public method wraps
 * its request in a Supplier and hands it to doCall, which runs it under a retryer. The Supplier is
 * evaluated again on each attempt, so accessToken() runs again and refreshes the token if it has
 * expired. The token and its expiry are cached in instance fields shared by all calls. With
 * enableRetries the retryers never stop and wait in Fibonacci steps of up to one minute; without
 * it each request and each token fetch gets a single attempt.
 */
package org.zennoren.enterprise.integrations.office365.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.zennoren.enterprise.integrations.office365.external.model.ContentRecord;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;
import org.zennoren.enterprise.integrations.office365.external.model.Subscription;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class O365Client {

    private static final Logger LOG = LoggerFactory.getLogger(O365Client.class);
    /**
     * The pattern has no zone offset, so times are printed in each DateTime's own zone with no
     * zone marker.
     */
    private static final String MS_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(MS_DATE_TIME_FORMAT);
    /**
     * Shared by both retryers: the wait grows in Fibonacci steps after each failed attempt and is
     * capped at one minute.
     */
    public static final WaitStrategy WAIT_STRATEGY = WaitStrategies.fibonacciWait(1, TimeUnit.MINUTES);

    private final ConfidentialClientApplication cca;
    private final RawO365ManagementApi rawRestApi;
    /**
     * A single scope built from the endpoint's resource URL and passed to every MSAL token
     * request.
     */
    private final Set<String> authScope;
    /**
     * Raw token last returned by MSAL; it is read only in accessToken(), after the expiry check
     * has had the chance to replace it.
     */
    private String doNotUseAccessToken;
    /**
     * Expiry of the cached token; accessToken() fetches a new token once this lies in the past.
     */
    private Date tokenExpiration;

    private boolean enableRetries;

    O365Client(O365Endpoints endpoint,
               ConfidentialClientApplication cca,
               RawO365ManagementApi rawRestApi,
               boolean enableRetries) {
        this.cca = cca;
        // Set one day in the past so the first accessToken() call fetches a token instead of using
        // the still-null cached value.
        this.tokenExpiration = DateTime.now().minusDays(1).toDate();
        this.rawRestApi = rawRestApi;
        this.authScope = ImmutableSet.of(endpoint.resourceUrl());
        this.enableRetries = enableRetries;
    }

    public Subscription startSubscription(O365ContentType contentType) {
        // A Supplier rather than a ready Call, because a Retrofit Call executes once; building it
        // per attempt also runs accessToken() again.
        final Supplier<Call<Subscription>> call = () -> rawRestApi.startSubscription(accessToken(), contentType.apiString());
        final Response<Subscription> response = doCall(call);
        // For a 4xx or 3xx response Retrofit gives no body, so this returns null.
        return response.body();
    }

    public boolean stopSubscription(O365ContentType contentType) {
        final Supplier<Call<String>> call = () -> rawRestApi.stopSubscription(accessToken(), contentType.apiString());
        final Response<String> response = doCall(call);
        // doCall returns 4xx and 3xx responses without throwing, so this yields false for them
        // instead of failing.
        return response.isSuccessful();
    }

    public List<Subscription> getSubscriptions() {
        final Supplier<Call<List<Subscription>>> call = () -> rawRestApi.listSubscriptions(accessToken());
        final Response<List<Subscription>> response = doCall(call);
        return response.body();
    }

    public List<ContentRecord> listAvailableContent(O365ContentType contentType, @Nullable DateTime startTime, @Nullable DateTime endTime) {
        // The range checks apply only when a time is given; with both null, no time parameters are
        // sent.
        if ((null != startTime) || (null != endTime)) {
            boolean invalid = false;
            String error = null;
            if ((null != startTime) && (null != endTime)) {
                // Example: called on day 10 at noon, any start before day 3 at noon is rejected,
                // whatever endTime is.
                if (startTime.isBefore(DateTime.now().minusDays(7))) {
                    invalid = true;
                    error = "Start time cannot be more than 7 days in the past";
                } else {
                    // Example: endTime 12:00 on day 2 and startTime 11:00 on day 1 are 25 hours
                    // apart and are rejected; 12:00 on day 1 passes because isBefore is strict.
                    if (startTime.isBefore(endTime.minusHours(24))) {
                        invalid = true;
                        error = "Start time cannot be more than 24 hours before endTime";
                    }
                }
            } else {
                // Exactly one of the two times was null.
                invalid = true;
                error = "Both startTime and endTime must be specified if one is specified";
            }
            if (invalid) {
                throw new IllegalArgumentException(error);
            }
        }

        final List<ContentRecord> availableRecords = Lists.newArrayList();
        // The holder lets the lambda below, which must capture an effectively final variable, read
        // the page token set by the previous page; null asks for the first page.
        final AtomicReference<String> nextPageTokenRef = new AtomicReference<>(null);
        do {
            // The page token is read when the Supplier runs, so a retry of this page sends the
            // same token.
            final Supplier<Call<List<ContentRecord>>> call = () -> rawRestApi.listAvailableContent(accessToken(), contentType.apiString(),
                    (null != startTime) ? FORMATTER.print(startTime) : null,
                    (null != endTime) ? FORMATTER.print(endTime) : null,
                    nextPageTokenRef.get());
            LOG.trace("Querying O365 content for range [{}]:[{}]", startTime, endTime);
            final Response<List<ContentRecord>> response = doCall(call);

            availableRecords.addAll(response.body());
            // An empty header counts as absent and ends the loop.
            final String nextPageUri = Strings.emptyToNull(response.headers().get("NextPageUri"));
            if (null != nextPageUri) {
                // Only the nextPage query parameter is sent back; if the URI lacks it,
                // queryParameter gives null and paging stops.
                nextPageTokenRef.set(HttpUrl.parse(nextPageUri).queryParameter("nextPage"));
            } else {
                nextPageTokenRef.set(null);
            }
        } while (nextPageTokenRef.get() != null);

        return availableRecords;
    }

    public List<JsonNode> fetchContent(String contentId) {
        final Supplier<Call<List<JsonNode>>> call = () -> rawRestApi.fetchContent(accessToken(), contentId);
        final Response<List<JsonNode>> response = doCall(call);
        return response.body();
    }

    /**
     * Runs the request until it yields a Response and retries on any exception, including the
     * RuntimeException that accessToken() throws inside the Supplier. A 5xx response, or any other
     * failed code below 200, becomes an IOException and is retried; 4xx and 3xx responses are
     * logged and returned unchanged. Example: a 503 is logged and retried after the next Fibonacci
     * wait, while a 404 is returned at once.
     */
    private <T> Response<T> doCall(Supplier<Call<T>> callSupplier) {
        try {
            return RetryerBuilder.<Response<T>>newBuilder()
                    .retryIfException()
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                // The exception is passed after the placeholders are filled, so
                                // SLF4J also logs its stack trace.
                                LOG.error("O365 API request threw exception [{}] on attempt [{}].", ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()), attempt.getAttemptNumber(), attempt.getExceptionCause());
                            }
                        }
                    })
                    .build().call(() -> {
                        final Response<T> response = callSupplier.get().execute();
                        if (!response.isSuccessful()) {
                            if (response.code() >= 500) {
                                // The error body is read only for this log line; an IOException
                                // while reading it also triggers a retry.
                                LOG.warn("Server Error: [{}]", response.errorBody().string());
                                throw new IOException("O365 call failed: " + response.code());
                            } else if (response.code() >= 400) {
                                LOG.warn("Client Error: [{}]", response.errorBody().string());
                            } else if (response.code() >= 300) {
                                LOG.warn("Redirect");
                            } else {
                                LOG.warn("Unexpected Error: [{}]", response.errorBody().string());
                                throw new IOException("O365 call unsuccessful: " + response.code());
                            }
                        }
                        return response;
                    });
        } catch (RetryException | ExecutionException e) {
            // Reached once the stop strategy ends, which is after a single failed attempt when
            // retries are disabled.
            throw new RuntimeException("Failed to execute O365 API request. Permanently giving up. Error: " + ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * Returns the "Bearer <token>" header value and asks MSAL for a new token only when the cached
     * expiry has passed. Only a TimeoutException from the one-minute wait on acquireToken is
     * retried. Any other failure ends at once and is rethrown as a RuntimeException, which doCall
     * then treats as a failed attempt of the whole request.
     */
    private String accessToken() {
        // Check token expiration and obtain a new one when necessary
        try {
            return RetryerBuilder.<String>newBuilder()
                    .retryIfExceptionOfType(TimeoutException.class)
                    .withStopStrategy(getStopStrategy())
                    .withWaitStrategy(WAIT_STRATEGY)
                    .withRetryListener(new RetryListener() {
                        @Override
                        public <V> void onRetry(Attempt<V> attempt) {
                            if (attempt.hasException()) {
                                LOG.error("O365 access token request threw exception [{}] on attempt [{}].", ExceptionUtils.getRootCauseMessage(attempt.getExceptionCause()), attempt.getAttemptNumber(), attempt.getExceptionCause());
                            }
                        }
                    })
                    .build().call(() -> {
                        // The comparison is strict, so a token that expires exactly now is still
                        // used for this call.
                        if (tokenExpiration.before(DateTime.now().toDate())) {
                            LOG.debug("O365 authorization token expired, obtaining new token.");
                            final ClientCredentialParameters parameters = ClientCredentialParameters
                                    .builder(authScope)
                                    .build();
                            // Blocks for up to one minute; a TimeoutException is the only failure
                            // the retryer above retries.
                            IAuthenticationResult result = cca.acquireToken(parameters).get(1, TimeUnit.MINUTES);
                            LOG.debug("O365 access token retrieved.");
                            tokenExpiration = result.expiresOnDate();
                            doNotUseAccessToken = result.accessToken();
                        }
                        // When the cache is still valid, this reuses the stored token without
                        // contacting MSAL.
                        return String.format("Bearer %s", doNotUseAccessToken);
                    });
        } catch (RetryException | ExecutionException e) {
            throw new RuntimeException("Failed to retrieve O365 auth token. Permanently giving up. Error: " + ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * With retries enabled, neverStop means a request that keeps failing blocks the caller
     * indefinitely; otherwise stopAfterAttempt(1) allows exactly one attempt.
     */
    StopStrategy getStopStrategy() {
        return enableRetries ? StopStrategies.neverStop() : StopStrategies.stopAfterAttempt(1);
    }

}

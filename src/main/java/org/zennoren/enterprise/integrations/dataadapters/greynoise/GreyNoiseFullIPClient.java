/*
 * Looks up one IP on two GreyNoise endpoints with the same API key and merges both answers into
 * one flat map. getLookupResult calls get twice in a row, treats a 404 as no record and any other
 * failure as an error for the whole lookup. It then copies the non-null fields of each positive
 * answer into a LinkedHashMap through the put helpers. The only fields are the injected HTTP
 * client and ObjectMapper, so nothing from one lookup is kept for the next.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.graylog2.plugin.lookup.LookupResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.IPContextResponse;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.Metadata;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.RIOTResponse;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.RawData;

/**
 * Asks the GreyNoise API for an IP's context (internet noise) and RIOT (common business services)
 * records and flattens both into one lookup result.
 */
public class GreyNoiseFullIPClient {
    private static final Logger LOG = LoggerFactory.getLogger(GreyNoiseFullIPClient.class);
    private static final String API_URL = "https://api.greynoise.io/v2/";

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    @Inject
    public GreyNoiseFullIPClient(OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    /**
     * The single value is the context classification of an IP GreyNoise has seen, otherwise the
     * RIOT service name. An IP in neither data set gives an empty result, a failed call an error.
     */
    public LookupResult getLookupResult(String ip, String token) {
        final IPContextResponse context;
        final RIOTResponse riot;
        try {
            // The context call runs first, and if it throws, the RIOT call is never made. Either
            // call failing, including a JSON parse error, which Jackson reports as an IOException,
            // gives an error result rather than a partial one.
            context = get("noise/context/" + ip, token, IPContextResponse.class);
            riot = get("riot/" + ip, token, RIOTResponse.class);
        } catch (IOException e) {
            LOG.error("GreyNoise lookup of [{}] failed", ip, e);
            return LookupResult.withError();
        }
        // A null answer comes from a 404, so an IP the API does not know counts as unseen or not
        // in RIOT instead of failing.
        final boolean seen = context != null && context.seen();
        final boolean inRiot = riot != null && riot.riot();
        if (!seen && !inRiot) {
            return LookupResult.empty();
        }
        final Map<Object, Object> fields = new LinkedHashMap<>();
        // These three keys are in every non-empty result; the later fields appear only when
        // non-null, and the LinkedHashMap keeps insertion order.
        fields.put(IPContextResponse.FIELD_IP, ip);
        fields.put(IPContextResponse.FIELD_SEEN, seen);
        fields.put(RIOTResponse.FIELD_RIOT, inRiot);
        // context cannot be null here, because seen is true only for a non-null context.
        if (seen) {
            put(fields, IPContextResponse.FIELD_CLASSIFICATION, context.classification());
            put(fields, IPContextResponse.FIELD_FIRST_SEEN, context.firstSeen());
            put(fields, IPContextResponse.FIELD_LAST_SEEN, context.lastSeen());
            put(fields, IPContextResponse.FIELD_ACTOR, context.actor());
            put(fields, IPContextResponse.FIELD_TAGS, context.tags());
            put(fields, IPContextResponse.FIELD_SPOOFABLE, context.spoofable());
            put(fields, IPContextResponse.FIELD_BOT, context.bot());
            put(fields, IPContextResponse.FIELD_CVE, context.cve());
            put(fields, IPContextResponse.FIELD_VPN, context.vpn());
            put(fields, IPContextResponse.FIELD_VPN_SERVICE, context.vpnService());
            putMetadata(fields, context.metadata());
            putRawData(fields, context.rawData());
        }
        // riot cannot be null here, because inRiot is true only for a non-null answer.
        if (inRiot) {
            put(fields, RIOTResponse.FIELD_CATEGORY, riot.category());
            put(fields, RIOTResponse.FIELD_NAME, riot.name());
            put(fields, RIOTResponse.FIELD_DESCRIPTION, riot.description());
            put(fields, RIOTResponse.FIELD_EXPLANATION, riot.explanation());
            put(fields, RIOTResponse.FIELD_LAST_UPDATED, riot.lastUpdated());
            put(fields, RIOTResponse.FIELD_LOGO_URL, riot.logoUrl());
            put(fields, RIOTResponse.FIELD_REFERENCE, riot.reference());
            put(fields, RIOTResponse.FIELD_TRUST_LEVEL, riot.trustLevel());
        }
        // Context takes priority when both are positive: an IP that is seen and in RIOT gets its
        // classification, and only an IP found in RIOT alone gets the service name.
        return LookupResult.multi(seen ? context.classification() : riot.name(), fields);
    }

    /**
     * The parsed answer, or null when the API does not know the IP (HTTP 404).
     */
    private <T> T get(String path, String token, Class<T> type) throws IOException {
        // The token is sent as-is in a header named key.
        final Request request = new Request.Builder().url(API_URL + path).header("key", token).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A 404 means the API has no record for this IP, not that the call failed.
            if (response.code() == 404) {
                return null;
            }
            if (!response.isSuccessful()) {
                // The response body is read into the message, so the log shows the API's own error
                // text.
                throw new IOException("GreyNoise answered HTTP " + response.code() + ": " + response.body().string());
            }
            // Parsed inside try-with-resources, so the body is fully read before the response is
            // closed.
            return objectMapper.readValue(response.body().byteStream(), type);
        }
    }

    /**
     * Missing metadata adds nothing; each present value is copied under its own key.
     */
    private static void putMetadata(Map<Object, Object> fields, Metadata metadata) {
        if (metadata == null) {
            return;
        }
        put(fields, Metadata.FIELD_COUNTRY, metadata.country());
        put(fields, Metadata.FIELD_COUNTRY_CODE, metadata.countryCode());
        put(fields, Metadata.FIELD_CITY, metadata.city());
        put(fields, Metadata.FIELD_REGION, metadata.region());
        put(fields, Metadata.FIELD_ORGANIZATION, metadata.organization());
        put(fields, Metadata.FIELD_RDNS, metadata.rdns());
        put(fields, Metadata.FIELD_ASN, metadata.asn());
        put(fields, Metadata.FIELD_TOR, metadata.tor());
        put(fields, Metadata.FIELD_CATEGORY, metadata.category());
        put(fields, Metadata.FIELD_OS, metadata.os());
    }

    private static void putRawData(Map<Object, Object> fields, RawData rawData) {
        if (rawData == null) {
            return;
        }
        // Each raw-data section is optional. For lists of entries, one column becomes one output
        // key, so scan entries on ports 1, 1 and 2 give ports [1, 2].
        if (rawData.scan() != null) {
            put(fields, RawData.FIELD_SCAN_PORTS, collect(rawData.scan(), RawData.Scan::port));
            put(fields, RawData.FIELD_SCAN_PROTOCOLS, collect(rawData.scan(), RawData.Scan::protocol));
        }
        if (rawData.web() != null) {
            put(fields, RawData.FIELD_PATHS, rawData.web().paths());
            put(fields, RawData.FIELD_USERAGENTS, rawData.web().userAgents());
        }
        if (rawData.ja3() != null) {
            put(fields, RawData.FIELD_JA_3_PORTS, collect(rawData.ja3(), RawData.JA3::port));
            put(fields, RawData.FIELD_JA_3_FINGERPRINTS, collect(rawData.ja3(), RawData.JA3::fingerprint));
        }
        if (rawData.hassh() != null) {
            put(fields, RawData.FIELD_HASSH_PORTS, collect(rawData.hassh(), RawData.HASSH::port));
            put(fields, RawData.FIELD_HASSH_FINGERPRINTS, collect(rawData.hassh(), RawData.HASSH::fingerprint));
        }
    }

    /**
     * distinct keeps the first occurrence of each value, so the output follows the order of the
     * API's list.
     */
    private static <T, R> List<R> collect(List<T> items, Function<T, R> field) {
        return items.stream().map(field).distinct().collect(Collectors.toList());
    }

    /**
     * Null values are never stored, so a key absent from the map means the API gave no value for
     * it.
     */
    private static void put(Map<Object, Object> fields, String key, Object value) {
        if (value != null) {
            fields.put(key, value);
        }
    }
}

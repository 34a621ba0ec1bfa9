package org.zennoren.enterprise.integrations.azure.api;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.enterprise.integrations.azure.external.AzureLogsClient;

/**
 * Setup help for the Azure input: checks an app's credentials on a subscription.
 */
@Path("/azure")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AzureLogsResource implements PluginRestResource {
    private final AzureLogsClient client;

    @Inject
    public AzureLogsResource(AzureLogsClient client) {
        this.client = client;
    }

    /**
     * Takes tenant_id, client_id, client_secret and subscription_id; the credentials are valid when
     * the subscription's activity log of the last minute can be read with them.
     */
    @POST
    @Path("/check_credentials")
    public Map<String, Object> checkCredentials(Map<String, String> request) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        try {
            client.fetchEvents(request.get("tenant_id"), request.get("client_id"), request.get("client_secret"),
                    request.get("subscription_id"), now.minusMinutes(1), now);
            return ImmutableMap.of("valid", true);
        } catch (Exception e) {
            return ImmutableMap.of("valid", false, "error", ExceptionUtils.getRootCauseMessage(e));
        }
    }
}

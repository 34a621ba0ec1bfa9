/*
 * REST endpoints the setup form calls before an Office 365 input is saved. One tries the given app
 * credentials against the Management API and reports validity, with the root cause message of any
 * failure. The other lists the content type names that the transport's content type setting
 * accepts.
 */
package org.zennoren.enterprise.integrations.office365.api;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;

/**
 * Setup help for the Office 365 input: checks an app's credentials and lists the content types.
 */
@Path("/office365")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class O365Resource implements PluginRestResource {
    private final O365ClientFactory clientFactory;

    @Inject
    public O365Resource(O365ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Takes tenant_id, client_id, client_secret and endpoint (default ENTERPRISE); the credentials
     * are valid when the tenant's subscriptions can be listed with them.
     */
    @POST
    @Path("/check_credentials")
    public Map<String, Object> checkCredentials(Map<String, String> request) {
        try {
            // An endpoint name outside O365Endpoints makes valueOf throw, which is caught and
            // reported as invalid; credentials missing from the request reach the client as null.
            final boolean listed = clientFactory.getClient(O365Endpoints.valueOf(request.getOrDefault("endpoint", O365Endpoints.ENTERPRISE.name())),
                    request.get("tenant_id"), request.get("client_id"), request.get("client_secret"), false).getSubscriptions() != null;
            // Only a null list counts as failure; an empty list of subscriptions is still reported
            // as valid.
            return listed ? ImmutableMap.of("valid", true) : ImmutableMap.of("valid", false, "error", "The subscriptions could not be listed.");
        } catch (Exception e) {
            return ImmutableMap.of("valid", false, "error", ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @GET
    @Path("/content_types")
    public List<String> contentTypes() {
        // Enum order, giving the same names in the same order as the transport's default content
        // type setting.
        return Arrays.stream(O365ContentType.values()).map(O365ContentType::apiString).collect(Collectors.toList());
    }
}

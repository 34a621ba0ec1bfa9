/*
 * Provides REST endpoints for setting up the Google Workspace input. check_credentials builds a
 * client through the same factory and setting keys the transport uses, then reads one minute of
 * login activity. It reports any failure in the response body as a root-cause message. log_types
 * maps each log type name to its display text.
 */
package org.zennoren.enterprise.integrations.googleworkspace.api;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceTransport;
import org.zennoren.enterprise.integrations.googleworkspace.external.WorkspaceClientFactory;
import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;

/**
 * Setup help for the Google Workspace input: checks the credentials and lists the log types.
 */
@Path("/workspace")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WorkspaceResource implements PluginRestResource {
    private final WorkspaceClientFactory clientFactory;

    @Inject
    public WorkspaceResource(WorkspaceClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Takes service_account_id, admin_user, key_path and client_id; they are valid when the last
     * minute of login activities can be read with them.
     */
    @POST
    @Path("/check_credentials")
    public Map<String, Object> checkCredentials(Map<String, String> request) {
        // A missing request key is passed on as null; whatever the factory or the fetch then
        // throws is caught below.
        try {
            final DateTime now = DateTime.now(DateTimeZone.UTC);
            // Only whether the read succeeds matters; the returned activities are discarded.
            clientFactory.getClient(request.get(WorkspaceTransport.CK_ACCOUNT_ID), request.get(WorkspaceTransport.CK_ADMIN_USER),
                    request.get(WorkspaceTransport.CK_KEY_PATH), request.get(WorkspaceTransport.CK_CLIENT_ID))
                    .fetchLogs(WorkspaceLogType.LOGIN_ACTIVITY_LOGS, now.minusMinutes(1), now);
            return ImmutableMap.of("valid", true);
        } catch (Exception e) {
            // The method still returns normally and carries the failure in the body as valid false
            // plus the root cause's message.
            return ImmutableMap.of("valid", false, "error", ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @GET
    @Path("/log_types")
    public Map<String, String> logTypes() {
        // The keys are enum names, the same strings the transport's log_types setting accepts.
        // Enum names are unique, so toMap cannot hit a duplicate key.
        return Arrays.stream(WorkspaceLogType.values()).collect(Collectors.toMap(Enum::name, WorkspaceLogType::displayString));
    }
}

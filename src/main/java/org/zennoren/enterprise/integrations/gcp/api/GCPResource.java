/*
 * Serves REST endpoints under /gcp that exchange JSON and help set up the GCP input before it
 * runs. Both POST endpoints read project_id and service_account_key_path with the transport's
 * config keys and build a GCPClient the same way, through client(). logTypes offers the choices
 * for the input's log_types field.
 */
package org.zennoren.enterprise.integrations.gcp.api;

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

import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.enterprise.integrations.gcp.GCPTransport;
import org.zennoren.enterprise.integrations.gcp.external.GCPClient;
import org.zennoren.enterprise.integrations.gcp.external.GCPClientFactory;
import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.gcp.util.GCPProperty;

/**
 * Setup help for the GCP input: checks a key file, lists the log types and routes the project's
 * logs into BigQuery (the dataset and the logging sink the input reads from).
 */
@Path("/gcp")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GCPResource implements PluginRestResource {
    private final GCPClientFactory clientFactory;
    private final BigQueryService.BigQueryServiceFactory bigQueryServiceFactory;

    @Inject
    public GCPResource(GCPClientFactory clientFactory, BigQueryService.BigQueryServiceFactory bigQueryServiceFactory) {
        this.clientFactory = clientFactory;
        this.bigQueryServiceFactory = bigQueryServiceFactory;
    }

    /**
     * Takes project_id and service_account_key_path.
     */
    @POST
    @Path("/check_credentials")
    public Map<String, Object> checkCredentials(Map<String, String> request) {
        // Any failure while building the client reports valid false with the innermost cause's
        // message, instead of an error response.
        try {
            client(request);
            return ImmutableMap.of("valid", true);
        } catch (Exception e) {
            return ImmutableMap.of("valid", false, "error", ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @GET
    @Path("/log_types")
    public Map<String, String> logTypes() {
        // Maps each enum name, the value the transport's log_types setting takes, to its display
        // text.
        return Arrays.stream(GCPLogType.values()).collect(Collectors.toMap(Enum::name, GCPLogType::displayString));
    }

    /**
     * Takes project_id and service_account_key_path; creates what is missing of the dataset and the sink.
     */
    @POST
    @Path("/logging_sink")
    @AuditEvent(type = EnterpriseIntegrationsAuditEventTypes.GCP_LOGGING_SINK_CREATE)
    public Map<String, Object> createLoggingSink(Map<String, String> request) throws Exception {
        // Failures here propagate to the caller, unlike checkCredentials, which turns them into a
        // result.
        final BigQueryService service = bigQueryServiceFactory.create(client(request).getCredentials(), request.get(GCPTransport.CK_PROJECT_ID));
        service.createBigQueryService();
        // The service is set up before the sink is created, the same order the transport uses
        // before polling.
        service.createLoggingSink();
        // The reply names the fixed dataset and sink constants, not values read back from the
        // service.
        return ImmutableMap.of("dataset", GCPProperty.DATASET_NAME, "sink", GCPProperty.SINK_NAME);
    }

    private GCPClient client(Map<String, String> request) throws Exception {
        // The project id fills both leading parameters, as in GCPTransport.poll, so a key checked
        // here builds a client the same way the input does.
        return clientFactory.getClient(request.get(GCPTransport.CK_PROJECT_ID), request.get(GCPTransport.CK_PROJECT_ID),
                request.get(GCPTransport.CK_KEY_PATH));
    }
}

/*
 * Serves POST /gmail/check_credentials, which asks GmailClientFactory to check a key file and
 * turns its reply into a valid flag.
 */
package org.zennoren.enterprise.integrations.gmail.api;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.plugin.rest.PluginRestResource;
import org.zennoren.enterprise.integrations.gmail.GmailTransport;
import org.zennoren.enterprise.integrations.gmail.external.GmailClientFactory;

/**
 * Setup help for the Gmail input: checks a service account key file.
 */
@Path("/gmail")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GmailResource implements PluginRestResource {
    /**
     * The exact reply text that counts as success; any other text is passed back as the error.
     */
    private static final String VALID = "{\"result\":\"valid\"}";

    private final GmailClientFactory clientFactory;

    @Inject
    public GmailResource(GmailClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Takes service_account_key_path.
     */
    @POST
    @Path("/check_credentials")
    public Map<String, Object> checkCredentials(Map<String, String> request) throws Exception {
        // Only the key path is read, unlike the GCP check, which also uses project_id; exceptions
        // from the factory propagate.
        final String result = clientFactory.checkCredentials(request.get(GmailTransport.CK_KEY_PATH));
        return result.equals(VALID) ? ImmutableMap.of("valid", true) : ImmutableMap.of("valid", false, "error", result);
    }
}

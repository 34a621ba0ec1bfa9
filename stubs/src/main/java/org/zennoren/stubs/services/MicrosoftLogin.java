// Stands in for the Microsoft identity platform login authority (login.microsoftonline.com) as msal4j uses it:
// instance discovery and client-credential tokens for the apps listed in DATA_DIR/microsoft/apps.json
// ([{"tenant": ..., "client_id": ..., "client_secret": ...}]).
package org.zennoren.stubs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

public final class MicrosoftLogin implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String HOST = "login.microsoftonline.com";

    @Override
    public void register(StandInServer server) {
        server.handle(HOST, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String requestId = exchange.getRequestHeaders().getFirst("client-request-id");
            if (requestId != null) {
                exchange.getResponseHeaders().set("client-request-id", requestId);
            }
            if (path.equals("/common/discovery/instance")) {
                String tenant = exchange.getRequestURI().getQuery().replaceFirst(".*authorization_endpoint=https://[^/]+/([^/&]+).*", "$1");
                StandInServer.json(exchange, 200, Map.of(
                        "tenant_discovery_endpoint", "https://" + HOST + "/" + tenant + "/v2.0/.well-known/openid-configuration",
                        "api-version", "1.1",
                        "metadata", List.of(Map.of("preferred_network", HOST, "preferred_cache", HOST, "aliases", List.of(HOST)))));
            } else if (path.matches("/[^/]+/oauth2/v2.0/token")) {
                Map<String, String> form = StandInServer.form(exchange);
                boolean known = false;
                for (JsonNode app : MAPPER.readTree(server.dataDir().resolve("microsoft/apps.json").toFile())) {
                    known |= path.split("/")[1].equals(app.path("tenant").asText()) && app.path("client_id").asText().equals(form.get("client_id"))
                            && app.path("client_secret").asText().equals(form.get("client_secret"));
                }
                if (!"client_credentials".equals(form.get("grant_type"))) {
                    StandInServer.json(exchange, 400, Map.of("error", "unsupported_grant_type"));
                } else if (known) {
                    StandInServer.json(exchange, 200, Map.of("token_type", "Bearer", "expires_in", 3599, "ext_expires_in", 3599,
                            "access_token", server.issueToken(form.get("client_id"))));
                } else {
                    StandInServer.json(exchange, 401, Map.of("error", "invalid_client",
                            "error_description", "AADSTS7000215: Invalid client secret provided.", "error_codes", List.of(7000215)));
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        });
    }
}

// Stands in for Google's OAuth 2.0 token endpoint (oauth2.googleapis.com/token): answers JWT-bearer grants
// signed by a service account whose key file (JSON, as Google issues them) is in DATA_DIR/google/.
package org.zennoren.stubs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleToken implements StandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void register(StandInServer server) {
        server.handle("oauth2.googleapis.com", exchange -> {
            Map<String, String> form = StandInServer.form(exchange);
            String account = "urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))
                    ? signer(server.dataDir(), form.get("assertion")) : null;
            if (account == null) {
                StandInServer.json(exchange, 400, Map.of("error", "invalid_grant"));
            } else {
                StandInServer.json(exchange, 200, Map.of("access_token", server.issueToken(account),
                        "expires_in", 3600, "token_type", "Bearer"));
            }
        });
    }

    // The service account (iss) that signed this unexpired JWT with its key in google/, or null.
    static String signer(Path dataDir, String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try (DirectoryStream<Path> keyFiles = Files.newDirectoryStream(dataDir.resolve("google"), "*.json")) {
            JsonNode claims = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
            String account = claims.path("iss").asText();
            for (Path file : keyFiles) {
                JsonNode key = MAPPER.readTree(file.toFile());
                if (account.equals(key.path("client_email").asText()) && claims.path("exp").asLong() > System.currentTimeMillis() / 1000) {
                    RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                            Base64.getMimeDecoder().decode(key.path("private_key").asText().replaceAll("-----[A-Z ]+-----", ""))));
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                            new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
                    signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                    return signature.verify(Base64.getUrlDecoder().decode(parts[2])) ? account : null;
                }
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            LoggerFactory.getLogger(GoogleToken.class).debug("Not a valid service-account JWT", e);
        }
        return null;
    }

    // A new service-account key file in the JSON form Google issues (and its client libraries read).
    public static String serviceAccountKey(String clientEmail, String projectId) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        Map<String, String> key = new LinkedHashMap<>();
        key.put("type", "service_account");
        key.put("project_id", projectId);
        key.put("private_key_id", UUID.randomUUID().toString().replace("-", ""));
        key.put("private_key", pem);
        key.put("client_email", clientEmail);
        key.put("client_id", String.valueOf(Math.abs(clientEmail.hashCode())));
        key.put("token_uri", "https://oauth2.googleapis.com/token");
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(key);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: GoogleToken KEY_FILE CLIENT_EMAIL PROJECT_ID");
            System.exit(2);
        }
        Files.writeString(Path.of(args[0]), serviceAccountKey(args[1], args[2]));
    }
}

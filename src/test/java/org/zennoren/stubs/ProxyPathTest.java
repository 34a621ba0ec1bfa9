package org.zennoren.stubs;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.MsalServiceException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.stubs.services.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyPathTest {
    private static StandInServer server;

    @BeforeAll
    static void start(@TempDir Path dataDir) throws Exception {
        Files.createDirectories(dataDir.resolve("microsoft"));
        Files.writeString(dataDir.resolve("microsoft/apps.json"),
                "[{\"tenant\": \"tenant-1\", \"client_id\": \"client-1\", \"client_secret\": \"secret-1\"}]");
        server = StandInServer.startForThisJvm(dataDir);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static IAuthenticationResult token(String secret) throws Exception {
        return ConfidentialClientApplication.builder("client-1", ClientCredentialFactory.createFromSecret(secret))
                .authority("https://login.microsoftonline.com/tenant-1/")
                .build()
                .acquireToken(ClientCredentialParameters.builder(Set.of("https://manage.office.com/.default")).build())
                .get();
    }

    @Test
    void rightSecretGetsTokenThroughProxy() throws Exception {
        assertTrue(server.validToken("Bearer " + token("secret-1").accessToken()));
    }

    @Test
    void wrongSecretIsRefused() {
        ExecutionException e = assertThrows(ExecutionException.class, () -> token("wrong"));
        assertInstanceOf(MsalServiceException.class, e.getCause());
    }
}

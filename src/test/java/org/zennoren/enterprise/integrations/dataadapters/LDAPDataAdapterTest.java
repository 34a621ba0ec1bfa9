/*
 * Tests the LDAP lookup adapter against an in-memory directory loaded from an LDIF file that is
 * written once for the class. The file holds a reader account to bind as and two inetOrgPerson
 * entries under ou=people. One plain adapter, built in start and stopped in stop, serves the
 * lookup test. The TLS test starts its own LDAPS directory and adapter and shuts both down itself.
 * The adapter searches the people subtree with the key placed in the uid filter and returns cn and
 * mail.
 */
package org.zennoren.enterprise.integrations.dataadapters;

import com.codahale.metrics.MetricRegistry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.stubs.services.StandInServer;
import org.zennoren.stubs.services.ldap.LdapDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LDAPDataAdapterTest {
    private static InMemoryDirectoryServer directory;
    private static Path ldif;
    private static LDAPDataAdapter adapter;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        ldif = dir.resolve("directory.ldif");
        Files.writeString(ldif, String.join("\n",
                "dn: dc=example,dc=com", "objectClass: domain", "dc: example", "",
                "dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people", "",
                "dn: uid=reader,dc=example,dc=com", "objectClass: account", "objectClass: simpleSecurityObject", "uid: reader", "userPassword: secret", "",
                "dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Ames", "sn: Ames",
                "mail: alice@example.com", "mail: a.ames@example.com", "",
                "dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Bell", "sn: Bell", "mail: bob@example.com", ""));
        // The port is read back from getListenPort, so the test does not depend on a fixed port.
        directory = LdapDirectory.start(ldif, 0, null);
        adapter = adapter(directory.getListenPort(), false);
    }

    private static LDAPDataAdapter adapter(int port, boolean useTls) throws Exception {
        EncryptedValueService encryption = new EncryptedValueService(new byte[16]);
        LDAPDataAdapter adapter = new LDAPDataAdapter("ldap", "ldap", LDAPDataAdapter.Config.builder()
                .type(LDAPDataAdapter.NAME).hostname("127.0.0.1").port(port).useTls(useTls)
                .bindDn("uid=reader,dc=example,dc=com").bindPassword(encryption.encrypt("secret"))
                .baseDn("ou=people,dc=example,dc=com").searchFilter("(&(objectClass=inetOrgPerson)(uid={key}))")
                .attributes(List.of("cn", "mail")).build(), new MetricRegistry(), encryption);
        adapter.start();
        return adapter;
    }

    @AfterAll
    static void stop() throws Exception {
        adapter.stop();
        directory.shutDown(true);
    }

    @Test
    void looksUpEntriesByKey() {
        LookupResult alice = adapter.get("alice");
        // The single value is the matching entry's DN, while the requested attributes go into the
        // multi-value map.
        assertEquals("uid=alice,ou=people,dc=example,dc=com", alice.singleValue());
        assertEquals("Alice Ames", alice.multiValue().get("cn"));
        // A multi-valued attribute comes back as a list in directory order, and a single-valued
        // one as a plain string.
        assertEquals(List.of("alice@example.com", "a.ames@example.com"), alice.multiValue().get("mail"));
        assertEquals("bob@example.com", adapter.get("bob").multiValue().get("mail"));
        assertTrue(adapter.get("carol").isEmpty());
        // A * key matches no entry rather than every entry, while a blank key is refused with
        // IllegalArgumentException.
        assertTrue(adapter.get("*").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> adapter.get(" "));
    }

    @Test
    void tlsTrustsTheJvmTrustStore(@TempDir Path dataDir) throws Exception {
        try (StandInServer standIn = StandInServer.startForThisJvm(dataDir)) {
            InMemoryDirectoryServer ldaps = LdapDirectory.start(ldif, 0,
                    Path.of(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("standin.p12"));
            LDAPDataAdapter tls = adapter(ldaps.getListenPort(), true);
            assertEquals("bob@example.com", tls.get("bob").multiValue().get("mail"));
            tls.stop();
            ldaps.shutDown(true);
        }
    }
}

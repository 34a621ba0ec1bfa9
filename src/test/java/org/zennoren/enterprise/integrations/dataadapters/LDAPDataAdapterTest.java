package org.zennoren.enterprise.integrations.dataadapters;

import com.codahale.metrics.MetricRegistry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.stubs.services.ldap.LdapDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LDAPDataAdapterTest {
    private static InMemoryDirectoryServer directory;
    private static LDAPDataAdapter adapter;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path ldif = dir.resolve("directory.ldif");
        Files.writeString(ldif, String.join("\n",
                "dn: dc=example,dc=com", "objectClass: domain", "dc: example", "",
                "dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people", "",
                "dn: uid=reader,dc=example,dc=com", "objectClass: account", "objectClass: simpleSecurityObject", "uid: reader", "userPassword: secret", "",
                "dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Ames", "sn: Ames",
                "mail: alice@example.com", "mail: a.ames@example.com", "",
                "dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Bell", "sn: Bell", "mail: bob@example.com", ""));
        directory = LdapDirectory.start(ldif, 0);
        EncryptedValueService encryption = new EncryptedValueService(new byte[16]);
        adapter = new LDAPDataAdapter("ldap", "ldap", LDAPDataAdapter.Config.builder()
                .type(LDAPDataAdapter.NAME).hostname("127.0.0.1").port(directory.getListenPort()).useTls(false)
                .bindDn("uid=reader,dc=example,dc=com").bindPassword(encryption.encrypt("secret"))
                .baseDn("ou=people,dc=example,dc=com").searchFilter("(&(objectClass=inetOrgPerson)(uid={key}))")
                .attributes(List.of("cn", "mail")).build(), new MetricRegistry(), encryption);
        adapter.start();
    }

    @AfterAll
    static void stop() throws Exception {
        adapter.stop();
        directory.shutDown(true);
    }

    @Test
    void looksUpEntriesByKey() {
        LookupResult alice = adapter.get("alice");
        assertEquals("uid=alice,ou=people,dc=example,dc=com", alice.singleValue());
        assertEquals("Alice Ames", alice.multiValue().get("cn"));
        assertEquals(List.of("alice@example.com", "a.ames@example.com"), alice.multiValue().get("mail"));
        assertEquals("bob@example.com", adapter.get("bob").multiValue().get("mail"));
        assertTrue(adapter.get("carol").isEmpty());
        assertTrue(adapter.get("*").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> adapter.get(" "));
    }
}

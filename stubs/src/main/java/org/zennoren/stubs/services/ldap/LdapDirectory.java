// Stands in for an LDAP directory server: UnboundID's in-memory directory server, loaded from an LDIF
// file whose first entry is the base DN. Binds with the DN and userPassword of an entry in the LDIF.
// Given the stand-in key store (standin.p12 from stubs/certs.sh), it listens with LDAPS instead.
package org.zennoren.stubs.services.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import org.zennoren.stubs.services.StandInServer;

import java.net.InetAddress;
import java.nio.file.Path;

public final class LdapDirectory {
    private LdapDirectory() {
    }

    // Port 0 picks a free port: read it with getListenPort().
    public static InMemoryDirectoryServer start(Path ldif, int port, Path keyStore) throws Exception {
        String baseDn;
        try (LDIFReader reader = new LDIFReader(ldif.toFile())) {
            baseDn = reader.readEntry().getDN();
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        config.setListenerConfigs(keyStore == null
                ? InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null)
                : InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), port, new SSLUtil(
                        new KeyStoreKeyManager(keyStore.toFile(), StandInServer.PASSWORD.toCharArray(), "PKCS12", null), null).createSSLServerSocketFactory(), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif.toFile());
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.err.println("Usage: LdapDirectory LDIF_FILE PORT [STANDIN_P12]");
            System.exit(2);
        }
        InMemoryDirectoryServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), args.length == 3 ? Path.of(args[2]) : null);
        System.out.println("LDAP directory on " + (args.length == 3 ? "ldaps" : "ldap") + "://127.0.0.1:" + server.getListenPort() + "/ base " + server.getBaseDNs().get(0));
        Thread.currentThread().join();
    }
}

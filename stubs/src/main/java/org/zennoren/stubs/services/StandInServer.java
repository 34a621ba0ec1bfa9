// Stands in for the outside https services as a whole: a CONNECT proxy that hands each tunnel to an
// in-process HTTPS server (which routes by Host to the handler of that service) or, for the hosts
// given to handleGrpc, to an in-process TLS gRPC server. Every StandIn found by ServiceLoader registers.
package org.zennoren.stubs.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.grpc.BindableService;
import io.grpc.HandlerRegistry;
import io.grpc.ServerMethodDefinition;
import io.grpc.Server;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.netty.handler.ssl.SslContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    public static final String PASSWORD = "changeit";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Path dataDir;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final Set<String> grpcHosts = ConcurrentHashMap.newKeySet();
    private final Map<String, ServerMethodDefinition<?, ?>> grpcMethods = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final HttpsServer https;
    private final Server grpc;
    private final ServerSocket proxy;

    private StandInServer(Path dataDir, Path certs, int proxyPort) throws Exception {
        this.dataDir = dataDir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(certs.resolve("standin.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::route);
        https.setExecutor(threads);
        https.start();
        grpc = NettyServerBuilder.forAddress(new InetSocketAddress(LOOPBACK, 0))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keyManagers)).build())
                .fallbackHandlerRegistry(new HandlerRegistry() {
                    @Override
                    public ServerMethodDefinition<?, ?> lookupMethod(String methodName, String authority) {
                        return grpcMethods.get(methodName);
                    }
                })
                .build()
                .start();
        proxy = new ServerSocket(proxyPort, 50, LOOPBACK);
        threads.execute(this::accept);
    }

    public static StandInServer start(Path dataDir) throws Exception {
        return start(dataDir, 0);
    }

    private static StandInServer start(Path dataDir, int proxyPort) throws Exception {
        StandInServer server = new StandInServer(dataDir, certsDir(), proxyPort);
        for (StandIn standIn : ServiceLoader.load(StandIn.class)) {
            standIn.register(server);
        }
        return server;
    }

    public static StandInServer startForThisJvm(Path dataDir) throws Exception {
        StandInServer server = start(dataDir);
        jvmFlags(certsDir(), server.proxyPort()).forEach(System::setProperty);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, null, null); // trusts the store just set, also when the default context was made before
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return server;
    }

    private static Map<String, String> jvmFlags(Path certs, int proxyPort) {
        return new TreeMap<>(Map.of("https.proxyHost", LOOPBACK.getHostAddress(),
                "https.proxyPort", String.valueOf(proxyPort),
                "http.nonProxyHosts", "localhost|127.*|[::1]",
                "javax.net.ssl.trustStore", certs.resolve("truststore.p12").toString(),
                "javax.net.ssl.trustStorePassword", PASSWORD,
                "javax.net.ssl.trustStoreType", "PKCS12"));
    }

    // The stores are made by stubs/certs.sh on first use, in the folder of -Dstandin.certs or stubs/target/certs.
    private static Path certsDir() throws Exception {
        Path script = null;
        for (Path dir = Path.of("").toAbsolutePath(); dir != null && script == null; dir = dir.getParent()) {
            if (Files.exists(dir.resolve("stubs/certs.sh"))) {
                script = dir.resolve("stubs/certs.sh");
            }
        }
        String configured = System.getProperty("standin.certs");
        if (configured == null && script == null) {
            throw new IllegalStateException("Set -Dstandin.certs or run below the folder holding stubs/certs.sh");
        }
        Path certs = configured != null ? Path.of(configured) : script.resolveSibling("target/certs");
        if (!Files.exists(certs.resolve("truststore.p12"))) {
            Process process = new ProcessBuilder("sh", String.valueOf(script), certs.toString()).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("certs.sh failed for " + certs);
            }
        }
        return certs.toAbsolutePath();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public Path dataDir() {
        return dataDir;
    }

    public void handle(String host, HttpHandler handler) {
        handlers.put(host, handler);
    }

    public void handleGrpc(String host, BindableService service) {
        service.bindService().getMethods().forEach(method -> grpcMethods.put(method.getMethodDescriptor().getFullMethodName(), method));
        grpcHosts.add(host);
    }

    public String issueToken(String subject) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        LOG.debug("Issued token {} to {}", token, subject);
        return token;
    }

    // Tokens from issueToken and, as Google clients may send instead, JWTs signed by a service account in google/.
    public boolean validToken(String authorizationHeader) {
        if (authorizationHeader == null || !authorizationHeader.startsWith("Bearer ")) {
            return false;
        }
        String token = authorizationHeader.substring("Bearer ".length());
        return tokens.contains(token) || GoogleToken.signer(dataDir, token) != null;
    }

    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    public static void json(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = handlers.get(host);
        if (handler == null) {
            handler = handlers.get("*" + host.substring(Math.max(0, host.indexOf('.'))));
        }
        try (exchange) {
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            LOG.error("Stand-in for {} failed on {}", host, exchange.getRequestURI(), e);
            throw e;
        }
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                threads.execute(() -> tunnel(client));
            } catch (IOException e) {
                LOG.debug("Proxy stopped accepting", e);
            }
        }
    }

    private void tunnel(Socket client) {
        try {
            String[] request = readHead(client.getInputStream()).split(" ");
            OutputStream out = client.getOutputStream();
            if (!"CONNECT".equals(request[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            String host = request[1].substring(0, request[1].lastIndexOf(':'));
            Socket server = new Socket(LOOPBACK, grpcHosts.contains(host) ? grpc.getPort() : https.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            threads.execute(() -> pipe(server, client));
            pipe(client, server);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Proxy tunnel failed", e);
        }
    }

    // Returns the first line of an HTTP request head, reading no further than its end.
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            head.write(b);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }

    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            LOG.trace("Tunnel closed", e);
        }
    }

    @Override
    public void close() {
        try {
            proxy.close();
        } catch (IOException e) {
            LOG.debug("Closing proxy", e);
        }
        https.stop(0);
        grpc.shutdownNow();
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: StandInServer DATA_DIR [PROXY_PORT]");
            System.exit(2);
        }
        StandInServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in proxy on port " + server.proxyPort() + "; start JVMs with:");
        jvmFlags(certsDir(), server.proxyPort()).forEach((name, value) -> System.out.println("  '-D" + name + "=" + value + "'"));
        Thread.currentThread().join();
    }
}

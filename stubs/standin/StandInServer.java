package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the maker's web services, which cannot be had here. An HTTPS server on this machine
 * that answers GET requests from files in a folder, looked up as {@code <folder>/<host>/<path>}
 * (the query is ignored); anything else is a 404. Its certificate is made at start for the host
 * names that are the folder's sub-folders. The host names reach it through the JVM setting
 * {@code jdk.net.hosts.file} (see stubs/standin/hosts and README); clients trust it through
 * {@link #clientContext()}.
 */
public final class StandInServer implements AutoCloseable {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final SSLContext clientContext;

    private StandInServer(HttpsServer server, SSLContext clientContext) {
        this.server = server;
        this.clientContext = clientContext;
    }

    /** Starts serving {@code root} on the loopback address at {@code port}. */
    public static StandInServer start(File root, int port) throws Exception {
        List<String> hosts = new ArrayList<>();
        File[] children = root.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) hosts.add(child.getName());
        }
        KeyStore keys = makeKeyStore(hosts.isEmpty() ? List.of("localhost") : hosts);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        File base = root.getCanonicalFile();
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
                File file = new File(new File(base, host), exchange.getRequestURI().getPath()).getCanonicalFile();
                boolean inside = file.toPath().startsWith(base.toPath());
                if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String type = Files.probeContentType(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
            }
        });
        server.start();
        return new StandInServer(server, clientContext);
    }

    /** A TLS context that trusts this server's certificate. */
    public SSLContext clientContext() {
        return clientContext;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static KeyStore makeKeyStore(List<String> hosts) throws Exception {
        File dir = Files.createTempDirectory("stand-in").toFile();
        File store = new File(dir, "keys.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=" + hosts.get(0), "-ext", san.toString(),
                "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        dir.delete();
        return keys;
    }

    /** Serves the folder given as the first argument on port 443 (or the second argument) until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(new File(args[0]), port);
        System.out.println("stand-in server: serving " + args[0] + " on port " + port);
    }
}

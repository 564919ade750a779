// Stand-in for the official website (reader.example, reading.example), which can't be had here.
// A small HTTPS server on this machine that serves the files under stubs/website/www/<host>/ and
// makes nothing up. Its certificate is made when it starts; the JVM that runs the app reaches it
// through settings only, the hosts file and trust store written to target/website/:
//   -Djdk.net.hosts.file=target/website/hosts -Djavax.net.ssl.trustStore=target/website/trust.p12
// Run from the project root: java stubs/website/Website.java [port, 443 by default], or have
// stubs/website/with-website run a command while it serves.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Website {
    static final List<String> HOSTS = List.of("reader.example", "reading.example");
    static final Path WWW = Path.of("stubs/website/www").toAbsolutePath();
    static final Path STATE = Path.of("target/website").toAbsolutePath();
    static final String PASSWORD = "changeit";
    static final Map<String, String> TYPES = Map.of(
        "html", "text/html; charset=utf-8", "svg", "image/svg+xml", "jpg", "image/jpeg", "pdf", "application/pdf",
        "md", "text/markdown", "drawio", "application/vnd.jgraph.mxfile");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        Files.createDirectories(STATE);
        Path keys = STATE.resolve("server.p12"), cert = STATE.resolve("server.pem"), trust = STATE.resolve("trust.p12");
        for (Path old : List.of(keys, cert, trust)) Files.deleteIfExists(old);
        keytool("-genkeypair", "-alias", "website", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
            "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "website", "-file", cert.toString(), "-keystore", keys.toString(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "website", "-file", cert.toString(),
            "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        Files.writeString(STATE.resolve("hosts"), "127.0.0.1 " + String.join(" ", HOSTS) + "\n");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys.toFile())) { store.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Website::serve);
        server.start();
        Files.writeString(STATE.resolve("ready"), "https://127.0.0.1:" + port + "\n");
        System.out.println("Website stand-in on https://127.0.0.1:" + port + " for " + HOSTS);
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Path site = WWW.resolve(host).normalize();
            Path file = site.resolve(path.substring(1)).normalize();
            if (!HOSTS.contains(host) || !file.startsWith(site) || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (Files.isDirectory(file) && !path.endsWith("/")) {
                // Like most web servers, a folder's address without its slash redirects to it.
                exchange.getResponseHeaders().set("Location", path + "/");
                exchange.sendResponseHeaders(301, -1);
            } else {
                if (Files.isDirectory(file)) file = file.resolve("index.html");
                String name = file.getFileName().toString();
                String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
                if (!Files.isRegularFile(file) || type == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
            }
        }
    }
}

/*
 * Stand-in for the app's content servers (files.example, partners.example, apps.example,
 * onedrive.live.com, play.google.com, ...): serves the folder stubs/content over HTTP and HTTPS so
 * the app's own URLs reach it through stubs/hosts (-Djdk.net.hosts.file) and the certificate made
 * by stubs/server/make-cert.sh (-Djavax.net.ssl.trustStore).
 *
 * Uso (como root, para as portas 80 e 443):
 *   stubs/server/make-cert.sh target/stub-cert.p12 changeit
 *   java stubs/server/ContentServer.java stubs/content 80 443 target/stub-cert.p12 changeit
 * Prints "READY" on stdout once both ports listen.
 *
 * A request maps to <contentDir>/<host>/<decoded path>, host taken from the Host header without
 * its port. With a query, "__" and the raw query are appended to the file name, every character
 * outside [A-Za-z0-9._-] of the query replaced by "_":
 *   https://play.google.com/store/apps/details?id=com.example.biblia
 *     -> play.google.com/store/apps/details__id_com.example.biblia
 * GET sends the file, HEAD only its headers; a missing file (or a folder) gives 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

    public static final Map<String, String> TYPES = Map.of(
            "json", "application/json; charset=utf-8",
            "mp3", "audio/mpeg",
            "jpg", "image/jpeg",
            "png", "image/png",
            "webp", "image/webp",
            "html", "text/html; charset=utf-8");

    public static Path root;

    public static void main(final String[] args) throws Exception {
        root = Paths.get(args[0]);
        final char[] password = args[4].toCharArray();

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[3])) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        final HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));

        for (final HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", ContentServer::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("READY");
        System.out.flush();
    }

    public static void serve(final HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);

            String name = exchange.getRequestURI().getPath();
            final String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                name = name + "__" + query.replaceAll("[^A-Za-z0-9._-]", "_");
            }
            Path file;
            try {
                file = root.resolve(host).resolve(name.replaceFirst("^/+", ""));
            } catch (final InvalidPathException e) {
                // Nome que o sistema de arquivos não representa: não existe no conteúdo.
                file = null;
            }
            final boolean head = "HEAD".equals(exchange.getRequestMethod());

            if (host.isEmpty() || file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            final String fileName = file.getFileName().toString();
            final String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            exchange.getResponseHeaders().set("Content-Type",
                    TYPES.getOrDefault(ext, "application/octet-stream"));

            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            final byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}

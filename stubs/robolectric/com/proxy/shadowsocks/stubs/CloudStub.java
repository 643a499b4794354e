package com.proxy.shadowsocks.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the cloud-config and server-list server (it can't be had here): a local server that
 * answers POST /getCloudConfig and /getServerConfig over HTTPS from the JSON files beside this one,
 * 400 when the form has no pkn, 404 for any other path. start() makes its key with the JDK's
 * keytool for the app's fixed hosts and makes the JVM's trust store setting trust it. It points the
 * JVM's HTTPS proxy setting at a local CONNECT tunnel that ends TLS and hands the requests to the
 * loopback HTTP server behind it, so those hosts reach it over HTTPS only.
 */
public class CloudStub {
    static final Path DATA = Paths.get("stubs/robolectric/com/proxy/shadowsocks/stubs");
    private static final String HOSTS = "dns:cloud-primary.example,dns:cloud-fallback.example,dns:server-list.example";
    /** The key store's password: keytool, the trust store setting and the TLS end all use it. */
    private static final String STORE_PASSWORD = "changeit";
    private static Path keys;

    private final HttpServer server;
    private final ServerSocket tunnel;
    private final Thread accept;

    private CloudStub(HttpServer server, ServerSocket tunnel, Thread accept) {
        this.server = server;
        this.tunnel = tunnel;
        this.accept = accept;
    }

    public static CloudStub start() throws Exception {
        if (keys == null) {
            Path file = Files.createTempDirectory("cloud-stub").resolve("keys.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-dname", "CN=cloud-primary.example",
                    "-ext", "SAN=" + HOSTS, "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", STORE_PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            keys = file;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", CloudStub::answer);
        server.start();

        ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    new Thread(() -> relay(client, server.getAddress().getPort())).start();
                }
            } catch (IOException closed) {
                // stop() closed the tunnel
            }
        });
        accept.setDaemon(true);
        accept.start();
        System.setProperty("javax.net.ssl.trustStore", keys.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        return new CloudStub(server, tunnel, accept);
    }

    /** Returns once the tunnel's port is closed: close() alone may return while it still accepts. */
    public void stop() throws IOException, InterruptedException {
        tunnel.close();
        accept.join();
        server.stop(0);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Reads the client's CONNECT request up to its blank line, answers 200, ends the TLS that
     * follows, then pipes both ways between it and the HTTP server. The TLS context is made here,
     * with the security providers the test runs with.
     */
    private static void relay(Socket client, int port) {
        try (Socket plain = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = plain.getInputStream();
            int last4 = 0;
            while (last4 != 0x0D0A0D0A) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last4 = last4 << 8 | b;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream keyFile = Files.newInputStream(keys)) {
                store.load(keyFile, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(store, STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            SSLSocket c = (SSLSocket) tls.getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), true);
            c.setUseClientMode(false);
            in = c.getInputStream();
            Thread back = new Thread(() -> {
                try {
                    upstream.getInputStream().transferTo(c.getOutputStream());
                    c.close();
                } catch (IOException ignored) {
                    // either side closed
                }
            });
            back.start();
            in.transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException | java.security.GeneralSecurityException ignored) {
            // either side closed
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String pkn = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("pkn=")) {
                pkn = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        Path file = DATA.resolve(exchange.getRequestURI().getPath().substring(1) + ".json");
        int status = 200;
        byte[] body;
        if (!"POST".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else if (pkn.isEmpty()) {
            status = 400;
            body = "pkn missing".getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file);
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

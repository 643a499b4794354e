package com.proxy.shadowsocks.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the cloud-config and server-list server (it can't be had here): a local HTTP server
 * that answers POST /getCloudConfig and /getServerConfig from the JSON files beside this one, 400
 * when the form has no pkn, 404 for any other path. start() also points the JVM's HTTP proxy
 * setting at it, so the app's fixed hosts reach it.
 */
public class CloudStub {
    static final Path DATA = Paths.get("stubs/robolectric/com/proxy/shadowsocks/stubs");

    private final HttpServer server;

    private CloudStub(HttpServer server) {
        this.server = server;
    }

    public static CloudStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", CloudStub::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return new CloudStub(server);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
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

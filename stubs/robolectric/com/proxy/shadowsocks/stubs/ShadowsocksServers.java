package com.proxy.shadowsocks.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs Debian's ss-server (through ss-manager) on loopback for every port the app may pick:
 * VpnManager gives the default server a random port from 8200 to 8500, and the stand-in server
 * list names ports in that range. Each port has the password ProxyHelper.buildSsUrl gives it.
 */
public class ShadowsocksServers {
    private final Process manager;
    private final File dir;

    private ShadowsocksServers(Process manager, File dir) {
        this.manager = manager;
        this.dir = dir;
    }

    public static ShadowsocksServers start() throws IOException {
        File dir = new File("target/ss-manager");
        dir.mkdirs();
        StringBuilder ports = new StringBuilder();
        for (int port = 8200; port <= 8500; port++) {
            ports.append(ports.length() == 0 ? "" : ",").append('"').append(port).append("\":\"PASSWORD_PLACEHOLDER").append(port).append('"');
        }
        File config = new File(dir, "config.json");
        Files.write(config.toPath(), ("{\"server\":\"127.0.0.1\",\"method\":\"aes-256-cfb\",\"port_password\":{" + ports + "}}")
                .getBytes(StandardCharsets.UTF_8));
        Process manager = new ProcessBuilder("ss-manager", "-c", config.getPath(), "-D", dir.getPath(),
                "--manager-address", new File(dir, "manager.sock").getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        return new ShadowsocksServers(manager, dir);
    }

    /**
     * One ss-server on 127.0.0.1 at the port, with the password; returns once it accepts. Its ACL
     * (loopback-only.acl beside this file) lets it reach loopback addresses only, so a test never
     * dials an address off this machine.
     */
    public static Process startServer(int port, String password) throws IOException, InterruptedException {
        Process server = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", String.valueOf(port), "-k", password,
                "-m", "aes-256-cfb", "--acl", CloudStub.DATA.resolve("loopback-only.acl").toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        server.destroy();
        throw new IOException("ss-server did not start on port " + port);
    }

    /** Ends ss-manager and the servers it started (each left its pid in a .pid file). */
    public void stop() throws IOException {
        manager.destroy();
        for (File pidFile : dir.listFiles((d, name) -> name.endsWith(".pid"))) {
            ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim()))
                    .ifPresent(ProcessHandle::destroy);
            pidFile.delete();
        }
    }
}

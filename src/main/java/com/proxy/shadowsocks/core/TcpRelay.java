/*
 * Proxies the TCP connections that TunPacketHandler rewrote to reach this relay's local port. The
 * handler records each app source port with its real destination through addSession. For each
 * accepted connection, the relay looks up that entry by the connection's remote port and opens a
 * protected socket to the server. It sends a random IV and the encrypted target header, then runs
 * one Pump per direction. Open sockets are tracked so that close() can tear them all down.
 */
package com.proxy.shadowsocks.core;

import android.net.VpnService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local end of the app connections that TunPacketHandler turns towards it. Each accepted
 * connection is looked up by its source port in the session table, then carried to its real
 * destination through one connection to the Shadowsocks server named by proxyUrl
 * (ss://method:password@host:port), kept out of the tunnel with protect().
 */
public class TcpRelay implements Runnable {
    private final VpnService service;
    private final byte[] key;
    private final InetSocketAddress server;
    private final ServerSocket serverSocket;
    private final Map<Integer, InetSocketAddress> sessions = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Thread acceptThread;

    public TcpRelay(VpnService service, String proxyUrl) throws IOException, GeneralSecurityException {
        this.service = service;
        String account = proxyUrl.substring("ss://".length(), proxyUrl.lastIndexOf('@'));
        String address = proxyUrl.substring(proxyUrl.lastIndexOf('@') + 1);
        key = ShadowsocksCipher.deriveKey(account.substring(account.indexOf(':') + 1));
        server = new InetSocketAddress(address.substring(0, address.lastIndexOf(':')),
                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        // Port 0 lets the system pick a free port, which getPort then reports.
        serverSocket = new ServerSocket(0);
        acceptThread = new Thread(this, "TcpRelay");
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The key is the app's source port, which the relay later sees as the remote port of the
     * accepted socket.
     */
    public void addSession(int appPort, InetAddress destination, int destinationPort) {
        sessions.put(appPort, new InetSocketAddress(destination, destinationPort));
    }

    public InetSocketAddress getSession(int appPort) {
        return sessions.get(appPort);
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket local = serverSocket.accept();
                sockets.add(local);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        relay(local);
                    }
                }, "TcpRelay-" + local.getPort()).start();
            } catch (IOException e) {
                // closed by close()
            }
        }
    }

    private void relay(Socket local) {
        Socket remote = new Socket();
        sockets.add(remote);
        try {
            // local.getPort() is the remote end's port, which is the app's source port kept by
            // TunPacketHandler's rewrite.
            InetSocketAddress destination = sessions.get(local.getPort());
            // When no session is recorded for this port, the finally block closes both sockets.
            if (destination == null) {
                return;
            }
            // Without protect, the connection to the server would be routed back into the tunnel.
            service.protect(remote);
            remote.connect(server, 10000);
            byte[] iv = new byte[ShadowsocksCipher.IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            ShadowsocksCipher encryptor = new ShadowsocksCipher(key, iv, true);
            // target address header: type 1 (IPv4), the address, the port
            byte[] header = new byte[7];
            header[0] = 1;
            // Only the four bytes of an IPv4 address fit here, in bytes 1 to 4.
            System.arraycopy(destination.getAddress().getAddress(), 0, header, 1, 4);
            // Port 443 gives the bytes 0x01 and 0xBB, high byte first.
            header[5] = (byte) (destination.getPort() >> 8);
            header[6] = (byte) destination.getPort();
            // Encrypting the header first advances the cipher state, so the first app bytes
            // continue the same stream.
            encryptor.update(header, 0, header.length);
            OutputStream out = remote.getOutputStream();
            // The IV is sent unencrypted, followed by the encrypted header.
            out.write(iv);
            out.write(header);
            // The upload pump runs on its own thread, while this thread goes on to read the
            // server's IV.
            pump(local.getInputStream(), out, encryptor, remote, null);
            DataInputStream in = new DataInputStream(remote.getInputStream());
            byte[] remoteIv = new byte[ShadowsocksCipher.IV_LENGTH];
            // The server starts its reply with its own 16-byte IV; readFully blocks until all of
            // it arrives, or throws at end of stream.
            in.readFully(remoteIv);
            // Joining the download pump keeps this thread, and the finally cleanup, waiting until
            // the server side ends.
            pump(in, local.getOutputStream(), new ShadowsocksCipher(key, remoteIv, false), local, remote).join();
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            // the connection ends
        } finally {
            closeQuietly(local);
            closeQuietly(remote);
        }
    }

    /**
     * Copies in to out through the cipher. At the end of the app's side the server's side is only
     * half-closed; at the end of the server's side both close.
     */
    private Pump pump(InputStream in, OutputStream out, ShadowsocksCipher cipher, Socket target, Socket other) {
        Pump pump = new Pump(in, out, cipher, target, other);
        pump.start();
        return pump;
    }

    private class Pump extends Thread {
        private final InputStream in;
        private final OutputStream out;
        private final ShadowsocksCipher cipher;
        private final Socket target;
        private final Socket other;

        Pump(InputStream in, OutputStream out, ShadowsocksCipher cipher, Socket target, Socket other) {
            this.in = in;
            this.out = out;
            this.cipher = cipher;
            this.target = target;
            this.other = other;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[16384];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    cipher.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            } catch (IOException | GeneralSecurityException e) {
                // the connection ends
            }
            // other is null only for the upload pump. When the app's side ends, output to the
            // server is only half-closed, so the reply can still come back.
            if (other == null) {
                try {
                    target.shutdownOutput();
                } catch (IOException e) {
                    closeQuietly(target);
                }
            } else {
                closeQuietly(target);
                closeQuietly(other);
            }
        }
    }

    private void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        sockets.remove(socket);
    }

    /** Closes the relay port and every connection it carries. */
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            // the port stays open until the thread blocked in accept() has left it
            acceptThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        // Iterating a ConcurrentHashMap key set tolerates the removals that closeQuietly makes.
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
    }
}

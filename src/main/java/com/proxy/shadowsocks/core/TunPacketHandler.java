/*
 * Rewrites IPv4 packets from the tunnel so that app TCP connections land on the TcpRelay and the
 * replies look as if they came from the real destination. Addresses are swapped in each direction
 * and ports are mapped through the relay's session table. DNS queries are sent on a protected UDP
 * socket from a thread pool, and each answer is built into a new IPv4/UDP packet. Writes to the
 * tunnel are serialised on the stream.
 */
package com.proxy.shadowsocks.core;

import android.net.VpnService;

import com.proxy.shadowsocks.bytes.ByteWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the IPv4 packets the VPN interface reads. TCP from an app is turned towards the relay
 * (from the real destination to the interface's own address at the relay port) and the relay's
 * replies are turned back to the app as if from the real destination. UDP queries to port 53 are
 * forwarded through a protected socket and each answer is written back as a UDP packet. Other
 * UDP, other protocols and IPv6 are dropped.
 */
public class TunPacketHandler {
    public static final String LOCAL_ADDRESS = "10.8.0.2";

    private final VpnService service;
    private final TcpRelay relay;
    private final OutputStream tun;
    private final int localIp;
    private final ExecutorService dnsExecutor = Executors.newCachedThreadPool();

    public TunPacketHandler(VpnService service, TcpRelay relay, OutputStream tun) throws IOException {
        this.service = service;
        this.relay = relay;
        this.tun = tun;
        // The tunnel address as a 32-bit int, compared with each packet's source address field.
        localIp = readInt(InetAddress.getByName(LOCAL_ADDRESS).getAddress(), 0);
    }

    public void handle(byte[] packet, int length) throws IOException {
        // Only IPv4 packets sent from the tunnel address pass: the high nibble of byte 0 is the
        // version, and bytes 12 to 15 hold the source address.
        if ((packet[0] >> 4 & 0xF) != 4 || readInt(packet, 12) != localIp) {
            return;
        }
        // The header length is counted in 32-bit words, so 0x45 gives 5 * 4 = 20 header bytes.
        int ihl = (packet[0] & 0xF) * 4;
        int protocol = packet[9] & 0xFF;
        if (protocol == 6) {
            handleTcp(packet, ihl, length);
        } else if (protocol == 17 && readShort(packet, ihl + 2) == 53) {
            forwardDns(packet, ihl, length);
        }
    }

    private void handleTcp(byte[] packet, int ihl, int length) throws IOException {
        int destination = readInt(packet, 16);
        int sourcePort = readShort(packet, ihl);
        int destinationPort = readShort(packet, ihl + 2);
        // A segment from the relay's port is a reply heading back to the app; any other segment is
        // traffic from the app.
        if (sourcePort == relay.getPort()) {
            InetSocketAddress real = relay.getSession(destinationPort);
            if (real == null) {
                return;
            }
            // The real destination's port is restored as the source port, for example relay port
            // 40000 back to 443.
            ByteWriter.writeShort(packet, ihl, (short) real.getPort());
        } else {
            // Bytes 16 to 19 still hold the app's real destination here, and are recorded before
            // the header is rewritten.
            relay.addSession(sourcePort, InetAddress.getByAddress(copy(packet, 16, 4)), destinationPort);
            ByteWriter.writeShort(packet, ihl + 2, (short) relay.getPort());
        }
        // The old destination becomes the source and the tunnel address becomes the destination,
        // so the packet comes back in addressed to the relay or to the app.
        ByteWriter.writeInt(packet, 12, destination);
        ByteWriter.writeInt(packet, 16, localIp);
        writeChecksums(packet, ihl, length, ihl + 16);
        write(packet, length);
    }

    private void forwardDns(final byte[] packet, final int ihl, final int length) {
        // The UDP payload starts 8 bytes past the IP header. Copies are taken because the caller
        // reuses its buffer for the next read.
        final byte[] query = copy(packet, ihl + 8, length - ihl - 8);
        final byte[] server = copy(packet, 16, 4);
        final int appPort = readShort(packet, ihl);
        dnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    service.protect(socket);
                    socket.setSoTimeout(10000);
                    socket.send(new DatagramPacket(query, query.length, InetAddress.getByAddress(server), 53));
                    DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
                    socket.receive(answer);
                    // 20 bytes of IPv4 header plus 8 of UDP header, so a 100-byte answer gives a
                    // 128-byte packet.
                    int total = 28 + answer.getLength();
                    byte[] reply = new byte[total];
                    reply[0] = 0x45;
                    ByteWriter.writeShort(reply, 2, (short) total);
                    reply[8] = 64;
                    reply[9] = 17;
                    // The answer appears to come from the DNS server the app queried and goes to
                    // the app's original port.
                    System.arraycopy(server, 0, reply, 12, 4);
                    ByteWriter.writeInt(reply, 16, localIp);
                    ByteWriter.writeShort(reply, 20, (short) 53);
                    ByteWriter.writeShort(reply, 22, (short) appPort);
                    ByteWriter.writeShort(reply, 24, (short) (8 + answer.getLength()));
                    System.arraycopy(answer.getData(), 0, reply, 28, answer.getLength());
                    writeChecksums(reply, 20, total, 26);
                    write(reply, total);
                } catch (IOException e) {
                    // no answer: the app asks again
                }
            }
        });
    }

    private void write(byte[] packet, int length) throws IOException {
        synchronized (tun) {
            tun.write(packet, 0, length);
        }
    }

    /** The IPv4 header checksum and the TCP or UDP checksum (at checksumOffset). */
    static void writeChecksums(byte[] packet, int ihl, int length, int checksumOffset) {
        ByteWriter.writeShort(packet, 10, (short) 0);
        ByteWriter.writeShort(packet, 10, (short) checksum(packet, 0, ihl, 0));
        ByteWriter.writeShort(packet, checksumOffset, (short) 0);
        // The pseudo-header sum covers both addresses (8 bytes from offset 12), the protocol and
        // the segment length.
        long pseudo = sum(packet, 12, 8) + (packet[9] & 0xFF) + (length - ihl);
        ByteWriter.writeShort(packet, checksumOffset, (short) checksum(packet, ihl, length - ihl, pseudo));
    }

    static int checksum(byte[] data, int offset, int length, long initial) {
        long sum = initial + sum(data, offset, length);
        // Folds carries into the low 16 bits, for example 0x12345 becomes 0x2346, before the one's
        // complement is taken.
        while (sum >> 16 != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) ~sum & 0xFFFF;
    }

    private static long sum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            // An odd final byte is padded with a zero low byte.
            sum += (data[offset + i] & 0xFF) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
        }
        return sum;
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }

    public void close() {
        dnsExecutor.shutdownNow();
    }
}

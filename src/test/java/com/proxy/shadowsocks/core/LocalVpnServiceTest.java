/*
 * Exercises the VPN service's traffic path with real sockets: a real ss-server process on a free
 * port with the password "secret", a local TCP echo server, and Robolectric shadows that record
 * VpnService.Builder calls and protect calls. TcpRelay listens on its own port, receives each app
 * connection under the app's local port registered with addSession, and carries the bytes through
 * Shadowsocks. TunPacketHandler takes raw IPv4 packets: it turns TCP packets around toward the
 * relay and back, and answers UDP DNS queries by writing a reply packet to its output stream. The
 * last test starts the service and follows the Integer events it posts on EventBus.
 */
package com.proxy.shadowsocks.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.proxy.shadowsocks.AppTestSupport;
import com.proxy.shadowsocks.stubs.ShadowProtectingVpnService;
import com.proxy.shadowsocks.stubs.ShadowVpnBuilder;
import com.proxy.shadowsocks.stubs.ShadowsocksServers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The VPN service's traffic: the relay through a real ss-server, the packet rewriting, DNS, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowProtectingVpnService.class})
public class LocalVpnServiceTest {
    // The app-side address, which is also the single /32 address the last test sees given to the
    // interface.
    private static final byte[] APP = {10, 8, 0, 2};
    // Destinations are loopback so that the relayed traffic reaches the echo and ss servers on
    // this machine.
    private static final byte[] LOOPBACK = {127, 0, 0, 1};

    private Process ssServer;
    private int ssPort;
    private ServerSocket echo;
    private LocalVpnService service;
    // Filled from the EventBus thread and read with a timeout, so the tests can wait for an event
    // posted from another thread.
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();

    @Subscribe
    public void onEvent(Integer event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // Registered before any test starts the service, so events posted during start are not
        // missed.
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(LocalVpnService.class).create().get();
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so that
        // ss-server can bind that port number.
        try (ServerSocket free = new ServerSocket(0)) {
            ssPort = free.getLocalPort();
        }
        ssServer = ShadowsocksServers.startServer(ssPort, "secret");
        echo = new ServerSocket(0);
        // The echo server serves one connection at a time and copies its input back until the
        // client closes it. The loop ends once tearDown closes the socket and accept throws.
        new Thread(() -> {
            while (!echo.isClosed()) {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the static flag is what makes a started service stop, as the last test shows,
        // so no test leaves it running.
        LocalVpnService.isRunning = false;
        ssServer.destroy();
        echo.close();
    }

    // The socket is bound first to learn its local port, and the session is registered under that
    // port before connecting, so the relay already knows the destination when it accepts. The 5 s
    // read timeout turns a stalled relay into a failed test instead of a hang.
    private Socket throughRelay(TcpRelay relay, int destinationPort) throws IOException {
        Socket app = new Socket();
        app.bind(new InetSocketAddress("127.0.0.1", 0));
        relay.addSession(app.getLocalPort(), InetAddress.getByAddress(LOOPBACK), destinationPort);
        app.connect(new InetSocketAddress("127.0.0.1", relay.getPort()));
        app.setSoTimeout(5000);
        return app;
    }

    @Test
    public void bytesGoThroughShadowsocksToTheEchoServerAndBack() throws Exception {
        TcpRelay relay = new TcpRelay(service, "ss://aes-256-cfb:secret@127.0.0.1:" + ssPort);
        try (Socket app = throughRelay(relay, echo.getLocalPort())) {
            // The payload is 40000 bytes of i*7 truncated to a byte (i=37 gives 259, stored as 3),
            // so lost, repeated or reordered chunks change the bytes that come back.
            byte[] sent = new byte[40000];
            for (int i = 0; i < sent.length; i++) {
                sent[i] = (byte) (i * 7);
            }
            app.getOutputStream().write(sent);
            byte[] back = new byte[sent.length];
            // readFully blocks until all 40000 bytes have returned, or throws once the 5 s socket
            // timeout passes.
            new DataInputStream(app.getInputStream()).readFully(back);
            assertArrayEquals(sent, back);
        } finally {
            relay.close();
        }
    }

    // Builds a minimal 40-byte IPv4 plus TCP SYN with no options. Both checksums are left zero, so
    // any valid checksum in the output was computed by the handler.
    private static byte[] tcpPacket(byte[] src, int srcPort, byte[] dst, int dstPort) {
        byte[] packet = new byte[40];
        // 0x45 is IPv4 with a header length of 5 words, that is 20 bytes, which is what the
        // checksum helper's fixed 20 relies on.
        packet[0] = 0x45;
        // Total length 40 fits in the low byte; the high byte stays zero.
        packet[3] = 40;
        packet[8] = 64;
        // Protocol 6 is TCP, and the TTL above is 64.
        packet[9] = 6;
        System.arraycopy(src, 0, packet, 12, 4);
        System.arraycopy(dst, 0, packet, 16, 4);
        // Ports are written big-endian at offsets 20 and 22; for example, 40000 is 0x9C40, giving
        // the bytes 0x9C and 0x40.
        packet[20] = (byte) (srcPort >> 8);
        packet[21] = (byte) srcPort;
        packet[22] = (byte) (dstPort >> 8);
        packet[23] = (byte) dstPort;
        // 0x50 sets the TCP data offset to 5 words, so the TCP header is 20 bytes.
        packet[32] = 0x50;
        packet[33] = 0x02; // SYN
        return packet;
    }

    // A correct ones'-complement checksum, summed over the bytes it covers including itself,
    // yields zero. The IP header covers bytes 0 to 20 alone. The transport part adds a
    // pseudo-header: the four 16-bit halves of the source and destination addresses, the protocol,
    // and the transport length (length - 20, for example 20 for a 40-byte SYN).
    private static void assertValidChecksums(byte[] packet, int length) {
        assertEquals(0, TunPacketHandler.checksum(packet, 0, 20, 0));
        long pseudo = (TunPacketHandler.readShort(packet, 12) + TunPacketHandler.readShort(packet, 14)
                + TunPacketHandler.readShort(packet, 16) + TunPacketHandler.readShort(packet, 18) + packet[9] + length - 20);
        assertEquals(0, TunPacketHandler.checksum(packet, 20, length - 20, pseudo));
    }

    @Test
    public void synAndReplyAreRewrittenBothWays() throws Exception {
        TcpRelay relay = new TcpRelay(service, "ss://aes-256-cfb:secret@127.0.0.1:" + ssPort);
        ByteArrayOutputStream tun = new ByteArrayOutputStream();
        TunPacketHandler handler = new TunPacketHandler(service, relay, tun);

        handler.handle(tcpPacket(APP, 40000, LOOPBACK, 80), 40);
        byte[] out = tun.toByteArray();
        assertEquals("127.0.0.1", InetAddress.getByAddress(java.util.Arrays.copyOfRange(out, 12, 16)).getHostAddress());
        assertEquals("10.8.0.2", InetAddress.getByAddress(java.util.Arrays.copyOfRange(out, 16, 20)).getHostAddress());
        assertEquals(40000, TunPacketHandler.readShort(out, 20));
        assertEquals(relay.getPort(), TunPacketHandler.readShort(out, 22));
        assertValidChecksums(out, 40);

        // The buffer is cleared so that only the second packet is read below.
        tun.reset();
        // This is the relay's reply, from its port to port 40000. The 80 expected as the new
        // source port can only come from what the first call recorded, so the order of the two
        // calls matters.
        handler.handle(tcpPacket(APP, relay.getPort(), LOOPBACK, 40000), 40);
        out = tun.toByteArray();
        assertEquals(80, TunPacketHandler.readShort(out, 20));
        assertEquals(40000, TunPacketHandler.readShort(out, 22));
        assertEquals("10.8.0.2", InetAddress.getByAddress(java.util.Arrays.copyOfRange(out, 16, 20)).getHostAddress());
        assertValidChecksums(out, 40);
        relay.close();
    }

    @Test
    public void dnsQueryIsAnsweredBackIntoTheInterface() throws Exception {
        byte[] dnsServer = {127, 0, 0, 2};
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(dnsServer), 53))) {
            // The DNS server answers once, with "answer:" put in front of the query payload, and
            // sends it to whatever socket address the query came from.
            new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    dns.receive(query);
                    byte[] answer = ("answer:" + new String(query.getData(), 0, query.getLength(), StandardCharsets.US_ASCII))
                            .getBytes(StandardCharsets.US_ASCII);
                    dns.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }).start();
            BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
            TcpRelay relay = new TcpRelay(service, "ss://aes-256-cfb:secret@127.0.0.1:" + ssPort);
            // Each array write is kept as one packet and single-byte writes are dropped, so this
            // test expects the handler to write each reply packet with one array write.
            TunPacketHandler handler = new TunPacketHandler(service, relay, new OutputStream() {
                @Override
                public void write(int b) {
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    written.add(java.util.Arrays.copyOfRange(b, off, off + len));
                }
            });
            // 20 bytes of IP header plus 8 of UDP header plus the 5-byte payload "q-abc"; the UDP
            // length and checksum are left zero.
            byte[] query = new byte[28 + 5];
            query[0] = 0x45;
            query[3] = (byte) query.length;
            // Protocol 17 is UDP.
            query[9] = 17;
            System.arraycopy(APP, 0, query, 12, 4);
            System.arraycopy(dnsServer, 0, query, 16, 4);
            // Source port 50000 is 0xC350; destination port 53 needs only the low byte.
            query[20] = (byte) (50000 >> 8);
            query[21] = (byte) 50000;
            query[23] = 53;
            System.arraycopy("q-abc".getBytes(StandardCharsets.US_ASCII), 0, query, 28, 5);
            handler.handle(query, query.length);

            // The answer arrives from another thread, so the test waits up to 5 s; a null result
            // fails at assertNotNull.
            byte[] reply = written.poll(5, TimeUnit.SECONDS);
            assertNotNull(reply);
            // In the reply, the ports and addresses are swapped back: it comes from the DNS
            // server's address and port 53 to port 50000, carrying the server's bytes unchanged.
            assertEquals(53, TunPacketHandler.readShort(reply, 20));
            assertEquals(50000, TunPacketHandler.readShort(reply, 22));
            assertEquals("127.0.0.2", InetAddress.getByAddress(java.util.Arrays.copyOfRange(reply, 12, 16)).getHostAddress());
            assertEquals("answer:q-abc", new String(reply, 28, reply.length - 28, StandardCharsets.US_ASCII));
            assertValidChecksums(reply, reply.length);
            relay.close();
        }
    }

    @Test
    public void startBuildsThePerAppInterfaceAndClearingIsRunningPosts103AndClosesTheRelay() throws Exception {
        // Static state the service reads on start is set first: the proxy URL, the start request,
        // one selected app and the enabled control.
        LocalVpnService.proxyUrl = "ss://aes-256-cfb:secret@127.0.0.1:" + ssPort;
        LocalVpnService.startRequested = true;
        AppSelectionManager.getInstance(service).selectApp("com.example.browser");
        VpnState.control.setEnabled(true);
        service.onStartCommand(null, 0, 1);
        // The service is expected to post 102 within 5 s after onStartCommand; only then does the
        // test read the relay and the recorded builder calls.
        assertEquals(Integer.valueOf(102), events.poll(5, TimeUnit.SECONDS));
        int relayPort = service.relay.getPort();
        // ShadowVpnBuilder recorded one /32 address, one default route covering all IPv4, and an
        // allowed-apps list holding only the selected package.
        assertEquals(java.util.Arrays.asList("10.8.0.2/32"), ShadowVpnBuilder.addresses);
        assertEquals(java.util.Arrays.asList("0.0.0.0/0"), ShadowVpnBuilder.routes);
        assertEquals(java.util.Arrays.asList("com.example.browser"), ShadowVpnBuilder.allowedApps);

        // Clearing the flag alone is expected to make the service post 103 and close the relay.
        LocalVpnService.isRunning = false;
        assertEquals(Integer.valueOf(103), events.poll(5, TimeUnit.SECONDS));
        // Connecting to the relay's old port must throw; if the connection succeeds, the test
        // fails.
        try (Socket refused = new Socket("127.0.0.1", relayPort)) {
            fail("relay port still open");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), true);
        }
    }
}

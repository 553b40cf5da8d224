/*
 * Tests TcpPack header parsing and TcpClient reads over a real loopback socket, with no Android
 * runtime involved. The first test sends writes that prefix, split and join packs, and expects
 * readPack to return each encoded pack once and in order. The second test checks that one client
 * object can connect again after a refused connect and after a disconnect.
 */
package com.dorvotra.powerapp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class TcpPackFramingTest {
    /**
     * Encodes a pack with only its action set, so the action alone tells packs apart on the
     * reading side.
     */
    private static byte[] pack(String action) {
        TcpPack p = new TcpPack();
        p.setAction(action);
        return p.encode();
    }

    @Test(timeout = 30000)
    public void badHeadersAreDroppedAndPacksAreCutFromSplitAndJoinedReads() throws Exception {
        // Each header differs from a good one in one field. The marker ends in X instead of ], the
        // third field is not a number, or it is negative. Each must give null.
        assertNull(TcpPack.getPackByHeader("[[@#$%]X/1.0/2/"));
        assertNull(TcpPack.getPackByHeader("[[@#$%]]/1.0/2x/"));
        assertNull(TcpPack.getPackByHeader("[[@#$%]]/1.0/-5/"));
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient("127.0.0.1", ss.getLocalPort(), 5000);
            client.connect();
            Socket s = ss.accept();
            Thread server = new Thread(() -> {
                try {
                    byte[] a = pack("a"), b = pack("b"), c = pack("c"), bc = new byte[b.length + c.length];
                    System.arraycopy(b, 0, bc, 0, b.length);
                    System.arraycopy(c, 0, bc, b.length, c.length);
                    // Written in turn with 300 ms pauses so that each chunk tends to arrive as its
                    // own read. The chunks are a bad header with a body, pack a cut after 10
                    // bytes, the rest of a, then b and c in one buffer.
                    byte[][] reads = {"[[@#$%]X/1.0/2/         {}".getBytes("UTF-8"),
                            Arrays.copyOf(a, 10), Arrays.copyOfRange(a, 10, a.length), bc};
                    for (byte[] r : reads) {
                        s.getOutputStream().write(r);
                        Thread.sleep(300);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            server.start();
            try {
                // Pack a coming first proves the bad-header chunk yielded no pack.
                assertEquals("a", client.readPack().getAction());
                assertEquals("b", client.readPack().getAction());
                assertEquals("c", client.readPack().getAction());
            } finally {
                // The writer is joined before the sockets close, so every chunk has been written
                // first.
                server.join();
                client.disconnect();
                s.close();
            }
        }
    }

    @Test(timeout = 30000)
    public void clientConnectsAgainAfterAFailedConnectAndADisconnect() throws Exception {
        int port;
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The port is free once this closes, so the first connect meets a port nothing listens
            // on and must throw a RuntimeException.
            port = ss.getLocalPort();
        }
        TcpClient client = new TcpClient("127.0.0.1", port, 5000);
        try {
            client.connect();
            fail("nothing listens");
        } catch (RuntimeException expected) {
        }
        try (ServerSocket ss = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            // The same client object is reused for both rounds; each round is connect, accept,
            // write one pack, read it back, then disconnect.
            for (String action : new String[] {"first", "again"}) {
                client.connect();
                try (Socket s = ss.accept()) {
                    s.getOutputStream().write(pack(action));
                    assertEquals(action, client.readPack().getAction());
                    client.disconnect();
                }
            }
        }
    }
}

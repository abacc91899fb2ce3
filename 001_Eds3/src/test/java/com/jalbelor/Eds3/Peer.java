package com.jalbelor.Eds3;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Test helper: a UDP peer on 127.0.0.1 that sends a server the byte messages that Eds3Client
 * builds, and reads its answers.
 */
public class Peer implements AutoCloseable {
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final DatagramSocket socket;
    private final int serverPort;

    public Peer(int serverPort) throws Exception {
        this.serverPort = serverPort;
        this.socket = new DatagramSocket(0, LOOPBACK);
        this.socket.setSoTimeout(3000);
    }

    /** A free UDP port on 127.0.0.1. */
    public static int FreePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    /** Points a server at 127.0.0.1 and a free port, then starts it. */
    public static <T extends Eds3Server> T Start(T server) throws Exception {
        server.SetLocalIpAddress("127.0.0.1");
        server.SetPort(FreePort());
        server.Start();
        return server;
    }

    /** The key under which the server keeps this peer. */
    public String Key() {
        return "/127.0.0.1:" + this.socket.getLocalPort();
    }

    public void Send(byte[] data) throws Exception {
        this.socket.send(new DatagramPacket(data, data.length, LOOPBACK, this.serverPort));
    }

    /** The next datagram, or null when none comes within the timeout. */
    public byte[] Receive(int timeoutMs) throws Exception {
        byte[] buf = new byte[Eds3Server.DEFAULT_OUT_BUFFER];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        this.socket.setSoTimeout(timeoutMs);
        try {
            this.socket.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(buf, p.getLength());
    }

    public byte[] Receive() throws Exception {
        return this.Receive(3000);
    }

    /** Asks for the seed until the just-started server answers; returns the answer. */
    public byte[] RequestSeed() throws Exception {
        for (int i = 0; i < 10; i++) {
            this.Send(Request(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_DUNGEN_SEED, System.currentTimeMillis()));
            byte[] in = this.Receive(500);
            if (in != null) {
                return in;
            }
        }
        throw new AssertionError("The server never answered the seed request.");
    }

    /** Seed, then spawn id; returns the spawn id. */
    public int Join() throws Exception {
        this.RequestSeed();
        this.Send(Request(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_SPAWN_ID, System.currentTimeMillis()));
        return Converter.toInt(Arrays.copyOfRange(this.Receive(), 5, 9));
    }

    /** Seed, spawn id and drop requests: id, version, sent-on time. */
    public static byte[] Request(Eds3Server.Eds3ServerMode mode, long sentOn) {
        return Concat(new byte[] { (byte) mode.ordinal() }, "0101".getBytes(), Converter.toByte(sentOn));
    }

    public static byte[] PublishL1(int spawnId, byte[] objs) {
        return Concat(Request(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L1, System.currentTimeMillis()),
                Converter.toByte(spawnId), Converter.toByte(objs.length), objs);
    }

    public static byte[] PublishL2(int spawnId, byte[] objs) {
        return Concat(Request(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L2, System.currentTimeMillis()),
                Converter.toByte(spawnId), Converter.toByte(0L), Converter.toByte(0L), Converter.toByte(0L),
                Converter.toByte(objs.length), objs);
    }

    public static byte[] Concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) {
            len += p.length;
        }
        byte[] ret = new byte[len];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, ret, off, p.length);
            off += p.length;
        }
        return ret;
    }

    @Override
    public void close() {
        this.socket.close();
    }
}

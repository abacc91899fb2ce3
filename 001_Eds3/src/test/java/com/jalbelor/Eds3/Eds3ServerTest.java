/*
 * Drives Eds3Server and its Bhw subclass over raw UDP through Peer, checking the join handshake,
 * relaying between players, trimming to the packet size, console commands, config parsing and the
 * debug file. Peer builds the byte messages by hand. Frame parses a relay frame: a mode byte, a
 * 4-byte version "0101", an 8-byte time, a 4-byte spawn id, a space-padded IP in L2 frames only,
 * then a 4-byte length and the records. Objects tags every record with a spawn id, so a test can
 * tell whose objects arrived. The config and debug files under Eds3Server/ are deleted after each
 * test.
 */
package com.jalbelor.Eds3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbelor.Eds3.Eds3Client.Eds3ClientMode;
import com.jalbelor.Eds3.Eds3Server.Eds3ServerMode;
import com.jalbelor.Eds3.bhw.Eds3ServerBhw;
import com.jalbelor.Eds3.unity.GameObjectManagerDefault;
import com.jalbelor.Eds3.unity.GameObjectWrapper;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class Eds3ServerTest {
    private static final File CONFIG = new File("Eds3Server", "config.txt");
    private static final File DEBUG = new File("Eds3Server", "debug.txt");

    /**
     * Without this cleanup, a config file written by one test would be read by the next Eds3Server
     * constructed.
     */
    @AfterEach
    public void RemoveFiles() {
        CONFIG.delete();
        DEBUG.delete();
    }

    /** A manager whose player record and network objects carry the given spawn id. */
    static GameObjectManagerDefault Objects(int spawnId, int count) {
        GameObjectManagerDefault m = new GameObjectManagerDefault();
        m.SetPlayerChar(new GameObjectWrapperDefault(true, spawnId, true));
        for (int i = 0; i < count; i++) {
            GameObjectWrapperDefault g = new GameObjectWrapperDefault(true, spawnId);
            // X and VelZ vary with the spawn id and the index, so any mix-up between records shows
            // up when they are compared.
            g.SetX(spawnId * 100 + i);
            g.SetVelZ(i + 0.5f);
            m.AddGameObject(g, true);
        }
        return m;
    }

    /**
     * The two-byte set-mode command: the server mode's ordinal, then the client mode's ordinal.
     */
    static byte[] SetMode(Eds3ClientMode mode) {
        return new byte[] { (byte) Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal(), (byte) mode.ordinal() };
    }

    /**
     * Passes only if the relayed records rebuild the same network object ids, equal objects and an
     * equal player record.
     */
    static void AssertSameObjects(GameObjectManagerDefault sent, byte[] records) {
        GameObjectManagerDefault got = new GameObjectManagerDefault();
        got.DeserializeNetworkGameObjects(records);
        assertEquals(sent.GetNetworkGameObjects().keySet(), got.GetNetworkGameObjects().keySet());
        assertTrue(got.NetworkGameObjectsEquals(sent));
        assertTrue(sent.GetPlayerChar().Equals(got.GetPlayerChar()));
    }

    /** Reads one relay frame's header, checks it and returns its records. */
    static byte[] Frame(ByteBuffer f, Eds3ServerMode mode, int spawnId, String ip) {
        assertEquals(mode.ordinal(), f.get());
        byte[] version = new byte[4];
        f.get(version);
        assertEquals("0101", new String(version, StandardCharsets.US_ASCII));
        // The sent-on time is skipped, not checked.
        f.getLong();
        assertEquals(spawnId, f.getInt());
        // L1 frames carry no IP, so callers pass null for them.
        if (ip != null) {
            byte[] bIp = new byte[Eds3Server.IP_SER_LENGTH];
            f.get(bIp);
            // %-Ns pads the key on the right with spaces to IP_SER_LENGTH characters.
            assertEquals(String.format("%-" + Eds3Server.IP_SER_LENGTH + "s", ip), new String(bIp, StandardCharsets.US_ASCII));
        }
        // The length field sizes the record array. The callers' later check that nothing remains
        // shows the frame held exactly this one block.
        byte[] records = new byte[f.getInt()];
        f.get(records);
        return records;
    }

    /** Two players publish; each gets the other's records, in L2 and then in L1. */
    static void AssertRelays(Eds3Server server) throws Exception {
        try (Peer a = new Peer(server.GetPort()); Peer b = new Peer(server.GetPort())) {
            int aId = a.Join();
            int bId = b.Join();
            GameObjectManagerDefault aObjs = Objects(aId, 3);
            GameObjectManagerDefault bObjs = Objects(bId, 2);

            // b has published nothing yet, so a's publication gets only WAITING.
            a.Send(Peer.PublishL2(aId, aObjs.SerializeNetworkGameObjects()));
            assertArrayEquals(SetMode(Eds3ClientMode.WAITING), a.Receive());

            // b's publication is answered with a's stored records, which carry a's key, and then
            // WAITING.
            b.Send(Peer.PublishL2(bId, bObjs.SerializeNetworkGameObjects()));
            ByteBuffer frame = ByteBuffer.wrap(b.Receive());
            AssertSameObjects(aObjs, Frame(frame, Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2, aId, a.Key()));
            assertFalse(frame.hasRemaining());
            assertArrayEquals(SetMode(Eds3ClientMode.WAITING), b.Receive());

            // a switches to L1 and gets b's stored records in an L1 frame, which has no IP field.
            a.Send(Peer.PublishL1(aId, Objects(aId, 1).SerializeNetworkGameObjects()));
            frame = ByteBuffer.wrap(a.Receive());
            AssertSameObjects(bObjs, Frame(frame, Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L1, bId, null));
            assertFalse(frame.hasRemaining());
            assertArrayEquals(SetMode(Eds3ClientMode.WAITING), a.Receive());
        }
    }

    @Test
    public void JoinHandsOutTheSeedAndSpawnIdsAndReusesADroppedOne() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        try (Peer a = new Peer(server.GetPort()); Peer b = new Peer(server.GetPort()); Peer c = new Peer(server.GetPort())) {
            // The seed reply carries its int at bytes 5 to 8, after the mode byte and four more
            // bytes.
            byte[] seed = a.RequestSeed();
            assertEquals(Eds3ServerMode.SERVER_SEND_REQUESTED_DUNGEN_SEED.ordinal(), seed[0]);
            GameRoom room = server.GetPlayers().get(a.Key());
            assertEquals(room.dunGenSeed, Converter.toInt(Arrays.copyOfRange(seed, 5, 9)));

            a.Send(Peer.Request(Eds3ServerMode.SERVER_RECEIVE_REQUEST_SPAWN_ID, System.currentTimeMillis()));
            byte[] spawn = a.Receive();
            assertEquals(Eds3ServerMode.SERVER_SEND_REQUESTED_SPAWN_ID.ordinal(), spawn[0]);
            // The first player to join gets spawn id 1 and the second gets 2, both in the same
            // room.
            assertEquals(1, Converter.toInt(Arrays.copyOfRange(spawn, 5, 9)));
            assertEquals(2, b.Join());
            assertSame(room, server.GetPlayers().get(b.Key()));

            a.Send(Peer.Request(Eds3ServerMode.SERVER_RECEIVE_REQUEST_DROP_CLIENT, System.currentTimeMillis()));
            byte[] drop = a.Receive();
            assertEquals(Eds3ServerMode.SERVER_SEND_REQUESTED_DROP_CLIENT.ordinal(), drop[0]);
            // The drop reply holds 2 here, and 0 below for a peer the server no longer knows. The
            // dropped peer leaves both the server map and the room.
            assertEquals(2, Converter.toInt(Arrays.copyOfRange(drop, 5, 9)));
            assertFalse(server.GetPlayers().containsKey(a.Key()));
            assertFalse(room.players.containsKey(a.Key()));

            // A dropped player is no longer known: no spawn id, and a second drop finds nothing.
            a.Send(Peer.Request(Eds3ServerMode.SERVER_RECEIVE_REQUEST_SPAWN_ID, System.currentTimeMillis()));
            assertEquals(Eds3Server.SPAWN_ID_ERROR, Converter.toInt(Arrays.copyOfRange(a.Receive(), 5, 9)));
            a.Send(Peer.Request(Eds3ServerMode.SERVER_RECEIVE_REQUEST_DROP_CLIENT, System.currentTimeMillis()));
            assertEquals(0, Converter.toInt(Arrays.copyOfRange(a.Receive(), 5, 9)));

            // c receives 1, the id that a freed, not 3.
            assertEquals(1, c.Join());
        } finally {
            server.Stop();
        }
    }

    @Test
    public void RelaysEachPlayersObjectsToTheOthers() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        try (Peer stranger = new Peer(server.GetPort())) {
            AssertRelays(server);

            // A publication from a peer that never joined is told to drop.
            stranger.Send(Peer.PublishL2(7, new byte[0]));
            // A peer that never joined gets a set-mode command telling it to drop.
            assertArrayEquals(SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT), stranger.Receive());
        } finally {
            server.Stop();
        }
    }

    @Test
    public void PublicationsKeepOnlyTheObjectsThatThePacketsHold() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        try (Peer a = new Peer(server.GetPort()); Peer b = new Peer(server.GetPort())) {
            int aId = a.Join();
            int bId = b.Join();
            GameRoom room = server.GetPlayers().get(a.Key());

            // A length that claims two records where the packet carries one stores nothing.
            byte[] one = Objects(aId, 0).SerializeNetworkGameObjects();
            byte[] claim = Peer.PublishL1(aId, one);
            // Offset 17 is 1 mode byte + 4 version bytes + 8 time bytes + 4 spawn-id bytes. The
            // length there is replaced with twice the real one.
            System.arraycopy(Converter.toByte(2 * one.length), 0, claim, 17, 4);
            a.Send(claim);
            // Drains every answer until 500 ms pass with none, so later receives start clean.
            while (a.Receive(500) != null) {
            }
            assertEquals(0, room.players.get(a.Key()).objPublish.length);

            // b's 139 records took 15 s to arrive, so b is inactive and its removal record is
            // appended to them at each publication: they no longer fit one packet beside the
            // frame's header, and the frame keeps the 139 that do.
            GameObjectManagerDefault bObjs = Objects(bId, 138);
            byte[] late = Peer.PublishL2(bId, bObjs.SerializeNetworkGameObjects());
            // Offset 5 follows the mode byte and the version. The sent-on time there is moved 15 s
            // into the past.
            System.arraycopy(Converter.toByte(System.currentTimeMillis() - 15000), 0, late, 5, 8);
            b.Send(late);
            while (b.Receive(500) != null) {
            }
            // a's publication makes the server relay b's stored records to a.
            a.Send(Peer.PublishL2(aId, one));
            ByteBuffer frame = ByteBuffer.wrap(a.Receive());
            AssertSameObjects(bObjs, Frame(frame, Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2, bId, b.Key()));
            assertFalse(frame.hasRemaining());
            assertArrayEquals(SetMode(Eds3ClientMode.WAITING), a.Receive());
        } finally {
            server.Stop();
        }
    }

    @Test
    public void BhwServerRelaysEachPlayersObjectsToTheOthers() throws Exception {
        Eds3ServerBhw server = Peer.Start(new Eds3ServerBhw());
        try {
            AssertRelays(server);
        } finally {
            server.Stop();
        }
    }

    @Test
    public void PlayersPublishingTogetherNeverGetTheirOwnRecords() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        try (Peer a = new Peer(server.GetPort()); Peer b = new Peer(server.GetPort())) {
            Peer[] peers = { a, b };
            int[] ids = { a.Join(), b.Join() };
            int[] framesFromOther = new int[2];

            // Over 40 rounds both peers publish before either reads, so their publications reach
            // the server close together.
            for (int round = 0; round < 40; round++) {
                for (int i = 0; i < 2; i++) {
                    peers[i].Send(Peer.PublishL2(ids[i], Objects(ids[i], 6).SerializeNetworkGameObjects()));
                }
                for (int i = 0; i < 2; i++) {
                    // Reads relay frames until the set-mode command that ends this peer's answers.
                    // There may be none before it.
                    for (byte[] in = peers[i].Receive(); in[0] != Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal(); in = peers[i].Receive()) {
                        GameObjectManagerDefault got = new GameObjectManagerDefault();
                        got.DeserializeNetworkGameObjects(Frame(ByteBuffer.wrap(in), Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2, ids[1 - i], peers[1 - i].Key()));
                        Set<Integer> owners = new HashSet<>();
                        owners.add(got.GetPlayerChar().GetPlayerId());
                        for (GameObjectWrapper g : got.GetNetworkGameObjects().values()) {
                            owners.add(g.GetPlayerId());
                        }
                        // Every owner, the player record included, must be the other peer's spawn
                        // id.
                        assertEquals(Set.of(ids[1 - i]), owners, "round " + round);
                        framesFromOther[i]++;
                    }
                }
            }
            // Each peer received at least one frame from the other over all the rounds.
            assertTrue(framesFromOther[0] > 0 && framesFromOther[1] > 0);
        } finally {
            server.Stop();
        }
    }

    /**
     * Clears the captured output, runs the command and returns what it printed. This works only
     * while System.out points at the buffer.
     */
    private static String Cmd(Eds3Server server, ByteArrayOutputStream out, String cmd) {
        out.reset();
        server.ProcessCmd(cmd);
        return out.toString();
    }

    @Test
    public void ConsoleCommandsListAndStopDropsPublishers() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        server.SetDebugOn(true);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Peer a = new Peer(server.GetPort()); Peer b = new Peer(server.GetPort())) {
            int aId = a.Join();
            // b's message took 2 s to arrive, so b lags behind the room.
            b.Send(Peer.Request(Eds3ServerMode.SERVER_RECEIVE_REQUEST_DUNGEN_SEED, System.currentTimeMillis() - 2000));
            b.Receive();
            // Output is captured only after the joins, so it holds just the command output.
            System.setOut(new PrintStream(out, true));

            assertTrue(Cmd(server, out, "help").contains("listlagplayers-[game room index]"));
            // Every request so far had one answer: at least a's seed and spawn id and b's seed.
            Matcher stats = Pattern.compile("TotalNetworkMsgsIn: (\\d+).*TotalNetworkMsgsOut: (\\d+)", Pattern.DOTALL).matcher(Cmd(server, out, "netstats"));
            assertTrue(stats.find() && Integer.parseInt(stats.group(1)) >= 3);
            // The in and out counts must be equal, one answer per request.
            assertEquals(stats.group(1), stats.group(2));
            String rooms = Cmd(server, out, "listrooms");
            assertTrue(rooms.contains("Scanning 1 rooms...") && rooms.contains("PlayerCount: 2"));
            String players = Cmd(server, out, "listplayers-0");
            assertTrue(players.contains("PlayerIdx: 2") && players.contains("IP: " + a.Key()) && players.contains("IP: " + b.Key()));
            String lagging = Cmd(server, out, "listlagplayers-0");
            assertTrue(lagging.contains("LagPlayerIdx: 1") && lagging.contains("IP: " + b.Key()));
            assertFalse(lagging.contains("LagPlayerIdx: 2") || lagging.contains(a.Key()));
            // Without a room index, the command prints that no room was given.
            assertTrue(Cmd(server, out, "listplayers").contains("No room specified..."));
            // The only room is room 0: room 1 lists nobody, and the console goes on.
            assertFalse(Cmd(server, out, "listplayers-1").contains("PlayerIdx"));
            assertFalse(Cmd(server, out, "listlagplayers-1").contains("LagPlayerIdx"));
            assertTrue(Cmd(server, out, "listplayers-0").contains("PlayerIdx: 2"));

            // Stop runs on its own thread. The 500 ms pause lets it begin before a publishes, and
            // a's publication during the stop is answered with a drop command.
            Thread stopper = new Thread(server::Stop);
            stopper.start();
            Thread.sleep(500);
            a.Send(Peer.PublishL2(aId, Objects(aId, 1).SerializeNetworkGameObjects()));
            assertArrayEquals(SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT), a.Receive());
            stopper.join();

            a.Send(Peer.Request(Eds3ServerMode.SERVER_RECEIVE_REQUEST_DUNGEN_SEED, System.currentTimeMillis()));
            // Once stopped, the server sends no answer within 500 ms.
            assertNull(a.Receive(500));
        } finally {
            System.setOut(stdout);
            server.Stop();
        }
    }

    private static void WriteConfig(String... lines) throws Exception {
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), Arrays.asList(lines));
    }

    @Test
    public void ConfigFileIsReadAndUnparsableValuesFallBack() throws Exception {
        // The constructor reads the file, so no Start is needed.
        WriteConfig("port=40123", "debug=1", "local_ip_address=127.100.100.100");
        Eds3Server server = new Eds3Server();
        assertEquals(40123, server.GetPort());
        assertTrue(server.GetDebugOn());
        assertEquals("127.100.100.100", server.GetLocalIpAddress());

        // Values that cannot be parsed fall back to the defaults, and debug=0 turns debugging off.
        WriteConfig("port=forty", "debug=0", "local_ip_address=not-an-address");
        server = new Eds3Server();
        assertEquals(Eds3Server.DEFAULT_PORT, server.GetPort());
        assertFalse(server.GetDebugOn());
        assertEquals(Eds3Server.DEFAULT_LOCAL_IP_ADDRESS, server.GetLocalIpAddress());
    }

    @Test
    public void StopLeavesTheLoggedLinesInTheDebugFile() throws Exception {
        // The file is deleted up front as well, so only this run's lines are checked.
        DEBUG.delete();
        // The config is written before construction, so debugging is on for this server.
        WriteConfig("debug=1");
        Eds3Server server = Peer.Start(new Eds3Server());
        server.ProcessCmd("netstats");
        server.Stop();

        // The file is read only after Stop, when the test expects the logged lines to be in it.
        String log = new String(Files.readAllBytes(DEBUG.toPath()));
        assertTrue(log.contains("Idx: 0 Eds3Mode Value: 0"));
        assertTrue(log.contains("TotalNetworkMsgsOut: 0"));
    }
}

/*
 * Runs real Eds3Client instances against an Eds3Server started on a free loopback port, and checks
 * joining, the exchange of objects, the trimming of oversized publications and shutdown. Each test
 * changes static client switches (MOCK_MODE_ON, OBJ_SER_MODE, CONSOLIDATE_LOGS_ON, NOT_UNITY) and
 * sets them back in a finally block, because these statics are shared by every client in the JVM.
 * Waits poll a condition through Await instead of sleeping a fixed time. Every test stops its
 * server at the end.
 */
package com.jalbelor.Eds3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbelor.Eds3.mock.MockGenDungeon;
import com.jalbelor.Eds3.unity.GameObjectManager;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

public class Eds3ClientTest {

    /**
     * Polls the condition every 50 ms until it holds and throws an AssertionError naming what was
     * awaited once the deadline has passed. The deadline is checked only after a false poll, so a
     * condition that already holds returns at once. The 1000L keeps the multiplication in long
     * arithmetic.
     */
    private static void Await(BooleanSupplier condition, int seconds, String what) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The ids a manager owns are its network objects plus its player character. The first test
     * checks these ids against what the other client must receive, and what this client must never
     * get back.
     */
    private static Set<Integer> OwnIds(GameObjectManager m) {
        Set<Integer> ids = new HashSet<>(m.GetNetworkGameObjects().keySet());
        ids.add(m.GetPlayerChar().GetId());
        return ids;
    }

    @Test
    public void GameClientsJoinExchangeObjectsAndStopSafely() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        // The clients here go over the network. The finally block turns mock mode back on.
        Eds3Client.MOCK_MODE_ON = false;
        try {
            // Two different object counts, 7 and 4, so each client expects a different set of
            // foreign ids.
            ExampleGame[] games = { new ExampleGame(7), new ExampleGame(4) };
            Eds3Client[] clients = new Eds3Client[2];
            for (int i = 0; i < 2; i++) {
                clients[i] = new Eds3Client("127.0.0.1", server.GetPort(), "ExampleGame", games[i], games[i]);
                clients[i].Start();
            }
            for (int i = 0; i < 2; i++) {
                GameObjectManager mine = games[i].GetGameObjectManager();
                Set<Integer> others = OwnIds(games[1 - i].GetGameObjectManager());
                // Within 20 s, each client's incoming objects must include every id the other
                // client owns.
                Await(() -> mine.GetInNetworkGameObjects().keySet().containsAll(others), 20, "the other client's objects");
                // None of a client's own ids may appear among its incoming objects.
                assertTrue(mine.GetInNetworkGameObjects().keySet().stream().noneMatch(OwnIds(mine)::contains));
            }

            // Both clients share one room. The spawn ids are 1 and 2 in either order, because the
            // two clients start at nearly the same time.
            GameRoom room = server.GetPlayers().values().iterator().next();
            assertEquals(2, room.players.size());
            assertEquals(Set.of(1, 2), Set.of(clients[0].GetSpawnId(), clients[1].GetSpawnId()));
            for (Eds3Client cli : clients) {
                assertEquals(room.dunGenSeed, cli.GetDunGenSeed());
                // SafeStop leads to HandleSafeStopComplete, which releases the game's latch
                // awaited below.
                cli.SafeStop();
            }
            for (ExampleGame game : games) {
                assertTrue(game.stopped.await(10, TimeUnit.SECONDS));
            }
            // After both clients have stopped, the server must know no players.
            Await(() -> server.GetPlayers().isEmpty(), 5, "the players to leave the server");
        } finally {
            Eds3Client.MOCK_MODE_ON = true;
            server.Stop();
        }
    }

    @Test
    public void AnOversizedPublicationDropsWholeObjectsUntilItFitsThePacket() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        Eds3Client.MOCK_MODE_ON = false;
        try {
            // One pass per serialization mode. Each pass uses a fresh game and client and waits
            // for the player to leave before the next pass starts.
            for (Eds3Client.Eds3ClientObjSerMode mode : Eds3Client.Eds3ClientObjSerMode.values()) {
                Eds3Client.OBJ_SER_MODE = mode;
                // 150 objects are more than one incoming packet holds, so the publication has to
                // be cut down.
                ExampleGame game = new ExampleGame(150);
                Eds3Client cli = new Eds3Client("127.0.0.1", server.GetPort(), "ExampleGame", game, game);
                cli.Start();
                // A one-element array lets the lambda hand out the player whose stored publication
                // is checked.
                Player[] player = new Player[1];
                Await(() -> server.GetPlayers().values().stream().flatMap(r -> r.players.values().stream())
                        .anyMatch(p -> (player[0] = p).objPublish != null), 20, "a publication");

                // The header is 21 bytes in L1 and 45 in L2; as many whole records as fit the rest.
                int space = Eds3Server.DEFAULT_IN_BUFFER - (mode == Eds3Client.Eds3ClientObjSerMode.L1 ? 21 : 45);
                // Only whole records are kept: the space left after the header, integer-divided by
                // the record length and multiplied back, drops any partial record.
                assertEquals(space / GameObjectWrapperDefault.TOTAL_LENGTH * GameObjectWrapperDefault.TOTAL_LENGTH, player[0].objPublish.length);
                cli.SafeStop();
                assertTrue(game.stopped.await(10, TimeUnit.SECONDS));
                Await(() -> server.GetPlayers().isEmpty(), 5, "the player to leave the server");
            }
        } finally {
            // Both switches go back to L2 and mock mode.
            Eds3Client.OBJ_SER_MODE = Eds3Client.Eds3ClientObjSerMode.L2;
            Eds3Client.MOCK_MODE_ON = true;
            server.Stop();
        }
    }

    @Test
    public void MockClientPublishesReportsAndClosesSafely() throws Exception {
        Eds3Server server = Peer.Start(new Eds3Server());
        // The two statics are saved so the finally block can restore them.
        boolean consolidate = Eds3Client.CONSOLIDATE_LOGS_ON;
        boolean notUnity = Eds3Client.NOT_UNITY;
        StringBuffer log = new StringBuffer();
        try {
            // As Eds3RunApp's client mode makes it, with its lines caught here.
            Eds3Client.CONSOLIDATE_LOGS_ON = false;
            Eds3Client cli = new Eds3Client("127.0.0.1", server.GetPort());
            Eds3Client.NOT_UNITY = true;
            // Errors and normal lines go into one buffer. StringBuffer is synchronized, so client
            // threads can append while the test thread searches it.
            cli.SetHandleDebugOut(new HandleDebugOut() {
                @Override
                public void wrErr(String s) {
                    log.append(s).append('\n');
                }

                @Override
                public void wr(String s) {
                    log.append(s).append('\n');
                }
            });
            cli.Start();
            // The mode name appearing in the log marks the first L2 publication.
            Await(() -> log.indexOf("EnterMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2") >= 0, 60, "the first publication");
            assertEquals(1, server.GetPlayers().size());

            // The log is cleared so the match below can only come from the netstats output.
            log.setLength(0);
            cli.ProcessCmd("netstats");
            Matcher out = Pattern.compile(": TotalNetworkMsgsOut: (\\d+)").matcher(log);
            // The test expects ProcessCmd to have written its output by the time it returns. At
            // least three messages have gone out by then.
            assertTrue(out.find() && Integer.parseInt(out.group(1)) >= 3, log.toString());

            // safeclose must make the client leave the server and then report that it is shutting
            // down.
            cli.ProcessCmd("safeclose");
            Await(() -> server.GetPlayers().isEmpty(), 30, "the mock client to leave the server");
            Await(cli::IsShuttingDown, 5, "the mock client to stop");
        } finally {
            Eds3Client.CONSOLIDATE_LOGS_ON = consolidate;
            Eds3Client.NOT_UNITY = notUnity;
            MockGenDungeon.SLEEP = false;
            server.Stop();
        }
    }
}

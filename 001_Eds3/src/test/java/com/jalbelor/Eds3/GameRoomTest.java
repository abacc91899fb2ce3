/*
 * Exercises GameRoom's bookkeeping with no network. Join builds a Player with one logged message
 * time and registers it both in the room and in the server's player map under the same ip key.
 * Update runs the room's stats pass and then its lag and inactivity pass. The tests push players
 * across thresholds by backdating lastCommTimeMs or by logging more message stats.
 */
package com.jalbelor.Eds3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class GameRoomTest {

    private static Player Join(GameRoom room, String ip, long transportMs) {
        Player p = new Player(ip);
        p.spawnId = room.GetSpawnId();
        // A message sent at 1000 and received at 1000 + transportMs, so it took transportMs ms.
        p.LogMsgStats(new MsgStats(1000, 1000 + transportMs));
        p.lastCommTimeMs = System.currentTimeMillis();
        room.players.put(ip, p);
        room.eds3server.GetPlayers().put(ip, room);
        return p;
    }

    private static void Update(GameRoom room) {
        room.UpdateGameRoomStats();
        room.UpdateLaggedInactivePlayers();
    }

    @Test
    public void SilentPlayerIsMarkedInactiveThenDroppedAndItsSpawnIdFreed() {
        GameRoom room = new GameRoom();
        room.eds3server = new Eds3Server();
        Player quiet = Join(room, "/127.0.0.1:1", 10);
        Join(room, "/127.0.0.1:2", 10);
        long threshold = GameRoom.PLAYER_THRESHOLD_INACTIVE_COMM_MS;

        // Just past the threshold, the player is marked inactive but is still known to the server.
        quiet.lastCommTimeMs = System.currentTimeMillis() - threshold - 1000;
        Update(room);
        assertTrue(quiet.isInactive);
        assertTrue(room.inactivePlayers.contains(quiet));
        assertTrue(room.eds3server.GetPlayers().containsKey(quiet.ip));

        // Past twice the threshold, the next pass drops it and frees its spawn id.
        quiet.lastCommTimeMs = System.currentTimeMillis() - 2 * threshold - 1000;
        Update(room);
        assertFalse(room.inactivePlayers.contains(quiet));
        assertFalse(room.eds3server.GetPlayers().containsKey(quiet.ip));
        // The next spawn id handed out is the dropped player's freed id, 1. The call after that
        // gives 3, since 2 is still held.
        assertEquals(quiet.spawnId, room.GetSpawnId());
        assertEquals(3, room.GetSpawnId());
    }

    @Test
    public void SlowPlayerIsListedAsLaggingOrInactiveUntilItKeepsPaceAgain() {
        GameRoom room = new GameRoom();
        room.eds3server = new Eds3Server();
        Player fast = Join(room, "/127.0.0.1:1", 40);
        Player slow = Join(room, "/127.0.0.1:2", 100);

        // The room's average is 70 ms: 100 ms is 43 % above it, past the 25 % threshold.
        Update(room);
        assertEquals(70.0, room.msgAvgTimeMs, 0.001);
        assertTrue(slow.isLagging);
        assertFalse(fast.isLagging);
        assertEquals(1, room.lagPlayers.size());
        assertTrue(room.lagPlayers.contains(slow));

        // Three more messages at 40 ms bring it to 55 ms against the room's 52 ms: off the lag list.
        for (int i = 0; i < 3; i++) {
            slow.LogMsgStats(new MsgStats(1000, 1040));
        }
        Update(room);
        assertFalse(slow.isLagging);
        assertTrue(room.lagPlayers.isEmpty());

        // Silent past the threshold: the player moves from the lag list to the inactive list.
        slow.lastCommTimeMs = System.currentTimeMillis() - GameRoom.PLAYER_THRESHOLD_INACTIVE_COMM_MS - 1000;
        Update(room);
        assertFalse(room.lagPlayers.contains(slow));
        assertTrue(room.inactivePlayers.contains(slow));

        // It speaks again at the room's pace: off the inactive list.
        slow.lastCommTimeMs = System.currentTimeMillis();
        Update(room);
        assertFalse(slow.isInactive);
        assertTrue(room.inactivePlayers.isEmpty());
    }
}

package com.jalbelor.Eds3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class GameRoomTest {

    private static Player Join(GameRoom room, String ip, long transportMs) {
        Player p = new Player(ip);
        p.spawnId = room.GetSpawnId();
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
        assertEquals(quiet.spawnId, room.GetSpawnId());
        assertEquals(3, room.GetSpawnId());
    }

    @Test
    public void SlowPlayerIsListedAsLaggingUntilItFallsSilent() {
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

        slow.lastCommTimeMs = System.currentTimeMillis() - GameRoom.PLAYER_THRESHOLD_INACTIVE_COMM_MS - 1000;
        Update(room);
        assertFalse(room.lagPlayers.contains(slow));
        assertTrue(room.inactivePlayers.contains(slow));
    }
}

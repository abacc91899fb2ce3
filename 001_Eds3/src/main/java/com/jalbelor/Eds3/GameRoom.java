/*
 * Holds one game room's players, mode, spawn-id pool and message-timing statistics, and classifies
 * players as lagging or inactive. UpdateGameRoomStats sums the per-player totals kept on Player
 * into a room average. UpdateLaggedInactivePlayers then compares each player with that average and
 * with the time since their last communication, keeping the players' flags in step with lagPlayers
 * and inactivePlayers. Dropping a long-silent player puts its spawn id into freeSpawns, which
 * GetSpawnId empties before minting new ids.
 */
package com.jalbelor.Eds3;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameRoom {
	public enum GameRoomMode {
		NO_STATE,
		IN_LOBBY,
		IN_GAME,
		STARTING_GAME,
		STOPPING_GAME,
		SPECIAL_1,
		SPECIAL_2,
		SPECIAL_3,
		SPECIAL_4,
		SPECIAL_5,
		SPECIAL_6,
		SPECIAL_7,
		SPECIAL_8,
		SPECIAL_9,
		SPECIAL_10,
		SERVER_SHUTTING_DOWN
	};
	
	/*
	Lag: (playerAvgMs - roomAvgMs) / roomAvgMs
	
	A player whose relative difference exceeds this fraction
	of the room's average message time is classified as lagging.
	*/
	public static double PLAYER_THRESHOLD_LAG_PRCT = 0.25;
	/**
	 * A player is inactive after more than 10,000 ms without communication and is dropped after
	 * more than twice that.
	 */
	public static long PLAYER_THRESHOLD_INACTIVE_COMM_MS = 10 * 1000;
	
	/**
	 * Last id minted by GetSpawnId; since it starts at 0, the first minted id is 1.
	 */
	private int spawnId = 0;
	public int id = -1;
	public Hashtable<String, Player> players = null;
	public GameRoomMode mode;
	public int dunGenSeed = 0;
	public String serverVersion = null;
	public ArrayList<Player> lagPlayers = null;
	public ArrayList<Player> inactivePlayers = null;
	public double msgAvgTimeMs = 0;
	public int msgTotalCnt = 0;
	public long msgTotalXportTimeMs = 0;
	public ArrayList<Integer> freeSpawns = null;
	
	/**
	 * Must be set before any player passes the drop threshold, because the drop branch calls
	 * GetPlayers on it.
	 */
	public Eds3Server eds3server = null;
	
	public GameRoom() {
		this.players = new Hashtable<String, Player>();
		this.lagPlayers = new ArrayList<Player>();
		this.inactivePlayers = new ArrayList<Player>();
		this.mode = GameRoomMode.IN_LOBBY;
		this.freeSpawns = new ArrayList<Integer>();
	};
	
	/**
	 * Reuses the oldest freed id first, so with freeSpawns [3, 5] it returns 3 and leaves [5];
	 * only an empty pool advances the counter.
	 */
	public int GetSpawnId() {
		int ret = 0;
		if (this.freeSpawns.size() > 0) {
			ret = this.freeSpawns.remove(0);
		} else {
			++this.spawnId;
			ret = this.spawnId;
		};
		return(ret);
	};
	
	public void UpdateGameRoomStats() {
		int cnt = 0;
		double avg = 0;
		long totalDiff = 0;
		Player p = null;
		for (String key:this.players.keySet()) {
			p = this.players.get(key);
			cnt += p.msgTotalCnt;
			totalDiff += p.msgTotalXportTimeMs;
		};

		if (cnt > 0) {
			// The average is weighted by message count, not by player: 3 messages totalling 300 ms
			// plus 1 of 100 ms gives 400/4 = 100 ms.
			avg = (0.0 + totalDiff) / (0.0 + cnt);
		} else {
			avg = 0.0;
		};
		
		this.msgAvgTimeMs = avg;
		this.msgTotalCnt = cnt;
		this.msgTotalXportTimeMs = totalDiff;
	};
	
	/**
	 * Uses msgAvgTimeMs as left by UpdateGameRoomStats, so call that first. Inactive and lagging
	 * exclude each other, and each pass moves a player between the two lists, or off both once it is neither.
	 */
	public void UpdateLaggedInactivePlayers() {
		Player p = null;
		long now = System.currentTimeMillis();
		for (String key:this.players.keySet()) {
			p = this.players.get(key);
			// With a room average of 100 ms, a player at 130 ms scores 0.30 and lags, while 120 ms
			// scores 0.20 and does not. A room average of 0 gives Infinity, which counts as
			// lagging, or 0/0 = NaN, which fails every comparison.
			double prctDiff = (p.msgAvgTimeMs - this.msgAvgTimeMs) / this.msgAvgTimeMs;
			
			Utils.wr("Inactive Player Time Calc: " + (now - p.lastCommTimeMs));
			
			if ((now - p.lastCommTimeMs) > GameRoom.PLAYER_THRESHOLD_INACTIVE_COMM_MS) {
				p.isInactive = true;
				p.isLagging = false;
				if (this.inactivePlayers.contains(p) == false) {
					this.inactivePlayers.add(p);
				} else if (this.inactivePlayers.contains(p) && (now - p.lastCommTimeMs) > (GameRoom.PLAYER_THRESHOLD_INACTIVE_COMM_MS * 2)) {
					Utils.wr("Drop from game...");
					if (this.eds3server.GetPlayers().containsKey(p.ip)) {
						this.eds3server.GetPlayers().remove(p.ip);
					};
					this.inactivePlayers.remove(p);
					// The contains check keeps a spawn id from being queued twice, so GetSpawnId
					// never hands the same freed id out twice from one drop.
					if (this.freeSpawns.contains(p.spawnId) == false) {
						this.freeSpawns.add(p.spawnId);
					};
				};
				
				if (this.lagPlayers.contains(p)) {
					this.lagPlayers.remove(p);
				};
			} else {
				if (prctDiff > 0 && prctDiff > GameRoom.PLAYER_THRESHOLD_LAG_PRCT) {
					p.isLagging = true;
					p.isInactive = false;
					if (this.lagPlayers.contains(p) == false) {
						this.lagPlayers.add(p);
					};
					if (this.inactivePlayers.contains(p)) {
						this.inactivePlayers.remove(p);
					};
				} else {
					p.isInactive = false;
					p.isLagging = false;
					this.lagPlayers.remove(p);
					this.inactivePlayers.remove(p);
				};
			};
		};
	};
	
	@Override
	public String toString() {
		String ret = "";
		ret = ret + "CurrentSpawnId: " + this.spawnId + "\n";
		ret = ret + "Id: " + this.id + "\n"; 
		ret = ret + "PlayerCount: " + this.players.size() + "\n";
		ret = ret + "CurrentMode: " + this.mode + "\n";
		ret = ret + "DunGenSeed: " + this.dunGenSeed + "\n";
		ret = ret + "ServerVersion: " + this.serverVersion + "\n";
		ret = ret + "LagPlayerCount: " + this.lagPlayers.size() + "\n";
		ret = ret + "MsgAvgTimeMs: " + this.msgAvgTimeMs + "\n";
		ret = ret + "MsgTotalCnt: " + this.msgTotalCnt + "\n";
		ret = ret + "MsgTotalXportTimeMs: " + this.msgTotalXportTimeMs + "\n";
		return(ret);
	};
};

/*
 * Holds one connected player's identity, network address, spawn id, position and a rolling window
 * of MsgStats samples. LogMsgStats appends a sample and recomputes the average, count and total
 * transit time over the whole window. GameRoom reads these totals, along with lastCommTimeMs, to
 * build room statistics and judge lag and inactivity.
 */
package com.jalbelor.Eds3;

import java.net.InetAddress;
import java.util.ArrayList;

public class Player implements Comparable<Player> {
	public final static int MAX_MSG_STATS = 100;
	
	public int id = -1;
	public int roomId = -1;
	public String ip = null;
	public int spawnId = -1;
	public int port = -1;
	public InetAddress ipAddress = null;
	public byte[] objPublish = null;
	public String clientVersion = null;
	public ArrayList<MsgStats> msgStats = null;
	public double msgAvgTimeMs = 0;
	public int msgTotalCnt = 0;
	public long msgTotalXportTimeMs = 0;
	/**
	 * Compared by GameRoom against System.currentTimeMillis, so it must be in that same
	 * epoch-millisecond clock.
	 */
	public long lastCommTimeMs = 0;
	public boolean isInactive = false;
	public boolean isLagging = false;
	public float x = 0;
	public float y = 0;
	public float z = 0;
	
	public Player(String Ip) {
		this.msgStats = new ArrayList<MsgStats>();
		this.ip = Ip;
	};
	
	public Player(final int Id, final int RoomId, String Ip) {
		this.msgStats = new ArrayList<MsgStats>();
		this.id = Id;
		this.roomId = RoomId;
		this.ip = Ip;
	};

	public Player(final int Id, final int RoomId, String Ip, final int Port) {
		this.msgStats = new ArrayList<MsgStats>();
		this.id = Id;
		this.roomId = RoomId;
		this.ip = Ip;
		this.port = Port;
	};
	
	public void LogMsgStats(MsgStats stats) {
		// The oldest sample is evicted only when the size already exceeds MAX_MSG_STATS before
		// adding, so the window settles at MAX_MSG_STATS + 1 entries.
		if (this.msgStats.size() > Player.MAX_MSG_STATS) {
			this.msgStats.remove(0);
		};
		this.msgStats.add(stats);
		this.UpdateMsgStats();
	};
	
	private void UpdateMsgStats() {
		int len = this.msgStats.size();
		int cnt = 0;
		double avg = 0;
		long totalDiff = 0;
		// Totals are rebuilt from scratch on every call, so after an eviction they cover only the
		// retained samples and cnt equals the list size.
		for (int i = 0; i < len; i++) {
			++cnt;
			totalDiff += this.msgStats.get(i).diff;
		};
		if (cnt > 0) {
			avg = (0.0 + totalDiff) / (0.0 + cnt);
		} else {
			avg = 0.0;
		};
		this.msgAvgTimeMs = avg;
		this.msgTotalCnt = cnt;
		this.msgTotalXportTimeMs = totalDiff;
	};
	
	@Override
	public String toString() {
		String ret = "";
		ret = ret + "Id: " + this.id + "\n";
		ret = ret + "RoomId: " + this.roomId + "\n";
		ret = ret + "IP: " + this.ip + "\n";
		ret = ret + "SpawnId/PlayerId: " + this.spawnId + "\n";
		ret = ret + "Port: " + this.port + "\n";
		ret = ret + "ClientVersion: " + this.clientVersion + "\n";
		ret = ret + "MsgStatsCount: " + this.msgStats.size() + "\n";
		ret = ret + "MsgAvgTimeMs: " + this.msgAvgTimeMs + "\n";
		ret = ret + "MsgTotalCnt: " + this.msgTotalCnt + "\n";
		ret = ret + "MsgTotalXportTimeMs: " + this.msgTotalXportTimeMs + "\n";
		return(ret);
	};

	@Override
	public int compareTo(Player other) {
		// Orders by average message time ascending, so sorting puts the lowest-latency players
		// first.
		return(Double.compare(this.msgAvgTimeMs, other.msgAvgTimeMs));
	};
};

/*
 * Keeps wrappers in three Hashtables keyed by wrapper id, plus a name-to-id map and a player
 * character, and converts the plain and network tables to bytes and back. The direct path writes
 * the player character first, when set, then each table value as a fixed block of
 * GameObjectWrapperDefault.TOTAL_LENGTH bytes; the reader takes the leading block as the player
 * character only when its own player character is non-null. An optional handler may swap or
 * rewrite each wrapper and its bytes around each conversion.
 */
package com.jalbelor.Eds3.unity;

import com.jalbelor.Eds3.HandleGameObjectWrapperSerialization;
import com.jalbelor.Eds3.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class GameObjectManagerDefault implements GameObjectManager {
	
	private Hashtable<Integer, GameObjectWrapper> gameObjects;
	private Hashtable<Integer, GameObjectWrapper> networkGameObjects;
	private Hashtable<Integer, GameObjectWrapper> inNetworkGameObjects;
	private HandleGameObjectWrapperSerialization serH = null;
	private GameObjectWrapper playerChar = null;
	private Hashtable<String, Integer> nameToGameObjectId = null;
	
	public GameObjectManagerDefault() {
		// The player character starts non-null, so by default every serialized buffer begins with
		// its block and every read consumes one.
		playerChar = new GameObjectWrapperDefault();		
		gameObjects = new Hashtable<Integer, GameObjectWrapper>();
		networkGameObjects = new Hashtable<Integer, GameObjectWrapper>();		
		nameToGameObjectId = new Hashtable<String, Integer>();	
		inNetworkGameObjects = new Hashtable<Integer, GameObjectWrapper>();
	}
	
	@Override
	public Hashtable<Integer, GameObjectWrapper> GetGameObjects() { return gameObjects; }

	@Override
	public Hashtable<Integer, GameObjectWrapper> GetNetworkGameObjects() { return networkGameObjects; }

	@Override
	public Hashtable<Integer, GameObjectWrapper> GetInNetworkGameObjects() { return inNetworkGameObjects; }
	
	@Override
	public Hashtable<String, Integer> GetNameToGameObjectId() { return nameToGameObjectId; }
	
	@Override
	public GameObjectWrapper GetPlayerChar() { return playerChar; }

	@Override
	public void SetPlayerChar(GameObjectWrapper pc) { playerChar = pc; }
	
	@Override
	public HandleGameObjectWrapperSerialization GetSerializationHandler() { return serH; }

	@Override
	public void SetSerializationHandler(HandleGameObjectWrapperSerialization SerH) { serH = SerH; }
	
	@Override
	public void RegisterGameObjectName(String name, int id) { 		
		// A later registration for the same name replaces the earlier id; a null name makes
		// Hashtable throw NullPointerException.
		if(nameToGameObjectId.containsKey(name) == true) {
			nameToGameObjectId.remove(name);
		}
		nameToGameObjectId.put(name, id);
	}	
	
	@Override
	public void AddGameObject(GameObjectWrapper obj, boolean isNetwork) { 
		// Adding a wrapper whose id is already present replaces the old entry, so the table size
		// does not grow.
		if(isNetwork == true) { 
			if(networkGameObjects.containsKey(obj.GetId()) == true) {
				networkGameObjects.remove(obj.GetId());
			}
			networkGameObjects.put(obj.GetId(), obj);		
		}
		else { 
			if(gameObjects.containsKey(obj.GetId()) == true) {
				gameObjects.remove(obj.GetId());
			}
			gameObjects.put(obj.GetId(), obj);
		}
	}
	
	@Override
	public void AddInNetworkGameObject(GameObjectWrapper obj) {
		if(inNetworkGameObjects.containsKey(obj.GetId()) == true) {
			inNetworkGameObjects.remove(obj.GetId());
		}
		inNetworkGameObjects.put(obj.GetId(), obj);		
	}
	
	@Override
	public byte[] SerializeNetworkGameObjects() {
		return SerializeDirect(networkGameObjects);
	}
	
	@Override
	public byte[] SerializeGameObjects() {
		return SerializeDirect(gameObjects);
	}
	
	public byte[] Serialize(Hashtable<Integer, GameObjectWrapper> bIn) { 
		ArrayList<GameObjectWrapper> bOut = new ArrayList<GameObjectWrapper>();
		bOut.addAll(bIn.values());
		return Serialize(bOut); 
	}
	
	/**
	 * Variable-length layout: each wrapper's bytes go back to back, with the player character
	 * first when set. Example: a 5-byte player character and objects of 3 and 4 bytes give offs
	 * {0,5,8,12} and a 12-byte result.
	 */
	public byte[] Serialize(ArrayList<GameObjectWrapper> bIn2) { 
		ArrayList<GameObjectWrapper> bIn = new ArrayList<GameObjectWrapper>(bIn2);
		int len = bIn.size();		
		boolean hasPlayerChar = false;
		GameObjectWrapper gow;
		
			if(playerChar != null) { 
			hasPlayerChar = true;
			len++; 
		}
		
		int off = 0;			
		int[] offs = new int[len + 1];
		int[] lengths = new int[len];
		ArrayList<byte[]> pRet = new ArrayList<byte[]>();
		byte[] ret;
		byte[] b;
		int totalLen = 0;		
		
		for(int i=0; i<len; i++) {
			if(hasPlayerChar == true && i == 0) { 
				gow = playerChar;
			}
			else {
				// The player character takes position 0, shifting list entries by one.
				gow = bIn.get(hasPlayerChar ? i - 1 : i);
			}
			// Per wrapper, BeforeSerializeGow may substitute the wrapper, AfterSerializeGow may
			// replace its bytes, and SerializeIteration then sees those final bytes with the list
			// so far and the current offset.
			if(serH != null) { gow = serH.BeforeSerializeGow(gow); }
			b = gow.Serialize();
			if(serH != null) { b = serH.AfterSerializeGow(b, gow); }
			pRet.add(b);
			if(serH != null) { serH.SerializeIteration(gow, b, pRet, off); }
			offs[i] = off;
			off += b.length;
			lengths[i] = b.length;
			totalLen += b.length;				
		}		
		offs[offs.length - 1] = totalLen;			
		
		ret = new byte[totalLen];
		
		for(int i=0; i<len; i++) {
			System.arraycopy(pRet.get(i), 0, ret, offs[i], lengths[i]);
		}		
		
		return ret;		
	}
	
	/**
	 * Fixed-size layout sized as the entry count, plus one when a player character is set, times
	 * TOTAL_LENGTH: with TOTAL_LENGTH = L, 30 objects and a player character take 31 * L bytes.
	 * Sizing and iteration both use the same copy of the table.
	 */
	public byte[] SerializeDirect(Hashtable<Integer, GameObjectWrapper> bIn2) { 
		Hashtable<Integer, GameObjectWrapper> bIn = new Hashtable<Integer, GameObjectWrapper>(bIn2);
		int len = bIn.size();		
		boolean hasPlayerChar = false;
		GameObjectWrapper gow;
		byte[] b;
		
			if(playerChar != null) { 
			hasPlayerChar = true;
			len++; 
		}
		
		int off = 0;						
		int totalLen = len * GameObjectWrapperDefault.TOTAL_LENGTH;
		byte[] ret = new byte[totalLen];
		
		if(hasPlayerChar == true) {
			gow = playerChar;
			if(serH != null) { gow = serH.BeforeSerializeGow(gow); }
			b = gow.Serialize();
			if(serH != null) { b = serH.AfterSerializeGow(b, gow); }
			// TOTAL_LENGTH bytes are copied but off advances by b.length, so each serialized
			// wrapper must be exactly TOTAL_LENGTH bytes for the blocks to line up; a shorter
			// array makes arraycopy throw.
			System.arraycopy(b, 0, ret, off, GameObjectWrapperDefault.TOTAL_LENGTH);
			if(serH != null) { serH.SerializeIteration(gow, b, ret, off); }
			off += b.length;
		}
		
		// Values come in Hashtable iteration order, which is unspecified; the direct reader keys
		// by id, so order does not matter to it.
		for(GameObjectWrapper gow2: bIn.values()) {
			gow = gow2;
			if(serH != null) { gow = serH.BeforeSerializeGow(gow); }
			b = gow.Serialize();
			if(serH != null) { b = serH.AfterSerializeGow(b, gow); }
			System.arraycopy(b, 0, ret, off, GameObjectWrapperDefault.TOTAL_LENGTH);
			if(serH != null) { serH.SerializeIteration(gow, b, ret, off); }
			off += b.length;		
		}
		
		return ret;		
	}
	
	/**
	 * Reads fixed TOTAL_LENGTH blocks: when a player character is set, the first block replaces it
	 * and the buffer must hold at least one block or arraycopy throws; then whole blocks are read
	 * until fewer than TOTAL_LENGTH bytes remain, and a trailing partial block is ignored.
	 */
	public ArrayList<GameObjectWrapper> Deserialize2ArrayList(byte[] bIn) {		
		int len = bIn.length;
		ArrayList<GameObjectWrapper> ret = new ArrayList<GameObjectWrapper>();
		GameObjectWrapper gow = null;
		int msgLen = GameObjectWrapperDefault.TOTAL_LENGTH;
		byte[] d = null; 
		int pos = 0;
		
		if(playerChar != null) {
			d = new byte[msgLen];
			System.arraycopy(bIn, pos, d, 0, msgLen);
			gow = new GameObjectWrapperDefault();
			if(serH != null) { d = serH.BeforeDeserializeGow(d, gow); }
			gow.Deserialize(d);
			if(serH != null) { gow = serH.AfterDeserializeGow(gow); }
			
			playerChar = gow;
			
			if(serH != null) { serH.DeserializeIteration(gow, d, ret, pos); }
			pos += msgLen;	
			len -= msgLen;
		}
		
		while(len >= msgLen) {
			d = new byte[msgLen];
			System.arraycopy(bIn, pos, d, 0, msgLen);
			gow = new GameObjectWrapperDefault();
			if(serH != null) { d = serH.BeforeDeserializeGow(d, gow); }
			gow.Deserialize(d);
			if(serH != null) { gow = serH.AfterDeserializeGow(gow); }
			
			ret.add(gow);
			
			if(serH != null) { serH.DeserializeIteration(gow, d, ret, pos); }
			pos += msgLen;	
			len -= msgLen;
		}
		
		Utils.wr("Found "+ret.size()+" game objects.");
		
		return ret;
	}
	
	/**
	 * Re-keys the list by GetId(), so blocks with a repeated id collapse to the last one and the
	 * second log line can show a smaller count than the first.
	 */
	public Hashtable<Integer, GameObjectWrapper> Deserialize2Hashtable(byte[] bIn) {
		ArrayList<GameObjectWrapper> tmp = Deserialize2ArrayList(bIn);
		GameObjectWrapper gow = null;
		int len = tmp.size();
		Hashtable<Integer, GameObjectWrapper> ret = new Hashtable<Integer, GameObjectWrapper>();
		
		for(int i=0; i<len; i++) {
			gow = tmp.get(i);
			ret.put(gow.GetId(), gow);
		}
		
		Utils.wr("Found "+ret.size()+" game objects.");
		
		return ret;
	}
	
	/**
	 * Reads blocks like Deserialize2ArrayList but puts each wrapper straight into a table by id,
	 * and DeserializeIteration receives that table.
	 */
	public Hashtable<Integer, GameObjectWrapper> Deserialize2HashtableDirect(byte[] bIn) {
		int len = bIn.length;
		Hashtable<Integer, GameObjectWrapper> ret = new Hashtable<Integer, GameObjectWrapper>();
		GameObjectWrapper gow = null;
		int msgLen = GameObjectWrapperDefault.TOTAL_LENGTH;
		byte[] d = null; 
		int pos = 0;
		
		if(playerChar != null) {
			d = new byte[msgLen];
			System.arraycopy(bIn, pos, d, 0, msgLen);
			gow = new GameObjectWrapperDefault();
			if(serH != null) { d = serH.BeforeDeserializeGow(d, gow); }
			gow.Deserialize(d);
			if(serH != null) { gow = serH.AfterDeserializeGow(gow); }
			
			playerChar = gow;
			
			if(serH != null) { serH.DeserializeIteration(gow, d, ret, pos); }
			pos += msgLen;	
			len -= msgLen;
		}
		
		while(len >= msgLen) {
			d = new byte[msgLen];
			System.arraycopy(bIn, pos, d, 0, msgLen);
			gow = new GameObjectWrapperDefault();
			if(serH != null) { d = serH.BeforeDeserializeGow(d, gow); }
			gow.Deserialize(d);
			if(serH != null) { gow = serH.AfterDeserializeGow(gow); }
			
			ret.put(gow.GetId(), gow);
			
			if(serH != null) { serH.DeserializeIteration(gow, d, ret, pos); }
			pos += msgLen;	
			len -= msgLen;
		}
		
		Utils.wr("Found "+ret.size()+" game objects.");
		
		return ret;
	}
	
	@Override
	public void DeserializeNetworkGameObjects(byte[] bIn) { 
		// Swaps in a new table rather than filling the old one, so a Hashtable obtained earlier
		// from GetNetworkGameObjects no longer belongs to this manager.
		networkGameObjects = Deserialize2HashtableDirect(bIn);
	}
	
	@Override
	public void DeserializeGameObjects(byte[] bIn) {
		gameObjects = Deserialize2HashtableDirect(bIn);
	}
	
	@Override
	public boolean NetworkGameObjectsEquals(GameObjectManager gom) {
		// Only gom's keys are walked, so the sizes are compared first to catch objects present only in this manager.
		Set<Integer> keys = gom.GetNetworkGameObjects().keySet();
		GameObjectWrapper gow1 = null; 
		GameObjectWrapper gow2 = null;
		
		if(keys.size() != networkGameObjects.size()) { return false; }
		
		for(Integer key: keys) {
			gow1 = gom.GetNetworkGameObjects().get(key);
			gow2 = networkGameObjects.get(key);
			// Hashtable holds no null values, so gow1 is non-null; gow2 is null when this manager
			// lacks the key, and the result then rests on the wrapper's Equals.
			if(gow1.Equals(gow2) == false) { return false; }
		}
		
		return true;
	}
	
	@Override
	public boolean GameObjectsEquals(GameObjectManager gom) {
		// Same size check and key walk as the network comparison, applied to the plain tables; the
		// player character takes no part.
		Set<Integer> keys = gom.GetGameObjects().keySet();
		GameObjectWrapper gow1 = null; 
		GameObjectWrapper gow2 = null;
		
		if(keys.size() != gameObjects.size()) { return false; }
		
		for(Integer key: keys) {
			gow1 = gom.GetGameObjects().get(key);
			gow2 = gameObjects.get(key);
			if(gow1.Equals(gow2) == false) { return false; }
		}
		
		return true;
	}
}

/*
 * Fills a default game object manager with test wrappers, replaces some at random, and round-trips
 * its tables through the manager's byte serialization so two instances can be compared. Counts sit
 * at the minimum unless RANDOM is set. Two instances compare equal only when their seeds match and
 * their manager tables are equal. The static flags are shared by every instance.
 */
package com.jalbelor.Eds3.mock;

import com.jalbelor.Eds3.Utils;
import com.jalbelor.Eds3.unity.GameObjectManager;
import com.jalbelor.Eds3.unity.GameObjectManagerDefault;
import com.jalbelor.Eds3.unity.GameObjectWrapper;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

public class MockGenDungeon {
	
	private GameObjectManager man;	
	private int dunGenSeed;
	private int playerId;
	public static boolean SLEEP = false;
	public static boolean RANDOM = false;
	public static boolean MOCK_PLAYER_CHAR = true;
	
	public MockGenDungeon(int seed) {
		dunGenSeed = seed;
		playerId = 0;
		
		man = new GameObjectManagerDefault();
	}
	
	public MockGenDungeon(int seed, int spawnId) {
		dunGenSeed = seed;
		playerId = spawnId;
		
		man = new GameObjectManagerDefault();
	}
	
	public void GenerateObjects() {
		int min = 30;
		int max = 60;
		// With RANDOM off both counts are 30; with it on, Math.random() in [0,1) times 30 plus 30,
		// truncated, gives 30 to 59.
		int objs = (RANDOM == true ? (int)(Math.random() * (max - min) + min) : min);
		int nObjs = (RANDOM == true ? (int)(Math.random() * (max - min) + min) : min);
		
		int i = 0;
		Utils.wr("Generating "+objs+" game objects.");
		for(i=0; i<objs; i++) {
			// AddGameObject keys by id and replaces an existing entry, so the table ends with objs
			// entries only if every new wrapper gets a distinct id.
			man.AddGameObject(new GameObjectWrapperDefault(false, playerId), false);
		}
		Utils.wr("Generating "+nObjs+" network game objects.");
		for(i=0; i<nObjs; i++) {
			man.AddGameObject(new GameObjectWrapperDefault(true, playerId), true);
		}
		if(MOCK_PLAYER_CHAR == true) {
			// The manager writes its player character ahead of the table on every serialization,
			// so this wrapper leads each buffer produced here.
			man.SetPlayerChar(new GameObjectWrapperDefault(true, playerId));
		}
		if(SLEEP == true) {
			// Any exception from the sleep, interruption included, is printed and ignored.
			try { Thread.sleep(5000); } catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	public void GenerateSpawnObjects() {
		int min = 30;
		int max = 60;				
		int nObjs = (RANDOM == true ? (int)(Math.random() * (max - min) + min) : min);
		
		int i = 0;		
		Utils.wr("Generating spawn "+nObjs+" spawn objects.");
		for(i=0; i<nObjs; i++) {
			man.AddGameObject(new GameObjectWrapperDefault(true), true);
		}
		if(SLEEP == true) {
			try { Thread.sleep(5000); } catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	public void RandomlyAdjustObjects() {
		int min = 10;
		int max = 20;
		int objs = (RANDOM == true ? (int)(Math.random() * (max - min) + min) : min);
		int nObjs = (RANDOM == true ? (int)(Math.random() * (max - min) + min) : min);
		
		int i = 0;
		Utils.wr("Adjusting "+objs+" game objects.");
		for(i=0; i<objs; i++) {
			// Each pass needs a non-empty table, because GetRandomKey picks an index into the key
			// set; the replacement is added with the one-argument constructor, so no player id is
			// given.
			man.GetGameObjects().remove(Utils.GetRandomKey(man.GetGameObjects()));
			man.AddGameObject(new GameObjectWrapperDefault(false), false);
		}
		Utils.wr("Adjusting "+nObjs+" network game objects.");
		for(i=0; i<nObjs; i++) {
			man.GetNetworkGameObjects().remove(Utils.GetRandomKey(man.GetNetworkGameObjects()));
			man.AddGameObject(new GameObjectWrapperDefault(true), true);
		}
		Utils.wr("Found "+man.GetGameObjects().size()+" gameObjects.");
		Utils.wr("Found "+man.GetNetworkGameObjects().size()+" networkGameObjects.");
	}
	
	public byte[] SerializeNetworkGameObjects() {
		return man.SerializeNetworkGameObjects();
	}
	
	public void DeserializeNetworkGameObjects(byte[] bIn) {
		// Replaces the manager's network table, and its player character, with what the buffer
		// holds.
		man.DeserializeNetworkGameObjects(bIn);
	}
	
	public byte[] SerializeGameObjects() {
		return man.SerializeGameObjects();
	}
	
	public void DeserializeGameObjects(byte[] bIn) {
		man.DeserializeGameObjects(bIn);
	}
	
	/**
	 * The player id and the player character play no part; only the seed and the network table
	 * entries are compared.
	 */
	public boolean NetworkGameObjectsEquals(MockGenDungeon mgd) {
		if(mgd != null) {
			if(mgd.dunGenSeed == dunGenSeed) {
				if(man.NetworkGameObjectsEquals(mgd.man) == true) {
					return true;
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	public boolean GameObjectsEquals(MockGenDungeon mgd) {
		if(mgd != null) {
			if(mgd.dunGenSeed == dunGenSeed) {
				if(man.GameObjectsEquals(mgd.man) == true) {
					return true;
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	public int GetGameObjectsCount() {
		return man.GetGameObjects().size();
	}
	
	public int GetNetworkGameObjectsCount() {
		return man.GetNetworkGameObjects().size();
	}
	
	/**
	 * Returns the live manager, so changes made through it affect this instance.
	 */
	public GameObjectManager GetGameObjectManager() { return man; }
	
	public GameObjectWrapper GetPlayerChar() { return man.GetPlayerChar(); }
}

/*
 * Contract for a store of game object wrappers held in three id-keyed tables (plain, network and
 * inbound network), plus a name-to-id index, a player character and an optional serialization
 * handler. Callers add objects, serialize a table to bytes, rebuild a table from bytes on another
 * manager, and then compare tables for equality.
 */
package com.jalbelor.Eds3.unity;

import com.jalbelor.Eds3.HandleGameObjectWrapperSerialization;

import java.util.Hashtable;

public interface GameObjectManager {
	public Hashtable<Integer, GameObjectWrapper> GetGameObjects();
	public Hashtable<Integer, GameObjectWrapper> GetNetworkGameObjects();
	public Hashtable<Integer, GameObjectWrapper> GetInNetworkGameObjects();
	public Hashtable<String, Integer> GetNameToGameObjectId();
	
	public GameObjectWrapper GetPlayerChar();
	public void SetPlayerChar(GameObjectWrapper playerChar);
	public HandleGameObjectWrapperSerialization GetSerializationHandler();
	public void SetSerializationHandler(HandleGameObjectWrapperSerialization serializationHandler);
	
	public void RegisterGameObjectName(String name, int id);
	public void AddGameObject(GameObjectWrapper gow, boolean isNetworkObject);
	public void AddInNetworkGameObject(GameObjectWrapper gow);
	
	public byte[] SerializeNetworkGameObjects();
	public byte[] SerializeGameObjects();
	public void DeserializeNetworkGameObjects(byte[] bIn);
	public void DeserializeGameObjects(byte[] bIn);	
	
	public boolean NetworkGameObjectsEquals(GameObjectManager gom);
	public boolean GameObjectsEquals(GameObjectManager gom);
}

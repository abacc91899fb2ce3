/*
 * Hook contract around GameObjectWrapper serialisation. Before/After methods can swap the wrapper
 * or bytes at each end of a pass, and the iteration methods see each item. Each iteration hook
 * comes in two overloads, one for raw arrays and one for collections (list or map keyed by
 * integer).
 */
package com.jalbelor.Eds3;

import com.jalbelor.Eds3.unity.GameObjectWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

public interface HandleGameObjectWrapperSerialization {
	public GameObjectWrapper BeforeSerializeGow(GameObjectWrapper gow);
	public byte[] AfterSerializeGow(byte[] gowBytes, GameObjectWrapper gow);
	public void SerializeIteration(GameObjectWrapper gow, byte[] value, byte[] retBytes, int retCount);
	public void SerializeIteration(GameObjectWrapper gow, byte[] value, ArrayList<byte[]> retObj, int retCount);

	public byte[] BeforeDeserializeGow(byte[] gowBytes, GameObjectWrapper gow);
	public GameObjectWrapper AfterDeserializeGow(GameObjectWrapper gow);
	public void DeserializeIteration(GameObjectWrapper gow, byte[] items, ArrayList<GameObjectWrapper> newGows, int current);
	public void DeserializeIteration(GameObjectWrapper gow, byte[] items, Hashtable<Integer, GameObjectWrapper> newGows, int current);
};

/*
 * Contract for one game object: id, type id, owner player id, mode, network and player-character
 * flags, position, four rotation components, velocity, and the details of its binary form
 * (serialization mode, field lengths and offsets, total length, last serialization time).
 * Serialize and Deserialize convert it to and from bytes, and Equals compares two wrappers.
 */
package com.jalbelor.Eds3.unity;

public interface GameObjectWrapper {
	public GameObjectWrapperDefault.GameObjectWrapperSerMode GetObjSerMode();
	public void SetObjSerMode(GameObjectWrapperDefault.GameObjectWrapperSerMode mode);
	public int[] GetBinaryLengths();
	public void SetBinaryLengths(int[] binLens);
	public int[] GetBinaryOffsets();
	public void SetBinaryOffsets(int[] binOffs);
	public int GetTotalLength();
	public void SetTotalLength(int totalLen);
	public long GetLastSerTimeStamp();
	public void SetLastSerTimeStamp(long timeStamp);
	public boolean GetIsNetworkObject();
	public void SetIsNetworkObject(boolean ino);
	public int GetMode();
	public void SetMode(int mode);
	public int GetPlayerId();
	public void SetPlayerId(int playerId);
	public float GetX();
	public void SetX(float x);
	public float GetY();
	public void SetY(float y);
	public float GetZ();
	public void SetZ(float z);
	public float GetRotX();
	public void SetRotX(float rotX);
	public float GetRotY();
	public void SetRotY(float rotY);
	public float GetRotZ();
	public void SetRotZ(float rotZ);
	public float GetRotW();
	public void SetRotW(float rotW);
	public float GetVelX();
	public void SetVelX(float velX);
	public float GetVelY();
	public void SetVelY(float velY);
	public float GetVelZ();
	public void SetVelZ(float velZ);
	public boolean GetIsPlayerCharacter();
	public void SetIsPlayerCharacter(boolean ipc);
	public int GetId();
	public void SetId(int id);
	public int GetTypeId();
	public void SetTypeId(int tId);	
	/**
	 * GameObjectManagerDefault copies TOTAL_LENGTH bytes of each result and advances by its
	 * length, so for that manager the array must be exactly GameObjectWrapperDefault.TOTAL_LENGTH
	 * bytes.
	 */
	public byte[] Serialize();
	public void Deserialize(byte[] gd);
	public boolean Equals(GameObjectWrapper gow);
}

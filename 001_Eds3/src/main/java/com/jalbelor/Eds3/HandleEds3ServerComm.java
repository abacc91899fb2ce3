/*
 * Server-side hook contract that receives the Eds3Server. Two hooks return reply bytes built from
 * a timestamp or from incoming data.
 */
package com.jalbelor.Eds3;

import com.jalbelor.Eds3.unity.GameObjectWrapper;

public interface HandleEds3ServerComm {
	public void HandleProcessModeUnknown(byte[] pInData, Eds3Server pServer);
	public byte[] HandleProcessServerGame(long timeStamp, Eds3Server pServer);
	public byte[] HandleObjPublication(byte[] pInData, int dataLen, Eds3Server pServer);
	public GameObjectWrapper GetEmptyGameObjectWrapper();
	public void HandleEds3ServerInit(Eds3Server pServer);
};

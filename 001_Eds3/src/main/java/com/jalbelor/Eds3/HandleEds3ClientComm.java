/*
 * Callback contract for client-side events, each receiving an Eds3Client. It covers mode-change
 * results with previous, new and queued modes, deserialised object data, stop completion, network
 * errors, unrecognised packets and initialisation.
 */
package com.jalbelor.Eds3;

import com.jalbelor.Eds3.unity.GameObjectWrapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public interface HandleEds3ClientComm {
	public void HandleCurrentModeResult(boolean result, Eds3Client cli, Eds3Client.Eds3ClientMode prevMode, Eds3Client.Eds3ClientMode newMode,
			Eds3Client.Eds3ClientMode queuedMode);
	public void HandleDeserializeGameObjectWrapper(int bytesRead, int spawnId, byte[] data, int bytePos, int byteLen, Eds3Client cli,
			GameObjectWrapper pReturnObj);
	public void HandleSafeStopComplete();
	public void HandleNetworkError(Exception e);
	public void HandleProcessModeUnknown(DatagramPacket receivePacket, DatagramSocket clientSocket, Eds3Client cli);
	public void HandleEds3ClientInit(Eds3Client cli);
};

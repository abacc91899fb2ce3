package com.jalbelor.Eds3.bhw;

import com.jalbelor.Eds3.Eds3Server;
import com.jalbelor.Eds3.HandleEds3ServerComm;
import com.jalbelor.Eds3.unity.GameObjectWrapper;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

/**
 * Every callback is a no-op or returns null, except two: HandleObjPublication hands the publication
 * on unchanged, and GetEmptyGameObjectWrapper produces a fresh default wrapper.
 */
public class HandleEds3ServerCommBhw implements HandleEds3ServerComm {
	@Override
	public void HandleProcessModeUnknown(byte[] dataIn, Eds3Server eds3server) {

	}

	@Override
	public byte[] HandleProcessServerGame(long timeStamp, Eds3Server eds3server) {
		return null;
	}

	@Override
	public GameObjectWrapper GetEmptyGameObjectWrapper() {
		return new GameObjectWrapperDefault();
	}

	@Override
	public void HandleEds3ServerInit(Eds3Server eds3server) {

	}

	@Override
	public byte[] HandleObjPublication(byte[] dataIn, int dataLen, Eds3Server eds3server) {
		return dataIn;
	}
}

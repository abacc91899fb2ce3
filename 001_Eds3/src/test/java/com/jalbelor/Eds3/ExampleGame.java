/*
 * A test game that fills both client callback roles. When the client reports a mode's result, it
 * moves straight to the queued mode. It serves one GameObjectManagerDefault, built in the
 * constructor with a player character and the requested number of network objects. Eds3ClientTest
 * passes the same instance for both roles, inspects the manager to see which objects arrived, and
 * awaits the stopped latch, which HandleSafeStopComplete counts down.
 */
package com.jalbelor.Eds3;

import com.jalbelor.Eds3.unity.GameObjectManager;
import com.jalbelor.Eds3.unity.GameObjectManagerDefault;
import com.jalbelor.Eds3.unity.GameObjectWrapper;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.CountDownLatch;

/**
 * The README's example game: it follows the modes that the client queues and hands out one manager
 * with its player character and network objects. The latch is the test's own addition.
 */
public class ExampleGame implements HandleEds3ClientComm, HandleGameObjectManager {
    private final GameObjectManagerDefault manager = new GameObjectManagerDefault();
    public final CountDownLatch stopped = new CountDownLatch(1);

    public ExampleGame(int objects) {
        // The player character starts with spawn id -1.
        this.manager.SetPlayerChar(new GameObjectWrapperDefault(true, -1, true));
        for (int i = 0; i < objects; i++) {
            this.manager.AddGameObject(new GameObjectWrapperDefault(true), true);
        }
    }

    @Override
    public void HandleCurrentModeResult(boolean result, Eds3Client cli, Eds3Client.Eds3ClientMode prevMode,
            Eds3Client.Eds3ClientMode newMode, Eds3Client.Eds3ClientMode queuedMode) {
        // The result is ignored; the queued mode is always taken next.
        cli.SetMode(queuedMode);
    }

    @Override
    public void HandleDeserializeGameObjectWrapper(int bytesRead, int spawnId, byte[] data, int bytePos, int byteLen,
            Eds3Client cli, GameObjectWrapper gow) {
    }

    @Override
    public void HandleSafeStopComplete() {
        this.stopped.countDown();
    }

    @Override
    public void HandleNetworkError(Exception e) {
    }

    @Override
    public void HandleProcessModeUnknown(DatagramPacket receivePacket, DatagramSocket clientSocket, Eds3Client cli) {
    }

    @Override
    public void HandleEds3ClientInit(Eds3Client cli) {
    }

    @Override
    public GameObjectManager GetGameObjectManager() {
        return this.manager;
    }

    @Override
    public GameObjectWrapper GetPlayerChar() {
        return this.manager.GetPlayerChar();
    }

    @Override
    public GameObjectWrapper GetEmptyGameObjectWrapper() {
        // A new empty wrapper on each call.
        return new GameObjectWrapperDefault();
    }
}

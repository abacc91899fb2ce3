/*
 * Lookup contract supplying a GameObjectManager, the player's character wrapper and blank
 * wrappers.
 */
package com.jalbelor.Eds3;

import com.jalbelor.Eds3.unity.GameObjectManager;
import com.jalbelor.Eds3.unity.GameObjectWrapper;

public interface HandleGameObjectManager {
	public GameObjectManager GetGameObjectManager();
	public GameObjectWrapper GetPlayerChar();
	public GameObjectWrapper GetEmptyGameObjectWrapper();
};

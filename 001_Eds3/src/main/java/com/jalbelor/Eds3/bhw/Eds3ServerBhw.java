/*
 * Builds one comm handler, registers it with the base server through SetCommH, and keeps it for
 * typed access.
 */
package com.jalbelor.Eds3.bhw;

import com.jalbelor.Eds3.Eds3Server;

public class Eds3ServerBhw extends Eds3Server {
	
	private HandleEds3ServerCommBhw lcommH = null;
	
	public Eds3ServerBhw() {
		lcommH = new HandleEds3ServerCommBhw();
		SetCommH(lcommH);
	}
	
	public HandleEds3ServerCommBhw GetCommHBhw() { return lcommH; }
}

/*
 * One message's send and receive timestamps. diff is the transit time, for example sent 1000 and
 * received 1040 gives 40.
 */
package com.jalbelor.Eds3;

public class MsgStats {
	public long sentOn = 0;
	public long recvOn = 0;
	public long diff = 0;
	
	public MsgStats(long pSent, long pRecv) {
		this.SetStats(pSent, pRecv);
	};
	
	public final void SetStats(long pSent, long pRecv) {
		this.sentOn = pSent;
		this.recvOn = pRecv;
		this.diff = this.recvOn - this.sentOn; 
	};
};

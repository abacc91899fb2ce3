package com.jalbelor.Eds3;

/**
 * Debug output sink: wrErr takes error text, wr ordinary text.
 */
public interface HandleDebugOut {
	public void wrErr(java.lang.String pOut);
	public void wr(java.lang.String pOut);
};

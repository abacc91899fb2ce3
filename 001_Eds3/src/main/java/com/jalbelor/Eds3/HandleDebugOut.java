/*
 * Output sink for diagnostic text, separating error messages from ordinary ones.
 */
package com.jalbelor.Eds3;

public interface HandleDebugOut {
	public void wrErr(String pOut);
	public void wr(String pOut);
};

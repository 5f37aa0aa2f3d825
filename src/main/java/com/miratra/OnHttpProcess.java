/*
 * Callback that reports progress as a current count against a total.
 */
package com.miratra;

public interface OnHttpProcess {
	public boolean onProcess(int cur, int total);
}

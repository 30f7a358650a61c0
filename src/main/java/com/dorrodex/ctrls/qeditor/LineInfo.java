/*
 * One laid-out line: its pixel top and bottom, and its first and last character indexes.
 */
package com.dorrodex.ctrls.qeditor;

public class LineInfo {
	public int top;
	public int bottom;
	public int lineStart;
	public int lineEnd;
}

/*
 * Base note data: a title that starts empty and an update timestamp.
 */
package com.dorrodex.notes;

public class NoteBase {

	/* 标题 */
	public String title = "";
	/* 更新时间戳 */
	public long updateTime;
	
	public NoteBase(){
		
	}
}

package com.dorrodex.notes;

import com.dorrodex.ctrls.qeditor.RichTextView;

/* 标准便签项目 */
public class NoteEntry extends NoteBase {

	/* 便签类型：普通便签 */
	public static final int TYPE_PLAIN = 0;
	/* 便签类型：列表便签 */
	public static final int TYPE_LIST = 1;
	/* 便签类型：富文本便签 */
	public static final int TYPE_RICH = 2;
	/* 项目id */
	public long id;
	/* 便签类型 */
	public int type;
	/* 摘要文字 */
	public CharSequence summary;
	/* 创建时间戳 */
	public long createTime;
	/* 已选中 */
	public boolean checked;
	/* 富文本类型便签操作对象 */
	public RichTextView content;
	/* 提醒时间 */
	public long remindTime;
	
	/**
	 * Fields keep Java defaults, so a new entry has type TYPE_PLAIN (0) and a null summary.
	 */
	public NoteEntry(){
		
	}
}

/*
 * One layout cell: a character or surrogate pair, an image, or a line-break character. It carries
 * style, link, selection flag and pixel geometry filled in by the view's measuring and layout.
 */
package com.dorrodex.ctrls.qeditor;

import android.graphics.Bitmap;

public class TextChar {
	public static final int TYPE_TEXT = 0x01;
	public static final int TYPE_IMAGE = 0x02;
		
	/**
	 * Layout places ALIGN_TOP cells with their bottom on the line's bottom, and ALIGN_CENTER cells
	 * centered in the line.
	 */
	public static final int ALIGN_TOP = 0x00;
	public static final int ALIGN_CENTER = 0x01;
	
	public int x,y,width,height,lineTop,ascent;
	/**
	 * Up to two UTF-16 units; charCount tells how many are used.
	 */
	public char[] chars=new char[2];
	public int charCount = 1;
	public String link;
	public String face;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strikeout;
	public boolean selected;
	public int textSize;
	public int color;
	public int bgColor;
	public int type = TYPE_TEXT;
	public Bitmap bitmap;
	public String imageSrc;
	public int align = ALIGN_TOP;
	
	/**
	 * Copies every field, with the char contents copied and the bitmap and strings shared by
	 * reference.
	 */
	public static void copyInto( TextChar src,TextChar dst )
	{
		dst.chars[0] = src.chars[0];
		dst.chars[1] = src.chars[1];
		dst.charCount = src.charCount;
		dst.strikeout = src.strikeout;
		dst.color = src.color;
		dst.bitmap = src.bitmap;
		dst.type = src.type;
		dst.imageSrc = src.imageSrc;
		dst.align = src.align;
		dst.bgColor = src.bgColor;
		dst.bold = src.bold;
		dst.face = src.face;
		dst.height = src.height;
		dst.italic = src.italic;
		dst.lineTop = src.lineTop;
		dst.link = src.link;
		dst.selected = src.selected;
		dst.textSize = src.textSize;
		dst.ascent = src.ascent;
		dst.underline = src.underline;
		dst.width = src.width;
		dst.x = src.x;
		dst.y = src.y;
	}
	
	@Override
	public TextChar clone()
	{
		// Fresh object filled through copyInto, so it gets its own chars array.
		TextChar chrnew = new TextChar();
		copyInto(this,chrnew);
		return chrnew;
	}

}

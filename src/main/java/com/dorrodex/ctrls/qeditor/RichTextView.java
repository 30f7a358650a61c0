/*
 * Keeps rich text as a flat list of per-character cells, builds it from a small HTML dialect, lays
 * the cells out in lines inside a bounds rectangle, draws them on a canvas and writes them back to
 * HTML. setText clears the list and parses HTML; text runs and images go in through insertRun and
 * insertImage, and each of these measures its cells and then re-runs layout so positions stay
 * current. Until setBounds supplies a non-empty rectangle, layout and draw return at once, so
 * cells get no positions. Zoom and font scale are applied when a run is measured and again for
 * text size at draw time. Scroll offset is applied only when drawing.
 */
package com.dorrodex.ctrls.qeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.EmojiManager;
import com.dorrodex.utils.HtmlSpanParser;
import com.dorrodex.utils.HtmlSpanParser.ImageRun;
import com.dorrodex.utils.HtmlSpanParser.Tag;
import com.dorrodex.utils.HtmlSpanParser.TextRun;

import java.util.ArrayList;
import java.util.Iterator;

public class RichTextView {

	/**
	 * Layout area in pixels; a new Rect is empty, so nothing is laid out or drawn before
	 * setBounds.
	 */
	protected Rect bounds = new Rect();
	/**
	 * Rebuilt from scratch on every layout pass.
	 */
	protected ArrayList<LineInfo> lines = new ArrayList<LineInfo>();
	/**
	 * Document order; one cell per character, surrogate pair, image or line-break character.
	 */
	protected ArrayList<TextChar> chars = new ArrayList<TextChar>();
	private Paint paint = new Paint();

	/**
	 * Extra pixels added below every line, and counted in each LineInfo bottom.
	 */
	protected int lineSpacing=0;
	private int textColor = Color.BLACK;
	protected int defaultTextSize = 10;
	private float fontScale = 1f;
	private String fontFace = "微软雅黑";
	/**
	 * Pixel height of the default text size, set by setBounds; used for lines that hold only a
	 * break or whose height is still zero when they end.
	 */
	protected int lineHeight = 0;
	/**
	 * Total laid-out height, recomputed at the end of layout.
	 */
	private int contentHeight = 0;
	private float zoom = 1f;
	/**
	 * Added to every y only while drawing; laid-out positions stay unscrolled, so a negative value
	 * moves content up.
	 */
	private int scrollOffset = 0;
	private PaintFlagsDrawFilter pdf = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	/**
	 * Needed to fetch emoji bitmaps; without it, images draw as gray boxes.
	 */
	private Context context;
	
	public RichTextView(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Picks the cell whose style new text at this index should inherit. It prefers the nearest
	 * text cell before the index that has no link, then the nearest such cell after it. If every
	 * text cell it visits is linked, it returns the first text cell visited. It returns null for a
	 * negative index or when there is no text cell. Example: for "ab\ncd" and index 3, c1 is '\n'
	 * and c2 is 'c', so the forward scan runs first and returns 'c' if it is unlinked; a new line
	 * thus takes the style of the text it starts.
	 */
	protected TextChar findUnlinkedChar( int nCharIndex )
	{
		int nCount = chars.size();
		boolean bFeelAfterNewLine = false;
		TextChar ret = null;
		if( nCharIndex < 0 )return null;
		// An index past the end is treated as the end, so only the backward scan can find
		// anything.
		if( nCharIndex > nCount )
			nCharIndex=nCount;
		if( nCharIndex > 0 )
		{
			TextChar c1 = chars.get(nCharIndex-1);
			TextChar c2 = null;
			if( nCharIndex < nCount )
				c2 = chars.get(nCharIndex);
			if( c1.chars[0] == '\n' && c2 != null && c2.chars[0] != '\r' && c2.chars[0] != '\n' )
				bFeelAfterNewLine = true;
			else
			{
				for( int i = nCharIndex-1; i >= 0; i-- )
				{
					if( chars.get(i).type == TextChar.TYPE_TEXT )
					{
						if( ret == null )
							ret = chars.get(i);
						if( chars.get(i).link == null )
							return chars.get(i);
					}
				}
			}
		}
		// This forward scan runs either after the backward scan found no unlinked cell or as the
		// first scan in the after-newline case.
		for( int i = nCharIndex; i < nCount; i++ )
		{
			if( chars.get(i).type == TextChar.TYPE_TEXT )
			{
				if( ret == null )
					ret = chars.get(i);
				if( chars.get(i).link == null )
					return chars.get(i);
			}
		}
		// In the after-newline case, preceding cells are tried only once nothing after the index
		// qualified.
		if( bFeelAfterNewLine && nCharIndex > 0 )
		{
			for( int i = nCharIndex-1; i >= 0; i-- )
			{
				if( chars.get(i).type == TextChar.TYPE_TEXT )
				{
					if( ret == null )
						ret = chars.get(i);
					if( chars.get(i).link == null )
						return chars.get(i);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Parses the HTML, then copies the attributes of each font and a tag onto the elements in its
	 * range [start, end). Tags are applied in list order, so a later tag overrides an earlier one
	 * for the same element. It then inserts the elements one after another from the clamped
	 * position. When the parser yields no elements, the raw string is inserted as plain text.
	 */
	private void insertHtml(String strHtml,int nPosition)
	{
		if( nPosition < 0 )
			nPosition = 0;
		int nCharCount = chars.size();
		if( nPosition > nCharCount )
			nPosition = nCharCount;
		HtmlSpanParser htmlparser = new HtmlSpanParser();
		
		htmlparser.parse(strHtml);
		
		ArrayList<Tag> tags = htmlparser.getTags();
		ArrayList<Object> eles = htmlparser.getElements();
		
		nCharCount = eles.size();
		
		int nTagCount = tags.size();
		for( int i = 0; i < nTagCount; i++ ){
			Tag t = tags.get(i);
			if( t != null && t.name != null ){
				if( t.name.equals("font") ){
					int nCharColor = textColor;
					int nCharSize = defaultTextSize;
					String strColor = t.getAttribute("color");
					if( strColor != null && strColor.length() > 0 && strColor.charAt(0) == '#' )
					{
						strColor = strColor.substring(1);
						// Parsed as a long because hex values can exceed int range; the alpha byte
						// is then forced opaque, e.g. "#ff0000" gives 0xFFFF0000.
						nCharColor = (int)Long.parseLong(strColor,16) | 0xFF000000;
					}
					boolean bTransparent = false;
					int nBgColor = Color.WHITE;
					String bgColor = t.getAttribute("style");
					if( bgColor != null ){
						int nColorPos = bgColor.indexOf("background-color:#");
						if( nColorPos != -1 ){
							// Takes the hex digits after '#', up to the first non-hex character.
							bgColor = bgColor.substring(bgColor.indexOf("#",nColorPos)+1);
							bgColor = bgColor.split("[^0-9a-fA-F]",2)[0];
							nBgColor = (int)Long.parseLong(bgColor,16);
						}
						else
							bTransparent = true;
					}
					else
						bTransparent = true;
					String font_size = t.getAttribute("size");
					if( font_size != null ){
						nCharSize = Integer.parseInt(font_size);
						// Sizes below 5 are raised to 5, so a tag can't make text vanishingly
						// small.
						if( nCharSize < 5 )
							nCharSize = 5;
					}
					String font_face  = t.getAttribute("face");
					if( font_face == null )
						font_face = null;
					String bold = t.getAttribute("bold");
					boolean bBold = false;
					if( bold != null )
						bBold = bold.equals("1");
					String underline = t.getAttribute("underline");
					boolean bUnderline = false;
					if( underline != null )
						bUnderline = underline.equals("1");
					String italic = t.getAttribute("italic");
					boolean bItalic = false;
					if( italic != null )
						bItalic = italic.equals("1");
					String strikeout = t.getAttribute("strikeout");
					boolean bStrikeout = false;
					if( strikeout != null )
						bStrikeout = strikeout.equals("1");
					
					// Each attribute overrides a run's value only when the tag carries it; missing
					// attributes leave the run's own value.
					for( int j = t.start; j < t.end; j++ ){
						if( eles.get(j) instanceof TextRun )
						{
							TextRun tr = (TextRun)(eles.get(j));
							if( strColor != null )
								tr.foregroundColor = nCharColor;
							// With no background-color in the style the background becomes 0
							// (transparent); otherwise it is forced opaque, and it is only written
							// when a style attribute exists.
							if( bTransparent )
								nBgColor = 0;
							else
								nBgColor |= 0xFF000000;
							if( bgColor != null )
								tr.backgroundColor = nBgColor;
							if( bold != null )
								tr.bold = bBold;
							if( font_size != null )
								tr.textSize = nCharSize;
							if( underline != null )
								tr.underline = bUnderline;
							if( italic != null )
								tr.italic = bItalic;
							if( strikeout != null )
								tr.strikethrough = bStrikeout;
							if( font_face != null )
								tr.fontFace = font_face;
						}
					}
				}
				else if( t.name.equals("a") )
				{
					String strHref = t.getAttribute("href");
					if( strHref != null )
					{
						// Every text and image element inside the anchor's range gets its href.
						for( int j = t.start; j < t.end; j++ )
						{
							if( eles.get(j) instanceof ImageRun )
								((ImageRun)eles.get(j)).href = strHref;
							else if( eles.get(j) instanceof TextRun )
								((TextRun)(eles.get(j))).href = strHref;
						}
					}
				}
			}
		}
		if( nCharCount > 0 )
		{
			for( int i = 0; i < nCharCount; i++ ){
				Object ele = eles.get(i);
				if( ele instanceof TextRun )
				{
					TextRun tr = (TextRun)ele;
					if( tr.text != null ){
						String face = tr.fontFace;
						if( tr.fontFace == null )
							face = null;
						insertRun(tr.text,nPosition,face,tr.textSize,tr.foregroundColor,tr.backgroundColor,tr.bold,tr.underline,tr.strikethrough,tr.italic,tr.href);
						// Moves the insertion point past this run so the next element follows it.
						nPosition += tr.text.length();
					}
				}
				else if( ele instanceof ImageRun )
				{
					ImageRun ir = (ImageRun)ele;
					// Images whose source lacks "face-" are dropped.
					if( ir.src.contains("face-") ){ //暂时只支持表情
						insertImage(ir.src,nPosition);
						nPosition++;
					}
				}
			}
		}
		else{
			insertText(strHtml,nPosition);
		}
	}
	
	/**
	 * Writes an opening font tag using the same attribute names insertHtml reads, so toHtml output
	 * can be fed back through setText. Color is written as six hex digits with alpha dropped, e.g.
	 * 0xFF336699 gives color="#336699". Flags appear only when set, face only when non-empty, and
	 * the background style only when its alpha byte is non-zero.
	 */
	private void appendFontTag(StringBuffer strBuffer, TextChar chr)
	{
		strBuffer.append("<font color=\"#");
		strBuffer.append(String.format("%06x\"",chr.color&0x00ffffff));
		strBuffer.append(" size=\"");
		strBuffer.append(String.format("%d\"",chr.textSize));
		if( chr.bold )
			strBuffer.append(" bold=\"1\"");
		if( chr.italic )
			strBuffer.append(" italic=\"1\"");
		if( chr.underline )
			strBuffer.append(" underline=\"1\"");
		if( chr.strikeout )
			strBuffer.append(" strikeout=\"1\"");
		if( chr.face != null && chr.face.length() > 0 )
		{
			strBuffer.append(" face=\"");
			strBuffer.append(chr.face);
			strBuffer.append("\"");
		}
		if( (chr.bgColor&0xFF000000) != 0 )
		{
			strBuffer.append(" style=\"background-color:#");
			strBuffer.append(String.format("%06x\"",chr.bgColor&0x00ffffff));
		}
		strBuffer.append(">");
	}

	/**
	 * Walks the cells once, assigning x and y. A line ends at '\n', at a '\r' not followed by
	 * '\n', or when a cell would reach the right edge. Line height is the tallest cell seen so far
	 * on the line. When it grows, the earlier cells on the line are re-placed: ALIGN_TOP cells end
	 * up with their bottom on the line's bottom, and ALIGN_CENTER cells are centered.
	 */
	protected void layout() {
		if (bounds.isEmpty())
			return;
		lines.clear();
		int x,y;
		x = bounds.left;
		y = bounds.top;
		int nLineStartChar = 0;
		int nCharCount = chars.size();
		int nLineHeight = 0;
		int nStart = -1;
		int nEnd = -1;
		if (chars.size() > 0) {
			for (int i = 0; i < nCharCount; i++) {
				TextChar chr = chars.get(i);
				chr.x = x;
				chr.y = y;
				if( chr.selected )
				{
					if( nStart == -1 )
						nStart = i;
				}
				else{
					if( nStart != -1 && nEnd == -1 )
						nEnd = i;
				}
				// Break characters take no width, so they never trigger wrapping.
				if( chr.chars[0] == '\r' || chr.chars[0] == '\n'){
					chr.width = 0;
				}
				// For "\r\n", the '\r' does not break, so the '\n' closes the line once; a lone
				// '\r' closes it by itself, but not as the final cell.
				if (chr.chars[0] == '\n' || (chr.chars[0] == '\r' && i < nCharCount-1 && chars.get(i+1).chars[0] != '\n' ))//回车
				{
					if( nLineHeight == 0 ){
						nLineHeight = lineHeight;
					}
					chr.x = x;
					// The break cell sits at the bottom of the line it ends.
					chr.y = nLineHeight-chr.height+y;
					chr.lineTop = y;
					LineInfo li = new LineInfo();
					li.top = y;
					li.lineStart = nLineStartChar;
					x = bounds.left;
					y += nLineHeight+lineSpacing;
					li.bottom = y;
					li.lineEnd = i;
					lines.add(li);
					nLineHeight = 0;
					nLineStartChar = i+1;
					continue;
				}
				// Example: with right edge 100, x at 95 and width 8 gives 103 >= 100, so the cell
				// moves to a new line. If it was the line's first cell, the emitted line also ends
				// at its index.
				if( (x+chr.width) >= bounds.right )//换行
				{
					if( nLineHeight == 0 )
						nLineHeight = lineHeight;
					LineInfo li = new LineInfo();
					li.top = y;
					li.lineStart = nLineStartChar;
					x = bounds.left;
					y += nLineHeight+lineSpacing;
					li.bottom = y;
					if( nLineStartChar < i )
						li.lineEnd = i-1;
					else
						li.lineEnd = i;
					lines.add(li);
					nLineHeight = 0;
					// The wrapped cell starts the new line, unlike a break, whose next cell does.
					nLineStartChar = i;
				}
				if( chr.height > nLineHeight )
				{
					nLineHeight = chr.height;
					// Re-places cells already on this line because the taller cell changed the
					// line's bottom.
					for( int j = i; j >= nLineStartChar; j-- )
					{
						TextChar c = chars.get(j);
						if( c.align == TextChar.ALIGN_TOP )
							c.y = nLineHeight-c.height+y;
						else if( c.align == TextChar.ALIGN_CENTER )
							c.y = (nLineHeight-c.height)/2+y;
					}
				}
				chr.x = x;
				if( chr.align == TextChar.ALIGN_TOP )
					chr.y = nLineHeight-chr.height+y;
				else if( chr.align == TextChar.ALIGN_CENTER )
					chr.y = (nLineHeight-chr.height)/2+y;
				chr.lineTop = y;
				x += chr.width;
			}
			// Text that does not end in a break leaves a final line that no break or wrap
			// recorded.
			if( nCharCount > nLineStartChar )//添加最后一行
			{
				LineInfo li = new LineInfo();
				li.top = y;
				li.lineStart = nLineStartChar;
				li.bottom = y+nLineHeight+lineSpacing;
				li.lineEnd = nCharCount-1;
				lines.add(li);
			}
		}
		// Example: top 10, one wrap of 20-pixel lines with no spacing leaves y at 30; a last line
		// of height 20 gives 30 + 20 - 10 = 40.
		y += nLineHeight-bounds.top;
		if( y != contentHeight )
			contentHeight = y;
	}

	/**
	 * Draws each cell at its laid-out position shifted by the scroll offset. Cells entirely above
	 * the top or starting below bounds.bottom are skipped.
	 */
	public void draw(Canvas canvas) {
		if( bounds.isEmpty() )return;
		int nCharCount = chars.size();
		int nLastStyle = 0;
		// nLastStyle starts at 0, which is Typeface.NORMAL, matching this initial typeface, so the
		// first normal cell needs no switch.
		Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
		paint.setTypeface(tf);
		canvas.setDrawFilter(pdf);
		for( int i = 0; i < nCharCount; i++ )
		{
			TextChar chr = chars.get(i);
			boolean bSelected = chr.selected;
			if( chr.y+chr.height+scrollOffset < 0 || chr.y+scrollOffset>bounds.bottom  )
				continue;	//忽略不在可视区域内的字符的绘制
			if( chr.chars[0] == '\r' || chr.chars[0] == '\n' )
				continue;	//忽略换行符
			if( chr.type == TextChar.TYPE_IMAGE )
			{
				int nWidth = chr.width;
				// Images without a bitmap, such as those inserted without a context, draw as light
				// gray boxes of the same size.
				if( chr.bitmap != null )
					canvas.drawBitmap(chr.bitmap, null,
							new Rect(chr.x, chr.y+scrollOffset, chr.x+nWidth, chr.y + scrollOffset + chr.height), paint);
				else
				{
					paint.setColor(Color.LTGRAY);
					canvas.drawRect(
							new Rect(chr.x, chr.y+scrollOffset, chr.x+nWidth, chr.y + scrollOffset + chr.height), paint);
				}
			}
			else
			{
				int nStyle = Typeface.NORMAL;
				if( chr.italic && chr.bold )
					nStyle = Typeface.BOLD_ITALIC;
				else if( chr.bold )
					nStyle = Typeface.BOLD;
				else if( chr.italic )
					nStyle = Typeface.ITALIC;
				
				if( chr.strikeout )
					paint.setStrikeThruText(true);
				else
					paint.setStrikeThruText(false);
				// Background is painted first, the selection tint over it, and the glyph last.
				if( chr.bgColor != 0 ){
					paint.setColor(chr.bgColor);
					canvas.drawRect(chr.x, chr.y+scrollOffset, chr.x+chr.width,
								chr.y + scrollOffset + chr.height, paint);
				}
					
				if( bSelected ){
					paint.setColor(0x40ffb500);
					canvas.drawRect(chr.x, chr.y+scrollOffset, chr.x+chr.width,
									chr.y + scrollOffset + chr.height, paint);
				}
				paint.setColor(chr.color);
				// The typeface is only replaced when the style changes between consecutive text
				// cells.
				if( nStyle != nLastStyle ){
					tf = Typeface.defaultFromStyle(nStyle);
					paint.setTypeface(tf);
					nLastStyle = nStyle;
				}
				// Text size is recomputed from the current zoom and font scale for every cell.
				paint.setTextSize(AppUtils.dipToPx(chr.textSize)*zoom*fontScale);
				// The stored ascent is the font's negative top metric, so the baseline lies that
				// many pixels below the cell's top.
				canvas.drawText(chr.chars, 0, chr.charCount, chr.x, chr.y+scrollOffset-chr.ascent, paint);
				if( chr.underline )
				{
					// The underline is 5% of the cell height thick and drawn 1.1 times the ascent
					// distance below the cell top.
					paint.setStrokeWidth(chr.height*0.05f);
					canvas.drawLine(chr.x, chr.y+scrollOffset-chr.ascent*1.1f, chr.x+chr.width, chr.y+scrollOffset-chr.ascent*1.1f, paint);
				}
			}
		}
	}

	//以下部分均为富文本的操作与格式化
	public String toHtml(){
		// Builds HTML by walking the cells. It opens a new font tag only when a text cell's style
		// differs from the previous text cell's, and opens or closes an a tag when the link
		// changes. Image cells without a source are skipped entirely. Line breaks become <br>
		// afterwards, with "\r\n" replaced first so a pair yields one <br>. An empty list gives
		// "". Example: red "ab" then blue "c" gives a red font tag holding "ab", "</font>", then a
		// blue font tag holding "c".
		String strHtml = "";
		int nCharCount = chars.size();
		StringBuffer strHtmlBuffer = new StringBuffer();
		if( nCharCount > 0 )
		{
			String strLink,strLastLink="";
			int nFirstFont = 1;
			int nLastBgColor=0;
			int nLastColor=0,nLastFontSize=0;
			boolean bLastBold=false;
			boolean bLastStrikeout=false;
			boolean bLastItalic=false;
			boolean bLastUnderline=false;
			String strLastFace="";
			int nFirstLink=1;
			for( int i = 0; i < nCharCount; i++ )
			{
				TextChar chr = chars.get(i);
				if( chr.type == TextChar.TYPE_IMAGE && chr.imageSrc == null)
					continue;
				
				strLink = chr.link;
				// Uses null-safe comparison so two unlinked cells count as the same link;
				// nFirstLink of 1 means no a tag is open.
				if( !isSameString(strLink, strLastLink) )
				{
					if( nFirstLink == 1 )
					{
						if( strLink != null && strLink.length() > 0 ){
							strHtmlBuffer.append("<a href=\"");
							strHtmlBuffer.append(strLink);
							strHtmlBuffer.append("\">");
							nFirstLink = 0;
						}
					}
					else
					{
						strHtmlBuffer.append("</a>");
						if( strLink != null && strLink.length() > 0 ){
							strHtmlBuffer.append("<a href=\"");
							strHtmlBuffer.append(strLink);
							strHtmlBuffer.append("\">");
							nFirstLink = 0;
						}
						else
							nFirstLink = 1;
					}
				}
				
				if( chr.type == TextChar.TYPE_TEXT )
				{
					if( nFirstFont == 1 ){
						nLastBgColor = chr.bgColor;
						nLastColor = chr.color;
						bLastBold = chr.bold;
						bLastItalic = chr.italic;
						bLastUnderline = chr.underline;
						bLastStrikeout = chr.strikeout;
						nLastFontSize = chr.textSize;
						strLastFace = chr.face;
						appendFontTag(strHtmlBuffer, chr);
						nFirstFont = 0;
					}
					else{
						// Any style difference closes the current font tag before opening one for
						// the new style.
						if(  chr.bgColor != nLastBgColor || chr.color != nLastColor || chr.bold != bLastBold ||
								chr.strikeout != bLastStrikeout || chr.italic != bLastItalic ||
								chr.underline != bLastUnderline || chr.textSize != nLastFontSize || chr.face != strLastFace )
						{
							strHtmlBuffer.append("</font>");
							nLastBgColor = chr.bgColor;
							nLastColor = chr.color;
							bLastBold = chr.bold;
							bLastItalic = chr.italic;
							bLastUnderline = chr.underline;
							bLastStrikeout = chr.strikeout;
							nLastFontSize = chr.textSize;
							strLastFace = chr.face;
							appendFontTag(strHtmlBuffer, chr);
						}
					}
					// Surrogate pairs emit both code units.
					if( chr.charCount < 2 )
						strHtmlBuffer.append(chr.chars[0]);
					else
					{
						strHtmlBuffer.append(chr.chars[0]);
						strHtmlBuffer.append(chr.chars[1]);
					}
				}
				else if( chr.type == TextChar.TYPE_IMAGE && chr.imageSrc != null )
				{
					strHtmlBuffer.append("<img src=\"");
					strHtmlBuffer.append(chr.imageSrc);
					strHtmlBuffer.append("\"");
					strHtmlBuffer.append(" width=\"");
					// Pixel sizes are divided by density so the attributes are in dips.
					strHtmlBuffer.append((int)(chr.width/AppUtils.density));
					strHtmlBuffer.append("\" height=\"");
					strHtmlBuffer.append((int)(chr.height/AppUtils.density));
					strHtmlBuffer.append("\"/>");
				}
				strLastLink = strLink;
			}
			
			if( nFirstLink == 0 )
				strHtmlBuffer.append("</a>");
			strHtmlBuffer.append("</font>");
			strHtml = strHtmlBuffer.toString();
			strHtml = strHtml.replace("\r\n", "<br>");
			strHtml = strHtml.replace("\n", "<br>");
		}
	
		return strHtml;
	}
	/**
	 * Inserts one square image cell of 24 pixels times zoom, e.g. 36 at zoom 1.5, with its bitmap
	 * looked up by source, and then relays out.
	 */
	public void insertImage(String strPath,int nPosition){
		int nCharCount = chars.size();
		if( nPosition < 0 )
			nPosition = 0;
		if( nPosition > nCharCount )
			nPosition = nCharCount;
		
		//根据src直接获取表情
		Bitmap bmpImage = null;
		if( context != null ){
			bmpImage = EmojiManager.getInstance(context).getBitmapByFace(strPath);
		}
		
		TextChar chr = new TextChar();
		chr.type = TextChar.TYPE_IMAGE;
		chr.width = (int)(24*zoom);
		chr.height = (int)(24*zoom);
		chr.bitmap = bmpImage;
		chr.imageSrc = strPath;
		chars.add(nPosition, chr);
		layout();
	}

	/**
	 * Inherits every style property, and the link, from the cell chosen by findUnlinkedChar. That
	 * link is non-null only when all candidate text cells are linked. With no text cell at all it
	 * uses the default size and color, a transparent background and no link.
	 */
	public void insertText( String strText,int nPosition ){
		if( strText == null )
			return;
		if( nPosition >= chars.size() )
			nPosition = chars.size();
		if( nPosition < 0 )
			nPosition = 0;
		TextChar c = findUnlinkedChar(nPosition);
		if( c != null )
			insertRun(strText, nPosition, c.face, c.textSize, c.color, c.bgColor, c.bold, c.underline, c.strikeout, c.italic,c.link);
		else
			insertRun(strText, nPosition, null, 
					defaultTextSize, textColor, 0, false,false,false,false,null);
	}
	
	/**
	 * Measures the whole run with one Paint at the given size, zoom, font scale and style, so
	 * every cell shares one height (bottom minus top) and one ascent. Each cell gets its own
	 * truncated width, e.g. 7.8 becomes 7. The face is only stored, not used for measuring. The
	 * new cells are inserted as one block, followed by a single layout pass.
	 */
	public void insertRun(String strText,int nPosition,String face,int nTextSize,int color,int bgColor,
			boolean bold,boolean bUnderline,boolean bStrikeout,boolean bItalic,String strHref){
		if( strText == null )return;
		int nLength = 0;
		int nCharCount = chars.size();
		if( nPosition >= nCharCount )
			nPosition = nCharCount;
		if( nPosition < 0 )
			nPosition = 0;

		nLength = strText.length();
		float fWidths[] = null;
		int nCharHeight = 0;
		Paint p = new Paint();
		p.setTextSize(AppUtils.dipToPx(nTextSize)*zoom*fontScale);
		p.setTypeface(Typeface.defaultFromStyle(bold && bItalic ? Typeface.BOLD_ITALIC
				: bold ? Typeface.BOLD : bItalic ? Typeface.ITALIC : Typeface.NORMAL));
		FontMetrics fm = p.getFontMetrics();
		nCharHeight = (int)((fm.bottom-fm.top));
		// This local list shadows the field; the field is reached through this.chars below.
		ArrayList<TextChar> chars = new ArrayList<TextChar>();
		fWidths = new float[nLength];
		p.getTextWidths(strText, fWidths);
		for( int i = 0; i < nLength; i++ )
		{
			TextChar chr = new TextChar();
			chr.chars[0] = strText.charAt(i);
			chr.bgColor = bgColor;
			chr.color = color;
			chr.italic = bItalic;
			chr.bold = bold;
			chr.strikeout = bStrikeout;
			chr.link = strHref;
			chr.face = face;
			chr.underline = bUnderline;
			chr.width = (int) fWidths[i];
			chr.height = nCharHeight;
			chr.ascent = (int)fm.top;
			chr.textSize = nTextSize;
			// a high surrogate followed by a low surrogate is kept as one character
			if (chr.chars[0] >= 0xd800 && chr.chars[0] <= 0xdbff) {
				int next = i + 1;
				if (next < nLength && strText.charAt(next) >= 0xdc00 && strText.charAt(next) <= 0xdfff) {
					chr.chars[1] = strText.charAt(next);
					// The pair's two measured widths are summed, and the low surrogate is consumed
					// so it gets no cell of its own.
					chr.width += fWidths[next];
					chr.charCount = 2;
					i = next;
				}
			}
			chars.add(chr);
		}
		this.chars.addAll(nPosition, chars);
		layout();
	}
	public void setText(String text){
		// Clearing first makes insertion at 0 replace all content.
		chars.clear();
		insertHtml(text,0);
	}

	
	//以下为富文本的基础访问层
	
	public void setBounds(Rect myBounds) {
		// Keeps a reference to the caller's rectangle and recomputes lineHeight from the default
		// size, but does not re-run layout, so existing cells move only at the next insertion.
		bounds = myBounds;
		paint.setTextSize(AppUtils.dipToPx(defaultTextSize)*zoom*fontScale);
		paint.setAntiAlias(true);
		FontMetrics fm = paint.getFontMetrics();
		lineHeight = (int)(fm.bottom-fm.top);
	}
	
	public void setColor( int color )
	{
		// Changes only existing cells; color does not affect geometry, so no layout is needed, and
		// textColor stays as it was.
		Iterator<TextChar> it = chars.iterator();
		while( it.hasNext() )
			it.next().color = color;
	}
	
	private boolean isSameString(String s1,String s2)
	{
		// Null-safe equality: two nulls are equal, and null never equals a string.
		if( s1 == null || s2 == null )
			return s1 == s2;
		return s1.equals(s2);
	}
	
	/**
	 * 获取编辑框内容总高度
	 */
	public int getContentHeight(){
		// Value from the last layout pass; it stays 0 until bounds are set and content is laid
		// out.
		return contentHeight;
	}
	
	public void setZoom( float zoom ){
		// Existing cell widths stay as measured; the new zoom affects later insertions and drawn
		// text size.
		this.zoom = zoom;
	}
	
	public void setScrollOffset(int nOffset){
		scrollOffset = nOffset;
	}
	
	public void setFontScale(float fontScale){
		// Like zoom, this affects measurement only for later insertions and the text size at draw
		// time.
		this.fontScale = fontScale;
	}
}

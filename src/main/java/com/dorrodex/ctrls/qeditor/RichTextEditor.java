/*
 * Wraps a RichTextView, which owns the chars list, the laid-out lines and the bounds, and drives
 * it as an editor. A change usually goes through beginEdit (undo snapshot), then a mutation of
 * doc.chars followed by doc.layout(), then afterEdit (scroll, input-method sync, redraw).
 * Positions are indexes into doc.chars, where each TextChar is one cell; the input method speaks
 * UTF-16 units instead, converted by toUtf16 and fromUtf16. Touches go first to selection-handle
 * dragging, then to a GestureDetector whose taps and long presses set the caret, select links or
 * lines, open pictures or toggle check lines. Scrolling is a non-positive offset shared with the
 * RichTextView and reported to the EditorListener, like popup positions.
 */
package com.dorrodex.ctrls.qeditor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.OverScroller;

import com.dorrodex.photopicker.ImageBrowser;
import com.dorrodex.photopicker.ImageModel;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HtmlSpanParser;
import com.dorrodex.utils.HtmlSpanParser.ImageRun;
import com.dorrodex.utils.HtmlSpanParser.TextRun;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editable rich-text view. The text model, layout, drawing and HTML conversion are a RichTextView's;
 * this view adds scrolling, caret and selection, typing through an input method, formatting, undo,
 * images, check lines and the caret and link popups it reports to an EditorListener.
 */
public class RichTextEditor extends View {

	/**
	 * Popup coordinates are in this view: x is where the popup is centred, yAbove where its bottom
	 * goes, yBelow the bottom of the line, for a popup placed under it instead.
	 */
	public interface EditorListener
	{
		/**
		 * When shown is false the coordinates are zeros. hideCaretPopup sends false only if the
		 * popup was marked as shown.
		 */
		void onCaretPopupChanged(boolean shown, int x, int yAbove, int yBelow);
		/**
		 * link is null when the selection has none, including an empty link string, for example a
		 * long-pressed plain line.
		 */
		void onLinkPopupChanged(boolean shown, int x, int yAbove, int yBelow, String link);
		/**
		 * offset follows RichTextView.setScrollOffset: added to drawn y, negative when scrolled down.
		 */
		void onScrollChanged(int offset);
		/**
		 * Called only after a line is struck out or back by a tap in check or task mode, not after
		 * toggleStrike.
		 */
		void onCheckToggled();
	}

	/**
	 * Undo state: cloned chars with their selected flags cleared, plus the caret. Selection and
	 * composing text are reset on restore, not saved.
	 */
	private static class Snapshot
	{
		ArrayList<TextChar> chars;
		int caret;
	}

	/**
	 * Bit values, so pendingMask can record several formats chosen while nothing was selected.
	 * getFlag and setStyle take one bit at a time.
	 */
	private static final int STYLE_BOLD = 1;
	private static final int STYLE_UNDERLINE = 2;
	private static final int STYLE_STRIKE = 4;
	private static final int STYLE_COLOR = 8;
	private static final int STYLE_BGCOLOR = 16;
	/**
	 * Past this many snapshots the oldest is dropped. The redo stack has no cap but is cleared by
	 * each new edit.
	 */
	private static final int MAX_UNDO = 100;
	// "1." "2、" "3)" at the start of a line, with the whitespace around it
	private static final Pattern INDEX = Pattern.compile("^(\\s*)(\\d{1,4})([.、)）．])(\\s*)");

	/**
	 * This class reads and writes doc.chars directly and calls doc.layout() after changes that
	 * move or resize chars, so that positions and lines stay current.
	 */
	private RichTextView doc;
	private EditorListener listener;
	/**
	 * Index into doc.chars from 0 to size, or -1 for none (read-only mode or freshly set text).
	 * Most methods read -1 as the end of the text.
	 */
	private int caret = -1;
	/**
	 * Half-open range, both -1 when empty. setSel and clearSelection keep every TextChar.selected
	 * flag in step with these two fields.
	 */
	private int selStart = -1, selEnd = -1;
	/**
	 * The input method's composing range in char indexes. It is underlined in onDraw and replaced
	 * by the next composing or committed text.
	 */
	private int composeStart = -1, composeEnd = -1;
	private boolean readOnly;
	private boolean checkMode;
	private boolean taskMode;
	private boolean autoIndex;
	private boolean openImgInEditMode;
	/**
	 * Always between -maxScroll() and 0. Content y plus this offset gives view y.
	 */
	private int scrollOffset;
	private boolean caretPopupShown;
	private boolean linkPopupShown;
	private boolean caretOn = true;
	/**
	 * True while consecutive typing edits share one undo snapshot. Any other edit, a caret move or
	 * a restore sets it back to false.
	 */
	private boolean typing;
	/**
	 * Which selection handle a finger holds: 0 for none, 1 for the start and 2 for the end, as
	 * handleAt returns.
	 */
	private int dragHandle;
	// style given to the next typed text when a format is chosen without a selection
	private TextChar pendingStyle;
	/**
	 * The STYLE_ bits of pendingStyle that were chosen; only those fields are copied onto typed
	 * text.
	 */
	private int pendingMask;
	private ArrayList<Snapshot> undoStack = new ArrayList<Snapshot>();
	private ArrayList<Snapshot> redoStack = new ArrayList<Snapshot>();
	/**
	 * Search hits as half-open char ranges, cleared by any edit.
	 */
	private ArrayList<int[]> matches = new ArrayList<int[]>();
	/**
	 * Maps a displayed image file to its full-size file for openImage. It is filled by
	 * insertBitmap and is not cleared by setHtmlText.
	 */
	private HashMap<String, String> sourceFiles = new HashMap<String, String>();
	private OverScroller scroller;
	private GestureDetector gestures;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Rect iconRect = new Rect();
	private Bitmap checkedIcon;
	private Bitmap uncheckIcon;
	private int iconSize;
	private int handleRadius;
	private int caretWidth;

	public RichTextEditor(Context context)
	{
		super(context);
		doc = new RichTextView(context);
		scroller = new OverScroller(context);
		gestures = new GestureDetector(context, gestureListener);
		iconSize = (int) AppUtils.dipToPx(18);
		handleRadius = (int) AppUtils.dipToPx(8);
		// The caret is at least 2 px wide even where 1 dip is smaller.
		caretWidth = Math.max(2, (int) AppUtils.dipToPx(1));
		checkedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.editor_checked);
		uncheckIcon = BitmapFactory.decodeResource(getResources(), R.drawable.editor_uncheck);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setOnEditorListener(EditorListener listener)
	{
		this.listener = listener;
	}

	//////////////////////////////////////// content ////////////////////////////////////////

	/**
	 * Replaces the content and clears caret, selection, search marks and the undo history.
	 */
	public void setHtmlText(String html)
	{
		hideCaretPopup();
		hideLinkPopup();
		doc.setText(html);
		// Must come after doc.setText, because it inserts picture chars into the list setText just
		// built, at indexes counted from the same HTML.
		addFileImages(html);
		caret = -1;
		selStart = selEnd = -1;
		composeStart = composeEnd = -1;
		pendingStyle = null;
		typing = false;
		matches.clear();
		undoStack.clear();
		redoStack.clear();
		scroller.forceFinished(true);
		// Back to the top; setScroll clamps the value and reports only a real change.
		setScroll(0);
		// The input method's cached text and selection no longer match the new content, so its
		// connection is restarted.
		restartInput();
		invalidate();
	}

	public String getHtmlText()
	{
		return doc.toHtml();
	}

	/**
	 * The live list: changes to its chars show on the next invalidate().
	 */
	public ArrayList<TextChar> getChars()
	{
		return doc.chars;
	}

	/**
	 * The selected chars themselves (not copies); empty without a selection.
	 */
	public ArrayList<TextChar> getSelChars()
	{
		if( !hasSelection() )
			return new ArrayList<TextChar>();
		return new ArrayList<TextChar>(doc.chars.subList(selStart, selEnd));
	}

	public String getSelText()
	{
		if( !hasSelection() )
			return "";
		return plainText(selStart, selEnd, false);
	}

	public boolean hasSelection()
	{
		return selStart >= 0 && selEnd > selStart;
	}

	/**
	 * (-1,-1) clears the selection; an end of -1 means the end of the text, so (0,-1) selects all.
	 */
	public void selectRange(int start, int end)
	{
		int count = doc.chars.size();
		if( start < 0 )
		{
			clearSelection();
			invalidate();
			return;
		}
		// Out-of-range ends are clamped and reversed ends swapped. For example, (7,3) on 5 chars
		// becomes (3,5): start is clamped to 5, then the two are swapped.
		if( end < 0 || end > count )
			end = count;
		if( start > count )
			start = count;
		if( start > end )
		{
			int t = start;
			start = end;
			end = t;
		}
		setSel(start, end);
		// In read-only mode the caret stays -1 so none is drawn; while editing it sits at the
		// selection end.
		if( !readOnly )
			caret = end;
		// A new selection drops any format that was waiting for typed text.
		pendingStyle = null;
		typing = false;
		updateIme();
		invalidate();
		// an open popup is rebuilt so that it offers what fits the new selection
		if( hasSelection() && (caretPopupShown || linkPopupShown) )
			refreshSelectionPopup();
	}

	/**
	 * The caret index, -1 when there is none.
	 */
	public int getCurPos()
	{
		return caret;
	}

	public void setCaretPos(int pos)
	{
		moveCaret(pos);
	}

	/**
	 * Shows the popup for the current selection (or caret) again: the link popup in read-only
	 * mode, the caret popup while editing.
	 */
	public void refreshSelectionPopup()
	{
		if( !hasSelection() )
		{
			if( !readOnly && caret >= 0 )
				showCaretPopup();
			return;
		}
		if( readOnly )
		{
			hideCaretPopup();
			// Offers the link of the first selected char; x -1 centres the popup on the selection
			// start.
			showLinkPopup(doc.chars.get(selStart).link, -1);
		}
		else
		{
			hideLinkPopup();
			showCaretPopup();
		}
	}

	public int getYScroll()
	{
		return scrollOffset;
	}

	//////////////////////////////////////// clipboard ////////////////////////////////////////

	public void copySelection()
	{
		if( !hasSelection() )
			return;
		ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Images are left out of the copied text.
		cm.setPrimaryClip(ClipData.newPlainText("text", plainText(selStart, selEnd, false)));
	}

	public void deleteSelection()
	{
		if( !hasSelection() )
			return;
		// The snapshot is taken before the range is removed, so undo brings the selected chars
		// back.
		beginEdit(false);
		int start = selStart, end = selEnd;
		clearSelection();
		composeStart = composeEnd = -1;
		removeRange(start, end);
		caret = start;
		afterEdit();
	}

	public void paste()
	{
		pasteFromClipboard();
	}

	/**
	 * Inserts the clipboard text at the caret (over the selection) in the surrounding style.
	 */
	public void pasteFromClipboard()
	{
		if( readOnly )
			return;
		ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		if( clip == null || clip.getItemCount() == 0 )
			return;
		CharSequence text = clip.getItemAt(0).coerceToText(getContext());
		if( text == null || text.length() == 0 )
			return;
		beginEdit(false);
		// Composing text is dropped first, so replaceAtCaret replaces the selection or inserts at
		// the caret instead of overwriting the composing run.
		composeStart = composeEnd = -1;
		// CRLF becomes one LF, so a pasted line ends in one break char instead of two.
		replaceAtCaret(text.toString().replace("\r\n", "\n"));
		afterEdit();
	}

	//////////////////////////////////////// formatting ////////////////////////////////////////

	public void toggleBold()
	{
		toggleStyle(STYLE_BOLD);
	}

	public void toggleUnderline()
	{
		toggleStyle(STYLE_UNDERLINE);
	}

	public void toggleStrike()
	{
		toggleStyle(STYLE_STRIKE);
	}

	public void setSelFgColor(int color)
	{
		setStyleValue(STYLE_COLOR, color);
	}

	/**
	 * A color with zero alpha removes the background.
	 */
	public void setSelBgColor(int color)
	{
		// Every fully transparent color is stored as the same 0; for example, 0x00FF0000 becomes
		// 0.
		if( (color & 0xFF000000) == 0 )
			color = 0;
		setStyleValue(STYLE_BGCOLOR, color);
	}

	public void setSelTextSize(int size)
	{
		// Acts only on a selection; there is no pending size for typed text.
		if( !hasSelection() )
			return;
		beginEdit(false);
		int start = selStart, end = selEnd;
		resizeRange(start, end, size);
		// resizeRange rebuilds the text chars through insertRun, so the same index range is marked
		// selected again afterwards.
		setSel(start, end);
		invalidate();
	}

	/**
	 * Sets the size of the whole text and of text typed into an empty editor.
	 */
	public void setTextSize(int size)
	{
		beginEdit(false);
		doc.defaultTextSize = size;
		// the empty-line height follows the default size
		doc.setBounds(doc.bounds);
		// The selection is saved because resizing the whole text rebuilds the chars that carry the
		// selected flags.
		int start = selStart, end = selEnd;
		resizeRange(0, doc.chars.size(), size);
		if( start >= 0 )
			setSel(start, end);
		// The content height changed, so the offset is clamped again and the caret kept on screen.
		setScroll(scrollOffset);
		ensureCaretVisible();
		invalidate();
	}

	public void setLineSpace(int px)
	{
		doc.lineSpacing = px;
		// Spacing moves every line's top and bottom, so layout runs and the scroll is clamped to
		// the new height.
		doc.layout();
		setScroll(scrollOffset);
		invalidate();
	}

	/**
	 * Marks every occurrence of keyword (ignoring case) and scrolls to the first; "" clears.
	 */
	public void highlightSearch(String keyword)
	{
		matches.clear();
		if( keyword != null && keyword.length() > 0 )
		{
			ArrayList<TextChar> chars = doc.chars;
			// The text is flattened to UTF-16, with an object-replacement char for each unit of an
			// image. owner maps each unit back to its char index, so a hit can be turned into a
			// char range.
			StringBuilder sb = new StringBuilder();
			ArrayList<Integer> owner = new ArrayList<Integer>();
			for( int i = 0; i < chars.size(); i++ )
			{
				TextChar c = chars.get(i);
				for( int k = 0; k < c.charCount; k++ )
				{
					sb.append(c.type == TextChar.TYPE_IMAGE ? '\uFFFC' : c.chars[k]);
					owner.add(i);
				}
			}
			String text = sb.toString();
			int len = keyword.length();
			int u = 0;
			while( u + len <= text.length() )
			{
				if( text.regionMatches(true, u, keyword, 0, len) )
				{
					// A hit on units u to u+len-1 becomes chars from owner(u) up to owner(last)+1.
					// For example, "ab" in "xab" gives [1,3).
					matches.add(new int[] { owner.get(u), owner.get(u + len - 1) + 1 });
					// Jumping past a hit keeps matches from overlapping: "aa" in "aaa" gives only
					// [0,2).
					u += len;
				}
				else
					u++;
			}
			if( matches.size() > 0 )
			{
				int first = matches.get(0)[0];
				LineInfo li = lineOf(first);
				// The line is passed without its trailing spacing, the same span caretGeometry
				// uses.
				ensureVisible(li.top, li.bottom - doc.lineSpacing);
			}
		}
		invalidate();
	}

	//////////////////////////////////////// undo ////////////////////////////////////////

	public boolean canUndo()
	{
		return !undoStack.isEmpty();
	}

	public boolean canRedo()
	{
		return !redoStack.isEmpty();
	}

	public void undo()
	{
		if( undoStack.isEmpty() )
			return;
		// The current state goes on the opposite stack first, so redo can return to it; undo and
		// redo mirror each other.
		redoStack.add(snapshot());
		restore(undoStack.remove(undoStack.size() - 1));
	}

	public void redo()
	{
		if( redoStack.isEmpty() )
			return;
		undoStack.add(snapshot());
		restore(redoStack.remove(redoStack.size() - 1));
	}

	//////////////////////////////////////// modes ////////////////////////////////////////

	/**
	 * Read-only drops the caret and keyboard; taps then open links and images and long presses
	 * select a line.
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		clearSelection();
		hideCaretPopup();
		hideLinkPopup();
		composeStart = composeEnd = -1;
		if( readOnly )
		{
			caret = -1;
			// Blinking stops along with the caret. restartBlink starts it again only when not
			// read-only and a caret exists.
			removeCallbacks(blink);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		// Read-only mode takes no focus from touch. onCheckIsTextEditor and
		// onCreateInputConnection also depend on readOnly, so the input connection is restarted.
		setFocusableInTouchMode(!readOnly);
		restartInput();
		invalidate();
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * In check mode a tap on a line strikes it out or back and calls onCheckToggled.
	 */
	public void setCheckMode(boolean checkMode)
	{
		this.checkMode = checkMode;
	}

	/**
	 * In task mode every non-empty line gets a check box in front, checked when the line is struck
	 * out.
	 */
	public void setTaskMode(boolean taskMode)
	{
		this.taskMode = taskMode;
		// Task mode indents the text bounds by one and a half icon sizes for the check boxes, for
		// example 54 px for a 36 px icon, so layout runs again.
		updateBounds();
		invalidate();
	}

	/**
	 * With auto index, Enter after a line starting "1." (or 1、 1) ...) starts the next line "2.".
	 */
	public void setAutoIndex(boolean autoIndex)
	{
		this.autoIndex = autoIndex;
	}

	/**
	 * Lets a tap on a picture open it while editing too (it always does in read-only mode).
	 */
	public void setOpenImgInEditMode(boolean open)
	{
		openImgInEditMode = open;
	}

	//////////////////////////////////////// images ////////////////////////////////////////

	/**
	 * Inserts a picture shown w x h px. file is the displayed file in the app's images folder and
	 * goes into the HTML; sourceFile is the full-size one opened on tap. pos -1 means the end.
	 */
	public void insertBitmap(Bitmap bmp, String file, int w, int h, String sourceFile, int pos)
	{
		int count = doc.chars.size();
		// pos is clamped, so -1 or any index past the end appends.
		if( pos < 0 || pos > count )
			pos = count;
		beginEdit(false);
		clearSelection();
		composeStart = composeEnd = -1;
		TextChar c = new TextChar();
		c.type = TextChar.TYPE_IMAGE;
		c.bitmap = bmp;
		c.imageSrc = file;
		c.width = w;
		c.height = h;
		doc.chars.add(pos, c);
		doc.layout();
		// Recorded for openImage; with a null sourceFile, openImage derives the full-size name
		// from file.
		if( sourceFile != null )
			sourceFiles.put(file, sourceFile);
		// The caret goes after the picture so typing continues behind it.
		if( !readOnly )
			caret = pos + 1;
		afterEdit();
	}

	/**
	 * Pictures in the text, emoji faces not counted.
	 */
	public int getImageCount()
	{
		int count = 0;
		for( TextChar c : doc.chars )
			if( isPicture(c) )
				count++;
		return count;
	}

	private boolean isPicture(TextChar c)
	{
		// Images whose src contains "face-" are emoji faces. Only the other images count as
		// pictures, open on tap, or are added by addFileImages.
		return c.type == TextChar.TYPE_IMAGE && c.imageSrc != null && !c.imageSrc.contains("face-");
	}

	/**
	 * RichTextView only loads emoji faces, so the pictures of the HTML are put in here, at the
	 * index the parser's element order gives them.
	 */
	private void addFileImages(String html)
	{
		HtmlSpanParser parser = new HtmlSpanParser();
		// HTML that fails to parse adds no pictures.
		if( !parser.parse(html) )
			return;
		// pos counts chars the way RichTextView builds them: text by cellCount and every image,
		// face or not, as one. Because pictures are inserted in order, pos is each picture's index
		// in doc.chars.
		int pos = 0;
		boolean added = false;
		for( Object ele : parser.getElements() )
		{
			if( ele instanceof TextRun )
			{
				String text = ((TextRun) ele).text;
				if( text != null )
					pos += cellCount(text);
			}
			else if( ele instanceof ImageRun )
			{
				ImageRun ir = (ImageRun) ele;
				if( !ir.src.contains("face-") )
				{
					TextChar c = new TextChar();
					c.type = TextChar.TYPE_IMAGE;
					c.imageSrc = ir.src;
					c.width = ir.width;
					c.height = ir.height;
					c.bitmap = loadImage(ir.src, ir.width, ir.height);
					// Math.min keeps the index inside the list, so add never throws and such a
					// picture lands at the end.
					doc.chars.add(Math.min(pos, doc.chars.size()), c);
					added = true;
				}
				pos++;
			}
		}
		// One layout for all inserted pictures instead of one per picture.
		if( added )
			doc.layout();
	}

	/**
	 * Chars insertRun makes of text: a surrogate pair is one.
	 */
	private static int cellCount(String text)
	{
		int count = 0;
		int len = text.length();
		for( int i = 0; i < len; i++ )
		{
			char ch = text.charAt(i);
			// A high surrogate followed by a low one counts once, so "a😀b" is 4 units and 3 chars.
			// A lone surrogate counts as one.
			if( ch >= 0xd800 && ch <= 0xdbff && i + 1 < len && text.charAt(i + 1) >= 0xdc00 && text.charAt(i + 1) <= 0xdfff )
				i++;
			count++;
		}
		return count;
	}

	private File imageFile(String name)
	{
		// Only the last path part of name is used, so folders in an image src are dropped and the
		// file is looked up in the app's private images folder.
		return new File(getContext().getDir("images", Context.MODE_PRIVATE), new File(name).getName());
	}

	/**
	 * Decodes a file of the images folder at about w x h; null when it is missing (then a gray box
	 * shows).
	 */
	private Bitmap loadImage(String name, int w, int h)
	{
		File file = imageFile(name);
		if( !file.exists() )
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size, without pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int sample = 1;
		// Doubles the sample while the halved image still covers w x h. For example, 4000x3000 for
		// 640x480 gives 2, then 4, then stops because 500 < 640. Sample 4 decodes to 1000x750.
		while( opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h )
			sample *= 2;
		// A fresh Options object, since the first one has inJustDecodeBounds set.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/**
	 * Opens the pictures of the text in the image browser at the tapped one, full-size files where
	 * they exist.
	 */
	private void openImage(int index)
	{
		ArrayList<ImageModel.ImageItem> items = new ArrayList<ImageModel.ImageItem>();
		int sel = 0;
		ArrayList<TextChar> chars = doc.chars;
		for( int i = 0; i < chars.size(); i++ )
		{
			TextChar c = chars.get(i);
			if( !isPicture(c) )
				continue;
			String source = sourceFiles.get(c.imageSrc);
			// Without a recorded source, a "_640.img" name is tried without the "_640". The
			// displayed file is used when the derived file does not exist.
			if( source == null )
				source = c.imageSrc.replace("_640.img", ".img");
			File file = imageFile(source);
			if( !file.exists() )
				file = imageFile(c.imageSrc);
			// sel is the tapped picture's position among pictures only. For chars [text, pic,
			// text, pic], a tap on index 3 gives 1.
			if( i == index )
				sel = items.size();
			ImageModel.ImageItem item = new ImageModel.ImageItem();
			item.path = file.getAbsolutePath();
			items.add(item);
		}
		if( items.isEmpty() )
			return;
		ImageBrowser browser = new ImageBrowser(getContext());
		browser.setImages(items.toArray(new ImageModel.ImageItem[items.size()]), sel);
		MainPage.getInstance().showOverlayPlain(browser);
	}

	//////////////////////////////////////// editing core ////////////////////////////////////////

	/**
	 * Takes an undo snapshot unless this continues a run of typing.
	 */
	private void beginEdit(boolean typingEdit)
	{
		// A typing edit right after another typing edit shares the earlier snapshot, so undo
		// removes the whole typed run. Any other edit, or the first keystroke, takes a new
		// snapshot.
		if( !typingEdit || !typing )
		{
			undoStack.add(snapshot());
			if( undoStack.size() > MAX_UNDO )
				undoStack.remove(0);
		}
		typing = typingEdit;
		// Any edit makes the redo history invalid.
		redoStack.clear();
	}

	private void afterEdit()
	{
		// Search marks are char indexes the edit may have shifted, so they are dropped.
		matches.clear();
		hideCaretPopup();
		hideLinkPopup();
		// Clamped again because the edit may have shortened the content.
		setScroll(scrollOffset);
		ensureCaretVisible();
		updateIme();
		restartBlink();
		invalidate();
	}

	private Snapshot snapshot()
	{
		Snapshot s = new Snapshot();
		s.chars = new ArrayList<TextChar>(doc.chars.size());
		for( TextChar c : doc.chars )
		{
			// Each char is cloned with its selected flag cleared, since restore starts without a
			// selection.
			TextChar copy = c.clone();
			copy.selected = false;
			s.chars.add(copy);
		}
		s.caret = caret;
		return s;
	}

	private void restore(Snapshot s)
	{
		doc.chars.clear();
		// The popped snapshot's own objects become the live chars; it has left its stack, so no
		// other snapshot holds them.
		doc.chars.addAll(s.chars);
		doc.layout();
		selStart = selEnd = -1;
		composeStart = composeEnd = -1;
		// Read-only mode keeps no caret after a restore.
		caret = readOnly ? -1 : Math.min(s.caret, doc.chars.size());
		typing = false;
		pendingStyle = null;
		matches.clear();
		hideCaretPopup();
		hideLinkPopup();
		setScroll(scrollOffset);
		ensureCaretVisible();
		restartInput();
		invalidate();
	}

	private void removeRange(int from, int to)
	{
		// Half-open range; callers pass from <= to within the list.
		doc.chars.subList(from, to).clear();
		doc.layout();
	}

	/**
	 * Replaces the composing text, else the selection, else nothing at the caret, with text in the
	 * surrounding style (plus a pending style); the caret ends after it. Returns the chars added.
	 */
	private int replaceAtCaret(String text)
	{
		int count = doc.chars.size();
		int from, to;
		// Replaces, in order of priority: the composing range, then the selection, then an empty
		// range at the caret. A caret of -1 or past the end means the end.
		if( composeStart >= 0 )
		{
			from = composeStart;
			to = composeEnd;
		}
		else if( hasSelection() )
		{
			from = selStart;
			to = selEnd;
		}
		else
		{
			from = to = (caret < 0 || caret > count) ? count : caret;
		}
		clearSelection();
		if( to > from )
			removeRange(from, to);
		int before = doc.chars.size();
		doc.insertText(text, from);
		// The count comes from the list size before and after the insert, since chars need not
		// equal UTF-16 units.
		int added = doc.chars.size() - before;
		// A pending format applies only to the chars just inserted.
		applyPendingStyle(from, from + added);
		caret = from + added;
		return added;
	}

	private void commitInput(String text)
	{
		if( readOnly )
			return;
		// A committed newline goes through insertNewLine, so Enter from the input method gets auto
		// numbering and its own undo step.
		if( text.equals("\n") )
		{
			composeStart = composeEnd = -1;
			insertNewLine();
			return;
		}
		beginEdit(true);
		replaceAtCaret(text);
		// Cleared after replaceAtCaret, which used the composing range as the text to replace.
		composeStart = composeEnd = -1;
		afterEdit();
	}

	private void composeInput(String text)
	{
		if( readOnly )
			return;
		// Composing updates are typing edits, so a word built up letter by letter is one undo
		// step.
		beginEdit(true);
		int added = replaceAtCaret(text);
		if( added > 0 )
		{
			// The new composing range is exactly the inserted text, ending at the caret; an empty
			// update ends composing.
			composeStart = caret - added;
			composeEnd = caret;
		}
		else
			composeStart = composeEnd = -1;
		afterEdit();
	}

	/**
	 * Enter; with auto index a numbered line continues the numbering, and Enter on a line that
	 * holds only its number removes the number.
	 */
	private void insertNewLine()
	{
		String text = "\n";
		if( autoIndex && !hasSelection() )
		{
			int pos = (caret < 0 || caret > doc.chars.size()) ? doc.chars.size() : caret;
			int start = paragraphStart(pos);
			// Text from the paragraph start to the caret, with images as U+FFFC, is tested against
			// INDEX.
			String line = plainText(start, pos, true);
			Matcher m = INDEX.matcher(line);
			if( m.find() )
			{
				// A line holding only its number, with the caret at the end of the paragraph:
				// Enter removes the number instead of adding a line. For example, "3. " leaves an
				// empty line.
				if( m.end() == line.length() && paragraphEnd(pos) == pos )
				{
					beginEdit(false);
					removeRange(start, pos);
					caret = start;
					afterEdit();
					return;
				}
				// Next number with the same indent, separator and spacing: "  9) " gives a break
				// followed by "  10) ".
				text = "\n" + m.group(1) + (Integer.parseInt(m.group(2)) + 1) + m.group(3) + m.group(4);
			}
		}
		beginEdit(false);
		replaceAtCaret(text);
		afterEdit();
	}

	private void deleteBackward()
	{
		if( hasSelection() )
		{
			deleteSelection();
			return;
		}
		int pos = (caret < 0 || caret > doc.chars.size()) ? doc.chars.size() : caret;
		if( pos == 0 )
			return;
		// A typing edit, so a run of backspaces joins the typing undo step.
		beginEdit(true);
		composeStart = composeEnd = -1;
		// One char is removed, so a whole surrogate pair or picture goes with one press.
		removeRange(pos - 1, pos);
		caret = pos - 1;
		afterEdit();
	}

	private void deleteForward()
	{
		if( hasSelection() )
		{
			deleteSelection();
			return;
		}
		// -1 means the end, where there is nothing to delete.
		int pos = caret < 0 ? doc.chars.size() : caret;
		if( pos >= doc.chars.size() )
			return;
		beginEdit(true);
		composeStart = composeEnd = -1;
		removeRange(pos, pos + 1);
		caret = pos;
		afterEdit();
	}

	/**
	 * Deletes before and after UTF-16 units around the caret (or selection), as an input method
	 * asks.
	 */
	private void deleteAround(int before, int after)
	{
		ArrayList<TextChar> chars = doc.chars;
		int start = hasSelection() ? selStart : (caret < 0 ? chars.size() : caret);
		int end = hasSelection() ? selEnd : start;
		int b = start, units = 0;
		// Walks whole chars until at least before units are covered, so a surrogate pair is never
		// split: before 1 next to an emoji removes both units.
		while( b > 0 && units < before )
			units += chars.get(--b).charCount;
		int a = end;
		units = 0;
		while( a < chars.size() && units < after )
			units += chars.get(a++).charCount;
		if( a == end && b == start )
			return;
		beginEdit(true);
		composeStart = composeEnd = -1;
		clearSelection();
		// The after part is removed first, so the indexes b and start of the before part stay
		// valid.
		if( a > end )
			removeRange(end, a);
		if( b < start )
			removeRange(b, start);
		// A selection is kept and shifted left by the chars removed before it. For example,
		// selection [5,8) with before 2 becomes [3,6), with the caret at 6.
		caret = b + (end - start);
		if( end > start )
			setSel(b, b + (end - start));
		afterEdit();
	}

	private void moveCaret(int pos)
	{
		int count = doc.chars.size();
		// Clamped to 0..size. Moving the caret also ends any selection, composing text and pending
		// format.
		if( pos < 0 )
			pos = 0;
		if( pos > count )
			pos = count;
		clearSelection();
		composeStart = composeEnd = -1;
		caret = pos;
		pendingStyle = null;
		typing = false;
		hideCaretPopup();
		ensureCaretVisible();
		updateIme();
		restartBlink();
		invalidate();
	}

	//////////////////////////////////////// styles ////////////////////////////////////////

	private static boolean getFlag(TextChar c, int style)
	{
		switch( style )
		{
			// Covers only the three on/off styles; any other bit reads strikeout, so callers pass
			// only BOLD, UNDERLINE or STRIKE.
			case STYLE_BOLD: return c.bold;
			case STYLE_UNDERLINE: return c.underline;
			default: return c.strikeout;
		}
	}

	private static void setStyle(TextChar c, int style, boolean on, int value)
	{
		// on is used by the flag styles and value by the two colors.
		switch( style )
		{
			case STYLE_BOLD: c.bold = on; break;
			case STYLE_UNDERLINE: c.underline = on; break;
			case STYLE_STRIKE: c.strikeout = on; break;
			case STYLE_COLOR: c.color = value; break;
			case STYLE_BGCOLOR: c.bgColor = value; break;
		}
	}

	/**
	 * With a selection: all of it gets the style unless every text char has it, then all lose it.
	 * Without: the style flips for the text typed next.
	 */
	private void toggleStyle(int style)
	{
		if( !hasSelection() )
		{
			boolean current;
			// The current state comes from a pending choice for this style, else from the char
			// findUnlinkedChar returns for the caret. With no such char, the style counts as off.
			if( pendingStyle != null && (pendingMask & style) != 0 )
				current = getFlag(pendingStyle, style);
			else
			{
				TextChar base = doc.findUnlinkedChar(caret < 0 ? doc.chars.size() : caret);
				current = base != null && getFlag(base, style);
			}
			if( pendingStyle == null )
			{
				pendingStyle = new TextChar();
				// A new pending format starts with no bits chosen.
				pendingMask = 0;
			}
			setStyle(pendingStyle, style, !current, 0);
			pendingMask |= style;
			return;
		}
		boolean all = true;
		for( int i = selStart; i < selEnd; i++ )
		{
			TextChar c = doc.chars.get(i);
			// Only text chars that are not line breaks decide, so a selection holding a break or a
			// picture can still count as all bold.
			if( c.type == TextChar.TYPE_TEXT && !isBreak(c) && !getFlag(c, style) )
			{
				all = false;
				break;
			}
		}
		beginEdit(false);
		for( int i = selStart; i < selEnd; i++ )
		{
			TextChar c = doc.chars.get(i);
			// Breaks are text chars and change with the rest; images are skipped.
			if( c.type == TextChar.TYPE_TEXT )
				setStyle(c, style, !all, 0);
		}
		invalidate();
	}

	private void setStyleValue(int style, int value)
	{
		if( !hasSelection() )
		{
			if( pendingStyle == null )
			{
				pendingStyle = new TextChar();
				pendingMask = 0;
			}
			// Colors wait for the next typed text the same way the flags do.
			setStyle(pendingStyle, style, false, value);
			pendingMask |= style;
			return;
		}
		beginEdit(false);
		for( int i = selStart; i < selEnd; i++ )
		{
			TextChar c = doc.chars.get(i);
			if( c.type == TextChar.TYPE_TEXT )
				setStyle(c, style, false, value);
		}
		invalidate();
	}

	private void applyPendingStyle(int from, int to)
	{
		if( pendingStyle == null )
			return;
		for( int i = from; i < to; i++ )
		{
			TextChar c = doc.chars.get(i);
			if( c.type != TextChar.TYPE_TEXT )
				continue;
			// Only fields whose bit is in pendingMask are copied, so choosing bold alone keeps the
			// color the typed text took from its neighbours.
			if( (pendingMask & STYLE_BOLD) != 0 ) c.bold = pendingStyle.bold;
			if( (pendingMask & STYLE_UNDERLINE) != 0 ) c.underline = pendingStyle.underline;
			if( (pendingMask & STYLE_STRIKE) != 0 ) c.strikeout = pendingStyle.strikeout;
			if( (pendingMask & STYLE_COLOR) != 0 ) c.color = pendingStyle.color;
			if( (pendingMask & STYLE_BGCOLOR) != 0 ) c.bgColor = pendingStyle.bgColor;
		}
	}

	private static boolean sameStyle(TextChar a, TextChar b)
	{
		// a must be a text char. Size is not compared, because the whole run is given the new
		// size.
		return a.type == TextChar.TYPE_TEXT && a.color == b.color && a.bgColor == b.bgColor && a.bold == b.bold
				&& a.italic == b.italic && a.underline == b.underline && a.strikeout == b.strikeout
				&& (a.face == null ? b.face == null : a.face.equals(b.face))
				&& (a.link == null ? b.link == null : a.link.equals(b.link));
	}

	/**
	 * New size for the text chars of [from,to): runs of one style go back in through insertRun,
	 * which measures them; images stay as they are.
	 */
	private void resizeRange(int from, int to, int size)
	{
		ArrayList<TextChar> chars = doc.chars;
		// The old chars are copied out and the range emptied, then it is refilled in order from
		// pos.
		ArrayList<TextChar> old = new ArrayList<TextChar>(chars.subList(from, to));
		chars.subList(from, to).clear();
		int pos = from;
		int i = 0;
		while( i < old.size() )
		{
			TextChar c = old.get(i);
			if( c.type != TextChar.TYPE_TEXT )
			{
				chars.add(pos++, c);
				i++;
				continue;
			}
			StringBuilder sb = new StringBuilder();
			int j = i;
			while( j < old.size() && sameStyle(old.get(j), c) )
			{
				sb.append(old.get(j).chars, 0, old.get(j).charCount);
				j++;
			}
			// Each run of one style, such as bold "ab" then plain "c", becomes one insertRun call
			// with the new size. pos then advances by the run's old char count.
			doc.insertRun(sb.toString(), pos, c.face, size, c.color, c.bgColor, c.bold, c.underline, c.strikeout, c.italic, c.link);
			pos += j - i;
			i = j;
		}
		doc.layout();
	}

	//////////////////////////////////////// selection helpers ////////////////////////////////////////

	private void setSel(int start, int end)
	{
		ArrayList<TextChar> chars = doc.chars;
		// Every char's flag is rewritten, so an earlier selection anywhere is cleared.
		for( int i = 0; i < chars.size(); i++ )
			chars.get(i).selected = i >= start && i < end;
		// An empty range clears the selection instead of storing start equal to end.
		if( end > start )
		{
			selStart = start;
			selEnd = end;
		}
		else
			selStart = selEnd = -1;
	}

	private void clearSelection()
	{
		for( TextChar c : doc.chars )
			c.selected = false;
		selStart = selEnd = -1;
	}

	private static boolean isBreak(TextChar c)
	{
		// Reads chars[0], so it first checks for a text char; "\r" counts as a break too.
		return c.type == TextChar.TYPE_TEXT && (c.chars[0] == '\n' || c.chars[0] == '\r');
	}

	private int paragraphStart(int i)
	{
		// Moves back to just after the previous break, or to 0; i may equal the text size.
		while( i > 0 && !isBreak(doc.chars.get(i - 1)) )
			i--;
		return i;
	}

	/**
	 * Index of the line break ending the paragraph at i, or the text length.
	 */
	private int paragraphEnd(int i)
	{
		int count = doc.chars.size();
		while( i < count && !isBreak(doc.chars.get(i)) )
			i++;
		return i;
	}

	private boolean isChecked(int start, int end)
	{
		// A line is checked only if it has at least one text char and every text char except a
		// break is struck. An empty or picture-only line is unchecked.
		boolean any = false;
		for( int i = start; i < end; i++ )
		{
			TextChar c = doc.chars.get(i);
			if( c.type != TextChar.TYPE_TEXT || isBreak(c) )
				continue;
			if( !c.strikeout )
				return false;
			any = true;
		}
		return any;
	}

	/**
	 * Strikes the line holding index out, or back when it is all struck; the line break is left
	 * alone so each line keeps its own font run.
	 */
	private void toggleCheck(int index)
	{
		if( index < 0 || index >= doc.chars.size() )
			return;
		int start = paragraphStart(index), end = paragraphEnd(index);
		// An empty line has nothing to strike.
		if( start >= end )
			return;
		boolean strike = !isChecked(start, end);
		// Pictures in the line get the flag too, and no undo snapshot is taken.
		for( int i = start; i < end; i++ )
			doc.chars.get(i).strikeout = strike;
		invalidate();
		if( listener != null )
			listener.onCheckToggled();
	}

	/**
	 * Plain text of [from,to); images give U+FFFC when withImages (so UTF-16 offsets match) and
	 * nothing otherwise.
	 */
	private String plainText(int from, int to, boolean withImages)
	{
		StringBuilder sb = new StringBuilder();
		for( int i = from; i < to; i++ )
		{
			TextChar c = doc.chars.get(i);
			if( c.type == TextChar.TYPE_IMAGE )
			{
				if( withImages )
					sb.append('\uFFFC');
			}
			else
				sb.append(c.chars, 0, c.charCount);
		}
		return sb.toString();
	}

	private int toUtf16(int index)
	{
		int units = 0;
		// Sums the charCount of the chars before index. For chars 'a', '😀', 'b', index 2 gives 3.
		for( int i = 0; i < index && i < doc.chars.size(); i++ )
			units += doc.chars.get(i).charCount;
		return units;
	}

	private int fromUtf16(int units)
	{
		int i = 0, acc = 0;
		ArrayList<TextChar> chars = doc.chars;
		// Counts the whole chars that fit in units, so an offset inside a pair rounds down to its
		// start: 2 on 'a', '😀' gives 1.
		while( i < chars.size() && acc + chars.get(i).charCount <= units )
			acc += chars.get(i++).charCount;
		return i;
	}

	//////////////////////////////////////// geometry ////////////////////////////////////////

	/**
	 * The laid-out line holding char i (content coordinates); a line at the top when there is none.
	 */
	private LineInfo lineOf(int i)
	{
		for( LineInfo li : doc.lines )
			if( i >= li.lineStart && i <= li.lineEnd )
				return li;
		// Fallback for an empty text or an index past every line: a line at the top of the bounds,
		// lineHeight tall plus spacing.
		LineInfo li = new LineInfo();
		li.top = doc.bounds.top;
		li.bottom = doc.bounds.top + doc.lineHeight + doc.lineSpacing;
		return li;
	}

	/**
	 * Caret x, top and bottom in content coordinates.
	 */
	private int[] caretGeometry(int pos)
	{
		ArrayList<TextChar> chars = doc.chars;
		int count = chars.size();
		if( count == 0 )
			return new int[] { doc.bounds.left, doc.bounds.top, doc.bounds.top + doc.lineHeight };
		if( pos < count )
		{
			LineInfo li = lineOf(pos);
			// Before a char the caret sits at that char's x, and its bottom leaves out the line
			// spacing.
			return new int[] { chars.get(pos).x, li.top, li.bottom - doc.lineSpacing };
		}
		TextChar last = chars.get(count - 1);
		LineInfo li = lineOf(count - 1);
		// After a final break the caret sits at the left edge of the empty line below.
		if( isBreak(last) )
			return new int[] { doc.bounds.left, li.bottom, li.bottom + doc.lineHeight };
		return new int[] { last.x + last.width, li.top, li.bottom - doc.lineSpacing };
	}

	/**
	 * Caret index nearest to a point in content coordinates.
	 */
	private int hitTest(float x, float y)
	{
		ArrayList<TextChar> chars = doc.chars;
		ArrayList<LineInfo> lines = doc.lines;
		int count = chars.size();
		if( count == 0 || lines.isEmpty() )
			return count;
		LineInfo last = lines.get(lines.size() - 1);
		// Below the last line, when the text ends in a break, the point maps to the empty line at
		// the end.
		if( y >= last.bottom && isBreak(chars.get(count - 1)) )
			return count;
		LineInfo li = last;
		for( LineInfo l : lines )
		{
			// Takes the first line whose bottom is below y: the first line for points above the
			// text, the last line for points below it.
			if( y < l.bottom )
			{
				li = l;
				break;
			}
		}
		for( int i = li.lineStart; i <= li.lineEnd && i < count; i++ )
		{
			TextChar c = chars.get(i);
			// A point left of a char's middle gives the index before it. A break ends the search,
			// so a point past the end of such a line gives the break's index and the caret stays
			// on that line.
			if( isBreak(c) || x < c.x + c.width / 2f )
				return i;
		}
		// Past the last char of a wrapped line, the caret goes after that char.
		return Math.min(li.lineEnd + 1, count);
	}

	/**
	 * The char drawn at a point in content coordinates, -1 for none.
	 */
	private int charAt(float x, float y)
	{
		ArrayList<TextChar> chars = doc.chars;
		for( LineInfo li : doc.lines )
		{
			if( y < li.top || y >= li.bottom )
				continue;
			for( int i = li.lineStart; i <= li.lineEnd && i < chars.size(); i++ )
			{
				TextChar c = chars.get(i);
				if( !isBreak(c) && x >= c.x && x < c.x + c.width )
					return i;
			}
			// Only the line holding y is searched, so a tap right of the text gives -1.
			return -1;
		}
		return -1;
	}

	/**
	 * Lowest content y: the last line, or the empty line after a final line break.
	 */
	private int contentBottom()
	{
		int bottom = doc.bounds.top + doc.getContentHeight();
		int count = doc.chars.size();
		if( count > 0 && isBreak(doc.chars.get(count - 1)) )
			bottom = Math.max(bottom, lineOf(count - 1).bottom + doc.lineHeight);
		return bottom;
	}

	private int maxScroll()
	{
		// For example, content ending at 2500 with padding 20 in an 800-high view gives 1720;
		// content shorter than the view gives 0.
		return Math.max(0, contentBottom() + getPaddingBottom() - getHeight());
	}

	/**
	 * Clamps and applies a scroll offset, reporting a change to the listener.
	 */
	private void setScroll(int offset)
	{
		int max = maxScroll();
		// Clamped to [-max, 0]: with max 1720, -2000 becomes -1720.
		if( offset < -max )
			offset = -max;
		if( offset > 0 )
			offset = 0;
		if( offset == scrollOffset )
			return;
		scrollOffset = offset;
		// doc gets the same offset, so its text lines up with the caret and marks drawn here.
		doc.setScrollOffset(offset);
		invalidate();
		if( listener != null )
			listener.onScrollChanged(offset);
	}

	private void ensureVisible(int top, int bottom)
	{
		int height = getHeight();
		// Before the first layout there is no height to fit into.
		if( height == 0 )
			return;
		// Scrolls just enough: a range above the top padding is brought down to it, and one below
		// the bottom padding is brought up to it.
		if( top + scrollOffset < getPaddingTop() )
			setScroll(getPaddingTop() - top);
		else if( bottom + scrollOffset > height - getPaddingBottom() )
			setScroll(height - getPaddingBottom() - bottom);
	}

	private void ensureCaretVisible()
	{
		if( caret < 0 )
			return;
		int[] g = caretGeometry(caret);
		ensureVisible(g[1], g[2]);
	}

	private void updateBounds()
	{
		// Skipped until doc exists and the view has a width.
		if( doc == null || getWidth() == 0 )
			return;
		int indent = taskMode ? iconSize + iconSize / 2 : 0;
		doc.setBounds(new Rect(getPaddingLeft() + indent, getPaddingTop(), getWidth() - getPaddingRight(), getHeight()));
		doc.layout();
		setScroll(scrollOffset);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		super.setPadding(left, top, right, bottom);
		updateBounds();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateBounds();
		ensureCaretVisible();
	}

	//////////////////////////////////////// popups ////////////////////////////////////////

	private void showCaretPopup()
	{
		int x, top, bottom;
		if( hasSelection() )
		{
			// With a selection, the popup spans from its first line's top to its last line's
			// bottom, centred at the first selected char.
			x = doc.chars.get(selStart).x;
			top = lineOf(selStart).top;
			bottom = lineOf(selEnd - 1).bottom - doc.lineSpacing;
		}
		else
		{
			int[] g = caretGeometry(caret < 0 ? doc.chars.size() : caret);
			x = g[0];
			top = g[1];
			bottom = g[2];
		}
		caretPopupShown = true;
		if( listener != null )
			listener.onCaretPopupChanged(true, x, top + scrollOffset, bottom + scrollOffset);
	}

	private void hideCaretPopup()
	{
		// Only a popup marked as shown is reported hidden, so repeated hides send one event.
		if( !caretPopupShown )
			return;
		caretPopupShown = false;
		if( listener != null )
			listener.onCaretPopupChanged(false, 0, 0, 0);
	}

	/**
	 * Popup for the selection; x -1 centres it on the selection start.
	 */
	private void showLinkPopup(String link, int x)
	{
		if( !hasSelection() )
			return;
		if( x < 0 )
			x = doc.chars.get(selStart).x;
		int top = lineOf(selStart).top;
		int bottom = lineOf(selEnd - 1).bottom - doc.lineSpacing;
		linkPopupShown = true;
		if( listener != null )
			listener.onLinkPopupChanged(true, x, top + scrollOffset, bottom + scrollOffset,
					link != null && link.length() > 0 ? link : null);
	}

	private void hideLinkPopup()
	{
		if( !linkPopupShown )
			return;
		linkPopupShown = false;
		if( listener != null )
			listener.onLinkPopupChanged(false, 0, 0, 0, null);
	}

	//////////////////////////////////////// touch ////////////////////////////////////////

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true from onDown lets the detector report the later tap, scroll and fling.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			onTap(e.getX(), e.getY());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			onHold(e.getX(), e.getY());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Keeps the parent from taking over the gesture once this view scrolls.
			getParent().requestDisallowInterceptTouchEvent(true);
			hideCaretPopup();
			// distanceY is positive when the finger moves up, which makes the offset more negative
			// and scrolls the content up.
			setScroll(scrollOffset - (int) distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			hideCaretPopup();
			// The fling range matches setScroll's clamp; computeScroll applies each step.
			scroller.fling(0, scrollOffset, 0, (int) velocityY, 0, 0, -maxScroll(), 0);
			postInvalidateOnAnimation();
			return true;
		}
	};

	@Override
	public void computeScroll()
	{
		// While a fling runs, each frame sets the next offset and asks for another frame.
		if( scroller.computeScrollOffset() )
		{
			setScroll(scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		if( action == MotionEvent.ACTION_DOWN )
		{
			scroller.forceFinished(true);
			// A down near a selection handle starts a handle drag, and the gesture detector then
			// sees none of that touch.
			dragHandle = handleAt(event.getX(), event.getY());
			if( dragHandle != 0 )
			{
				getParent().requestDisallowInterceptTouchEvent(true);
				hideCaretPopup();
				hideLinkPopup();
				return true;
			}
		}
		if( dragHandle != 0 )
		{
			if( action == MotionEvent.ACTION_MOVE )
				dragSelection(event.getX(), event.getY());
			else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL )
			{
				dragHandle = 0;
				// The popups hidden at the start of the drag are shown again for the new
				// selection.
				refreshSelectionPopup();
			}
			return true;
		}
		gestures.onTouchEvent(event);
		return true;
	}

	private void onTap(float x, float y)
	{
		// Removing the scroll offset turns the touch y into content y.
		float cy = y - scrollOffset;
		ArrayList<TextChar> chars = doc.chars;
		// Check mode takes any tap; task mode takes only a tap in the box column left of the text.
		// x is moved into the text so hitTest finds the line.
		if( checkMode || (taskMode && x < doc.bounds.left) )
		{
			int pos = hitTest(Math.max(x, doc.bounds.left), cy);
			// A result equal to size means no char, for example a tap on the empty line after a
			// final break.
			if( pos < chars.size() )
				toggleCheck(pos);
			return;
		}
		int hit = charAt(x, cy);
		TextChar c = hit >= 0 ? chars.get(hit) : null;
		if( c != null && isPicture(c) && (readOnly || openImgInEditMode) )
		{
			openImage(hit);
			return;
		}
		if( c != null && c.link != null && c.link.length() > 0 )
		{
			// The link run is widened both ways over neighbours with an equal link.
			int start = hit, end = hit + 1;
			while( start > 0 && c.link.equals(chars.get(start - 1).link) )
				start--;
			while( end < chars.size() && c.link.equals(chars.get(end).link) )
				end++;
			hideCaretPopup();
			setSel(start, end);
			invalidate();
			showLinkPopup(c.link, (int) x);
			return;
		}
		if( readOnly )
		{
			clearSelection();
			hideLinkPopup();
			invalidate();
			return;
		}
		int pos = hitTest(x, cy);
		// A tap inside the selection keeps it and shows the caret popup.
		if( hasSelection() && pos >= selStart && pos < selEnd )
		{
			hideLinkPopup();
			showCaretPopup();
			return;
		}
		// A second tap on the caret while no popup is shown brings the popup up.
		boolean again = pos == caret && !hasSelection() && !caretPopupShown;
		boolean composing = composeStart >= 0;
		hideLinkPopup();
		moveCaret(pos);
		// Moving the caret dropped composing text the input method still holds, so its connection
		// is restarted.
		if( composing )
			restartInput();
		showKeyboard();
		if( again )
			showCaretPopup();
	}

	/**
	 * Long press: selects the link or the line under the finger and shows the link popup; on an
	 * empty line while editing, places the caret and shows the caret popup.
	 */
	private void onHold(float x, float y)
	{
		float cy = y - scrollOffset;
		ArrayList<TextChar> chars = doc.chars;
		int pos = hitTest(x, cy);
		int hit = charAt(x, cy);
		// The index of the char under the finger, else the char at the nearest caret spot clamped
		// to the last one; -1 for an empty text.
		int index = hit >= 0 ? hit : Math.min(pos, chars.size() - 1);
		int start = 0, end = 0;
		String link = null;
		if( index >= 0 )
		{
			link = chars.get(index).link;
			if( link != null && link.length() > 0 )
			{
				start = index;
				end = index + 1;
				while( start > 0 && link.equals(chars.get(start - 1).link) )
					start--;
				while( end < chars.size() && link.equals(chars.get(end).link) )
					end++;
			}
			else
			{
				// Uses the paragraph at the caret spot, or the last char's paragraph when that
				// spot is the text end.
				start = paragraphStart(pos < chars.size() ? pos : index);
				end = paragraphEnd(start);
			}
		}
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// An empty line or empty text gives no range, so editing falls back to the caret.
		if( start >= end )
		{
			if( !readOnly )
			{
				hideLinkPopup();
				moveCaret(pos);
				showKeyboard();
				showCaretPopup();
			}
			return;
		}
		hideCaretPopup();
		composeStart = composeEnd = -1;
		setSel(start, end);
		if( !readOnly )
			caret = end;
		updateIme();
		invalidate();
		showLinkPopup(link, (int) x);
	}

	/**
	 * Centre of a selection handle in view coordinates: under the first or the last selected char.
	 */
	private int[] handlePoint(boolean start)
	{
		int i = start ? selStart : selEnd - 1;
		TextChar c = doc.chars.get(i);
		int x = start ? c.x : c.x + c.width;
		// One handle radius below the line bottom (without spacing), in view coordinates.
		int y = lineOf(i).bottom - doc.lineSpacing + scrollOffset + handleRadius;
		return new int[] { x, y };
	}

	/**
	 * 1 for the start handle, 2 for the end handle, 0 for none.
	 */
	private int handleAt(float x, float y)
	{
		if( !hasSelection() )
			return 0;
		// The hit area reaches 2.5 radii each way. The end handle is tested first, so it wins
		// where the two areas overlap.
		float reach = handleRadius * 2.5f;
		int[] p = handlePoint(false);
		if( Math.abs(x - p[0]) < reach && Math.abs(y - p[1]) < reach )
			return 2;
		p = handlePoint(true);
		if( Math.abs(x - p[0]) < reach && Math.abs(y - p[1]) < reach )
			return 1;
		return 0;
	}

	private void dragSelection(float x, float y)
	{
		// The finger position is read two radii higher, since the handle sits below the text line.
		int pos = hitTest(x, y - scrollOffset - handleRadius * 2);
		// The other end stays fixed. Crossing it swaps which handle is held, so dragging the start
		// handle past the end makes it the end handle.
		int anchor = dragHandle == 1 ? selEnd : selStart;
		if( pos == anchor )
			return;
		if( pos < anchor )
		{
			setSel(pos, anchor);
			dragHandle = 1;
		}
		else
		{
			setSel(anchor, pos);
			dragHandle = 2;
		}
		if( !readOnly )
			caret = selEnd;
		updateIme();
		invalidate();
	}

	//////////////////////////////////////// drawing ////////////////////////////////////////

	@Override
	protected void onDraw(Canvas canvas)
	{
		ArrayList<TextChar> chars = doc.chars;
		paint.setStyle(Paint.Style.FILL);
		// Search marks are painted first so the text draws over them.
		if( matches.size() > 0 )
		{
			paint.setColor(0xffffe36b);
			for( int[] m : matches )
			{
				for( int i = m[0]; i < m[1] && i < chars.size(); i++ )
				{
					TextChar c = chars.get(i);
					canvas.drawRect(c.x, c.y + scrollOffset, c.x + c.width, c.y + scrollOffset + c.height, paint);
				}
			}
		}

		doc.draw(canvas);

		// The composing run gets an underline one caret-width thick at the bottom of each char.
		if( composeStart >= 0 )
		{
			paint.setColor(0xff666666);
			for( int i = composeStart; i < composeEnd && i < chars.size(); i++ )
			{
				TextChar c = chars.get(i);
				int y = c.y + c.height + scrollOffset;
				canvas.drawRect(c.x, y - caretWidth, c.x + c.width, y, paint);
			}
		}

		if( taskMode )
		{
			int count = chars.size();
			for( int start = 0; start < count; start = paragraphEnd(start) + 1 )
			{
				int end = paragraphEnd(start);
				// Empty lines get no box.
				if( end == start )
					continue;
				LineInfo li = lineOf(start);
				int lineHeight = li.bottom - doc.lineSpacing - li.top;
				int top = li.top + (lineHeight - iconSize) / 2 + scrollOffset;
				// Boxes off screen are skipped.
				if( top + iconSize < 0 || top > getHeight() )
					continue;
				iconRect.set(getPaddingLeft(), top, getPaddingLeft() + iconSize, top + iconSize);
				canvas.drawBitmap(isChecked(start, end) ? checkedIcon : uncheckIcon, null, iconRect, paint);
			}
		}

		// The caret hides during a selection and on the off half of each blink.
		if( !readOnly && caret >= 0 && !hasSelection() && caretOn )
		{
			int[] g = caretGeometry(caret);
			paint.setColor(0xffffb500);
			canvas.drawRect(g[0], g[1] + scrollOffset, g[0] + caretWidth, g[2] + scrollOffset, paint);
		}

		if( hasSelection() )
		{
			paint.setColor(0xffffb500);
			int[] p = handlePoint(true);
			canvas.drawCircle(p[0], p[1], handleRadius, paint);
			p = handlePoint(false);
			canvas.drawCircle(p[0], p[1], handleRadius, paint);
		}
	}

	private Runnable blink = new Runnable()
	{
		@Override
		public void run()
		{
			caretOn = !caretOn;
			invalidate();
			// Reposts itself every 500 ms until removed. restartBlink starts with caretOn true, so
			// the caret shows right after an edit or move.
			postDelayed(this, 500);
		}
	};

	private void restartBlink()
	{
		removeCallbacks(blink);
		caretOn = true;
		if( !readOnly && caret >= 0 )
			postDelayed(blink, 500);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Stops the self-reposting blink when the view leaves the window.
		removeCallbacks(blink);
		super.onDetachedFromWindow();
	}

	//////////////////////////////////////// keyboard and input method ////////////////////////////////////////

	private void showKeyboard()
	{
		requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, 0);
	}

	private void restartInput()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(this);
	}

	/**
	 * Tells the input method where caret, selection and composing text are, in UTF-16 units.
	 */
	private void updateIme()
	{
		if( readOnly )
			return;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		int start, end;
		if( hasSelection() )
		{
			start = selStart;
			end = selEnd;
		}
		else
			start = end = caret < 0 ? doc.chars.size() : caret;
		// Char indexes become UTF-16 offsets; -1 means no composing text.
		imm.updateSelection(this, toUtf16(start), toUtf16(end),
				composeStart >= 0 ? toUtf16(composeStart) : -1, composeStart >= 0 ? toUtf16(composeEnd) : -1);
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return !readOnly;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// Read-only mode gives the input method no connection.
		if( readOnly )
			return null;
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		// No full-screen extract view, and Enter inserts a newline instead of sending an action.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		int start = hasSelection() ? selStart : (caret < 0 ? doc.chars.size() : caret);
		int end = hasSelection() ? selEnd : start;
		// The initial selection, in UTF-16 units, tells the input method where the caret is in the
		// text it reads through getTextBeforeCursor and getTextAfterCursor.
		outAttrs.initialSelStart = toUtf16(start);
		outAttrs.initialSelEnd = toUtf16(end);
		return new EditorConnection();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if( readOnly )
			return super.onKeyDown(keyCode, event);
		int pos = caret < 0 ? doc.chars.size() : caret;
		switch( keyCode )
		{
			case KeyEvent.KEYCODE_DEL:
				deleteBackward();
				return true;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				deleteForward();
				return true;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				composeStart = composeEnd = -1;
				insertNewLine();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left with a selection collapses it to its start, right to its end. moveCaret
				// clamps at the text edges.
				moveCaret(hasSelection() ? selStart : pos - 1);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				moveCaret(hasSelection() ? selEnd : pos + 1);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			{
				int[] g = caretGeometry(pos);
				// One pixel above the line top, or below its bottom plus spacing, picks the
				// neighbouring line at the same x.
				int y = keyCode == KeyEvent.KEYCODE_DPAD_UP ? g[1] - 1 : g[2] + doc.lineSpacing + 1;
				moveCaret(hitTest(g[0], y));
				return true;
			}
		}
		int unicode = event.getUnicodeChar(event.getMetaState());
		// Other keys type their char unless the key is a dead accent or Ctrl is held.
		if( unicode != 0 && (unicode & KeyCharacterMap.COMBINING_ACCENT) == 0 && !event.isCtrlPressed() )
		{
			commitInput(new String(Character.toChars(unicode)));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Input method link: text goes straight into the editor's chars; offsets are UTF-16 units with
	 * a picture counted as one.
	 */
	private class EditorConnection extends BaseInputConnection
	{
		EditorConnection()
		{
			// Created with fullEditor false. The text methods overridden below read and change
			// doc.chars directly.
			super(RichTextEditor.this, false);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			// The caret always ends right after the committed text.
			commitInput(text.toString());
			return true;
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition)
		{
			composeInput(text.toString());
			return true;
		}

		@Override
		public boolean setComposingRegion(int start, int end)
		{
			// Unit offsets become char indexes, and a reversed range is accepted.
			int s = fromUtf16(Math.min(start, end)), e = fromUtf16(Math.max(start, end));
			if( e > s )
			{
				composeStart = s;
				composeEnd = e;
			}
			else
				composeStart = composeEnd = -1;
			invalidate();
			return true;
		}

		@Override
		public boolean finishComposingText()
		{
			composeStart = composeEnd = -1;
			invalidate();
			return true;
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength)
		{
			deleteAround(beforeLength, afterLength);
			return true;
		}

		@Override
		public CharSequence getTextBeforeCursor(int n, int flags)
		{
			ArrayList<TextChar> chars = doc.chars;
			int end = hasSelection() ? selStart : (caret < 0 ? chars.size() : caret);
			int start = end, units = 0;
			while( start > 0 && units < n )
				units += chars.get(--start).charCount;
			String text = plainText(start, end, true);
			// Whole chars are collected back from the caret, then trimmed to at most n units from
			// the end.
			return text.length() > n ? text.substring(text.length() - n) : text;
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags)
		{
			ArrayList<TextChar> chars = doc.chars;
			int start = hasSelection() ? selEnd : (caret < 0 ? chars.size() : caret);
			int end = start, units = 0;
			while( end < chars.size() && units < n )
				units += chars.get(end++).charCount;
			String text = plainText(start, end, true);
			// Collected forward from the caret, then trimmed to at most n units from the start.
			return text.length() > n ? text.substring(0, n) : text;
		}

		@Override
		public CharSequence getSelectedText(int flags)
		{
			return hasSelection() ? plainText(selStart, selEnd, true) : null;
		}

		@Override
		public boolean setSelection(int start, int end)
		{
			int s = fromUtf16(Math.min(start, end)), e = fromUtf16(Math.max(start, end));
			if( e > s )
			{
				// A range becomes a selection with the caret at its end; an empty range just moves
				// the caret.
				setSel(s, e);
				caret = e;
				updateIme();
				invalidate();
			}
			else
				moveCaret(s);
			return true;
		}

		@Override
		public int getCursorCapsMode(int reqModes)
		{
			// No automatic capitalization is requested.
			return 0;
		}

		@Override
		public boolean performContextMenuAction(int id)
		{
			if( id == android.R.id.selectAll )
				selectRange(0, -1);
			else if( id == android.R.id.copy )
				copySelection();
			else if( id == android.R.id.cut )
			{
				// Cut is a copy followed by a delete, which deleteSelection records as one undo
				// step.
				copySelection();
				deleteSelection();
			}
			else if( id == android.R.id.paste )
				pasteFromClipboard();
			return true;
		}
	}
}

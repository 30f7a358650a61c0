/*
 * Turns a small HTML subset of font, a, img and br tags into a styled SpannableString. parse scans
 * the input once and splits it into an ordered list of TextRun and ImageRun elements. It records
 * each font, a and img tag with the half-open range of element indices it covers, and uses a stack
 * of still-open tags to pair closing tags. buildSpannable then copies each tag's attributes onto
 * the runs in its range, in the order the tags were opened, and appends the text runs with
 * matching spans. getPlainText, getElements and getTags read the same state that parse fills.
 */
package com.dorrodex.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;

import java.util.ArrayList;

public class HtmlSpanParser
{
    /**
     * Ordered output of parse, holding TextRun and ImageRun objects; Tag.start and Tag.end are
     * indices into this list.
     */
    private ArrayList<Object> elements;

    /**
     * Style for one stretch of text; defaults are opaque black on transparent at size 10, and
     * buildSpannable overwrites only the fields that a covering tag sets.
     */
    static public class TextRun
    {
        public String text=null;
        public int foregroundColor=0xff000000;
        public int backgroundColor=0x00000000;
        public boolean underline=false;
        public boolean bold=false;
        public boolean strikethrough=false;
        public boolean italic=false;
        public String href=null;
        public int textSize=10;
        public String fontFace=null;
    }

    /**
     * Image found in an img tag, with width and height already multiplied by the scale in parse.
     */
    static public class ImageRun
    {
        public String src;
        public int width;
        public int height;
        public String href;
    }

    static public class TagAttribute
    {
        public String name;
        public String value;
    }

    /**
     * One parsed tag; start and end form a half-open range [start, end) of indices into elements
     * that the tag's content covers.
     */
    static public class Tag
    {
        public String name;
        public ArrayList<Pair<String, String>> attributes = new ArrayList<Pair<String, String>>();
        public boolean selfClosing;
        public int start;
        public int end;

        /**
         * Linear search in source order, so with a repeated attribute name the first value wins;
         * returns null when the name is absent.
         */
        public String getAttribute(String attributeName)
        {
            int count = attributes.size();
            for (int i = 0; i < count; i++)
            {
                Pair<String, String> p = attributes.get(i);
                if (p.first.equals(attributeName)) return p.second;
            }

            return null;
        }

        /**
         * Expects fragment to begin at the tag's '<' and allows it to run past its '>'; every
         * search is bounded by the first '>'. The name ends at the first space before '>', or at
         * '>', or at a '/' just before it. Only name="value" pairs with double quotes are kept:
         * <font color="#FF0000" size="12"> gives name font and the pairs (color, #FF0000) and
         * (size, 12).
         */
        public void parseAttributes(String fragment)
        {
            int i0;
            // Cleared first so that reusing a Tag does not keep old pairs.
            attributes.clear();

            if (fragment==null || fragment.length()==0) return;
            int end = fragment.indexOf('>');

            if (end==-1) return;
            if (fragment.charAt(end-1)=='/') selfClosing=true;
            int tagEnd = end;
            int tagStart = fragment.indexOf('<', 0);
            end = fragment.charAt(end-1)=='/' ? end-1 : end;
            i0 = fragment.indexOf(' ',0);

            // A space found after '>' belongs to later text, so it must not shorten the name.
            if (i0!=-1 && i0<tagEnd) end=i0;
            if (tagStart==-1) return;
            if (end<=tagStart) return;

            name = fragment.substring(tagStart+1, end);
            int i = fragment.indexOf(' ',0);
            while (i!=-1 && i<tagEnd)
            {
                i++; // skip space

                int valStart=-1;
                int valEnd=-1;
                int attrStart = i;

                i0 = fragment.indexOf("=\"", i);
                if (i0!=-1)
                {
                    valStart = i0 + 2;
                    valEnd = fragment.indexOf('\"', i0+2);
                    // A closing quote past '>' means the value is not inside this tag, so the pair
                    // is dropped.
                    if (valEnd>tagEnd) valEnd=-1;
                }

                if (valStart!=-1 && valEnd!=-1)
                {
                    String attributeName = fragment.substring(attrStart, valStart-2);
                    String attributeValue = fragment.substring(valStart, valEnd);

                    Pair<String, String> p = new Pair<String, String>(attributeName, attributeValue);
                    attributes.add(p);
                }

                // the next search starts two characters past the previous space
                i = fragment.indexOf(' ', i+1);
            }
        }
    }
    
    private String sourceText;
    /**
     * Pipe-separated, with a leading '<' on each name, so looking up "|<" + name + "|" in "|" +
     * supportedTags + "|" matches whole names only; "b" finds no "|<b|" even though "<br" begins
     * with it.
     */
    private String supportedTags = "<font|<img|<a|<br";
    /**
     * Every recorded font, a and img tag, in the order their opening tags appear.
     */
    private ArrayList<Tag> tags = new ArrayList<Tag>();
    /**
     * Stack of font and a tags still waiting for their closing tag.
     */
    private ArrayList<Tag> openTags = new ArrayList<Tag>();

    public HtmlSpanParser()
    {
        elements = new ArrayList<Object>();
    }

    /**
     * Empties all three lists but keeps sourceText.
     */
    public void clear()
    {
        elements.clear();
        tags.clear();
        openTags.clear();
    }

    /**
     * Returns the name of a supported closing tag whose '<' is at position, or null. Everything
     * between "</" and the next '>' must fall in the char range 'A' to 'z', so "</font>" gives
     * "font" while "</font >" gives null.
     */
    String matchClosingTag(String html, int position)
    {
        if (position==-1 || position+1>=html.length()) return null;
        if (html.charAt(position+1)!='/') return null;

        int end = html.indexOf('>', position);
        if (end==-1) return null;
        if (position==-1) return null;

        String tagName = html.substring(position+2, end);
        if (tagName==null) return null;

        int length = tagName.length();
        int i=0;

        while (i<length)
        {
            char character = tagName.charAt(i);
            if (character<'A' || character>'z')
                break;

            i++;
        }

        if (i==length)
        {
            if (("|"+supportedTags+"|").indexOf("|<"+tagName+"|")!=-1) return tagName;
        }

        return null;
    }

    /**
     * Mutates the runs in elements: each font and a tag writes its attributes onto the runs in its
     * range. Tags later in the list overwrite earlier ones, so an inner tag wins over the tag
     * around it. fontScale only multiplies the text size of the spans; image sizes were already
     * scaled in parse.
     */
    public SpannableString buildSpannable(float fontScale)
    {
        int tagLoop;
        ArrayList<Tag> spans = tags;
        ArrayList<Object> elements = this.elements;
        SpannableStringBuilder spannable;
        int elementCount = elements.size();
        int tagCount = spans.size();

        for (tagLoop = 0;tagLoop<tagCount;tagLoop++)
        {
            Tag tag = spans.get(tagLoop);
            if (tag==null || tag.name==null) continue;
            if (tag.name.equals("font"))
            {
                String value = tag.getAttribute("color");
                int color = 0;
                boolean setColor = value!=null;
                boolean transparent = false;
                // Only a value made of "#" and hex digits is read, with alpha forced to opaque, so
                // "#FF0000" becomes 0xFFFF0000. A value that does not start with '#' still sets
                // the color, to 0.
                if (value!=null && value.length()>0)
                {
                    if (value.charAt(0)=='#')
                    {
                        value = value.substring(1);
                        long l = Long.parseLong(value, 16);
                        color = (int)l;
                        color |= 0xff000000;
                    }
                }

                value = tag.getAttribute("style");
                transparent = true;
                int backgroundColor = -1;
                boolean setBackgroundColor = false;
                // Any style attribute sets the background. Without "background-color:#" it becomes
                // 0, transparent. The hex digits run to the first ';' or to the end of the value.
                if (value!=null)
                {
                    setBackgroundColor = true;
                    int styleStart = value.indexOf("background-color:#");
                    if (styleStart!=-1)
                    {
                        transparent = false;
                        value = value.substring(value.indexOf("#", styleStart)+1);
                        int semicolon = value.indexOf(';');
                        if (semicolon!=-1) value = value.substring(0, semicolon);
                        value = value.trim();
                        // The parsed value has no alpha yet; the loop below forces it opaque for
                        // each run, so "00FF00" ends as 0xFF00FF00.
                        long l = Long.parseLong(value,16);
                        backgroundColor = (int)l;
                    }
                }

                value = tag.getAttribute("size");
                int textSize=10;
                boolean setTextSize = false;
                if (value!=null)
                {
                    // Sizes below 5 are raised to 5; without a size attribute the runs keep their
                    // own size.
                    textSize = Integer.parseInt(value);
                    if (textSize<5) textSize=5;
                    setTextSize=true;
                }
                else
                    textSize = 10;

                value = tag.getAttribute("face");
                String fontFace = null;
                boolean setFontFace = false;
                if (value!=null)
                {
                    fontFace = value;
                    setFontFace=true;
                }

                value = tag.getAttribute("bold");
                boolean bold = false;
                boolean setBold = false;
                if (value!=null)
                {
                    // Only the exact value "1" turns the style on; any other value that is present
                    // turns it off, and an absent attribute leaves runs unchanged. The same holds
                    // for underline, italic and strikeout.
                    bold = value.equals("1");
                    setBold=true;
                }

                value = tag.getAttribute("underline");
                boolean underline = false;
                boolean setUnderline = false;
                if (value!=null)
                {
                    underline = value.equals("1");
                    setUnderline=true;
                }

                value = tag.getAttribute("italic");
                boolean italic = false;
                boolean setItalic = false;
                if (value!=null)
                {
                    italic = value.equals("1");
                    setItalic=true;
                }

                value = tag.getAttribute("strikeout");
                boolean strikeout = false;
                boolean setStrikeout = false;
                if (value!=null)
                {
                    strikeout = value.equals("1");
                    setStrikeout=true;
                }

                int i;
                int start = tag.start;
                int end = tag.end;

                // Unclosed and self-closing tags keep end at 0, so this range is empty and they
                // style nothing. Only TextRuns in the range change.
                for (i=start;i<end;i++)
                {
                    if (elements.get(i) instanceof TextRun)
                    {
                        TextRun run = (TextRun) elements.get(i);
                        if (setColor)
                            run.foregroundColor = color;
                        // Recomputed for every run; ORing in the alpha again leaves an already
                        // opaque value unchanged.
                        if (transparent)
                            backgroundColor = 0;
                        else
                        {
                            backgroundColor |= 0xff000000;
                        }
                        if (setBackgroundColor)
                            run.backgroundColor = backgroundColor;
                        if (setBold)
                            run.bold = bold;
                        if (setTextSize)
                            run.textSize = textSize;
                        if (setUnderline)
                            run.underline = underline;
                        if (setItalic)
                            run.italic = italic;
                        if (setStrikeout)
                            run.strikethrough = strikeout;
                        if (setFontFace)
                            run.fontFace = fontFace;
                    }
                }
            }
            else if (tag.name.equals("a"))
            {
                // The href is stored on both text and image runs; buildSpannable adds no span for
                // it, so it is only reachable through getElements.
                String href = tag.getAttribute("href");
                if (href!=null)
                {
                    int start = tag.start;
                    int end = tag.end;
                    for (int i=start;i<end;i++)
                    {
                        if (elements.get(i) instanceof ImageRun)
                        {
                            ImageRun run = (ImageRun)elements.get(i);
                            run.href = href;
                        }
                        else if (elements.get(i) instanceof TextRun)
                        {
                            TextRun run = (TextRun)elements.get(i);
                            run.href = href;
                        }
                    }
                }
            }
        }

        spannable = new SpannableStringBuilder("");
        if (elementCount>0)
        {
            // offset is the length of the builder so far, and each run's span range starts there.
            int offset=0;
            int i;

            for (i=0;i<elementCount;i++)
            {
                Object element = elements.get(i);

                if (element instanceof TextRun)
                {
                    TextRun run = (TextRun) element;
                    if (run.text!=null)
                    {
                        int end = offset + run.text.length();
                        spannable.append(run.text);

                        // Foreground and background spans are set on every run, so a run's
                        // defaults of opaque black and transparent also become spans.
                        spannable.setSpan(new ForegroundColorSpan(run.foregroundColor), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new BackgroundColorSpan(run.backgroundColor), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // BOLD_ITALIC is checked first because one StyleSpan takes a single style
                        // value.
                        if (run.bold && run.italic)
                            spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if (run.bold)
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if (run.italic)
                            spannable.setSpan(new StyleSpan(Typeface.ITALIC), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The run's size goes through AppUtils.toTextSize and is then multiplied
                        // by AppUtils.scale and fontScale, truncated to an int that
                        // AbsoluteSizeSpan reads as pixels.
                        spannable.setSpan(new AbsoluteSizeSpan((int) (AppUtils.toTextSize(run.textSize) * AppUtils.scale * fontScale)), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (run.underline) spannable.setSpan(new UnderlineSpan(), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (run.strikethrough) spannable.setSpan(new StrikethroughSpan(), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        offset += run.text.length();
                    }
                }
                else if (element instanceof ImageRun)
                {
                    // Images add no text, so offset stays the length appended so far.
                }
            }
        }
        else
        {
            // No elements were produced, so the unparsed source text is appended as is, with no
            // spans.
            spannable.append(sourceText);
        }

        return new SpannableString(spannable);
    }

    /**
     * Returns the name of a supported opening tag whose '<' is at position, or null. The name ends
     * at the first space before '>', or at '>' or a trailing '/', and must be 1 to 18 characters
     * long: "<img src=...>" gives "img" and "<br/>" gives "br".
     */
    String matchOpeningTag(String html, int position)
    {
        if (position==-1 || position+1>=html.length()) return null;
        if (html.charAt(position+1)<'A' || html.charAt(position+1)>'z') return null;

        int end = html.indexOf('>', position);
        if (end==-1) return null;

        if (html.charAt(end-1)=='/') end--;
        int spaceSpot = html.indexOf(' ', position);
        if (spaceSpot!=-1&&spaceSpot<end) end = spaceSpot;

        if ((end-position)>1&&(end-position<20))
        {
            String str = html.substring(position+1, end);
            if (("|"+supportedTags+"|").indexOf("|<"+str+"|")!=-1)
                return str;
        }

        return null;
    }

    /**
     * Concatenates run text in element order; each image becomes one fixed marker string.
     */
    public String getPlainText()
    {
        String plainText = "";
        ArrayList<Object> content = elements;
        int count = content.size();
        for (int i=0;i<count;i++)
        {
            Object o = content.get(i);
            if (o instanceof TextRun)
            {
                TextRun r = (TextRun) o;
                if (r!=null&&r.text!=null)
                {
                    plainText += r.text;
                }
            }
            else if (o instanceof ImageRun)
            {
                plainText += "[图片]";
            }
        }

        return plainText;
    }

    /**
     * Tries an opening tag first; isOpen[0] reports which kind matched and is false when neither
     * did.
     */
    String matchTag(String html, int position, boolean[] isOpen)
    {
        String foundTag = null;

        if (html==null) return null;
        isOpen[0]=true;

        foundTag = matchOpeningTag(html, position);
        if (foundTag!=null) return foundTag;

        isOpen[0]=false;
        foundTag = matchClosingTag(html, position);
        if (foundTag!=null) return foundTag;

        return null;
    }

    /**
     * Returns false for null input without touching state, and for empty input after clearing. A
     * '<' that starts no supported tag stays in the text, because the scan moves only one
     * character past it. Tag text is never output; only the text between tags becomes TextRuns.
     */
    public boolean parse(String html)
    {
        if (html==null) return false;
        clear();

        sourceText = html;

        int htmlLen = html.length();
        if (htmlLen==0) return false;

        // Used for image sizes only; text sizes are scaled in buildSpannable.
        float fontScale = AppUtils.scale;

        String sourceHtml = new String(html);
        int htmlIndex = 0;
        int textStart = 0;

        while (htmlIndex!=-1)
        {
            htmlIndex = sourceHtml.indexOf('<', htmlIndex);
            if (htmlIndex!=-1)
            {
                boolean isOpen = false;
                boolean[] isOpening = new boolean[1];
                String tagMatch = matchTag(sourceHtml, htmlIndex, isOpening);
                if (tagMatch!=null)
                {
                    isOpen = isOpening[0];
                    String foundText = null;

                    // add the text, the tag can be inline
                    if (htmlIndex>textStart)
                        foundText = sourceHtml.substring(textStart, htmlIndex);
                    if (foundText!=null)
                    {
                        TextRun run = new TextRun();
                        run.textSize = 10;
                        run.text = foundText;
                        elements.add(run);
                    }

                    int countStart = 0;
                    // Text resumes right after '>'. When '>' is the last character there is no
                    // remainder, so -1 later skips the final TextRun; "a<br>" ends with textStart
                    // at -1.
                    int endOfText = sourceHtml.indexOf('>', htmlIndex);
                    if (endOfText!=-1) endOfText++;
                    if (endOfText==htmlLen) endOfText=-1;
                    countStart = endOfText;

                    if (isOpen)
                    {
                        Tag tag = new Tag();
                        tag.parseAttributes(sourceHtml.substring(htmlIndex));

                        if (tagMatch.equals("img"))
                        {
                            // start is taken before the ImageRun is added, so the range covers
                            // exactly that image, or nothing when the image is rejected.
                            tag.start = elements.size();

                            ImageRun run = new ImageRun();
                            String src = tag.getAttribute("src");
                            String width = tag.getAttribute("width");
                            String height = tag.getAttribute("height");

                            // All three of src, width and height are required, sizes numeric; otherwise no
                            // ImageRun is added, but the tag is still recorded with an empty
                            // range. Decimals are cut at '.', then scaled and rounded up, e.g.
                            // "15.9" at scale 1.5 gives 15 * 1.5 = 22.5, then 23.
                            if (src!=null&&width!=null&&height!=null)
                            {
                                if (width.contains("."))
                                {
                                    width = width.substring(0, width.indexOf('.'));
                                }

                                if (height.contains("."))
                                {
                                    height = height.substring(0, height.indexOf('.'));
                                }

                                try
                                {
                                    run.src = src;
                                    run.width = (int) Math.ceil(Integer.parseInt(width)*fontScale);
                                    run.height = (int) Math.ceil(Integer.parseInt(height)*fontScale);
                                    elements.add(run);
                                }
                                catch (NumberFormatException e)
                                {
                                }
                            }

                            tag.end = elements.size();
                            tags.add(tag);
                        }
                        else if (tagMatch.equals("br"))
                        {
                            // A line break becomes a newline TextRun with default style and no
                            // Tag, so no closing tag is needed.
                            TextRun run = new TextRun();
                            run.text = "\n";
                            run.backgroundColor = 0;
                            run.bold = false;
                            run.textSize = 10;
                            run.underline = false;
                            run.italic = false;
                            run.strikethrough = false;
							run.fontFace = null;
                            elements.add(run);
                        }
                        else // other supported tags
                        {
                            // A self-closing font or a keeps start and end at 0, which is an empty
                            // range.
                            if (tag.selfClosing) tags.add(tag);
                            else
                            {
                                // Content runs appended from now until the matching closing tag
                                // fall in this tag's range.
                                tag.start = elements.size();
                                openTags.add(tag);
                                tags.add(tag);
                            }
                        }
                    }
                    else // must be a closing element, match it to an opening
                    {
                        int i;
                        Tag tag = null;

                        // Searches from the most recently opened tag, so with nesting such as
                        // <font><font></font> the inner one closes first. A closing tag with no
                        // open match is ignored.
                        for (i=openTags.size()-1;i>=0;i--)
                        {
                            tag = openTags.get(i);
                            if (tag.name.equals(tagMatch)) break;
                        }

                        if (i>=0)
                        {
                            tag.end = elements.size();
                            openTags.remove(i);
                        }
                    }

                    textStart = countStart;
                }

                // Advances past this '<' whether or not it matched, so the next search finds the
                // next '<'.
                htmlIndex++;
            }
            else // no more tags, adds the remainder of the input string
            {
                // Adds the text after the last tag, or the whole input when there were no tags, so
                // "abc" becomes one TextRun.
                if (textStart!=-1)
                {
                    String remainder = sourceHtml.substring(textStart);
                    if (remainder!=null)
                    {
                        TextRun run = new TextRun();
                        run.text = remainder;
                        elements.add(run);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the live list, which the next parse or clear empties.
     */
    public ArrayList<Object> getElements()
    {
        return elements;
    }

    public ArrayList<Tag> getTags()
    {
        return tags;
    }
}

/*
 * Plain holder for start and end ints and a content string.
 */
package com.dorrodex.notes;

public class NoteTextSpan
{
    public int start;
    public int end;
    public String content;

    public NoteTextSpan()
    {

    }
}

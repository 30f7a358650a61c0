/*
 * One labelled section of a quadrant note with its TaskItem list.
 */
package com.dorrodex.notes;

import java.util.ArrayList;

public class Quadrant extends NoteBase
{
    public String label;
    public ArrayList<TaskItem> notes;
}

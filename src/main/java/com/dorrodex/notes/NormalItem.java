package com.dorrodex.notes;

import com.dorrodex.ctrls.qeditor.RichTextView;

/**
 * One reminder of a reminder note (type 16). title holds its HTML text; remindTime is the next
 * time it fires, in epoch seconds. The schedule fields depend on remindType: remindDates is a
 * comma list of dates (yyyy-MM-dd) for types 0, 1, 6 and 7, of weekdays 0-6 (0 is Sunday) for
 * types 2 and 4 and of days of the month for type 5; startDate, endDate are yyyy-MM-dd; endType
 * 1 ends on endDate and 2 after endCount repeats; intervalMinutes, periodStart and periodEnd
 * (minutes after midnight) are the interval reminder's (type 2).
 */
public class NormalItem extends NoteBase {

    public long id;
    public long createTime;
    public long remindTime;
    public int remindType;
    public String remindDates;
    public String startDate;
    public String endDate;
    public int endType;
    public int endCount;
    public int intervalMinutes;
    public int periodStart;
    public int periodEnd;

    /** Set while drawing: the reminder time has passed. Not stored. */
    public boolean expired;
    /** Render cache for the shared image. Not stored. */
    public RichTextView richText;
}

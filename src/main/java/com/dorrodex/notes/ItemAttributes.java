package com.dorrodex.notes;

/**
 * Extra values of a task item. minuteOfDay is the time of day of its alarm in minutes after
 * midnight, so 570 is 09:30.
 */
public class ItemAttributes {

    public int valueA;
    public int valueB;
    public int valueC;
    public int minuteOfDay;
}

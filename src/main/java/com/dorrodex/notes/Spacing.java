package com.dorrodex.notes;

/**
 * A date as year, month and day (each caller says whether the month is 0- or 1-based), and three
 * values no caller reads; all of them start at zero.
 */
public class Spacing {

	public int year;
	public int month;
	public int day;
	public int paddingBottom;
	public int marginLeft;
	public int marginTop;
	
	public Spacing(){
		
	}
	
	/**
	 * Field-by-field copy; changing the copy leaves the original untouched.
	 */
	@Override
	public Spacing clone(){
		Spacing ret = new Spacing();
		ret.year = year;
		ret.month = month;
		ret.day = day;
		ret.paddingBottom = paddingBottom;
		ret.marginLeft = marginLeft;
		ret.marginTop = marginTop;
		
		return ret;
	}
	
	/**
	 * True only when all six values are zero, as in a newly created Spacing.
	 */
	public boolean isEmpty(){
		if(year == 0 &&
				month == 0 &&
				day == 0 &&
				paddingBottom == 0 &&
				marginLeft == 0 &&
				marginTop == 0){
			return true;
		}
		else{
			return false;
		}
	}
}

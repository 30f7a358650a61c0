package com.dorrodex.notes;

/**
 * Padding and margin values; all of them start at zero.
 */
public class Spacing {

	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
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
		ret.paddingLeft = paddingLeft;
		ret.paddingTop = paddingTop;
		ret.paddingRight = paddingRight;
		ret.paddingBottom = paddingBottom;
		ret.marginLeft = marginLeft;
		ret.marginTop = marginTop;
		
		return ret;
	}
	
	/**
	 * True only when all six values are zero, as in a newly created Spacing.
	 */
	public boolean isEmpty(){
		if(paddingLeft == 0 &&
				paddingTop == 0 &&
				paddingRight == 0 &&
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

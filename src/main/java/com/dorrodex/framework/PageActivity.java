package com.dorrodex.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity hosting one base page in a content layer and up to five overlay pages above it. topPage
 * receives lifecycle and input callbacks: the newest overlay while any is shown, otherwise the
 * base page.
 */
public abstract class PageActivity extends Activity
{
	/**
	 * -1 means no page; switchPage ignores -1, so navigation never makes it current.
	 */
	private int currentPageId = -1;
	protected Page basePage = null;
	protected Page topPage = null;
	protected Page modalPage = null;
	/**
	 * True between onStart and onStop; pages shown meanwhile are started and resumed at once,
	 * otherwise they wait for onStart.
	 */
	private boolean started = false;
	
	private FrameLayout contentLayer;
	private FrameLayout overlayLayer;
	protected FrameLayout rootLayer;
	
	protected ArrayList<Integer> pageIdStack = new ArrayList<Integer>(); //stack of page ids for back navigation
	protected ArrayList<Page> pageStack = new ArrayList<Page>(); //stack of overlay pages
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Object[]> pageArgs = new HashMap<Integer, Object[]>(); //arguments we want to send to page when they are rendered
	
    /**
     * May return null, in which case nothing is added and basePage is left null.
     */
    protected abstract Page createView(int pageId); //created by concrete subclass
    
    /**
     * Used only by openPage, which calls init on the result straight away, so it must not return
     * null.
     */
    protected abstract Page createPage(int pageId, Object[] args);

	public Page navigateTo(int pageId, Object[] args)
	{
		return switchPage(pageId, args, true);
	}
	
	public void setPageArgs(int pageId, Object[] args)
	{
		pageArgs.put(pageId, args);
	}
	
	public int getCurrentPageId() {return currentPageId;}
	
	public void clearPageIds() {pageIdStack.clear();}
	
	public void clearPageArgs() {pageArgs.clear();}
	
	public Object[] getPageArgs(int pageId) {return pageArgs.get(pageId);}
	
	public int peekPreviousId()
	{
		int previousId = -1;
		
		final int pageCount = pageIdStack.size();
	
		//do we have enough pages to return the previous page id
		if (pageCount >= 2)
		{
			// With ids [1, 3, 2] this returns 3 and leaves the stack unchanged.
			previousId = pageIdStack.get(pageCount - 2);
		}
		
		return previousId;
	}
	
	/**
	 * Drops the current id and returns the one below it, which stays on the stack as the new
	 * current. [1, 3, 2] gives 3 and leaves [1, 3]; with fewer than two ids nothing is removed and
	 * -1 is returned.
	 */
	public int popPreviousId()
	{
		int previousId = -1;
		
		final int pageCount = pageIdStack.size();
	
		//do we have enough pages to return the previous page id
		if (pageCount < 2)
			return previousId;
		
		//remove the top id
		pageIdStack.remove(pageCount - 1);
		
		final int stackCount = pageIdStack.size();
		
		//get the previous page
		previousId = pageIdStack.get(stackCount - 1);
		
		return previousId;
	}
	
	public int popCurrentId()
	{
		int currentId = -1;
		
		final int idCount = pageIdStack.size();
		
		if (idCount >= 1)
		{
			currentId = pageIdStack.get(idCount - 1);
			
			//remove the top id
			pageIdStack.remove(idCount - 1);
		}
		
		return currentId;
	}
	
	
	//pushes a page id to the stack
	public void pushPageId(int pageId)
	{
		// A repeated id moves to the top instead of being duplicated: pushing 2 onto [1, 2, 3]
		// gives [1, 3, 2]. index is an int, so remove drops by position, not by value.
		if (pageIdStack.contains(pageId))
		{
			//get the existing index of this pageId
			int index = pageIdStack.indexOf(pageId);
			
			//remove this pageId, because it is already in the stack
			pageIdStack.remove(index);
		}
		
		//push the pageId
		pageIdStack.add(pageId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		
		//create the root layer
		rootLayer = new FrameLayout(this);
		setContentView(rootLayer, lp);
		
		//create the content layer
		lp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		contentLayer = new FrameLayout(this);
		rootLayer.addView(contentLayer, lp);
		
		//create the overlay layer
		lp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		overlayLayer = new FrameLayout(this);
		// Added after the content layer, so overlays draw above the base page and get touches
		// first.
		rootLayer.addView(overlayLayer, lp);
		
		// Hidden until the first overlay is shown, so it neither lays out nor covers the base
		// page.
		overlayLayer.setVisibility(View.GONE);
	}
	
	/**
	 * The created page is initialised but not attached to any layer or stack here.
	 */
	protected void openPage(int pageId)
	{
		Page page = createPage(pageId, getPageArgs(pageId));
		
		page.init();
	}
	
	/**
	 * Destroys every overlay at once without animation. Only the modal page is paused and stopped
	 * first, since covered pages were already stopped when covered.
	 */
	public void clearPages()
	{
		//raise the pause and stop events on the modal page, if necessary
		if (modalPage != null)
		{
			//pause and stop the modal page
			modalPage.onPause();
			modalPage.onStop();
		}
		
		//destroy all pages in the stack
		for (int i = 0; i < pageStack.size(); i++)
		{
			Page page = pageStack.get(i);
			
			page.onDestroy();
		}
		
		//raise start and resume, if necessary
		if (pageStack.size() > 0)
		{
			// The base page is restarted only if overlays were covering it, it was not already
			// top, and the activity is running.
			if (this.topPage != basePage && basePage != null && this.started)
			{
				basePage.onStart();
				basePage.onResume();
			}
		}
		
		//remove the views from the container
		overlayLayer.removeAllViews();
		
		//clear the stack
		pageStack.clear();
		
		//clear the top and modal pages
		modalPage = null;
		topPage = basePage;
		
		//hide the overlay layer
		overlayLayer.setVisibility(View.GONE);
	}
	
	public void pushPage(Page page)
	{
		showOverlay(page, false);
	}
	
	//shows a page as overlay
	public void showOverlay(Page page, boolean useAnimation)
	{
		if (page == null)
			return;
		
		if (page == modalPage)
			return;
		
		// The covered page, base or overlay, gets no lifecycle callbacks until it is on top again.
		if (topPage != null && this.started)
		{
			//pause the existing top page, if it exists
			topPage.onPause();
			topPage.onStop();
		}
		
		// At most five overlays are kept: showing a sixth destroys and detaches the oldest, at
		// index 0, first.
		if (pageStack.size() >= 5)
		{
			//drop the oldest page
			Page oldest = pageStack.get(0);
			
			//destroy the oldest page, already stopped when it was covered
			oldest.onDestroy();
			
			pageStack.remove(oldest);
			
			overlayLayer.removeView((View)oldest);
		}
		
		//record this new page as modal
		modalPage = page;
		
		//set the top page to the new page
		topPage = page;
		
		// If the activity is stopped the page is left unstarted; the activity's onStart starts it
		// as topPage.
		if (this.started)
		{
			//start the new page
			page.onStart();
			topPage.onResume();
		}
		
		//add the page to the stack
		pageStack.add(page);
		
		//show the overlay view
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		final View pageView = (View) page;
		
		// A clickable view consumes taps, so they do not reach the pages beneath.
		pageView.setClickable(true);
		
		if (useAnimation)
		{
			// Kept invisible until the slide actually starts.
			pageView.setVisibility(View.INVISIBLE);
			
			// Slides in from one full width to the right (x 1.0 to 0.0 of its own width) over 300
			// ms.
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setFillAfter(false);
			anim.setFillBefore(true);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			
			pageView.startAnimation(anim);
			
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {pageView.setVisibility(View.VISIBLE);}
			});
			
			// Marks the view for the reverse slide in dismissOverlay; replaces any tag the page
			// view already had.
			pageView.setTag(true);
		}
		
		overlayLayer.addView(pageView, lp);
		
		if (overlayLayer.getVisibility() != View.VISIBLE)
			overlayLayer.setVisibility(View.VISIBLE);
	}
	
	//recreates the base page for the current page id
	public void showBasePage()
	{
		//grab the existing base page, if there is one
		if (basePage != null)
		{
			//raise the active event handlers if this page is on top
			if (basePage == topPage && this.started)
			{
				basePage.onPause();
				basePage.onStop();
			}
			
			basePage.onDestroy();
			
			//remove all pages
			contentLayer.removeAllViews();
		}
		
		//the destroyed page must not stay referenced
		if (topPage == basePage)
			topPage = null;
		basePage = null;
		
		//create the view
		Page page = createView(currentPageId);
		
		// While no overlay is shown the new page becomes topPage and is started and resumed if the
		// activity is running; the id stack and args are untouched.
		if (page != null)
		{
			//add the new base page view
			FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
						
			contentLayer.addView((View)page, contentParams);
			
			//put the view into "basePage"
			basePage = page;
			
			if (modalPage == null)
				topPage = basePage;
			
			//raise the started event if this page is on top
			if (basePage == topPage && this.started)
			{
				basePage.onStart();
				basePage.onResume();
			}
		}
	}
	
	public void dismissOverlay(final Page page)
	{
		if (page != null)
		{
			// Pages not on the overlay stack are ignored, so a second dismiss does nothing.
			if (pageStack.contains(page))
			{
				//take the view
				final View pageView = (View) page;
				
				// The page leaves pageStack now, before any animation, but modalPage and topPage
				// still point to it until removePage runs.
				Object tag = pageView.getTag();
				
				//remove the page from the stack
				pageStack.remove(page);
				
				//check the tag
				if (tag != null && tag instanceof Boolean && (Boolean)tag)
				{
					//reversed slide animation
					TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					anim.setFillAfter(false);
					anim.setFillBefore(false);
					anim.setDuration(300);
					anim.setInterpolator(new DecelerateInterpolator());
					
					pageView.startAnimation(anim);
					
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationEnd(Animation animation)
						{
							removePage(page);
						}
						
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationStart(Animation animation) {}
					});
				}
				else
				{
					removePage(page);
				}
			}
		}
	}
	
	//removes the page from the overlay layer
	public void removePage(Page page)
	{
		// Expects the page already taken out of pageStack, as dismissOverlay does; the emptiness
		// check below relies on that.
		if (page != null)
		{	
			final View pageView = (View) page;
			
			Page nextPage;
			
			if (page == modalPage)
			{					
				//pause and stop the modal page
				page.onPause();
				page.onStop();
			}
			
			page.onDestroy();
			
			pageView.clearAnimation();
			
			//remove this page from the overlay layer
			overlayLayer.removeView(pageView);
				
			// With no overlays left the base page becomes top and the layer is hidden; otherwise,
			// if the removed page was modal, the newest remaining overlay becomes both top and
			// modal, and is started and resumed if the activity is running.
			if (pageStack.size() == 0)
			{
				modalPage = null;
					
				//restart the base page if it was not on top
				if (topPage != basePage && basePage != null && this.started)
				{
					basePage.onStart();
					basePage.onResume();
				}
				
				topPage = basePage;
				
				overlayLayer.setVisibility(View.GONE);
			}
			else if (page == modalPage)
			{
				//set the new top page and modal page to the top of the stack
				nextPage = pageStack.get(pageStack.size() - 1);
					
				//set the new top
				topPage = nextPage;
					
				//set the new modal
				modalPage = topPage;
					
				//start and resume the new modal page if the activity is running
				if (this.started)
				{
					modalPage.onStart();
					modalPage.onResume();
				}
			}
		}
	}
	
	public void dismissModal()
	{
		//does the page stack have the modal page?
		if (pageStack.contains(modalPage))
		{
			dismissOverlay(modalPage);
		}
	}
	
	/**
	 * Ignored for -1 or the current id, which returns the existing base page without storing the
	 * new args.
	 */
	public Page switchPage(int pageId, Object[] pageArgs, boolean updateNavigation)
	{
		//ignore invalid ids and the page already shown
		if (pageId == -1 || pageId == currentPageId)
			return basePage;
		
		//raise events to remove current page, if it exists
		if (basePage != null)
		{
			//raise the active event handlers if this page is on top
			if (basePage == topPage && this.started)
			{
				basePage.onPause();
				basePage.onStop();
			}
			
			basePage.onDestroy();
			
			//remove all pages
			contentLayer.removeAllViews();
		}
		
		// With updateNavigation false the id stack is unchanged, yet currentPageId still moves.
		if (updateNavigation)
			pushPageId(pageId);
		
		currentPageId = pageId;
		
		//drop references to the destroyed page
		if (topPage == basePage)
			topPage = null;
		basePage = null;
		
		// Stored before createView, so the new page can read them through getPageArgs(pageId).
		setPageArgs(pageId, pageArgs);
		
		//add the replacement
		Page page = createView(pageId);
		
		if (page != null)
		{
			FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			
			contentLayer.addView((View)page, contentParams);
			
			//put the view into "basePage"
			basePage = page;
			
			// While an overlay is shown the new base page stays behind it, unstarted, until
			// removePage or clearPages restarts it.
			if (modalPage == null)
				topPage = basePage;
			
			//raise the started event if this page is on top
			if (basePage == topPage && this.started)
			{
				basePage.onStart();
				basePage.onResume();
			}
			
		}
		
		return basePage;
	}
	
	@Override
	protected void onPause() 
	{	
		//raise the pause event on the top page, if it exists
		if (topPage != null)
			topPage.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		//raise the resumption event on the top page, if it exists
		if (topPage != null)
			topPage.onResume();
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		this.started = true;
		
		if (topPage != null)
			topPage.onStart();
		
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		//raise the stop event on the top page, if it exists
		if (topPage != null)
			topPage.onStop();
		this.started = false;
		super.onStop();
	}
	
	/**
	 * Destroys topPage and every page it covers.
	 */
	@Override
    protected void onDestroy() 
	{
		//raise the destruction event on the top page, if it exists
		if (topPage != null)
			topPage.onDestroy();
		
		//destroy the covered overlays and the base page
		for (Page page : pageStack)
			if (page != topPage)
				page.onDestroy();
		if (basePage != null && basePage != topPage)
			basePage.onDestroy();
		
		//clear page ID and page arg history
		this.clearPageIds();
		this.clearPageArgs();
		
        super.onDestroy();
    }
	
	/**
	 * The framework handler runs only if there is no top page or it did not handle the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		//be sure to delegate to top if it exists
		if (topPage == null || !topPage.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		//let the top page consume the key first
		if (topPage != null)
		{
			if (true == topPage.onKeyDown2(keyCode, event))
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// With a top page present, these four key-up codes are consumed even when the page
		// declines them.
		if (topPage != null)
		{
			//allow the current page to consume the request
			if (true == topPage.onKeyUp2(keyCode, event))
				return true;
			
			//these key codes are consumed as well
			if (keyCode == KeyEvent.KEYCODE_ZOOM_IN 
			 || keyCode == KeyEvent.KEYCODE_ZOOM_OUT 
			 || keyCode == KeyEvent.KEYCODE_TV_CONTENTS_MENU
			 || keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT)
			 {
				return true;
			 }
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() 
    {
		boolean pageConsumed = false;
		
		if (topPage != null)
		{
			//allow the page to do its thing, including consuming the request
			if (true == topPage.onBack())
				pageConsumed = true;
		}
		
		// Back order: the top page, then the page history, then the default Activity behaviour.
		if (!pageConsumed)
			pageConsumed = goBack();
		
		if (!pageConsumed)
			super.onBackPressed();
    }
	
	//goes back to the previous page
	//returns true on success; otherwise, false (e.g. no more pages)
	protected boolean goBack()
	{
		//if there is a modal page, pop it
		if (modalPage != null)
		{
			// Returns true while the slide-out may still be running, without touching the id
			// stack.
			dismissModal();
			return true;
		}
		
		//find the previous page ID in the stack
		int previousId = popPreviousId();
		
		if (previousId == -1)
			return false;
		
		// Does not call switchPage, so the base page and currentPageId are unchanged here.
		openPage(previousId);
		
		return true;
	}
}

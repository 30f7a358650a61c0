package com.dorrodex.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * View counterpart of PageActivity that is itself a Page, so a page can host its own base page and
 * up to five overlays. Its lifecycle and input methods forward to its own topPage, and only run
 * when the host calls them.
 */
public abstract class PageLayout extends FrameLayout implements Page
{
	/**
	 * Stored as the overlay view's tag so dismissOverlay slides the page out the way it came in;
	 * other non-zero values slide from the right.
	 */
	public static final int ANIM_NONE = 0, ANIM_LEFT = 1, ANIM_RIGHT = 2;

	private int currentPageId = -1;
	protected Page basePage = null;
	protected Page topPage = null;
	protected Page modalPage = null;
	private boolean started = false;
	
	private FrameLayout contentLayer;
	private FrameLayout overlayLayer;
	
	protected ArrayList<Integer> pageIdStack = new ArrayList<Integer>(); //stack of page ids for back navigation
	protected ArrayList<Page> pageStack = new ArrayList<Page>(); //stack of overlay pages
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Object[]> pageArgs = new HashMap<Integer, Object[]>(); //arguments we want to send to page when they are rendered
	
    protected abstract Page createView(int pageId); //created by concrete subclass
    
    protected abstract Page createPage(int pageId, Object[] args);

	public Page navigateTo(int pageId, Object[] args) {return switchPage(pageId, args, true);}
	
	public void setPageArgs(int pageId, Object[] args) {pageArgs.put(pageId, args);}
	
	/**
	 * Returns the current page id, -1 before the first switchPage.
	 */
	public int getCurrentPage() {return currentPageId;}
	
	public Page getTopPage() {return topPage;}
	
	public void clearPageIds() {pageIdStack.clear();}
	
	public void clearPageArgs() {pageArgs.clear();}
	
	public Object[] getPageArgs(int pageId) {return pageArgs.get(pageId);}
	
	public PageLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupLayers(context);
	}

	public PageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupLayers(context);
	}

	public PageLayout(Context context)
	{
		super(context);
		setupLayers(context);
	}
	
	
	/**
	 * Called from every constructor. The overlay layer is added second so it draws above the
	 * content and gets touches first; it stays gone until an overlay is shown.
	 */
	private void setupLayers(Context context)
	{
		LayoutParams lp;
		
		//create the content layer
		lp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentLayer = new FrameLayout(context), lp);
		
		//create the overlay layer
		lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		addView(overlayLayer = new FrameLayout(context), lp);
		
		overlayLayer.setVisibility(View.GONE);
	}

	//pushes a page id to the stack
	public void pushPageId(int pageId)
	{
		// A repeated id moves to the top: pushing 2 onto [1, 2, 3] gives [1, 3, 2]. index is an
		// int, so remove drops by position.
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
		
		//create the view
		Page page = createView(currentPageId);
		
		// The new page becomes topPage and is started only when no overlay covers it.
		if (page != null)
		{
			//add the new base page view
			LayoutParams contentParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
						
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
	
	/**
	 * The created page is initialised but not attached to any layer or stack; createPage must not
	 * return null.
	 */
	protected void openPage(int pageId)
	{
		Page page = createPage(pageId, getPageArgs(pageId));
		
		page.init();
	}

	/**
	 * Ignored for -1 or the current id, returning the existing base page without storing the new
	 * args.
	 */
	public Page switchPage(int pageId, Object[] pageArgs, boolean updateNavigation)
	{
		//ignore invalid ids and the page already shown
		if (pageId == -1 || pageId == currentPageId)
			return basePage;
		
		//raise events to remove current page, if it exists
		if (basePage != null)
		{
			//raise the active event handlers if the base page is on top
			if (basePage == topPage && this.started)
			{
				basePage.onPause();
				basePage.onStop();
			}
			
			basePage.onDestroy();
			
			//remove all pages
			contentLayer.removeAllViews();
		}
		
		if (updateNavigation)
			pushPageId(pageId);
		
		currentPageId = pageId;
		
		//add the replacement
		Page page = createView(pageId);
		
		if (page != null)
		{
			LayoutParams contentParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			
			//add the base page to the content layer
			contentLayer.addView((View)page, contentParams);
			
			//put the view into "basePage"
			basePage = page;
			
			// Behind an overlay the new base page stays unstarted until removePage or clearPages
			// restarts it.
			if (modalPage == null)
				topPage = basePage;
			
			//raise the started event if this page is on top
			if (basePage == topPage && this.started)
			{
				basePage.onStart();
				basePage.onResume();
			}
			
			// Stored after createView, so createView still sees earlier args through getPageArgs.
			setPageArgs(pageId, pageArgs);
		}
		
		return basePage;
	}
	
	@Override
	public void onResume()
	{
		//raise the resumption event on the top page, if it exists
		if (topPage != null)
			topPage.onResume();
	}
	
	/**
	 * Set before forwarding, so an overlay shown from the top page's onStart is started at once.
	 */
	@Override
	public void onStart()
	{
		this.started = true;
		
		if (topPage != null)
			topPage.onStart();
	}
	
	/**
	 * Only topPage is destroyed here, not the pages it covers.
	 */
	@Override
    public void onDestroy() 
	{
		//raise the destruction event on the top page, if it exists
		if (topPage != null)
			topPage.onDestroy();
		
		//clear page ID and page arg history
		this.clearPageIds();
		this.clearPageArgs();
    }
	
	/**
	 * Returns the top page's answer; false with no top page, leaving the result to the host.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		//be sure to delegate first to the current page
		if (topPage != null)
			return topPage.onActivityResult(requestCode, resultCode, data);
		
		return false;
	}
	
	//goes back to the previous page
	//returns true on success; otherwise, false (e.g. no more pages)
	protected boolean goBack()
	{
		//if there is a modal page, pop it
		if (modalPage != null)
		{
			// Returns true while the slide-out may still run, without touching the id stack.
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
	
	@Override
	public boolean onKeyUp2(int keyCode, KeyEvent event) 
	{
		if (topPage != null)
		{
			//allow the current page to consume the request
			if (true == topPage.onKeyUp2(keyCode, event))
				return true;
		}
		
		return false;
	}
	
	@Override
	public void init() {}
	
	/**
	 * Only forwards to the top page; unlike PageActivity.onKeyUp, no key codes are consumed here.
	 */
	@Override
	public boolean onKeyDown2(int keyCode, KeyEvent event) 
	{
		
		if (topPage != null)
		{
			if (true == topPage.onKeyDown2(keyCode, event))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Destroys every overlay without animation; only the modal page is paused and stopped first,
	 * since covered pages were stopped when covered.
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
	
	public void dismissOverlay(final Page page)
	{
		if (page != null)
		{
			if (pageStack.contains(page))
			{
				//take the view
				final View pageView = (View) page;
				
				Object tag = pageView.getTag();
				
				//remove the page from the stack
				pageStack.remove(page);
				
				// Views with no tag or ANIM_NONE are removed at once.
				if (tag != null && (tag instanceof Integer) && (Integer)tag != ANIM_NONE)
				{
					//reversed slide animation
					int animType = (Integer) tag;
					
					TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					
					// ANIM_LEFT leaves to the left (x 0.0 to -1.0 of its width); ANIM_RIGHT and
					// any other value leave to the right.
					if (animType == ANIM_LEFT)
						anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					else if (animType == ANIM_RIGHT)
						anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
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
		// check relies on that.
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
				
			// With no overlays left the base page becomes top again; otherwise, if the removed
			// page was modal, the newest remaining overlay is started as top and modal.
			if (pageStack.size() == 0)
			{
				//clear the modal page
				modalPage = null;
					
				//restart the base page if it was not on top
				if (topPage != basePage && basePage != null && this.started)
				{
					basePage.onStart();
					basePage.onResume();
				}
				
				//set the top page to base
				topPage = basePage;
				
				//hide the overlay layer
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
					
				//start and resume the new modal page
				if (this.started)
				{
					modalPage.onStart();
					modalPage.onResume();
				}
			}
		}
	}
	
	//goes back to the previous page
	@Override
	public boolean onBack()
	{
		// Unlike PageActivity.onBackPressed, an unconsumed back returns false so the host decides.
		boolean pageConsumed = false;
		
		if (topPage != null)
		{
			//allow the page to do its thing, including consuming the request
			if (true == topPage.onBack())
				pageConsumed = true;
		}
		
		if (!pageConsumed)
			pageConsumed = goBack();
		
		return pageConsumed;
    }
	
	@Override
	public void onPause() 
	{	
		//raise the pause event on the top page, if it exists
		if (topPage != null)
			topPage.onPause();
	}
	
	@Override
	public void onStop()
	{
		//raise the stop event on the top page, if it exists
		if (topPage != null)
			topPage.onStop();
		// Cleared after forwarding, so the page's own onStop still sees this layout as started.
		this.started = false;
	}
	
	/**
	 * Exact class match only; subclasses do not count. Overlays are searched oldest first, then
	 * the top page, so a base page under an overlay is not found.
	 */
	public Page findPageByClass(Class<?> pageClass)
	{
		Page[] pages = pageStack.toArray(new Page[0]);
			
		for (Page page : pages)
		{
			if (page.getClass() == pageClass)
				return page;
		}
		
		//check the top page, if it exists
		if (topPage != null && topPage.getClass() == pageClass)
			return topPage;
		
		return null;
	}
	
	public int peekPreviousId()
	{
		int previousId = -1;
		
		final int pageCount = pageIdStack.size();
	
		//do we have enough pages to return the previous page id
		if (pageCount >= 2)
		{
			previousId = pageIdStack.get(pageCount - 2);
		}
		
		return previousId;
	}
	
	/**
	 * [1, 3, 2] gives 3 and leaves [1, 3], 3 now being current; with fewer than two ids nothing is
	 * removed and -1 is returned.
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
	
	public void dismissModal()
	{
		//does the page stack have the modal page?
		if (pageStack.contains(modalPage))
		{
			dismissOverlay(modalPage);
		}
	}
	
	/**
	 * Removes and returns the last id, or -1 on an empty stack.
	 */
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
	
	public void showOverlayPlain(Page page)
	{
		showOverlayAnimated(page, ANIM_NONE);
	}
	
	public void showOverlayFlag(Page page, boolean useAnimation)
	{
		// true maps to the right-hand slide.
		int animType = (useAnimation) ? ANIM_RIGHT : ANIM_NONE;
		showOverlayAnimated(page, animType);
	}
	
	//shows a page as overlay
	public void showOverlayAnimated(Page page, int animType)
	{
		if (page == null)
			return;
		
		if (page == modalPage)
			return;
		
		if (topPage != null && this.started)
		{
			//pause the existing top page, if it exists
			topPage.onPause();
			topPage.onStop();
		}
		
		// At most five overlays: showing a sixth destroys and detaches the oldest first.
		if (pageStack.size() >= 5)
		{
			//drop the oldest page
			Page oldest = pageStack.get(0);
			
			//destroy the oldest page, already stopped when covered
			oldest.onDestroy();
			
			pageStack.remove(oldest);
			
			overlayLayer.removeView((View)oldest);
		}
		
		//record this new page as modal
		modalPage = page;
		
		//set the top page to the new page
		topPage = page;
		
		// If stopped, the page waits for onStart, which starts it as topPage.
		if (this.started)
		{
			//start the new page
			page.onStart();
			topPage.onResume();
		}
		
		//add the page to the stack
		pageStack.add(page);
		
		//show the overlay view
		LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		
		final View pageView = (View) page;
		
		// A clickable view consumes taps, so they do not reach the pages beneath.
		pageView.setClickable(true);
		
		if (animType != ANIM_NONE)
		{
			pageView.setVisibility(View.INVISIBLE);
			
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

			// ANIM_LEFT enters from one width to the left (-1.0 to 0.0), ANIM_RIGHT from the right
			// (1.0 to 0.0), over 300 ms.
			if (animType == ANIM_LEFT)
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			else if (animType == ANIM_RIGHT)
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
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
			
			// Replaces any existing tag; dismissOverlay reads it to pick the exit direction.
			pageView.setTag(Integer.valueOf(animType));
		}
		
		overlayLayer.addView(pageView, lp);
		
		if (overlayLayer.getVisibility() != View.VISIBLE)
			overlayLayer.setVisibility(View.VISIBLE);
	}
}

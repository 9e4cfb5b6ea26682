/*
 * Drives a ViewPager from a list of keyed pages, any of which can be hidden, and mirrors the
 * visible ones as action-bar tabs when the action bar is in tab navigation mode. Each page is
 * identified by an integer key. Positions seen by the pager count only visible pages, so most
 * lookups walk the full list and skip hidden entries. Subclasses supply the fragment for a key and
 * set it up after instantiation. Callers add tabs and then call a Start method, which ends the
 * loading phase; later selections go to a registered listener with flags for loading and for
 * changes made from code.
 */
package com.service.common.adapters;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.service.common.ActivityBaseList;
import com.service.common.FragmentBaseBlank;
import com.service.common.FragmentBaseCard;
import com.service.common.FragmentBaseDetail;
import com.service.common.FragmentBaseList;
import com.service.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the pager's adapter and its page-change listener; the constructor registers this
 * object for both.
 */
public abstract class TabsAdapterList extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	public FragmentActivity mActivity;
	private ActionBar mActionBar = null;
	/**
	 * Parent of the content view, searched for a Spinner on each selection; it is set only
	 * together with mActionBar.
	 */
	private ViewParent root = null;
	
	private List<FragmentPage> fragmentPages = new ArrayList<FragmentPage>();
	/**
	 * Number of visible pages, returned by getCount; addTab, setVisibleTab and Clear keep it in
	 * step with the list.
	 */
	private int visibleCount = 0;
	/**
	 * Stays true until Start; meanwhile selections are not pushed to the action bar, and the
	 * listener receives loading=true.
	 */
	private boolean isLoading = true;
	/**
	 * Set just before a page change made from code so the next onPageSelected reports it; that
	 * callback resets it.
	 */
	private boolean programaticaly = false;
	public static final String KEY_LastTab = "LastTab";
	private SharedPreferences settings;
	public Bundle arguments;
	private ViewPager mViewPager;
	
	private onPageSelectedListener mListener;

	public TabsAdapterList(AppCompatActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mViewPager = pager;
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);

		ActionBar bar = activity.getSupportActionBar();
		// Tabs are mirrored only in tab navigation mode; otherwise mActionBar stays null and every
		// action-bar step is skipped.
		if(bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS){
			mActionBar = bar;
			root = activity.findViewById(android.R.id.content).getParent();
		}
	}

	public void addTab(int label, int keyTab){
		addTab(mActivity.getString(label), keyTab);
	}

	public void addTab(String label, int keyTab) {
		// The stored position is the index in the full list, hidden pages included, so the third
		// added tab gets 2.
		FragmentPage newTab = new FragmentPage(keyTab, label, fragmentPages.size());
		visibleCount++;
				
		fragmentPages.add(newTab);
		addTabActionBar(newTab);
	}
	
	private void addTabActionBar(FragmentPage newTab){
		if(mActionBar != null){
			ActionBar.Tab tab = mActionBar.newTab().setText(newTab.title);
			tab.setTabListener((ActionBar.TabListener)this);
			// The tab is inserted at the page's index among visible pages, which keeps the
			// action-bar order equal to the pager order.
			mActionBar.addTab(tab, getItemPosition(newTab.keyTab));
		}
	}
	
	public void setVisibleTab(int key, boolean flag){
		FragmentPage fragmentPage = getFragmentPageKey(key);
		
		// Returning on an unchanged state keeps visibleCount from being counted twice.
		if(fragmentPage.visible == flag)
			return;

		if(flag){
			fragmentPage.visible = flag;
			visibleCount++;

			notifyDataSetChanged();
			// visible is already true here, so getItemPosition inside addTabActionBar returns the
			// page's index rather than POSITION_NONE.
			addTabActionBar(fragmentPage);
		} else {
			// Taken while the page is still visible, so this is its index among visible pages.
			int currentPos = getItemPosition(key);
			
			// Move away from the tab being hidden if it is the current one
			if(currentPos >= 0 && getCurrentItem() == currentPos){
				// With the current page at visible index 2, the pager moves to 1; at index 0 it
				// moves to 1, which becomes 0 once the page is hidden.
				if(currentPos > 0) {
					programaticaly = true;
					mViewPager.setCurrentItem(currentPos - 1);                    		  
				} else if(getCount() > 1) {
					programaticaly = true;
					mViewPager.setCurrentItem(1);
				}
			}

			// The flag is cleared only after moving away, so the pager still counts this page
			// during the move.
			fragmentPage.visible = flag;
			visibleCount--;
			
			notifyDataSetChanged();
			if(mActionBar != null){
				// currentPos is the page's index among visible pages, which matches the action bar
				// index.
				mActionBar.removeTabAt(currentPos);
			}
		}
	}
	
	public boolean isVisibleTab(int key){
		FragmentPage fragmentPage = getFragmentPageKey(key);
		return fragmentPage.visible;
	}
	
	public void setTabTitle(int newTitle, int key) {
		setTabTitle(mActivity.getString(newTitle), key);
	}
	
	public void setTabTitle(String newTitle, int key) {
		FragmentPage page = getFragmentPageKey(key);
		
		if(page == null)
			return;
		
		page.title = newTitle;
		notifyDataSetChanged();
		// Hidden pages have no action-bar tab, so only a visible page's tab text is updated.
		if(mActionBar != null && page.visible)
			mActionBar.getTabAt(getItemPosition(key)).setText(page.title);
	}
	
	public void Start() {
		Start(0);
	}

	public int StartDefault(int defaultTab){
		// Reads the value Clear saved, which is the pager's current position, and passes it to
		// Start as a position; defaultTab is used when nothing was saved.
		int keyTab = PreferenceManager.getDefaultSharedPreferences(mActivity)
				.getInt(TabsAdapterList.KEY_LastTab, defaultTab);

		Start(keyTab);
		return keyTab;
	}

	public void Start(int currentItem) {
		// The tab strip stays visible only when more than one page is visible.
		Start(currentItem, getCount() > 1);
	}

	public void Start(int currentItem, boolean topTabsVisible) {
		if(!topTabsVisible)
			((PagerTabStrip)mActivity.findViewById(R.id.com_pTabStrip)).setVisibility(View.GONE);
		
		isLoading = false;
		// Flagged only when the position actually changes, because ViewPager reports no selection
		// for the same item.
		programaticaly = mViewPager.getCurrentItem() != currentItem;
		mViewPager.setCurrentItem(currentItem);
		notifyDataSetChanged();
	}

	public void Clear(){
		// Saves the current position for StartDefault before dropping every page; the pager is not
		// notified here.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
		editor.putInt(TabsAdapterList.KEY_LastTab, getCurrentItem());
		editor.apply();

		fragmentPages.clear();
		visibleCount = 0;
		if(mActionBar != null)
			mActionBar.removeAllTabs();
	}
	
	@Override
	public int getCount() {
		return visibleCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Counts only visible pages, so position 1 names the second visible page; a position past
		// the end gives null.
		int i = 0;
		for(FragmentPage item : fragmentPages) {
			if(!item.visible)
				continue;
			if(position == i)
				return item.title;
			i++;                        
		}
		return null;
	}

	@Override
	public Fragment getItem(int position) {
		FragmentPage page = getItemFragmentPage(position);
		// The subclass builds the fragment for the page's key, and the key is then stamped into it
		// so getItemPosition and instantiateItem can find its page later.
		Fragment fragment = getItemKeyTab(page.keyTab);

		if(fragment instanceof FragmentBaseList){
			((FragmentBaseList)fragment).keyTab = page.keyTab;
		} else if(fragment instanceof FragmentBaseCard){
			((FragmentBaseCard)fragment).keyTab = page.keyTab;
		} else if(fragment instanceof FragmentBaseDetail){
			((FragmentBaseDetail)fragment).keyTab = page.keyTab;
		} else if(fragment instanceof FragmentBaseBlank){
			((FragmentBaseBlank)fragment).keyTab = page.keyTab;
		}

		return fragment;
	}
	
	public abstract Fragment getItemKeyTab(int keyTab);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The super call can return a fragment the fragment manager already holds; the key read
		// from it goes to the subclass hook.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		
		if(fragment instanceof FragmentBaseList){
			instantiateItem(fragment, ((FragmentBaseList)fragment).keyTab);
		} else if(fragment instanceof FragmentBaseCard){
			instantiateItem(fragment, ((FragmentBaseCard)fragment).keyTab);
		} else if(fragment instanceof FragmentBaseDetail){
			instantiateItem(fragment, ((FragmentBaseDetail)fragment).keyTab);
		} else if(fragment instanceof FragmentBaseBlank){
			instantiateItem(fragment, ((FragmentBaseBlank)fragment).keyTab);
		} else
			throw new IllegalStateException("Fragment must implement ListFragmentBase or FragmentBase.");

		return fragment;
	}
		
	public abstract void instantiateItem(Fragment fragment, int keyTab);

	@Override
	public int getItemPosition(Object object) {
		// Called by the pager after notifyDataSetChanged to place a fragment by its key. A hidden
		// page yields POSITION_NONE, so the pager drops it.
		if(object instanceof FragmentBaseList)
			return getItemPosition(((FragmentBaseList) object).keyTab);
		else if(object instanceof FragmentBaseCard)
			return getItemPosition(((FragmentBaseCard) object).keyTab);
		else if(object instanceof FragmentBaseDetail)
			return getItemPosition(((FragmentBaseDetail) object).keyTab);
		else if(object instanceof FragmentBaseBlank)
			return getItemPosition(((FragmentBaseBlank) object).keyTab);	
		else
			return -1;
	}
	
	/**
	 * With pages keyed 5, 7 (hidden) and 9, key 9 gives 1, key 7 gives POSITION_NONE and an
	 * unknown key gives -1.
	 */
	public int getItemPosition(int key) {
		int i = 0;
		for(FragmentPage data : fragmentPages){
			if(data.keyTab == key){
				if(data.visible)
					return i;
				else
					return POSITION_NONE;
			}
			if(data.visible)
				i++;
		}
		return -1;
	}

	@Override
	public long getItemId(int position) {
		// Using the key as the id keeps FragmentPagerAdapter's fragment tag stable when earlier
		// pages are hidden or shown.
		FragmentPage item = getItemFragmentPage(position);
		if(item == null)
			return -1;
		else
			return item.keyTab;		
	}

	public FragmentPage getItemFragmentPage(int position) {
		// Starts at -1 so the first visible page matches position 0.
		int i = -1;
		
		for(FragmentPage item : fragmentPages) {
			if(item.visible){
				i++;
				if (i == position) 
					return item;
			}
		}

		return null;
	}

	public FragmentPage getFragmentPageKey(int keyTab) {
		for(FragmentPage item : fragmentPages) {
			if (item.keyTab == keyTab) 
				return item;
		}

		return null;
	}

	public void onRecordDeleted(){
		// Closes the activity when it is not an ActivityBaseList that can hide its second pane.
		if(!setSecondPaneHide())
			mActivity.finish();
	}
	
	public boolean setSecondPaneHide(){
		if(mActivity instanceof ActivityBaseList){
			((ActivityBaseList)mActivity).setSecondPaneHide();
			return true;
		} else
			return false;
	}
	
	public void setCurrentItem(final int position){
		// As in Start, the flag is set only when the position changes, so it is not left set for a
		// later swipe.
		programaticaly = mViewPager.getCurrentItem() != position;
		mViewPager.setCurrentItem(position, true);
	}
	
	public void setCurrentItemDelayed(final int position){
		// Runs after 500 ms on a Handler tied to the calling thread's looper.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run(){
				setCurrentItem(position);
			}
		}, 500);
	}
	
	public int getCurrentItem(){
		return mViewPager.getCurrentItem();
	}
	
	public int getCurrentKey(){
		return GetKeyTab(getCurrentItem());
	}

	public CharSequence getCurrentTitle(){
		return getPageTitle(getCurrentItem());
	}
	
	protected int GetKeyTab(int position){
		FragmentPage p = getItemFragmentPage(position);
		// Returns 0 when no visible page sits at that position.
		return p == null ? 0 : p.keyTab;
	}
	
	public void LoadArguments(Bundle bundle){
		arguments = bundle;
	}	
	
	@Override
	public void onPageSelected(int position) {
		// After loading, the action-bar selection and any Spinner found above the content view
		// follow the pager position.
		if(!isLoading && mActionBar != null){
			mActionBar.setSelectedNavigationItem(position);
			Spinner s = findSpinner(root);
			if(s != null)
				s.setSelection(position);
		}

		if(mListener != null)
			mListener.onPageSelected(position, GetKeyTab(position), isLoading, programaticaly);
		// Reset after each selection so that only the change started from code is flagged.
		programaticaly = false;
	}
	
	// Searches the view hierarchy for the first Spinner, skipping the content view
	private static Spinner findSpinner(Object view){
		if(view instanceof Spinner)
			return (Spinner) view;

		if(view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)view;
			// The search stops at the content view, so only views above the activity content are
			// scanned.
			if(vg.getId() == android.R.id.content)
				return null;
			
			for(int i = 0; i < vg.getChildCount(); i++){
				Spinner spinner = findSpinner(vg.getChildAt(i));
				if(spinner != null)
					return spinner;
			}
		}

		return null;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}
	
	private class FragmentPage {
		public int keyTab;
		public String title;
		public int position;
		public boolean visible;
		public FragmentPage(int nkeyTab, String ntitle, int nposition) {
			keyTab = nkeyTab;
			title = ntitle;
			position = nposition;
			// Each page starts visible; title and visible change later through setTabTitle and
			// setVisibleTab.
			visible = true;
		}
	}
	
	public interface onPageSelectedListener {
		/**
		 * programatically is true for changes made by Start, setCurrentItem or hiding the current
		 * tab; loading is true before Start.
		 */
		public void onPageSelected(int position, int keyTab, boolean loading, boolean programatically);
	}
	
	public void setonPageSelectedListener(onPageSelectedListener listener) {
		mListener = listener;
	}
}

/*
 * Hosts a navigation list inside a DrawerLayout and reports item clicks and long clicks to the
 * hosting activity, which onAttach requires to implement NavigationDrawerCallbacks. The ListView
 * is inflated in onCreateView, but the adapter, drawer layout and toggle exist only after one of
 * the setUp overloads runs, so most query and update methods need setUp called first. The selected
 * position is kept in mCurrentSelectedPosition, saved in onSaveInstanceState and restored in
 * onCreate, and setItemChecked keeps it in step with the list's check state. Items can be
 * addressed by position or by id, and getItemPositionAtId maps an id to a position by scanning the
 * list. A shared preference flag makes setUp open the drawer on a fresh start until the user has
 * opened it once by hand.
 */
package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.service.common.adapters.NavigationDrawerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Tracks whether the user has already opened the drawer; until then it is shown on launch.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "pnavigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Stays null when setUp gets no DrawerLayout; every drawer open, close and lock call checks or
     * depends on it.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The view found in the activity by the fragment id; DrawerLayout opens, closes and tests this
     * view as the drawer.
     */
    private View mFragmentContainerView;
    private NavigationDrawerAdapter navigationDrawerAdapter;

    /**
     * Starts at 0 and becomes ListView.INVALID_POSITION (-1) after clearSelection; only a checking
     * call to setItemChecked changes it otherwise.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True when onCreate received saved state, which stops setUp from auto-opening the drawer
     * after a recreation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * Kept even without a DrawerLayout, so getLocked reports what was last requested.
     */
    private boolean locked = false;
    /**
     * Se definido, este FrameLayout é desativado e ficam invisíveis todos os seus filhos quando utilizador abre o drawer
     *
     */
    public FrameLayout viewBottom=null;
    /**
     * When false, selectItem leaves the drawer open after an item is tapped.
     */
    public boolean closeWhenClicked=true;
    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            // A restored -1 from clearSelection is kept here, and setItemChecked later ignores it.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        // Select either the default item (0) or the last selected item.
        selectItem(mCurrentSelectedPosition);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root of the layout must itself be a ListView, because it is cast and returned
        // directly as the fragment's view.
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.com_fragment_navigation_drawer, container, false);
        mDrawerListView.setDividerHeight(0);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap goes through selectItem: check the row, close the drawer if allowed, then
                // notify the activity.
                selectItem(position);
            }
        });
        mDrawerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning the callback's result lets the activity consume the long click;
                // without callbacks or adapter it is reported as not handled.
                if (mCallbacks != null&&navigationDrawerAdapter!=null) {
                    return mCallbacks.onNavigationDrawerItemLongClick(navigationDrawerAdapter.getItem(position));
                } else {
                    return false;
                }
            }
        });

        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // False before setUp and whenever setUp was given no DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
    public boolean hasDrawer(){
        return mDrawerLayout!=null;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId,  DrawerLayout drawerLayout, List<NavigationDrawerAdapter.NavDrawerItem> items) {
        // Reuses the current position, so a selection restored in onCreate is checked again in the
        // new adapter.
        setUp(fragmentId,  drawerLayout, items,mCurrentSelectedPosition);
    }
    public void setUp(int fragmentId,  DrawerLayout drawerLayout, List<NavigationDrawerAdapter.NavDrawerItem> items,int currentPosition) {
        // Passing -1L as the id means the given position decides the selection.
        setUp(fragmentId,  drawerLayout, items, currentPosition,-1L);
    }
    public void setUpId(int fragmentId, DrawerLayout drawerLayout, List<NavigationDrawerAdapter.NavDrawerItem> items,long currentId) {
        // Passing -1 as the position forces the selection to be found by id.
        setUp(fragmentId, drawerLayout, items,-1, currentId);

    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout){
        // A single default item keeps the list non-empty, which the private setUp needs for
        // items.get(0).
        List<NavigationDrawerAdapter.NavDrawerItem> items = new ArrayList<>();
        items.add(new NavigationDrawerAdapter.NavDrawerItem());
        setUp(fragmentId, drawerLayout, items,-1, -1L);

    }
    /**
     * items must hold at least one element, since items.get(0) is read when drawerLayout is null.
     */
    private  void setUp(int fragmentId, DrawerLayout drawerLayout, List<NavigationDrawerAdapter.NavDrawerItem> items,int currentPosition,long currentId) {

        // Without a DrawerLayout a leading AppHeader item is hidden.
        if(drawerLayout==null&&items.get(0).getItemType()== NavigationDrawerAdapter.ItemType.AppHeader){
            items.get(0).setVisible(false);
        }
        // Needs the activity to be an AppCompatActivity with a support action bar, since its
        // themed context builds the adapter.
        ActionBar actionBar = getActionBar();

        navigationDrawerAdapter = new NavigationDrawerAdapter(actionBar.getThemedContext(), items);
        mDrawerListView.setAdapter(navigationDrawerAdapter);
        // Example: setUpId(..., 7L) passes position -1, so item id 7 is looked up; if it is absent
        // the lookup yields INVALID_POSITION and nothing is checked.
        if(currentPosition>=0){
            setItemChecked(currentPosition, true);
        }else{
            setItemChecked(getItemPositionAtId(currentId), true);
        }

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // enable ActionBar app icon to behave as action to toggle nav drawer
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Without a DrawerLayout no toggle is created, so setLocked only records the flag and
        // getDrawerIndicatorEnabled returns false.
        if(mDrawerLayout!=null){
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout
                    , R.string.com_navigation_drawer_open,  R.string.com_navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // The drawer can report events after the fragment is removed, when getActivity
                    // would return null.
                    if (!isAdded()) {
                        return;
                    }
                    // Re-enables viewBottom and shows all its children, undoing what
                    // onDrawerOpened did.
                    if(viewBottom!=null){
                        viewBottom.setEnabled(true);
                        for(int i=0;i<viewBottom.getChildCount();i++){
                            viewBottom.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                    }
                }
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (!isAdded()) {
                        return;
                    }
                    // The first manual open persists the flag; apply writes it in the background
                    // without blocking the UI thread.
                    if (!mUserLearnedDrawer) {
                        // The user manually opened the drawer; store this flag to prevent auto-showing
                        // the navigation drawer automatically in the future.
                        mUserLearnedDrawer = true;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                    }
                    // While the drawer is open, viewBottom is disabled and each child is set to
                    // GONE.
                    if(viewBottom!=null){
                        viewBottom.setEnabled(false);
                        for(int i=0;i<viewBottom.getChildCount();i++){
                            viewBottom.getChildAt(i).setVisibility(View.GONE);
                        }
                    }
                }
            };
            // Auto-opens only on a fresh start while the user has never opened the drawer.
            if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
            // syncState is posted so it runs after the current layout work, letting the toggle
            // icon match the drawer's settled open or closed state.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
            // Registers the toggle so the onDrawerOpened and onDrawerClosed overrides above
            // receive events.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }
    public void notifyDataSetChanged(){
        if(navigationDrawerAdapter!=null) {
            navigationDrawerAdapter.notifyDataSetChanged();
        }
    }
    public void setLocked(boolean locked){
        if(mDrawerLayout!=null) {
            // Locking keeps the drawer closed and hides the indicator; the toggle is never null
            // here because setUp creates it whenever mDrawerLayout is set.
            mDrawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(!locked);
        }
        this.locked=locked;
    }
    public boolean getDrawerIndicatorEnabled(){
        // Reports enabled only when unlocked and a toggle exists, so a fragment set up without a
        // drawer always answers false.
        return !locked&&mDrawerToggle!=null;
    }
    public boolean getLocked(){
        return locked;
    }

    public boolean setIdItemChecked(long id,boolean value){
        return setItemChecked(getItemPositionAtId(id),value);
    }
    /**
     * Only checking moves mCurrentSelectedPosition; unchecking leaves it, which is why
     * getItemChecked also tests the list's check state. Returns false for an invalid position or
     * before onCreateView, though a checking call still records the position then.
     */
    public boolean setItemChecked(int position, boolean boolvalue) {
        if (position != ListView.INVALID_POSITION) {
            if (boolvalue) {
                mCurrentSelectedPosition = position;
            }
            if (mDrawerListView != null) {
                mDrawerListView.setItemChecked(position, boolvalue);
                return true;
            }
        }
        return false;
    }
    public boolean setIdItemVisible(long id,boolean value) {
        return setItemVisible(getItemPositionAtId(id),value);
    }
    public boolean setItemVisible(int position, boolean value) {
        // Returns false when the id was not found or setUp has not yet created the adapter.
        if (position != ListView.INVALID_POSITION&&navigationDrawerAdapter!=null) {
            getItem(position).setVisible(value);
            return true;
        }
        return false;
    }
    public int getItemPositionAtId(long id){
        // -1 is logged as reserved, but the scan still runs and can return an item whose id is -1.
        if(id==ListView.INVALID_ROW_ID){
            Log.e("AVISO!","O id -1 \u00e9 reservado para outros items");
        }
        // Linear scan from the top, so with duplicate ids the first match wins; needs onCreateView
        // to have run.
        for(int i=0;i<=mDrawerListView.getCount()-1;i++){
            NavigationDrawerAdapter.NavDrawerItem item=(NavigationDrawerAdapter.NavDrawerItem) mDrawerListView.getItemAtPosition(i);
            if(item.getId()==id) {
                return i;
            }
        }
        return ListView.INVALID_POSITION;
    }
    public String getItemTitleAtId(long id){
        // Same scan as getItemPositionAtId, returning null when no item has the id.
        for(int i=0;i<=mDrawerListView.getCount()-1;i++){
            NavigationDrawerAdapter.NavDrawerItem item=(NavigationDrawerAdapter.NavDrawerItem) mDrawerListView.getItemAtPosition(i);
            if(item.getId()==id) {
                return item.getTitle();
            }
        }
        return null;
    }


    /**
     * Checks and reports the item like a tap, but never closes the drawer; nothing is reported
     * when the id is not found.
     */
    public void PerformItemClicked(long id){
        int position=getItemPositionAtId(id);
        if (setItemChecked(position,true) && mCallbacks != null&&navigationDrawerAdapter!=null) {
            mCallbacks.onNavigationDrawerItemSelected(navigationDrawerAdapter.getItem(position));
        }
    }
    public NavigationDrawerAdapter.NavDrawerItem getItemChecked(){
        // Returns null when the position is -1, lies beyond the list (for example after clear), or
        // is no longer checked; e.g. after setItemChecked(3, false) the position stays 3 but the
        // row is unchecked, so null.
        if(mCurrentSelectedPosition!=ListView.INVALID_POSITION&&mDrawerListView!=null) {
            if (mCurrentSelectedPosition < mDrawerListView.getCount()&&mDrawerListView.isItemChecked(mCurrentSelectedPosition)) {
                return  (NavigationDrawerAdapter.NavDrawerItem) mDrawerListView.getItemAtPosition(mCurrentSelectedPosition);
            }

        }
        return null;
    }

    public long[] getCheckedItemIds() {
        if(mDrawerListView!=null){
            return mDrawerListView.getCheckedItemIds();
        }
        return  null;
    }
    public boolean isItemChecked(long id){
        int index=getItemPositionAtId(id);
        // False when the id is absent or setUp has not run.
        if(index!=ListView.INVALID_POSITION&&navigationDrawerAdapter!=null){
            return mDrawerListView.isItemChecked(index);
        }
        return false;
    }
    public boolean isItemVisible(long id) {
        int position = getItemPositionAtId(id);
        if (position != ListView.INVALID_POSITION && mDrawerListView != null) {
            return getItem(position).getVisible();
        }
        return false;
    }
    public NavigationDrawerAdapter.NavDrawerItem getItem(int position) {
        // These accessors need the adapter, so they work only after setUp.
        return navigationDrawerAdapter.getItem(position);
    }

    public NavigationDrawerAdapter.NavDrawerItem getItemHeader(int position) {
        return navigationDrawerAdapter.getItemHeader(position);
    }

    public NavigationDrawerAdapter.NavDrawerItem getItemAtId(long id) {
        return getItem(getItemPositionAtId(id));
    }

    public NavigationDrawerAdapter.NavDrawerItem getItemHeaderAtId(long id) {
        return getItemHeader(getItemPositionAtId(id));
    }
    public List<NavigationDrawerAdapter.NavDrawerItem> getItems(){
        return navigationDrawerAdapter.getItems();
    }
    public void smoothScrollToPosition(int position){
        if(mDrawerListView!=null) {
            mDrawerListView.smoothScrollToPosition(position);
        }
    }
    public int getCount(){
        return navigationDrawerAdapter.getCount();
    }
    public long getIdChecked() {
        NavigationDrawerAdapter.NavDrawerItem item= getItemChecked();
        if(item!=null) {
           return item.getId();
        }
        // Returns ListView.INVALID_ROW_ID (-1) when no item is checked.
        return ListView.INVALID_ROW_ID;
    }
    public int getCurrentPosition(){
     return mCurrentSelectedPosition;
    }
    /**
     * Order matters: the row is checked first so mCurrentSelectedPosition is current when the
     * activity is notified.
     */
    private void selectItem(int position) {

        setItemChecked(position, true);

        if (mDrawerLayout != null&&closeWhenClicked) {
            closeDrawer();
        }
        if (mCallbacks != null&&navigationDrawerAdapter!=null) {
            mCallbacks.onNavigationDrawerItemSelected(navigationDrawerAdapter.getItem(position));
        }
    }
    public void closeDrawer(){
        // Needs a DrawerLayout; selectItem checks for one before calling this.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public void clearSelection() {
        mDrawerListView.clearChoices();
        mDrawerListView.setSelection(ListView.INVALID_POSITION);
        // Setting -1 makes getItemChecked return null and is what onSaveInstanceState stores.
        mCurrentSelectedPosition = ListView.INVALID_POSITION;
    }
    public void clear(){
        navigationDrawerAdapter.clear();
    }

    public void setChoiceModeNone(){
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }
    public void setChoiceModeSingle(){
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
    public void setChoiceModeMultiple(){
        // In multiple mode several rows can be checked, while mCurrentSelectedPosition still
        // tracks only the last one checked.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }
    public boolean isModeMultiple() {
      return  mDrawerListView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the activity lacks the callbacks, rather than at
            // the first click.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it stops clicks from reaching an activity the fragment has left.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, which also sets mFromSavedInstanceState.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home button to open or close the drawer first.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private ActionBar getActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        return activity.getSupportActionBar();
    }

    /**
     * Both callbacks receive the adapter item at the tapped position; returning true from the
     * long-click callback marks the event as consumed.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(NavigationDrawerAdapter.NavDrawerItem item);
        boolean onNavigationDrawerItemLongClick(NavigationDrawerAdapter.NavDrawerItem item);
    }
}

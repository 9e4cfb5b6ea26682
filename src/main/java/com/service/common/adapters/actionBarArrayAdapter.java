/*
 * Turns a Spinner placed in the toolbar into a navigation drop-down that lists Misc.GroupBase
 * entries and can show a fixed title and subtitle. Each constructor ends in PrepareToolbar, which
 * builds the spinner, adds it to the toolbar and binds this adapter to it. The setItems overloads
 * then load a list, choose the entry to select, and fix or release the title and subtitle texts.
 * The chosen entry comes either from a given id or from the id last saved in SharedPreferences
 * under the current tab key. Every selection is passed to the registered listener with a flag
 * telling whether code made it; only the others are saved and re-checked for security.
 */
package com.service.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.Misc;
import com.service.common.R;
import com.service.common.security.ActionBarActivitySecurity;
import com.service.common.widgets.MyToolbar;

import java.util.List;

public class actionBarArrayAdapter extends ArrayAdapter {

    /**
     * Prefix of the preference keys; tab key 3 gives the key "id3".
     */
    private static final String KEY_ID = "id";

    private Context mContext;

    private Activity activity;
    private Spinner spinner;
    /**
     * Entries in the same order as the adapter's items, so a spinner position indexes both. Null
     * means no list, and the toolbar title is shown in place of the spinner.
     */
    private List<Misc.GroupBase> ITEMS;
    private OnNavigationItemSelectedListener onNavigationItemSelectedListener;
    private ActionBar actionBar;
    private MyToolbar mToolbar;
    private TabsAdapterList mTabsAdapter = null;
    private CharSequence Title = null;
    private CharSequence SubTitle = null;
    /**
     * When true, getView shows Title instead of the caption of the entry at that position;
     * IsSubTitleFixed does the same for SubTitle.
     */
    private boolean IsTitleFixed = false;
    private boolean IsSubTitleFixed = false;
    /**
     * Set just before a code-driven setSelection and cleared by the next onItemSelected, so that
     * callback can tell code-made selections from user ones.
     */
    private boolean programaticaly = false;
    private final boolean defaultProgramaticaly;

    /**
     * When false, saved ids are neither read nor written, and defaultValue is always used.
     */
    public boolean saveLastEnabled = true;
    /**
     * Id to select when nothing is saved for a tab; -2 when a constructor is given none, the same
     * value GetCurrentId returns with no selection.
     */
    private long defaultValue;
    /**
     * Name of the SharedPreferences file that holds the saved ids.
     */
    private String KEY_Settings = "";

    private static class actionbarViewHolder {
        private TextView txtTitle;
        private TextView txtSubTitle;
    }

    public interface OnNavigationItemSelectedListener {

        void OnNavigationItemSelected(int itemPosition, long idGrupo, boolean programaticaly);
    }

    //-------- Constructors ----------------------//
    private actionBarArrayAdapter(Activity activity, ActionBar actionBar, TabsAdapterList tabsAdapter, long defaultValue, String KeySettings) {
        // Hides the action bar's own title so the spinner stands in for it, and looks up the
        // toolbar by R.id.toolbar.
        super(actionBar.getThemedContext(), R.layout.com_actionbar_dropdown_item, android.R.id.text1);
        defaultProgramaticaly = true;
        this.actionBar = actionBar;
        this.actionBar.setDisplayShowTitleEnabled(false);
        PrepareToolbar(activity, (MyToolbar) activity.findViewById(R.id.toolbar), tabsAdapter, defaultValue, KeySettings);
    }

    /**
     * This path leaves actionBar null, so title and subtitle changes go to mToolbar instead.
     */
    public actionBarArrayAdapter(AppCompatActivity activity, MyToolbar mToolbar, TabsAdapterList tabsAdapter, long defaultValue, String KeySettings) {
        super(activity.getSupportActionBar().getThemedContext(), R.layout.com_actionbar_dropdown_item, android.R.id.text1);
        defaultProgramaticaly = true;
        PrepareToolbar(activity, mToolbar, tabsAdapter, defaultValue, KeySettings);
    }
    public actionBarArrayAdapter(AppCompatActivity activity, String KeySettings) {
        this(activity, null, KeySettings);
    }

    public actionBarArrayAdapter(AppCompatActivity activity, long defaultValue, String KeySettings) {
        this(activity,null,defaultValue, KeySettings);
    }

    public actionBarArrayAdapter(AppCompatActivity activity, TabsAdapterList tabsAdapter, String KeySettings) {
        this(activity,activity.getSupportActionBar(), tabsAdapter, -2, KeySettings);
    }

    public actionBarArrayAdapter(AppCompatActivity activity, TabsAdapterList tabsAdapter,long defaultValue, String KeySettings) {
        this(activity, activity.getSupportActionBar(), tabsAdapter, defaultValue, KeySettings);
    }

    /**
     * mContext has to be set before PrepareSpinner, because its pre-Jelly Bean branch reads a
     * colour through it.
     */
    private void PrepareToolbar(final Activity activity, MyToolbar mToolbar, TabsAdapterList tabsAdapter, final long defaultValue, String KEY_Settings) {

        this.activity = activity;
        this.mContext = activity;
        spinner = new Spinner(activity);
        PrepareSpinner();
        spinner.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        spinner.setPadding(0, 0, 0, 0);
        spinner.setMinimumWidth(Misc.getPadding(activity, 128));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long itemId) {
                // The listener is called without a null check, so
                // setOnNavigationItemSelectedListener needs to run before items are loaded and a
                // selection is reported.
                long idGrupo = ITEMS.get(itemPosition).idGrupo;
                onNavigationItemSelectedListener.OnNavigationItemSelected(itemPosition, idGrupo, programaticaly);
                // A code-made selection only consumes the flag. A user selection saves its id
                // under the current tab key and re-runs the security check of an
                // ActionBarActivitySecurity.
                if (programaticaly) {
                    programaticaly = false;
                } else {
                    if (saveLastEnabled) SaveLastNavigationId(idGrupo);
                    if (activity instanceof ActionBarActivitySecurity) ((ActionBarActivitySecurity) activity).ValidateSecurity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        this.mToolbar = mToolbar;
        this.mToolbar.addView(spinner);

        spinner.setAdapter(this);
        this.mTabsAdapter = tabsAdapter;
        this.defaultValue = defaultValue;
        this.KEY_Settings = KEY_Settings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        actionbarViewHolder holder;

        // Inflate the view, if needed
        if (convertView == null) {
            // Builds the row once with a holder so later calls with the same convertView skip the
            // findViewById lookups.
            convertView = InflateActionbarButton(getContext());
            holder = new actionbarViewHolder();
            holder.txtTitle = convertView.findViewById(R.id.txtTitle);
            holder.txtSubTitle = convertView.findViewById(R.id.txtSubTitle);
            convertView.setTag(holder);
        } else {
            holder = (actionbarViewHolder) convertView.getTag();
        }

        // Fill in the title and the subtitle
        if (holder.txtTitle != null) {
            if (IsTitleFixed) {
                holder.txtTitle.setText(Title);
            } else {
                holder.txtTitle.setText(getCaption(position));
            }
        }

        // With neither text fixed, title and subtitle both show the caption of the entry at that
        // position.
        if (holder.txtSubTitle != null) {
            if (IsSubTitleFixed) {
                holder.txtSubTitle.setText(SubTitle);
            } else {
                holder.txtSubTitle.setText(getCaption(position));
            }
        }

        // ArrayAdapter reuses the filled convertView here and sets its text1 field from the item.
        return super.getView(position, convertView, parent);
    }

    /**
     * Inflates the selected-item layout with the primary selector background; it is static, so it
     * can be used without an adapter.
     */
    public static View InflateActionbarButton(Context context) {
        View ret = View.inflate(context, R.layout.com_actionbar_selected_item, null);
        setBackgroundDrawable(ret, context);
        return ret;
    }

    @SuppressWarnings("deprecation")
    private static void setBackgroundDrawable(View v, Context context) {

        // View.setBackground exists only from Jelly Bean; older systems use the deprecated
        // setBackgroundDrawable.
        if (Misc.sdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(Misc.GetSelectorPrimary(context));
        } else {
            v.setBackgroundDrawable(Misc.GetSelectorPrimary(context));
        }

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View vTemp = super.getDropDownView(position, convertView, parent);
        View separatorView = vTemp.findViewById(R.id.sepView);
        // Visibility is set in both branches because dropdown rows are recycled. Otherwise a row
        // reused from an entry with a separator would keep showing it.
        if (!ITEMS.get(position).HasSeparator())
            separatorView.setVisibility(View.GONE);
        else
            separatorView.setVisibility(View.VISIBLE);

        return vTemp;
    }

    @SuppressWarnings("deprecation")
    private void PrepareSpinner() {
        // Clears the spinner background from Jelly Bean on; older systems get the primary colour
        // instead.
        if (Misc.sdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            spinner.setBackground(null);
        } else {
            spinner.setBackgroundColor(Misc.getResourceAttribute(mContext, R.attr.colorPrimary));
        }
    }

    private String getCaption(int position) {
        // Guards against -1, which the spinner reports with nothing selected, and against
        // positions past the end; both give "".
        if (position >= 0 && position < ITEMS.size())
            return ITEMS.get(position).Caption();
        return "";
    }

    public void setTitle(int cString) {
        setTitle(mContext.getString(cString));
    }

    /**
     * Fixes the title and calls notifyDataSetChanged so the visible row redraws with it.
     */
    public void setTitle(CharSequence title) {
        Title = title;
        IsTitleFixed = true;
        notifyDataSetChanged();
    }

    /**
     * When the title is not fixed, it is the caption of the selected entry, or "" with no
     * selection.
     */
    public CharSequence getTitle() {
        if (IsTitleFixed) {
            return Title;
        } else {
            return getCaption(getSelectedNavigationIndex());
        }
    }

    public void setSubTitle(int cString) {
        setSubTitle(mContext.getString(cString));
    }

    public void setSubTitle(CharSequence mSubTitle) {
        SubTitle = mSubTitle;
        IsSubTitleFixed = true;
        notifyDataSetChanged();
    }

    public CharSequence getSubTitle() {
        if (IsSubTitleFixed) {
            return SubTitle;
        } else {
            return getCaption(getSelectedNavigationIndex());
        }

    }

    /**
     * Loads the list with the saved id of the current tab, releases the subtitle so it follows the
     * selected caption, and then fixes the title. setTitle goes last because its
     * notifyDataSetChanged redraws with both settings in place.
     */
    public void setItems(CharSequence Titulo, List<Misc.GroupBase> Item) {
        setItems(Item);
        IsSubTitleFixed = false;
        setTitle(Titulo);
    }

    public void setItems(CharSequence mTitulo, List<Misc.GroupBase> mItem, long defaultKey) {
        setItemsId(mItem, defaultKey);
        IsSubTitleFixed = false;
        setTitle(mTitulo);
    }

    public void setItems(CharSequence mTitulo, List<Misc.GroupBase> mItem, int tabIndex) {
        setItems(mItem, tabIndex);
        IsSubTitleFixed = false;
        setTitle(mTitulo);
    }

    /**
     * Mirror of the title overload: the title follows the caption and the subtitle is fixed.
     */
    public void setItems(List<Misc.GroupBase> Item, CharSequence mSubTitle) {
        setItems(Item);
        IsTitleFixed = false;
        setSubTitle(mSubTitle);

    }

    public void setItems(List<Misc.GroupBase> mItem, CharSequence mSubTitle, long defaultKey) {
        setItemsId(mItem, defaultKey);
        IsTitleFixed = false;
        setSubTitle(mSubTitle);

    }

    /**
     * ITEMS is assigned before the private overload runs, so its null check sees the new list.
     */
    public void setItems(CharSequence Titulo, CharSequence mSubTitle, List<Misc.GroupBase> Item) {
        setItems(Item);
        setItems(Titulo, mSubTitle);
    }

    public void setItems(CharSequence mTitulo, CharSequence mSubTitle, List<Misc.GroupBase> mItem, long defaultKey) {
        setItemsId(mItem, defaultKey);
        setItems(mTitulo, mSubTitle);
    }

    /**
     * With a null list the spinner is replaced by the toolbar's own title, so the texts are
     * written to the toolbar directly.
     */
    private void setItems(CharSequence Titulo, CharSequence mSubTitle) {
        IsTitleFixed = true;
        Title = Titulo;
        setSubTitle(mSubTitle);
        if (ITEMS == null) {
            mToolbar.setTitle(Titulo);
            mToolbar.setSubtitle(mSubTitle);
        }
    }

    private void setItems(List<Misc.GroupBase> Items) {
        // Tab index is the tabs adapter's current item, or 0 without tabs.
        setItems(Items, mTabsAdapter != null ? mTabsAdapter.getCurrentItem() : 0);
    }

    private void setItems(List<Misc.GroupBase> mItem, int tabIndex) {
        setItemsId(mItem, GetLastNavigation(tabIndex));
    }

    /**
     * Clears the adapter and refills it from the new list. The toolbar title is enabled only when
     * the list is null, so a list always replaces it with the spinner.
     */
    private void setItemsId(List<Misc.GroupBase> mItem, long newID) {
        ITEMS = mItem;
        clear();
        setSelectedNavigationId(newID);

        setDisplayShowTitleEnabled(mItem == null);


    }

    // Fills the adapter with ITEMS and selects the item with the given id
    private void setSelectedNavigationId(long newID) {
        // Example: ids [5, 7, 9] and newID 7 give position 1 with encontrado true, so the
        // selection counts as made by code. Without a match, position 0 is selected with
        // encontrado false, and the listener treats it as a user choice, which saves it. If an id
        // repeats, the last match wins because the loop does not break.
        boolean encontrado = false;
        int position = 0;

        if (ITEMS != null) {
            int i = 0;
            for (Misc.GroupBase T : ITEMS) {
                add(T);
                if (T.idGrupo == newID) {
                    encontrado = true;
                    position = i;
                }
                i++;
            }
        }

        setSelectedNavigationItem(position, encontrado);
    }

    public void setSelectedGroup(long mID) {
        setSelectedGroup(mID, true);
    }

    public void setSelectedGroup(long mID, boolean programaticaly) {
        int position = getItemPosition(mID);
        // An id not in the list (-1) leaves the selection unchanged.
        if (position != -1) setSelectedNavigationItem(position, programaticaly);
    }

    private int getItemPosition(long id) {
        int position = -1;

        if (ITEMS != null) {
            int i = 0;
            for (Misc.GroupBase T : ITEMS) {
                // Unlike setSelectedNavigationId, this stops at the first matching id.
                if (T.idGrupo == id) {
                    position = i;
                    break;
                }
                i++;
            }
        }

        return position;
    }

    public int getSelectedNavigationIndex() {
        return spinner.getSelectedItemPosition();
    }

    public void setSelectedNavigationItem(int position) {
        setSelectedNavigationItem(position, true);
    }

    public void setSelectedNavigationItem(int position, boolean programaticaly) {
        // The flag is set only when the position changes, so it is not left pending when no
        // selection is reported.
        if (getSelectedNavigationIndex() != position) {
            this.programaticaly = programaticaly;
            spinner.setSelection(position);
        }
    }

    public int getNavigationItemCount() {
        return spinner.getCount();
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener mOnNavigationItemSelectedListener) {
        onNavigationItemSelectedListener = mOnNavigationItemSelectedListener;
    }

    public long GetCurrentId() {
        Misc.GroupBase group = GetCurrentGroup();
        if (group != null)
            return group.idGrupo;
        // -2 means no list or no selected entry.
        return -2;
    }

    public Misc.GroupBase GetCurrentGroup() {
        // The index is checked against -1, the spinner's value when nothing is selected.
        if (ITEMS != null && getSelectedNavigationIndex() >= 0)
            return ITEMS.get(getSelectedNavigationIndex());
        return null;
    }

    public long GetLastNavigation() {
        return GetLastNavigation(0);
    }

    public long GetLastNavigation(int tabPosition) {
        // Reads under the tab key from GetKeyTab(tabPosition), or key 0 without a tabs adapter.
        return xGetLastNavigationId(mTabsAdapter != null ? mTabsAdapter.GetKeyTab(tabPosition) : 0);
    }

    public long xGetLastNavigationId(int key) {
        return xGetLastNavigationId(key, defaultValue);
    }

    public long xGetLastNavigationId(int key, long defaultValue) {
        // Example: key 2 reads "id2" from the file named by KEY_Settings, falling back to
        // defaultValue.
        if (saveLastEnabled)
            return getSettings().getLong(geKeySettings(key), defaultValue);

        return defaultValue;
    }

    private SharedPreferences getSettings() {
        return activity.getSharedPreferences(KEY_Settings, Context.MODE_PRIVATE);
    }

    private String geKeySettings(int key) {
        return KEY_ID.concat(String.valueOf(key));
    }

    public void SaveLastNavigationId(long newId) {
        // Saves under the tab key currently shown, or key 0 without tabs.
        SaveLastNavigationId(mTabsAdapter != null ? mTabsAdapter.getCurrentKey() : 0, newId);
    }

    public void SaveLastNavigationId(int key, long newId) {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putLong(geKeySettings(key), newId);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void setVisible(boolean Visible) {
        // Showing the spinner hides the toolbar title, and hiding it shows the title again.
        spinner.setVisibility(Visible ? View.VISIBLE : View.GONE);
        setDisplayShowTitleEnabled(!Visible);
    }

    public void setVisible(boolean Visible, String subTitle) {
        setVisible(Visible);
        setActionBarSubtitle(subTitle);
    }

    public void setActionBarSubtitle(String mSubTitle) {
        // actionBar is set only by the private constructor; otherwise the toolbar gets the
        // subtitle.
        if (actionBar != null)
            actionBar.setSubtitle(mSubTitle);
        else
            mToolbar.setSubtitle(mSubTitle);


    }

    private void setDisplayShowTitleEnabled(boolean mVisible) {
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(mVisible);
        else
            mToolbar.setDisplayShowTitleEnabled(mVisible);
    }
}

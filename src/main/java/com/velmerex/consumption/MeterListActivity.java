/*
 * Shows the meters in a list screen and lets the user filter, sort, open, add, scan, share,
 * export, favorite, disable and delete them. A navigation drawer filters by meter type or by
 * reading period. An action-bar spinner offers groups, which a background loader reads from the
 * database. Sort choices are kept in shared preferences. onCreate reads the saved state, sets up
 * the action bar before the drawer, hands sort, index, group and drawer item to the list fragment,
 * and only then starts the loader. The activity relaunches itself in multi-selection mode for bulk
 * actions. Results return through onActivityResult, and every data change goes through setResultOk
 * so the caller sees RESULT_OK.
 */
package com.velmerex.consumption;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.apache.fab.FloatingActionButton;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.ActivityBaseList.myOnQueryTextListener;
import com.service.common.IOFiles.IOFiles.OpenMethod;
import com.service.common.Misc;
import com.service.common.Misc.GroupBase;
import com.service.common.NavigationDrawerFragment;
import com.service.common.adapters.DbAdapterBase.OrderBuilder;
import com.service.common.adapters.NavigationDrawerAdapter;
import com.service.common.adapters.NavigationDrawerAdapter.NavDrawerItem;
import com.service.common.adapters.actionBarArrayAdapter;
import com.velralix.scanner.Scanner;
import com.velmerex.consumption.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

public class MeterListActivity extends MeterListActivityBase implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoaderManager.LoaderCallbacks<List<GroupBase>>, Misc.OnHasUpdateListener,
        Misc.CallbacksGroupsRefresh {

    /**
     * Name of the shared-preferences file that holds the sort and drawer choices. It is also the
     * key handed to the action-bar adapter, with KEY_Settings_suffix appended when the launch
     * carried an idGroup, so "Meters" and "Meters_group" stay apart.
     */
    public static final String KEY_Settings = "Meters";
    public static final String KEY_Settings_suffix = "_group";
    /**
     * Bundle keys for saved instance state and for the launch flag that puts a multi-selection
     * launch into share mode.
     */
    private static final String KEY_ResultOk = "ResultOk";
    private static final String KEY_SelectToShare = "SelectToShare";
    private static final String KEY_LIST_IDS = "listIdsChecked";
    private static final String KEY_LAST_IDMENU = "lastIdMenu";
    /**
     * Drawer item ids passed to the list fragment as IdItem. getDrawerItemTitle maps ID_ALL and
     * the six reading filters to the plural meter title.
     */
    public static final int ID_ALL = 0;
    public static final int ID_FAVORITE = 1;
    public static final int ID_TYPE_WATER = 2;
    public static final int ID_TYPE_GAS = 3;
    public static final int ID_TYPE_ELECTRICITY = 4;
    public static final int ID_TYPE_READING_WITHOUT_DAY = 5;
    public static final int ID_TYPE_READING_WITHOUT_WEEK = 6;
    public static final int ID_TYPE_READING_WITHOUT_MONTH = 7;
    public static final int ID_TYPE_READING_WITH_DAY = 8;
    public static final int ID_TYPE_READING_WITH_WEEK = 9;
    public static final int ID_TYPE_READING_WITH_MONTH = 10;

    /**
     * Request codes for startActivityForResult. onActivityResult only acts on them when the result
     * is RESULT_OK.
     */
    private static final int LOADER_ID = 0;
    private static final int RESULT_SCAN_ADD = 6187;
    private static final int RESULT_REFRESH = 301;
    private static final int RESULT_METER_SAVE = 300;
    private static final int RESULT_MULTISELECT = 400;
    /**
     * Sort ids double as the item ids of the sort submenu built in loadOptionsMenu, and they are
     * persisted as "IdMenuSort", so changing a value would misread stored preferences.
     */
    protected static final int SORT_NAME_ID = 2;
    private static final int SORT_NUMBER_ID = 3;
    private static final int SORT_GROUP_ID = 4;
    private static final int SORT_READING_ID = 5;

    /**
     * Created only when the activity is launched as the MAIN entry in a non-hydro flavor;
     * otherwise it stays null, hence the null checks in each lifecycle method.
     */
    private CommonLocal commonLocal = null;
    @Nullable
    private actionBarArrayAdapter actionBarAdapter = null;
    /**
     * Found only on the MAIN non-hydro path, otherwise null; handed to the drawer fragment in
     * LoadNavigationDrawer.
     */
    private FrameLayout viewBottom = null;
    private FloatingActionButton fab;
    /**
     * Copied from the launch extras and returned with "ListIds" when a multi-selection is
     * confirmed.
     */
    private long IdParent;
    /**
     * Set by openMultiSelect launches; the floating button then opens the share dialog instead of
     * returning the checked ids.
     */
    private boolean SelectToShare = false;
    /**
     * Stays 0 until setResultOk sets RESULT_OK. It is saved and restored so the activity result
     * survives recreation.
     */
    private int resultCode = 0;
    /**
     * Comma-separated ids of the checked meters, snapshotted when the options dialog opens so the
     * confirmed action works on the same set; getTitleSelected counts them by splitting on ",".
     */
    private String listIdsChecked;
    private MeterListFragment fList;
    private MenuItem menuRestore = null;
    private MenuItem menuAppUpdate = null;
    /**
     * Remembers an update notice that arrives before the options menu exists, so
     * onCreateOptionsMenu can show the item then.
     */
    private boolean hasUpdate = false;

    private MenuItem menuSort = null;
    private MenuItem menuSortName;
    private MenuItem menuSortNumber;
    private MenuItem menuSortGroup;
    private MenuItem menuSortReading;
    /**
     * Sort direction, read from and written to preferences as "sortASC"; SortList flips it by
     * looking at the current item's icon and check state.
     */
    private Boolean sortASC = true;
    private int IdMenuSort = SORT_NAME_ID;
    /**
     * When false, the drawer is locked and hidden and the drawer item is not written to saved
     * state.
     */
    private boolean DrawnerEnabled = true;
    /**
     * Groups from the loader, with defaultGroup prepended when it is set.
     */
    private List<GroupBase> Groups = null;
    /**
     * Last chosen share, export or bulk menu id; -1 means none. It is saved so a permission result
     * can resume the chosen action.
     */
    private int lastIdMenu = -1;
    /**
     * Set to this at the end of onCreate; RefreshGroups uses it to restart the loader.
     */
    private LoaderManager.LoaderCallbacks<List<GroupBase>> lmCallbacks;
    // search
    private final myOnQueryTextListener queryListener = new myOnQueryTextListener() {

        @Override
        public void Filter(String str) {
            // Each search text change is passed to the fragment, which filters its rows.
            fList.Filter(str);
        }
    };
    /**
     * When non-null, FillGroups inserts it at position 0, ahead of the loaded groups.
     */
    private Misc.GroupBase defaultGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved preferences supply the defaults first, so launch extras below can override the
        // drawer item while sort settings always come from preferences.
        SharedPreferences settings = getSettings();
        IdMenuSort = settings.getInt("IdMenuSort", IdMenuSort);
        sortASC = settings.getBoolean("sortASC", sortASC);
        int IdItem = settings.getInt("IdItem", 0);
        long idGroup = -2;// must return all
        final Bundle extras = getIntent().getExtras();
        // Without extras, idGroup stays -2, the same "no group" id that getCurrentGroup falls back
        // to.
        if (extras != null) {
            SelectToShare = extras.getBoolean(KEY_SelectToShare, false);
            IdItem = extras.getInt("IdItem", IdItem);
            idGroup = extras.getLong("idGroup", -2);
            if (extras.containsKey("IdParent"))
                IdParent = extras.getLong("IdParent");
        }

        // The layout must be inflated here, before any findViewById below and before the drawer
        // fragment is looked up.
        Misc.PrepareActivity(this, R.layout.meter_activity_list,
                R.string.loc_meter_plural, false);

        // nao pode estar em prepareactivity pois faria loop
        ReadDataLogin(savedInstanceState);

        // The news dialog and banner only appear when launched as the app entry point; nested
        // selection launches skip them, leaving commonLocal and viewBottom null.
        if (sStrings.equals(getIntent().getAction(), "android.intent.action.MAIN")) {
            if (Local.IS_FLAVOR_HYDRO())
                Misc.ShowNews(this, savedInstanceState);
            else {
                Misc.ShowNews(this, savedInstanceState, true);
                // preparar para aparecer depois
                viewBottom = findViewById(R.id.viewBotton);

                commonLocal = new CommonLocal();
                commonLocal.AddBannerCheck(this, viewBottom);
            }
        }

        // configurar o actionbar antes do drawer
        actionBarAdapter = new actionBarArrayAdapter(this, KEY_Settings
                + (idGroup == -2 ? "" : KEY_Settings_suffix));
        // Picking a group in the spinner re-queries the fragment through RefreshOptions with the
        // new current group id.
        actionBarAdapter
                .setOnNavigationItemSelectedListener(new actionBarArrayAdapter.OnNavigationItemSelectedListener() {
                    @Override
                    public void OnNavigationItemSelected(int itemPosition,
                                                         long itemId, boolean fromSavedState) {
                        // do not perform the first call, wait when have the values saved
                        if (!fromSavedState)
                            RefreshOptions();
                    }
                });
        // Writes the requested group as the last navigation id only on a fresh start, so
        // GetLastNavigation below returns it; after recreation the user's later choice is kept.
        if (savedInstanceState == null && idGroup != -2)
            actionBarAdapter.SaveLastNavigationId(idGroup);

        // load navigation drawer
        LoadNavigationDrawer(IdItem);

        // The fragment gets its initial query state here; getIndex is "Name" only for the name
        // sort, and 0 is the navigation default when nothing was saved.
        fList = (MeterListFragment) getFragmentBaseList();
        fList.setArguments(GetSort(), IdMenuSort, getIndex(),
                actionBarAdapter.GetLastNavigation(0),
                IdItem, ForMultiSelection, ForSelection);

        fab = findViewById(R.id.fab);
        // In multi-selection mode the button confirms the selection; otherwise it adds a meter.
        if (ForMultiSelection) {
            // check
            fab.setIcon(R.drawable.com_ic_check_white_32dp);
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Share mode opens the bulk action dialog; a plain multi-selection returns the
                    // checked ids and IdParent to the caller and closes.
                    if (SelectToShare)
                        openShareMenus();
                    else {
                        final Intent intent = new Intent();
                        intent.putExtra("ListIds", GetCheckedListIds());
                        intent.putExtra("IdParent", IdParent);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        } else {
            // +
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new meter starts in the spinner's current group and the current drawer
                    // item; if the adapter is empty, the fallback group with id -2 supplies the
                    // spinner id.
                    if (HasAuthorizedMeters())
                        Local.MeterOpenNew(MeterListActivity.this,
                                getCurrentGroup().getDefaultSpinnerId(), getIdItem(),
                                true, RESULT_METER_SAVE);
                }
            });
        }

        // start loader only after load navigation drawner
        lmCallbacks = this;
        // Started last because FillGroups writes into actionBarAdapter, which must already exist.
        initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onDestroy() {
        // Stops the groups loader and empties the spinner, then stores the current drawer item so
        // the next launch reopens the same filter through the "IdItem" preference read in
        // onCreate.
        destroyLoader(LOADER_ID);
        if (actionBarAdapter != null) {
            actionBarAdapter.clear();
        }
        if (commonLocal != null)
            commonLocal.onDestroy();

        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt("IdItem", getIdItem());
        editor.apply();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // manter a escuta ativa sobre download de novas versoes
        Misc.checkForUpdateOnResume(this);
        // Banner state follows the activity lifecycle only when the banner was created.
        if (commonLocal != null)
            commonLocal.onResume();
    }

    @Override
    public void onPause() {
        if (commonLocal != null)
            commonLocal.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save ResultOk
        outState.putInt(KEY_ResultOk, resultCode);
        outState.putString(KEY_LIST_IDS, listIdsChecked);
        // Keeping lastIdMenu and listIdsChecked lets permission results that call OpenRecordsShare
        // still know which action and which meters were chosen after recreation.
        outState.putInt(KEY_LAST_IDMENU, lastIdMenu);
        // save navigation drawner idItem
        if (DrawnerEnabled)
            outState.putInt("IdItem", getIdItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // retrieve ResultOk
        resultCode = savedInstanceState.getInt(KEY_ResultOk);
        lastIdMenu = savedInstanceState.getInt(KEY_LAST_IDMENU);
        listIdsChecked = savedInstanceState.getString(KEY_LIST_IDS);
        // A recreated activity starts with no result, so a RESULT_OK earned before recreation is
        // applied again.
        if (resultCode == RESULT_OK)
            setResult();
    }

    @Override
    public void onHasUpdate() {
        // The menu item may not exist yet; the flag lets onCreateOptionsMenu apply the visibility
        // later.
        hasUpdate = true;
        if (menuAppUpdate != null)
            menuAppUpdate.setVisible(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meter_activity_list, menu);

        // search & order menus
        loadOptionsMenu(menu);
        // load icon of sort
        MenuItem currentItem = menuSort.getSubMenu().findItem(
                IdMenuSort);
        // A stored IdMenuSort that matches no submenu item falls back to the name sort for the
        // check mark.
        if (currentItem == null)
            currentItem = menuSortName;
        setSortMenus(currentItem);

        final MenuItem scanItem = menu.findItem(R.id.menu_scan_add);
        boolean showRecordMenus = true;
        // Single selection mode shows Cancel and hides groups, settings, scan and all record-level
        // menus.
        if (ForSelection) {
            menu.findItem(R.id.com_menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_groups).setVisible(false);
            menu.findItem(R.id.menu_settings).setVisible(false);
            scanItem.setVisible(false);
            showRecordMenus = false;
        } else {
            // Without a camera the scan item stays visible but cannot be used.
            if (!Local.hasHardwareCamera(this))
                scanItem.setEnabled(false);
        }
        if (ForMultiSelection) {
            menu.findItem(R.id.com_menu_selectAll).setVisible(true);
            menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
        }

        // Restore and update items are resolved only outside selection mode; menuRestore is later
        // re-checked after settings return.
        if (showRecordMenus) {
            menuRestore = menu.findItem(R.id.menu_restore);
            if (Misc.hasMenuRestore(this))
                menuRestore.setVisible(true);
            menuAppUpdate = menu.findItem(R.id.menu_app_update);
            menuAppUpdate.setVisible(hasUpdate);
        } else {
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_export).setVisible(false);
            menu.findItem(R.id.menu_select).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void loadOptionsMenu(Menu menu) {
        // Search is wired to queryListener, then the four sort items are added in code under the
        // SORT_* ids that onOptionsItemSelected switches on.
        loadMenuSearch(menu, queryListener);
        // order
        menuSort = menu.findItem(R.id.menu_sort);
        setShowAsActionHasRoom(menuSort);
        SubMenu submenu = menuSort.getSubMenu();
        menuSortName = submenu.add(Menu.NONE, SORT_NAME_ID, 1,
                R.string.com_name_2);
        menuSortNumber = submenu.add(Menu.NONE, SORT_NUMBER_ID, 2,
                R.string.com_number);
        menuSortGroup = submenu.add(Menu.NONE, SORT_GROUP_ID, 3,
                R.string.com_Group);
        menuSortReading = submenu.add(Menu.NONE, SORT_READING_ID, 3,
                R.string.loc_reading_last);
        // Checkable items let setSortMenus mark the active sort, and SortList reads that mark to
        // decide the direction.
        menuSortName.setCheckable(true);
        menuSortNumber.setCheckable(true);
        menuSortGroup.setCheckable(true);
        menuSortReading.setCheckable(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware search key opens the search field only when the search item is visible;
        // otherwise the default handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // only if menu search are showing
                if (menuSearch.isVisible()) {
                    // open search field
                    MenuItemCompat.expandActionView(menuSearch);
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the item first; only items it leaves unhandled reach the switch.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case SORT_NAME_ID:
            case SORT_NUMBER_ID:
            case SORT_GROUP_ID:
            case SORT_READING_ID:
                SortList(item);
                return true;
            // When the drawer indicator is off, Home acts as back and closes the screen.
            case android.R.id.home:
                if (!mNavigationDrawerFragment.getDrawerIndicatorEnabled())
                    finish();
                return false;
            case R.id.menu_scan_add:
                StartingScanActivityAndAdd();
                break;
            case R.id.com_menu_selectAll:
                fList.SelectAll();
                break;
            case R.id.com_menu_unselectAll:
                fList.UnselectAll();
                break;
            case R.id.com_menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.menu_select:
                // Relaunches this activity in multi-selection share mode, filtered by the current
                // drawer item.
                openMultiSelect(getDrawnerItem(), RESULT_MULTISELECT);
                break;
            // grupo
            case R.id.menu_groups:
                OpenGroups();
                break;
            // configuracoes
            case R.id.menu_settings:
                Misc.openPreference(this);
                break;
            case R.id.menu_search:
                return false;
            default:
                // Any other id is treated as a possible share or export item and is stored first,
                // so a later permission callback can resume it; OpenRecords returns false for ids
                // it does not know.
                lastIdMenu = item.getItemId();
                if (OpenRecords()) return true;
                return false;
        }
        return true;
    }

    private void openMultiSelect(NavDrawerItem drawnerItem, int requestCode) {
        // The child's RESULT_OK arrives under RESULT_MULTISELECT and only triggers setResultOk
        // here.
        Intent intent = new Intent(this, MeterListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        if (drawnerItem != null)
            intent.putExtra("IdItem", drawnerItem.getId());
        intent.putExtra(KEY_SelectToShare, true);
        startActivityForResult(intent, requestCode);
    }

    private void openShareMenus() {
        // The dialog position maps back through data.get(which), so the order of this list is the
        // order shown; entries built from a title alone carry no action id.
        final List<NavDrawerItem> data = new ArrayList<>();
        data.add(new NavDrawerItem(getString(R.string.com_menu_share)));
        data.add(new NavDrawerItem(R.id.menu_share_meters,
                getString(R.string.loc_meter_plural)));
        data.add(new NavDrawerItem(R.id.menu_share_last_reading, getString(R.string.loc_reading_last)));
        data.add(new NavDrawerItem(R.id.menu_share_readings,
                getString(R.string.loc_reading_meter_plural)));
        data.add(new NavDrawerItem(getString(R.string.com_menu_export)));
        data.add(new NavDrawerItem(R.id.menu_export_meters,
                getString(R.string.loc_meter_plural)));
        data.add(new NavDrawerItem(R.id.menu_export_last_reading, getString(R.string.loc_reading_last)));
        data.add(new NavDrawerItem(R.id.menu_export_readings,
                getString(R.string.loc_reading_meter_plural)));
        data.add(new NavDrawerItem(getString(R.string.loc_meter_plural)));
        data.add(new NavDrawerItem(R.id.menu_favorite,
                getString(R.string.com_favorite_add)));
        // This entry uses the com_menu_save id but is labelled as disable, and OpenOptions treats
        // that id as disabling the selected meters.
        data.add(new NavDrawerItem(R.id.com_menu_save,
                getString(R.string.com_menu_disable, "")));
        data.add(new NavDrawerItem(R.id.com_menu_delete,
                getString(R.string.com_menu_delete, "")));

        openOptionsChecked(data, (dialog, which) -> {
            lastIdMenu = data.get(which).getId();
            OpenOptions();
        });
    }

    private void openOptionsChecked(List<NavDrawerItem> data,
                                    DialogInterface.OnClickListener clickListener) {
        // Takes the snapshot of checked ids; with none checked, a short message shows and no
        // dialog opens.
        listIdsChecked = GetCheckedListIds();
        if (sStrings.isEmpty(listIdsChecked)) {
            Message.ShowMessageShort(this, R.string.com_NoRecordSelected);
            return;
        }

        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this, data);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getTitleSelected())
                .setIcon(Misc.GetIconDialog(this, R.drawable.ic_speedometer_white))
                .setAdapter(adapter, clickListener).setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @NonNull
    private StringBuilder getTitleSelected() {
        // Counts the selection from the comma list. For example, "4,9,12" with 20 rows in the list
        // gives the title followed by the separator and " 3 / 20".
        int count = listIdsChecked.split(",").length;
        int totalCount = GetCount();
        return new StringBuilder(actionBarAdapter.getTitle())
                .append(getString(R.string.com_sep)).append(" ").append(count).append(" / ")
                .append(totalCount);
    }

    private void StartingScanActivityAndAdd() {
        // Unauthorized users get no scan; on RESULT_OK the scanned text becomes the search query
        // in onActivityResult.
        if (!IsAuthorizedUser())
            return;
        Scanner.StartingScanActivity(this, Local.KEY_Meter,
                RESULT_SCAN_ADD);
    }

    private String getIndex() {
        return getIndex(IdMenuSort);
    }

    /**
     * Only the name sort names an index; every other sort returns null.
     */
    private static String getIndex(int IdMenuSort) {
        switch (IdMenuSort) {
            case SORT_NAME_ID:
                return "Name";
            default:
                return null;
        }
    }

    private String GetSort() {
        return GetSort(this, IdMenuSort, sortASC);
    }

    /**
     * Builds the order for the "meters" source in the chosen direction, always ending with Name as
     * the tie-breaker. Number sort gives Number then Name. Reading sort gives the Last date, then
     * Number, then Name. Group sort gives GroupDesc text, then GroupSort, then Name. Name sort
     * adds nothing before Name.
     */
    private static String GetSort(Context context, int IdMenuSort, boolean sortASC) {
        final OrderBuilder order = new OrderBuilder("meters",
                sortASC);
        switch (IdMenuSort) {
            case SORT_GROUP_ID:
                order.appendText(null, "GroupDesc");
                order.append(null, "GroupSort", true);
                break;
            case SORT_NAME_ID:
                break;
            case SORT_NUMBER_ID:
                order.append("Number");
                break;
            case SORT_READING_ID:
                order.appendDate(null, "Last");
                order.append("Number");
                break;
        }
        order.append("Name");
        return order.toString();
    }

    private void SortList(MenuItem menuItem) {
        // Works out the new direction from the state before setSortMenus changes it. An icon means
        // the item is descending, so it turns ascending. A checked item without an icon is
        // ascending, so it turns descending. An unchecked item means another sort was active, so
        // it starts ascending. Tapping Name three times therefore gives descending, ascending,
        // descending.
        sortASC = menuItem.getIcon() != null || !menuItem.isChecked();
        IdMenuSort = menuItem.getItemId();
        RefreshOptions();
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt("IdMenuSort", IdMenuSort);
        editor.putBoolean("sortASC", sortASC);
        editor.apply();
        setSortMenus(menuItem);
    }

    private SharedPreferences getSettings() {
        return getSharedPreferences(KEY_Settings, MODE_PRIVATE);
    }

    /**
     * Exactly one item ends up checked, and only a descending sort keeps an icon; SortList depends
     * on both marks.
     */
    private void setSortMenus(@NonNull MenuItem item) {
        // check the selected one
        menuSortName.setChecked(false);
        menuSortNumber.setChecked(false);
        menuSortGroup.setChecked(false);
        menuSortReading.setChecked(false);
        item.setChecked(true);

        // clear icons
        menuSortName.setIcon(null);
        menuSortNumber.setIcon(null);
        menuSortGroup.setIcon(null);
        menuSortReading.setIcon(null);

        // set icon for descending order
        if (!sortASC) {
            item.setIcon(R.drawable.com_ic_chevron_up_button_32dp);
        }
    }

    @Override
    public Loader<List<GroupBase>> onCreateLoader(int id, Bundle args) {
        // One loader serves the groups; the id and args are not used to choose the loader.
        return new myGroupsLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<List<GroupBase>> loader,
                               List<GroupBase> data) {
        // Loader results for other ids are ignored.
        switch (loader.getId()) {
            case LOADER_ID:
                FillGroups(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<GroupBase>> loader) {
        // Empties the spinner when the loader's data is no longer valid.
        actionBarAdapter.clear();
    }

    private void FillGroups(List<GroupBase> data) {
        try {
            // The loaded list is stored and then passed to the adapter with the current title
            // kept; any error is shown as a message instead of being thrown.
            Groups = data;
            if (defaultGroup != null)
                Groups.add(0, defaultGroup);
            actionBarAdapter.setItems(actionBarAdapter.getTitle(), Groups);
        } catch (Exception e) {
            Message.ShowError(e, this);
        }
    }

    private GroupBase getCurrentGroup() {
        // With no adapter or no groups loaded, a GroupBase with id -2 stands for "all", matching
        // the default idGroup in onCreate.
        return actionBarAdapter == null || actionBarAdapter.isEmpty() ? new GroupBase(-2)
                : actionBarAdapter.GetCurrentGroup();
    }

    private long getCurrentId() {
        return getCurrentGroup().idGrupo;
    }

    private boolean isCurrentGroupDisabled() {
        final Misc.GroupBase group = getCurrentGroup();
        // A disabled group makes the context menu offer delete instead of disable.
        return group == null ? false : group.Disabled();
    }

    private void OpenGroups() {
        GeneralPreference.OpenListGroupMeter(this);
    }

    @Override
    public void onRefreshGroup() {
        // Called after groups change elsewhere; reloads the spinner and marks the data as changed.
        RefreshGroups();
        setResultOk();
    }

    private void RefreshGroups() {
        // Restarting re-runs loadInBackground, so the spinner reflects the current database.
        restartLoader(LOADER_ID, null, lmCallbacks);
    }

    @Override
    public void onItemSelected(Cursor cursor, View view, int position, boolean checked) {
        // In multi-selection mode a tap does nothing here, and unauthorized users cannot open
        // records.
        if (ForMultiSelection)
            return;
        if (!IsAuthorizedUser())
            return;
        // The tapped row's values become the shared arguments. Single selection returns them to
        // the caller; otherwise the consumption screen opens, and its RESULT_OK refreshes the list
        // and reselects the meter.
        arguments = Misc.getArguments(cursor);
        if (ForSelection)
            SelectRecord();
        else
            Local.openMeterConsumption(this, getMeterArguments(), RESULT_REFRESH);
    }

    @Override
    public void onItemSelectedSecondPane(Cursor cursor, View view, int position, boolean checked) {

    }

    private void SelectRecord() {
        Intent intent = new Intent();
        // The whole row bundle goes back to the caller as extras.
        intent.putExtras(arguments);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void openRecord() {
        openRecord(arguments);
    }

    private void openRecord(Bundle args) {
        // The meter is reloaded by its _id instead of using the row bundle directly.
        Local.MeterOpenEdit(this, Local.getArgumentsMeter(args.getLong("_id"), this),
                true, RESULT_METER_SAVE);
    }

    @Override
    public void onCreateContextMenuItem(ContextMenu menu, View v,
                                        ContextMenuInfo menuInfo) {
        // No context menu in multi-selection mode; the returned bundle becomes the record that the
        // context actions work on.
        if (!ForMultiSelection)
            arguments = addContextMenuItem(this, menu, v, menuInfo,
                    isCurrentGroupDisabled());
    }

    @Override
    public void onCreateContextMenuItemSecondPane(ContextMenu menu, View v,
                                                  ContextMenuInfo menuInfo) {

    }

    public static Bundle addContextMenuItem(Context context, ContextMenu menu,
                                            View v, ContextMenuInfo menuInfo, boolean groupDisabled) {
        // Returns null and adds no items when no meter arguments are found for the pressed row.
        // Item ids 11, 12 and 13 must match onContextItemSelected: 12 deletes (offered when the
        // group is disabled), 13 disables (offered otherwise).
        Bundle arguments = Local.getArgumentsMeter(menuInfo, context);
        if (arguments != null) {
            menu.setHeaderTitle(arguments.getString("Name"));
            String meter = context.getString(R.string.loc_meter)
                    .toLowerCase();
            menu.add(Menu.NONE, 11, Menu.NONE,
                    context.getString(R.string.com_menu_edit, meter));
            if (groupDisabled)
                menu.add(Menu.NONE, 12, Menu.NONE,
                        context.getString(R.string.com_menu_delete, meter));
            else
                menu.add(Menu.NONE, 13, Menu.NONE,
                        context.getString(R.string.com_menu_disable, meter));
        }
        return arguments;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids other than 11, 12 and 13 go to the base class.
        switch (item.getItemId()) {
            case 11:
                openRecord();
                return true;
            case 12:
                DeletingRecord();
                return true;
            case 13:
                DisablingRecord();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private void DeletingRecord() {
        // Asks for confirmation with the meter's name; the delete only runs on confirm, and a
        // successful delete refreshes the list and sets RESULT_OK.
        Misc.DeletingRecord(this,
                arguments.getString("Name"),
                (dialog, id) -> {
                    if (DeleteRecord())
                        setResultOk();
                });
    }

    private boolean DeleteRecord() {
        // Each database action opens its own adapter and closes it in finally, even when it fails;
        // any exception is shown and reported as false, so the caller skips setResultOk.
        final DbAdapter dba = new DbAdapter(this, false);
        try {
            dba.open();
            return dba.deleteMeter(arguments.getLong("_id"));
        } catch (Exception e) {
            Message.ShowError(e, this);
            return false;
        } finally {
            dba.close();
        }
    }

    private boolean DeleteRecordSelected() {
        final DbAdapter dba = new DbAdapter(this, false);
        try {
            dba.open();
            // Deletes every meter in the comma-separated snapshot taken when the dialog opened.
            return dba.deleteMeters(listIdsChecked);
        } catch (Exception e) {
            Message.ShowError(e, this);
            return false;
        } finally {
            dba.close();
        }
    }

    private void DisablingRecord() {
        // Same confirm-then-act flow as DeletingRecord, but the meter is disabled instead of
        // removed.
        Misc.DisablingRecord(this,
                arguments.getString("Name"),
                (dialog, id) -> {
                    if (DisableRecord())
                        setResultOk();
                });
    }

    private boolean DisableRecord() {
        final DbAdapter dba = new DbAdapter(this, false);
        try {
            dba.open();
            return dba.disableMeter(arguments.getLong("_id"));
        } catch (Exception e) {
            Message.ShowError(e, this);
            return false;
        } finally {
            dba.close();
        }
    }

    private boolean DisableRecordSelected() {
        final DbAdapter dba = new DbAdapter(this, false);
        try {
            dba.open();
            // Disables every meter in the snapshot.
            return dba.disableMeters(listIdsChecked);
        } catch (Exception e) {
            Message.ShowError(e, this);
            return false;
        } finally {
            dba.close();
        }
    }

    private boolean SetFavoriteRecordSelected() {
        final DbAdapter dba = new DbAdapter(this, false);
        try {
            dba.open();
            // Marks every meter in the snapshot as favorite; there is no bulk un-favorite here.
            return dba.updateMetersFavorite(listIdsChecked);
        } catch (Exception e) {
            Message.ShowError(e, this);
            return false;
        } finally {
            dba.close();
        }
    }

    public void ClickMeterType(View view) {
        try {
            // The row is resolved from the clicked view through the fragment; null means no row
            // was found, and nothing happens.
            arguments = getArgumentsList(view);
            if (arguments == null)
                return;
            openRecord();
        } catch (Exception e) {
            Message.ShowError(e, this);
        }
    }

    public void ClickHandlerPlus(View view) {
        try {
            if (!IsAuthorizedUser())
                return;
            arguments = getArgumentsList(view);
            if (arguments == null)
                return;
            // Opens a new reading for this single meter ("OneMeter"); a RESULT_OK comes back under
            // RESULT_REFRESH, which refreshes the list and reselects the meter.
            Local.Hydrometer hydrometer = getMeterArguments();
            Intent intent = new Intent(this, ConsumptionDetailSave.class);
            intent.putExtra("OneMeter", true);
            hydrometer.SaveIntent(intent);
            // nova leitura
            startActivityForResult(intent, RESULT_REFRESH);
        } catch (Exception e) {
            Message.ShowError(e, this);
        }
    }

    @NonNull
    private Local.Hydrometer getMeterArguments() {
        return Local.getHydrometer(Local.getArgumentsMeter(
                arguments.getLong("_id"), this));
    }

    public void ClickFavoriteHandler(View view) {
        try {
            arguments = getArgumentsList(view);
            if (arguments == null)
                return;
            int FavoriteNext;
            final DbAdapter dba = new DbAdapter(this, false);
            try {
                dba.open();
                // Flips the flag: 0 becomes 1 and any other value becomes 0. For example, Favorite
                // 1 writes 0 and shows the outline star. The star changes only when the update
                // succeeds.
                FavoriteNext = arguments.getInt("Favorite") == 0 ? 1
                        : 0;
                if (dba.updateMeter(arguments.getLong("_id"),
                        FavoriteNext)) {
                    ((ImageView) view)
                            .setImageResource(FavoriteNext == 0 ? R.drawable.ic_star_outline_grey_24px
                                    : R.drawable.ic_star_grey_24px);
                    setResultOk();
                }
            } catch (Exception e) {
                Message.ShowError(e, this);
            } finally {
                dba.close();
            }
        } catch (Exception e) {
            // The outer catch covers failures while resolving the row; the inner one covers
            // database failures.
            Message.ShowError(e, this);
        }
    }

    private Bundle getArgumentsList(View view) {
        if (fList == null)
            return null;
        return fList.getArgumentsList(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that asks for a restart passes its result up, and this screen finishes and
        // relaunches with its own intent; nothing below runs.
        if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
            Intent intent = getIntent();
            setResult(resultCode, data);
            finish();
            startActivity(intent);
            return;
        }
        // The settings screen refreshes the list and its groups whatever result came back, and
        // re-checks whether the restore menu should be visible.
        if (requestCode == Misc.OPCOES_CONFIG) {
            RefreshOptions();
            RefreshGroups();
            setResultOk();
            // visibilidade do menu restore
            if (menuRestore != null)
                menuRestore.setVisible(Misc.hasMenuRestore(this));
        }

        // Missing data or extras are replaced with empty ones, so the getLong("_id") below reads 0
        // instead of failing.
        if (data == null)
            data = new Intent();
        Bundle extras = data.getExtras();
        if (extras == null)
            extras = new Bundle();
        // Only RESULT_OK results are acted on here, apart from the restart and settings cases
        // above.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    // The scanned text is typed into the search field and submitted, which filters
                    // the list through queryListener.
                    case RESULT_SCAN_ADD:
                        if (menuSearch != null) {
                            MenuItemCompat.expandActionView(menuSearch);
                        }
                        if (searchView != null)
                            searchView.setQuery(data.getStringExtra("Result"),
                                    true);
                        break;
                    // medidor
                    case RESULT_METER_SAVE:
                        // Saving a meter also reloads the groups, since the groups may have
                        // changed, then falls through with no break into RESULT_REFRESH so the
                        // saved meter is selected too.
                        RefreshGroups();
                        CommonLocal.showInterstitial(this);
                    case RESULT_REFRESH:
                        selectWhenFinish(extras.getLong("_id"));
                        setResultOk();
                        break;
                    case RESULT_MULTISELECT:
                        setResultOk();
                        break;
                    case 1234:
                        if (Local.onActivityResultGroups(requestCode, resultCode, data, this))
                            setResultOk();
                        break;
                    case 6371:
                        ReadIntentLogin(data);
                        break;
                }
                break;
        }
    }

    private void selectWhenFinish(long id) {
        // Asks the fragment to select the row with this id once it finishes reloading.
        if (fList != null)
            fList.selectWhenFinish(id);
    }

    private void Refresh() {
        if (fList != null)
            fList.Refresh();
    }

    /**
     * Passes the full current state (sort, index, spinner group, drawer item) and is used after
     * every sort, group or drawer change.
     */
    private void RefreshOptions() {
        if (fList != null)
            fList.Refresh(GetSort(), IdMenuSort, getIndex(), getCurrentId(),
                    getIdItem());
    }

    private void ReloadAdapter() {
        if (fList != null)
            fList.ReloadAdapter();
    }

    private String GetCheckedListIds() {
        // Null when the fragment is missing, which openOptionsChecked treats as no selection.
        return fList != null ? fList.GetCheckedListIds() : null;
    }

    private int GetCount() {
        return fList != null ? fList.GetCount() : 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the permission is granted, request codes 8501 and 8502 resume the pending share or
        // export. When it is denied, 8502 still resumes and 24219 only refreshes the list.
        if (Misc.ValidarPermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 8501:
                case 8502:
                    OpenRecordsShare();
                    break;
            }
        } else {
            switch (requestCode) {
                case 8502:
                    OpenRecordsShare();
                    break;
                case 24219:
                    Refresh();
                    break;
            }
        }
    }

    private void setResultOk() {
        // Refreshes the rows and records RESULT_OK, so the caller learns that the data changed.
        Refresh();
        resultCode = RESULT_OK;
        setResult();
    }

    private void setResult() {
        // Echoes idHydrometer from the launching intent back to the caller when present.
        final Intent intent = new Intent();
        setResult(resultCode, intent);
        final Bundle recevied = getIntent().getExtras();
        if (recevied != null && recevied.containsKey("idHydrometer"))
            intent.putExtra("idHydrometer",
                    recevied.getLong("idHydrometer"));
    }

    private void OpenRecordsShare() {
        // Share mode acts on the checked snapshot through OpenOptions; otherwise the whole list is
        // shared or exported through OpenRecords.
        if (SelectToShare)
            OpenOptions();
        else
            OpenRecords();
    }

    private boolean OpenRecords() {
        // Returns true only for the three export and three share ids, each handled on the whole
        // list.
        switch (lastIdMenu) {
            case R.id.menu_export_meters:
            case R.id.menu_export_last_reading:
            case R.id.menu_export_readings:
                OpenRecords(OpenMethod.Export, lastIdMenu);
                return true;
            case R.id.menu_share_meters:
            case R.id.menu_share_last_reading:
            case R.id.menu_share_readings:
                OpenRecords(OpenMethod.Share, lastIdMenu);
                return true;
        }
        return false;
    }

    private void OpenOptions() {
        // Acts on the snapshot in listIdsChecked. Favorite, disable and delete first ask for
        // confirmation under the "n / total" title, and on success refresh, set RESULT_OK and hide
        // the second pane.
        switch (lastIdMenu) {
            case R.id.menu_export_meters:
            case R.id.menu_export_last_reading:
            case R.id.menu_export_readings:
                OpenRecords(OpenMethod.Export, lastIdMenu, listIdsChecked);
                break;
            case R.id.menu_share_meters:
            case R.id.menu_share_last_reading:
            case R.id.menu_share_readings:
                OpenRecords(OpenMethod.Share, lastIdMenu, listIdsChecked);
                break;
            case R.id.menu_favorite:
                Misc.askingWarningDialog(
                        this,
                        getTitleSelected().toString(),
                        R.string.com_favorite_settingAs_plural,
                        (dialog, id) -> {
                            if (SetFavoriteRecordSelected()) {
                                Message.ShowMessageShort(MeterListActivity.this, R.string.com_favorite_added);
                                setResultOk();
                                setSecondPaneHide();
                            }
                        });
                break;
            case R.id.com_menu_save:
                Misc.askingWarningDialog(
                        this,
                        getTitleSelected().toString(),
                        R.string.com_disableRecord_plural,
                        (dialog, id) -> {
                            if (DisableRecordSelected()) {
                                setResultOk();
                                setSecondPaneHide();
                            }
                        });
                break;
            case R.id.com_menu_delete:
                Misc.askingWarningDialog(this,
                        getTitleSelected().toString(),
                        R.string.com_deleteRecord_plural,
                        (dialog, id) -> {
                            if (DeleteRecordSelected()) {
                                setResultOk();
                                setSecondPaneHide();
                            }
                        });
                break;
        }
    }

    private void OpenRecords(OpenMethod openMethod,
                             int idItemSelected) {
        // Whole-list variant: it passes the title and subtitle and no id list.
        fList.OpenRecords(openMethod, idItemSelected, actionBarAdapter.getTitle(),
                actionBarAdapter.getSubTitle(), null);
    }

    private void OpenRecords(OpenMethod openMethod,
                             int idItemSelected, String listIdsChecked) {
        // Selection variant: it passes the title and checked ids and no subtitle.
        fList.OpenRecords(openMethod, idItemSelected, actionBarAdapter.getTitle(), null, listIdsChecked);
    }

    public static boolean hasHeader(int IdMenuSort) {
        // Only the group sort shows section headers.
        return IdMenuSort == SORT_GROUP_ID;
    }

    // drawner
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private int getIdItem() {
        // The fragment's checked id is cast to int, matching the ID_* constants.
        return (int) mNavigationDrawerFragment.getIdChecked();
    }

    @Nullable
    private NavDrawerItem getDrawnerItem() {
        return mNavigationDrawerFragment.getItemChecked();
    }

    private void LoadNavigationDrawer(int IdItem) {
        // Position 1 must stay the ID_ALL entry, because onNavigationDrawerItemSelected re-checks
        // position 1; the water entry is added only when that type is available, which moves every
        // later position.
        final List<NavDrawerItem> data = new ArrayList<NavDrawerItem>();
        data.add(new NavDrawerItem(getString(R.string.loc_meter_plural), true));
        data.add(new NavDrawerItem(ID_ALL, getString(R.string.com_all)));
        data.add(new NavDrawerItem(ID_FAVORITE, getString(R.string.com_favorite_plural)));
        data.add(new NavDrawerItem());
        data.add(new NavDrawerItem(getString(R.string.loc_meterType)));
        if (Local.hasWaterType(this))
            data.add(new NavDrawerItem(ID_TYPE_WATER,
                    getString(R.string.loc_meterType_water)));
        data.add(new NavDrawerItem(ID_TYPE_GAS, getString(R.string.loc_meterType_gas)));
        data.add(new NavDrawerItem(ID_TYPE_ELECTRICITY,
                getString(R.string.loc_meterType_electricity)));
        data.add(new NavDrawerItem());
        data.add(new NavDrawerItem(getString(R.string.loc_reading_without)));
        data.add(new NavDrawerItem(ID_TYPE_READING_WITHOUT_DAY, getString(R.string.loc_reading_this_day)));
        data.add(new NavDrawerItem(ID_TYPE_READING_WITHOUT_WEEK, getString(R.string.loc_reading_this_week)));
        data.add(new NavDrawerItem(ID_TYPE_READING_WITHOUT_MONTH, getString(R.string.loc_reading_this_month)));
        data.add(new NavDrawerItem(getString(R.string.loc_reading_with)));
        data.add(new NavDrawerItem(ID_TYPE_READING_WITH_DAY, getString(R.string.loc_reading_this_day)));
        data.add(new NavDrawerItem(ID_TYPE_READING_WITH_WEEK, getString(R.string.loc_reading_this_week)));
        data.add(new NavDrawerItem(ID_TYPE_READING_WITH_MONTH, getString(R.string.loc_reading_this_month)));

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // The bottom view is handed over before setUpId builds the drawer.
        mNavigationDrawerFragment.viewBottom = viewBottom;
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUpId(R.id.navigation_drawer, mDrawerLayout, data,
                IdItem);
        // The title follows the initially checked item, so a restored drawer item shows its own
        // title at once.
        setDrawerItemTitle(getDrawnerItem());

        // A disabled drawer is both locked and hidden through a fragment transaction.
        if (!DrawnerEnabled) {
            // esconder essa opcao caso seja expicitamente
            // solicitado
            mNavigationDrawerFragment.setLocked(true);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(mNavigationDrawerFragment);
            ft.commit();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(
            NavigationDrawerAdapter.NavDrawerItem item) {
        // An item with a negative id is not a filter, so the check returns to position 1, the
        // "All" entry.
        if (item.getId() < 0)
            mNavigationDrawerFragment.setItemChecked(1, true);
        setDrawerItemTitle(item);
        RefreshOptions();
    }

    private void setDrawerItemTitle(NavigationDrawerAdapter.NavDrawerItem item) {
        // The action-bar adapter holds the title when it exists; otherwise the activity title is
        // used.
        if (actionBarAdapter != null)
            actionBarAdapter.setTitle(getDrawerItemTitle(item));
        else
            setTitle(getDrawerItemTitle(item));
    }

    private String getDrawerItemTitle() {
        return getDrawerItemTitle(getDrawnerItem());
    }

    private String getDrawerItemTitle(
            NavigationDrawerAdapter.NavDrawerItem item) {
        if (item == null)
            return "";
        // "All" and the six reading filters show the plural meter title; favorites and the meter
        // types show their own title. A null item gives an empty title.
        switch ((int) item.getId()) {
            case ID_TYPE_READING_WITHOUT_DAY:
            case ID_TYPE_READING_WITHOUT_WEEK:
            case ID_TYPE_READING_WITHOUT_MONTH:
            case ID_TYPE_READING_WITH_DAY:
            case ID_TYPE_READING_WITH_WEEK:
            case ID_TYPE_READING_WITH_MONTH:
            case ID_ALL:
                return getString(R.string.loc_meter_plural);
        }
        return item.getTitle();
    }

    @Override
    public boolean onNavigationDrawerItemLongClick(
            NavigationDrawerAdapter.NavDrawerItem item) {
        // do nothing
        return false;
    }

    /**
     * A static nested loader that keeps only the context it is given; the args bundle is not used.
     */
    private static final class myGroupsLoader extends
            AsyncTaskLoader<List<GroupBase>> {
        private Context context;

        public myGroupsLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
        }

        @Override
        public List<GroupBase> loadInBackground() {
            final DbAdapter db = new DbAdapter(context, true);
            try {
                db.open();
                // Reads the groups stored under "meters_group"; the adapter is closed in finally,
                // and any exception goes to the loader framework.
                return db.fetchGroupsActionbar("meters_group");

            } finally {
                db.close();
            }
        }
    }
}

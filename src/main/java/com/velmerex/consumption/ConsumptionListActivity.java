/*
 * Main screen for a meter's readings over a chosen period. When the launch intent sets the
 * OneMeter extra, it instead shows one meter with an extra detail tab and no drawer. Otherwise it
 * shows a drawer of meters, groups and actions, filled by a background loader from the database.
 * onCreate picks the mode, restores the current meter from the intent or from per-mode shared
 * preferences, and builds a TabsAdapter that passes meter, period, sort and grouping to its
 * fragments. Drawer picks, scanned codes and found meters go through SelectHydrometer and
 * setHydrometerChanged, which save the choice and push it into live fragments. Child editors start
 * for result, and onActivityResult refreshes drawer, tabs and this screen's own result, which
 * always carries the current meter id.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.apache.fab.FloatingActionButton;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.FragmentBaseList;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.NavigationDrawerFragment;
import com.service.common.adapters.DbAdapterBase;
import com.service.common.adapters.NavigationDrawerAdapter;
import com.service.common.adapters.TabsAdapterList;
import com.service.common.adapters.actionBarArrayAdapter;
import com.service.common.drive.MyDrive;
import com.service.common.preferences.LocalBDPreference;
import com.velralix.scanner.Scanner;
import com.velmerex.consumption.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

public class ConsumptionListActivity extends ConsumptionListActivityBase implements FragmentBaseList.Callbacks, NavigationDrawerFragment.NavigationDrawerCallbacks,
		LoaderManager.LoaderCallbacks<ConsumptionListActivity.NavDrawerItemData>, DbAdapterBase.RestoreCallbacks, ConsumptionFragmentCard.Callbacks, Misc.OnHasUpdateListener {

	/**
	 * Only loader this screen starts; onLoadFinished ignores data delivered for any other id.
	 */
	private static final int LOADER_ID = 0;
	/**
	 * Name of the shared preferences file used in drawer mode and the base of the single-meter
	 * file. checkAlarmMeters opens it by this name directly, so its KEY_AlarmMeters flag is shared
	 * by both modes.
	 */
	public static final String KEY_Settings = "reading";
	/**
	 * Appended by getKeySettings in single-meter mode, giving the file "reading_OneMeter", so that
	 * mode's meter, sort, grouping and custom interval never overwrite the drawer screen's.
	 */
	public static final String KEY_Settings_suffix = "_OneMeter";
	public static final String KEY_OneMeter = "OneMeter";
	public static final String KEY_EmailUser = "EmailUser";
	/**
	 * Bundle key that keeps the pending activity result code across recreation.
	 */
	private static final String KEY_ResultOk = "ResultOk";
	private static final String KEY_LAST_IDMENU = "lastIdMenu";
	public static final String KEY_AlarmMeters = "AlarmMeters";
	/**
	 * Bundle key prefixes for the six period cursors, used in pairs by onSaveInstanceState and
	 * onCreate; KEY_CUSTOM is instead handed to the custom interval dialog.
	 */
	public static final String KEY_WEEKLY = "Weekly";
	public static final String KEY_MONTHLY = "Month";
	public static final String KEY_BIMONTHLY = "Bimonthly";
	public static final String KEY_QUATERLY = "Quartely";
	public static final String KEY_BIANNUAL = "Bianual";
	public static final String KEY_YEARLY = "Year";
	public static final String KEY_CUSTOM = "Dates_Custom";
	/**
	 * Drawer action ids form a descending chain: ADD -2, RESTORE -3, EXCEL -4, ACCOUNT -5,
	 * RECOMMEND -6, HELP -7, APPUPDATE -8, SETTINGS -9, SCAN -10, FIND -11, METER_EXTRA -12,
	 * METER_EXTRA_SEP -13. They stay clear of -20, of -40 to -42 and of group items, whose ids
	 * begin below ID_MARGIN.
	 */
	private static final int ID_HYDROMETERS_ADD = -2;
	private static final int ID_RESTORE = ID_HYDROMETERS_ADD - 1;
	private static final int ID_RECORDS_EXCEL = ID_RESTORE - 1;
	private static final int ID_ACCOUNT = ID_RECORDS_EXCEL - 1;
	private static final int ID_RECOMMEND = ID_ACCOUNT - 1;
	private static final int ID_HELP = ID_RECOMMEND - 1;
	private static final int ID_APPUPDATE = ID_HELP - 1;
	private static final int ID_SETTINGS = ID_APPUPDATE - 1;
	private static final int ID_SCAN = ID_SETTINGS - 1;
	private static final int ID_FIND = ID_SCAN - 1;
	private static final int ID_METER_EXTRA = ID_FIND - 1;
	private static final int ID_METER_EXTRA_SEP = ID_METER_EXTRA - 1;
	private static final int ID_HYDROMETERS_LIST = -20;
	/**
	 * Base for group drawer ids, computed as ID_MARGIN - (groupId * 10 + meterType); group 3 with
	 * meter type 1 gets -100 - 31 = -131.
	 */
	private static final int ID_MARGIN = -100;
	/**
	 * These three are not drawer entries; they are stored in lastIdMenu and dispatched by
	 * OpenRecords() to share, send or export.
	 */
	private static final int ID_RECORDS_EXPORT = -40;
	private static final int ID_RECORDS_SHARE = -41;
	private static final int ID_RECORDS_SEND = -42;

	/**
	 * Request codes for startActivityForResult; each is matched in onActivityResult's first
	 * switch, which only runs on RESULT_OK.
	 */
	private static final int RESULT_UPDATE = 5;
	public static final int LOGIN_RESULT = 72;
	protected static final int RESULT_LOGIN = 6371;
	/**
	 * Doubles as the menu id of the date sort entry created in onCreateOptionsMenu and as
	 * TabsAdapter's default IdMenuSort.
	 */
	public static final int SORT_DATE_ID = 6;
	private static final int PERMISSION_NOTIFICATIONS_METERS = 3728;
	private static final int RESULT_FIND = 6191;
	private static final int RESULT_FIND_ADD = 6192;
	private static final int RESULT_METER = 6148;
	private static final int RESULT_METER_ADD = 6147;
	private static final int RESULT_METER_LIST = 6149;
	private static final int RESULT_ONE_METER = 6245;
	public static final int RESULT_SCAN_ADD = 6187;

	/**
	 * Copied from the loader: true when the favourites query returned more than one row.
	 * GetHydrometer passes it into every Local.Hydrometer built from a drawer item.
	 */
	private boolean hasOthers;
	/**
	 * All menu fields stay null until onCreateOptionsMenu runs; setMenus, setMenuFavoriteIcon,
	 * setHydrometerChanged and onLoadFinished check for that before using them.
	 */
	private MenuItem menuAdd = null;
	private MenuItem menuDel = null;
	private MenuItem menuShare = null;
	private MenuItem menuExport = null;
	private MenuItem menuSend = null;
	private MenuItem menuFavorite = null;
	private MenuItem menuPrevious = null;
	private MenuItem menuNext = null;
	private MenuItem menuSort = null;
	private MenuItem menuGroupByMeter = null;
	private MenuItem menuSortDate = null;
	private MenuItem menuScanAdd;

	/**
	 * Set by the loader only when the device has a camera and the database counts more than one
	 * meter number; it enables the scan-and-add menu item.
	 */
	private boolean canScanMeter = false;
	/**
	 * One date cursor per period type, so switching between weekly, monthly and the others returns
	 * each to its own position. getCurrentDate picks one by group id, and all six are saved with
	 * the instance state.
	 */
	private DateTime.Data mDataWeekly;
	private DateTime.Data mDataMonthly;
	private DateTime.Data mDataBimonthly;
	private DateTime.Data mDataQuartely;
	private DateTime.Data mDataBiannual;
	private DateTime.Data mDataYearly;
	/**
	 * Starts cancelled and only becomes RESULT_OK through setResultOk; setResult always sends it
	 * with the current meter id.
	 */
	private int resultCode = RESULT_CANCELED;


	private TabsAdapter mTabsAdapter;

	/**
	 * Holds this activity as the loader callbacks so RefreshDrawer can restart the loader. It is
	 * never set in single-meter mode, where no loader runs.
	 */
	private LoaderManager.LoaderCallbacks<NavDrawerItemData> lmCallbacks;

	private FloatingActionButton fabAdd;

	private FloatingActionButton fabEdit;

	private actionBarArrayAdapter actionBarAdapter;

	/**
	 * Current meter or group shown by every tab. setHydrometerChanged writes it to the per-mode
	 * preferences, and a recreated activity reads it back from there in onCreate.
	 */
	private Local.Hydrometer hydrometer = null;
	/**
	 * A meter selected by code or id that is not among the drawer's favourites. It is shown
	 * through the hidden placeholder item at meterExtraPosition and dropped once a load reports it
	 * as a favourite.
	 */
	private Local.Hydrometer meterExtra = null;
	private int meterExtraPosition;
	private NavDrawerItemHydrometer itemExtraMeter;

	private boolean oneMeter = false;
	/**
	 * Id of a meter just added through the drawer. The next drawer load checks this id instead of
	 * the current meter's, then resets it to 0 so it applies once.
	 */
	private long idHydrometerDefault = 0;
	private Context context = null;

	/**
	 * Created hidden in drawer mode and made visible by onHasUpdate; onLoadFinished reinserts it
	 * into the item list on every load.
	 */
	private NavigationDrawerAdapter.NavDrawerItem itemAppUpdate;

	private LastOptionsService lastOptionsService = new LastOptionsService();
	/**
	 * -1 means no export action is pending. OpenRecords(int) sets it so onRequestPermissionsResult
	 * can repeat the same action once permission is answered.
	 */
	private int lastIdMenu = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept for the anonymous listeners below and cleared in onDestroy.
		this.context = this;
		boolean showAds = false;
		boolean useDrawerTwoPanes = false;
		boolean notification = false;

		int layoutId = R.layout.com_activity_drawer;
		int titleId = R.string.loc_reading_meter;

		Bundle extras = getIntent().getExtras();
		// The mode must be known before super.onCreate, because it selects the theme, the layout
		// and the preferences file.
		if (extras != null)
			this.oneMeter = extras.getBoolean(KEY_OneMeter, this.oneMeter);
		if (this.oneMeter) {
			// Android only applies a theme set before views are inflated, so this must come before
			// super.onCreate and PrepareActivity.
			this.setTheme(R.style.loc_MeterThemeWithoutActionbar);
			layoutId = R.layout.com_activity_toolbar_viewpager_fab2;
			titleId = R.string.loc_meter;
		} else {
			useDrawerTwoPanes = this.getResources().getBoolean(R.bool.com_useDrawerTwoPanes);
		}

		super.onCreate(savedInstanceState);

		// Per-mode preferences supply the stored meter, the saved custom interval, the sort and
		// the grouping read further down.
		SharedPreferences settings = this.getSharedPreferences(getKeySettings(), MODE_PRIVATE);

		int indexDefaultGroup = 1;
		// A fresh single-meter screen takes its meter from the launch extras and defaults to
		// navigation index 0. After recreation, and in drawer mode, the meter saved by
		// setHydrometerChanged is read back instead.
		if (this.oneMeter && savedInstanceState == null) {
			this.hydrometer = new Local.Hydrometer(extras);
			indexDefaultGroup = 0;
		} else {
			this.hydrometer = new Local.Hydrometer(settings);
		}

		Misc.PrepareActivity(this, layoutId, titleId, true);

		// Drawer mode only: the update item, the ads item, the login or ads path by flavor, and
		// the start-up prompts.
		if (!this.oneMeter) {
			itemAppUpdate = new NavigationDrawerAdapter.NavDrawerItem(ID_APPUPDATE, getString(R.string.com_app_update), getResources().getDrawable(R.drawable.com_ic_file_download_red_36dp));
			itemAppUpdate.setVisible(false);

			loadItemRemoveAds();

			if (Local.IS_FLAVOR_HYDRO()) {
				CommonLocal.CheckLogin(this);
			} else {
				showAds = true;
			}

			// Short-circuit order: news is shown only when handleOpeningFile returns false, and
			// the alarm prompt only when neither took over, so at most one of them claims the
			// start.
			if (!handleOpeningFile() && !this.ShowNews(savedInstanceState))
				checkAlarms();
		}

		if (savedInstanceState != null) {
			// Recreation restores the six period cursors, the pending result, the back-key
			// drill-down state and, when the bundle holds "meters", the extra meter.
			this.mDataWeekly = new DateTime.Data(savedInstanceState, KEY_WEEKLY);
			this.mDataMonthly = new DateTime.Data(savedInstanceState, KEY_MONTHLY);
			this.mDataBimonthly = new DateTime.Data(savedInstanceState, KEY_BIMONTHLY);
			this.mDataQuartely = new DateTime.Data(savedInstanceState, KEY_QUATERLY);
			this.mDataBiannual = new DateTime.Data(savedInstanceState, KEY_BIANNUAL);
			this.mDataYearly = new DateTime.Data(savedInstanceState, KEY_YEARLY);

			this.resultCode = savedInstanceState.getInt(KEY_ResultOk);
			this.lastOptionsService.LoadInstanceState(savedInstanceState);

			if (savedInstanceState.containsKey("meters")) {
				this.meterExtra = new Local.Hydrometer(savedInstanceState);
			}
		} else {
			// Fresh start: new cursors are filled by DateTime.loadDates before any extras can move
			// them.
			initializeDates();

			if (!this.oneMeter && extras != null) {
				// Notification launches. The reading flag opens the add-reading editor for the
				// meter in the extras. The excel flag steps the monthly cursor back one month,
				// sends that month's records to the default address, and forces the list tab's
				// saved group to monthly (1L) with default index 0.
				if (extras.getBoolean("com.service.reading.notify", false)) {
					hydrometer = new Local.Hydrometer(extras);
					this.AddRecord();
				} else if (extras.getBoolean("com.service.excel.notify", false)) {
					mDataMonthly.addMonths(-1);
					ConsumptionFragmentList.OpenRecords(this.hydrometer, IOFiles.OpenMethod.Send, this, new DateTime.OptionDates(mDataMonthly, 1), SORT_DATE_ID, true, false,
							GeneralPreference.GetDefaultSendEmail(this));
					indexDefaultGroup = 0;
					notification = true;
				} else if (extras.containsKey("meters")) {
					hydrometer = new Local.Hydrometer(extras);
				}
			}
		}

		// Tab ids are 0, 1 and 2 (detail, list, total); in drawer mode only list and total are
		// added.
		this.mTabsAdapter = new TabsAdapter(this, (ViewPager) findViewById(R.id.container), hydrometer);

		if (this.oneMeter)
			this.mTabsAdapter.addTab(R.string.com_Detail_2, TabsAdapter.KEY_DETAILx);
		this.mTabsAdapter.addTab(R.string.loc_reading_plural, TabsAdapter.KEY_LIST);
		this.mTabsAdapter.addTab(R.string.loc_Total_2, TabsAdapter.KEY_TOTAL);

		this.actionBarAdapter = new actionBarArrayAdapter(this, this.mTabsAdapter, 1L, KEY_Settings);
		this.actionBarAdapter.setOnNavigationItemSelectedListener(new actionBarArrayAdapter.OnNavigationItemSelectedListener() {
			@Override
			public void OnNavigationItemSelected(int position, long idGroup, boolean flagShowDatePicker) {
				// Refreshes at once unless a date picker is about to open or the group is a custom
				// interval; for 101 and 102, isCustomGroup opens its own dialog and applies the
				// dates on OK.
				if (!flagShowDatePicker && !isCustomGroup(position, idGroup))
					OnNavigationGroupSelected(getCurrentOptionDates(idGroup), idGroup);
			}
		});
		if (notification)
			this.actionBarAdapter.SaveLastNavigationId(TabsAdapter.KEY_LIST, 1L);

		// The group, dates, sort and grouping must be on the TabsAdapter before Start, because
		// getItemKeyTab copies these fields into each fragment it creates.
		this.mTabsAdapter.idGroup = this.actionBarAdapter.GetLastNavigation(indexDefaultGroup);
		this.mTabsAdapter.optionDates = this.getDefaultOptionDates(this.mTabsAdapter.idGroup, settings);
		this.mTabsAdapter.IdMenuSort = settings.getInt("IdMenuSort", this.mTabsAdapter.IdMenuSort);
		this.mTabsAdapter.sortASC = settings.getBoolean("sortASC", this.mTabsAdapter.sortASC);
		this.mTabsAdapter.groupByMeters = settings.getBoolean("groupByMeters", this.mTabsAdapter.groupByMeters);
		this.mTabsAdapter.Start(indexDefaultGroup);
		// Keeps menu visibility in step with whichever tab the pager shows.
		this.mTabsAdapter.setonPageSelectedListener(new TabsAdapterList.onPageSelectedListener() {
			@Override
			public void onPageSelected(int position, int idTab, boolean updateFragment, boolean forceReload) {
				setMenus(idTab);
			}
		});
		this.setActionBar(this.mTabsAdapter.optionDates);

		this.ReadDataLogin(savedInstanceState);

		if (this.oneMeter) {
			// Single-meter mode: up arrow and an edit button for the detail tab, with no drawer
			// fragment and no loader.
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.fabEdit = findViewById(R.id.fabAction);
			this.fabEdit.setIcon(R.drawable.com_ic_pencil_white_24dp);
			this.fabEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabsAdapter.EditRecordMeter();
				}
			});
			this.fabAdd = findViewById(R.id.fabAdd);
		} else {
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
			this.lmCallbacks = this;
			// The drawer is filled asynchronously; onLoadFinished also decides which meter ends up
			// selected.
			this.initLoader(LOADER_ID, this.getArgsLoader(), this.lmCallbacks);

			this.fabAdd = findViewById(R.id.fab);
			// Returns false when the user is unauthorized or has no camera, so the long press
			// falls back to normal handling.
			this.fabAdd.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (IsAuthorizedUser() && Local.hasHardwareCamera(ConsumptionListActivity.this)) {
						StartingScanActivityAndAdd();
						return true;
					}
					return false;
				}
			});
		}
		this.fabAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddRecord();
			}
		});

		// setResult runs here so even an immediate back press returns the current meter id.
		this.askForUnitMesure();
		this.setResult();

		// Only the non-hydro flavor in drawer mode sets showAds.
		if (showAds) {
			Log.i("***METERSREADER***", "loadAds(useDrawerLocked);");
			commonLocal = new CommonLocal();
			loadAds(useDrawerTwoPanes, mNavigationDrawerFragment);
		}
	}

	@Override
	public void onDestroy() {
		this.context = null;
		// Destroys the drawer loader and clears both adapters and the ads helper before the base
		// class tears down.
		this.destroyLoader(LOADER_ID);
		if (this.actionBarAdapter != null) {
			this.actionBarAdapter.clear();
		}
		if (this.mTabsAdapter != null) {
			this.mTabsAdapter.Clear();
		}
		if (commonLocal != null)
			commonLocal.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (commonLocal != null)
			commonLocal.onResume();
	}

	@Override
	public void onPause() {
		if (commonLocal != null)
			commonLocal.onPause();
		super.onPause();
	}

	/**
	 * Creates the six cursors and lets DateTime.loadDates fill them together.
	 */
	private void initializeDates() {
		this.mDataWeekly = new DateTime.Data();
		this.mDataMonthly = new DateTime.Data();
		this.mDataBimonthly = new DateTime.Data();
		this.mDataQuartely = new DateTime.Data();
		this.mDataBiannual = new DateTime.Data();
		this.mDataYearly = new DateTime.Data();
		DateTime.loadDates(this.mDataWeekly, this.mDataMonthly, this.mDataBimonthly, this.mDataQuartely, this.mDataBiannual, this.mDataYearly);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// After a month drill-down (gotoDateView), back restores the earlier period and group
		// instead of leaving; the key is consumed only in that case.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.lastOptionsService.changed) {
			this.lastOptionsService.ResetOption(this.actionBarAdapter);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Both flavors use Misc.ShowNews; the non-hydro one passes extra arguments.
	 */
	private boolean ShowNews(Bundle savedInstanceState) {
		if (Local.IS_FLAVOR_HYDRO()) {
			return Misc.ShowNews(this, savedInstanceState);
		} else {
			return Misc.ShowNews(this, savedInstanceState, true, Misc.App.Toolmaps);
		}
	}

	/**
	 * Does nothing for an unauthorized user. A group first needs a concrete meter, so a picker
	 * opens and RESULT_FIND_ADD carries the choice to the editor. With no defined meter the full
	 * picker opens. Otherwise the editor opens with the meter and the monthly cursor, and returns
	 * through RESULT_UPDATE.
	 */
	private void AddRecord() {
		if (this.IsAuthorizedUser()) {
			if (hydrometer.isDefined()) {
				if (hydrometer.IsGroup()) {
					openMetersToChoose(RESULT_FIND_ADD, hydrometer);
				} else {
					Intent intent = new Intent(this, ConsumptionDetailSave.class);
					intent.putExtra(KEY_OneMeter, this.oneMeter);
					hydrometer.SaveIntent(intent);
					mDataMonthly.saveExtra(intent);
					startActivityForResult(intent, RESULT_UPDATE);
				}
			} else
				openMetersToChoose(RESULT_FIND_ADD);
		}
	}

	/**
	 * The scan returns as RESULT_SCAN_ADD, where the scanned code selects the meter and AddRecord
	 * follows.
	 */
	private void StartingScanActivityAndAdd() {
		Scanner.StartingScanActivity(this, Local.KEY_Meter, RESULT_SCAN_ADD);
	}

	private void askForUnitMesure() {
		// A negative value means no unit is stored yet. The dialog can't be cancelled, and OK with
		// nothing checked saves nothing, so it comes back on the next onCreate. The checked
		// position is committed as a string under "prefConfUnit", then both fragments reload so
		// values show with the unit.
		if (GeneralPreference.GetUnitMeasureWater(this) < 0) {
			new AlertDialog.Builder(this).setTitle(R.string.loc_unit_measure_water).setSingleChoiceItems(R.array.unit_measure_list_water, -1, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ListView list = ((AlertDialog) dialog).getListView();
							if (list.getCheckedItemPosition() >= 0) {
								SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ConsumptionListActivity.this).edit();
								edit.putString("prefConfUnit", String.valueOf(list.getCheckedItemPosition()));
								edit.commit();
								mTabsAdapter.ReloadAdapter();
								mTabsAdapter.Refresh();
							}
						}
					}).setCancelable(false).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_LAST_IDMENU, this.lastIdMenu);
		if (this.mDataWeekly != null)
			this.mDataWeekly.SaveInstanceState(outState, KEY_WEEKLY);
		if (this.mDataMonthly != null)
			this.mDataMonthly.SaveInstanceState(outState, KEY_MONTHLY);
		if (this.mDataBimonthly != null)
			this.mDataBimonthly.SaveInstanceState(outState, KEY_BIMONTHLY);
		if (this.mDataQuartely != null)
			this.mDataQuartely.SaveInstanceState(outState, KEY_QUATERLY);
		if (this.mDataBiannual != null)
			this.mDataBiannual.SaveInstanceState(outState, KEY_BIANNUAL);
		if (this.mDataYearly != null)
			this.mDataYearly.SaveInstanceState(outState, KEY_YEARLY);
		outState.putInt(KEY_ResultOk, this.resultCode);
		lastOptionsService.SaveInstanceState(outState);

		// Saved so onCreate can rebuild the extra meter from the same bundle.
		if (this.meterExtra != null)
			this.meterExtra.SaveData(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onCreate, so lastIdMenu is read here; getInt yields 0
		// when the key is absent.
		this.lastIdMenu = savedInstanceState.getInt(KEY_LAST_IDMENU);
	}

	/**
	 * Returns true only when the reminder dialog was shown; nothing is asked when notification
	 * permission is already granted.
	 */
	private boolean checkAlarms() {
		if (Misc.hasPermissionNotification(this))
			return false;
		return checkAlarmMeters();
	}

	/**
	 * One-time prompt guarded by KEY_AlarmMeters. The flag is set when the user taps yes, or
	 * silently when no meter has a reminder. "Not now" leaves it unset, so the next launch asks
	 * again.
	 */
	private boolean checkAlarmMeters() {
		final SharedPreferences settings = this.getSharedPreferences(KEY_Settings, MODE_PRIVATE);
		if (!settings.getBoolean(KEY_AlarmMeters, false)) {
			if (this.hasMetersReminder()) {
				new AlertDialog.Builder(this).setIcon(Misc.GetIconWaning(this)).setTitle(R.string.loc_reminder)
						.setMessage(R.string.com_reminder_permission).setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Misc.CheckPermissionNotification(ConsumptionListActivity.this, PERMISSION_NOTIFICATIONS_METERS);
								settings.edit().putBoolean(KEY_AlarmMeters, true).apply();
							}
						}).setNegativeButton(R.string.com_notNow_2, null).show();
				return true;
			} else
				settings.edit().putBoolean(KEY_AlarmMeters, true).apply();
		}
		return false;
	}

	/**
	 * A database error is shown and counts as no reminders; the helper is closed on every path.
	 */
	private boolean hasMetersReminder() {
		DbAdapter mDbHelper = new DbAdapter(this, true);
		try {
			mDbHelper.open();
			return mDbHelper.hasMetersReminder();
		} catch (Exception e) {
			Message.ShowError(e, this);
		} finally {
			mDbHelper.close();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.consumption_activity, menu);

		this.menuAdd = menu.findItem(R.id.com_menu_add);
		this.menuDel = menu.findItem(R.id.com_menu_delete);
		this.menuFavorite = menu.findItem(R.id.menu_favorite);
		this.setMenuFavoriteIcon();
		this.menuPrevious = menu.findItem(R.id.menu_previous);
		this.menuNext = menu.findItem(R.id.menu_next);
		this.menuShare = menu.findItem(R.id.com_menu_share);
		this.menuExport = menu.findItem(R.id.com_menu_export);
		this.menuSend = menu.findItem(R.id.com_menu_send);
		this.menuScanAdd = menu.findItem(R.id.menu_scan_add);
		this.setMenuMeters();

		this.menuGroupByMeter = menu.findItem(R.id.menu_groupby);
		this.menuGroupByMeter.setChecked(this.mTabsAdapter.groupByMeters);
		this.setMenuGroupByMeter();

		this.menuSort = menu.findItem(R.id.menu_sort);
		// The date sort entry is added in code with order 2; any other sort entries come from the
		// menu resource.
		this.menuSortDate = this.menuSort.getSubMenu().add(0, SORT_DATE_ID, 2, R.string.com_date);
		this.menuSortDate.setCheckable(true);

		// The saved IdMenuSort may name no item in this submenu; falling back to the date entry
		// keeps exactly one sort checked.
		MenuItem menuSortItem = this.menuSort.getSubMenu().findItem(this.mTabsAdapter.IdMenuSort);
		if (menuSortItem == null)
			menuSortItem = this.menuSortDate;
		setSortMenus(menuSortItem);
		// Applies visibility for the tab already on screen, since the page listener may have fired
		// before the menus existed.
		this.setMenus(this.mTabsAdapter.getCurrentKey());

		this.menuAdd.setTitle(getResources().getString(R.string.com_menu_add, getString(R.string.loc_meter)));
		this.menuDel.setTitle(getResources().getString(R.string.com_menu_delete, getString(R.string.loc_meter)));
		return super.onCreateOptionsMenu(menu);
	}

	private void setMenuGroupByMeter() {
		this.menuGroupByMeter.setEnabled(this.hydrometer.IsGroup());
	}

	private void setMenuMeters() {
		this.menuScanAdd.setEnabled(canScanMeter);
	}

	/**
	 * Does nothing until the menus exist. Only the detail tab sets showMenuList, which shows
	 * favourite, add, delete, send and the edit button, and hides the period arrows and selector
	 * in favour of the meter name. The total tab shows scan-add only while it is enabled.
	 */
	private void setMenus(int idTab) {
		if (this.menuAdd != null) {
			boolean showMenuList = false;
			switch (idTab) {
			case TabsAdapter.KEY_DETAILx:
				this.menuSort.setVisible(false);
				this.menuShare.setVisible(true);
				this.menuGroupByMeter.setVisible(false);
				this.menuExport.setVisible(false);
				this.menuScanAdd.setVisible(false);
				showMenuList = true;
				break;
			case TabsAdapter.KEY_LIST:
				this.menuSort.setVisible(true);
				this.menuShare.setVisible(true);
				this.menuGroupByMeter.setVisible(!this.oneMeter);
				this.menuExport.setVisible(true);
				this.menuScanAdd.setVisible(false);
				break;
			case TabsAdapter.KEY_TOTAL:
				this.menuSort.setVisible(false);
				this.menuShare.setVisible(false);
				this.menuGroupByMeter.setVisible(false);
				this.menuExport.setVisible(false);
				this.menuScanAdd.setVisible(this.menuScanAdd.isEnabled());
				break;
			}

			this.menuFavorite.setVisible(showMenuList);
			this.menuAdd.setVisible(showMenuList);
			this.menuDel.setVisible(showMenuList);

			this.menuPrevious.setVisible(!showMenuList);
			this.menuNext.setVisible(!showMenuList);

			this.menuSend.setVisible(showMenuList);
			this.actionBarAdapter.setVisible(!showMenuList, this.hydrometer.getName());

			if (this.fabEdit != null) {
				this.fabEdit.setVisibility(showMenuList ? View.VISIBLE : View.INVISIBLE);
				this.fabAdd.setVisibility(showMenuList ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	private void SortList(MenuItem item) {
		// An item showing the chevron is currently descending, so tapping it sorts ascending.
		// Otherwise the direction is the negation of its check. Tapping the checked, ascending
		// item gives descending; tapping an unchecked item gives ascending.
		this.mTabsAdapter.sortASC = item.getIcon() != null ? true : !item.isChecked();
		this.mTabsAdapter.IdMenuSort = item.getItemId();
		this.mTabsAdapter.RefreshSort();

		// Sort choice is saved per mode and read back in onCreate.
		SharedPreferences.Editor editor = this.getSharedPreferences(this.getKeySettings(), MODE_PRIVATE).edit();
		editor.putInt("IdMenuSort", this.mTabsAdapter.IdMenuSort);
		editor.putBoolean("sortASC", this.mTabsAdapter.sortASC);
		editor.apply();

		this.setSortMenus(item);
	}

	/**
	 * Only the date entry's check and icon are reset explicitly before the chosen item is checked;
	 * the chevron marks descending order.
	 */
	private void setSortMenus(MenuItem item) {
		this.menuSortDate.setChecked(false);
		item.setChecked(true);
		this.menuSortDate.setIcon(null);
		if (!this.mTabsAdapter.sortASC)
			item.setIcon(R.drawable.com_ic_chevron_up_button_32dp);
	}

	private void GroupBy(MenuItem item) {
		// Toggles grouping, refreshes only the list fragment and saves the flag for the next
		// onCreate.
		item.setChecked(!item.isChecked());
		this.mTabsAdapter.groupByMeters = item.isChecked();
		this.mTabsAdapter.RefreshGroupBy();

		SharedPreferences.Editor editor = this.getSharedPreferences(this.getKeySettings(), MODE_PRIVATE).edit();
		editor.putBoolean("groupByMeters", this.mTabsAdapter.groupByMeters);
		editor.apply();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance at the item.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes when there is no drawer fragment, as in single-meter mode, or its indicator
			// is off; otherwise it falls out to return false.
			if (mNavigationDrawerFragment == null || !mNavigationDrawerFragment.getDrawerIndicatorEnabled())
				this.finish();
			break;
		case R.id.com_menu_add:
			this.AddRecordMeter();
			return true;
		case R.id.com_menu_delete:
			this.DeletingMeter();
			return true;
		case R.id.com_menu_share:
			this.OpenRecords(ID_RECORDS_SHARE);
			return true;
		case R.id.com_menu_export:
			this.OpenRecords(ID_RECORDS_EXPORT);
			return true;
		case R.id.com_menu_send:
			this.OpenRecords(ID_RECORDS_SEND);
			return true;
		case SORT_DATE_ID:
			this.SortList(item);
			return true;
		case R.id.menu_favorite:
			if (this.onFavouriteSelected())
				setResultOk();
			return true;
		case R.id.menu_next:
			this.MoveNext();
			return true;
		case R.id.menu_previous:
			this.MovePrevious();
			return true;
		case R.id.menu_groupby:
			this.GroupBy(item);
			return true;
		case R.id.menu_scan_add:
			this.StartingScanActivityAndAdd();
			return true;
		}
		return false;
	}

	private void MovePrevious() {
		// Shifts the tab's current dates in place, one period back, then refreshes title and
		// fragments with the current group.
		DateTime.OptionDates optionDates = this.getCurrentOptionDates();
		DateTime.MovePrevious(optionDates);
		this.RefreshFragment(optionDates, this.getCurrentGroup().idGrupo);
	}

	private void MoveNext() {
		DateTime.OptionDates optionDates = this.getCurrentOptionDates();
		DateTime.MoveNext(optionDates);
		this.RefreshFragment(optionDates, this.getCurrentGroup().idGrupo);
	}

	private void setMenuFavoriteIcon() {
		if (this.menuFavorite != null)
			this.menuFavorite.setIcon(hydrometer.getFavorite() == 1 ? R.drawable.ic_star_toolbar : R.drawable.ic_star_outline_toolbar);
	}

	public boolean onFavouriteSelected() {
		// Flips favourite between 1 and 0, then pushes it to preferences and tabs before the
		// database write. Returns true only when the write succeeds; a message then confirms
		// whether the meter was added or removed.
		hydrometer.setFavorite(hydrometer.getFavorite() == 1 ? 0 : 1);
		setHydrometerChanged(hydrometer);
		this.setMenuFavoriteIcon();
		if (this.SaveFavourite()) {
			// The detail tab reloads the meter, so the editor it opens carries the new favourite.
			this.mTabsAdapter.RefreshDetail(null);
			setResultOk();
			Message.ShowMessageShort(this,
					hydrometer.getFavorite() == 1 ? R.string.com_favorite_added : R.string.com_favorite_removed);
			return true;
		} else
			return false;
	}

	/**
	 * Unlike the other database helpers here, exceptions are not caught; they propagate to the
	 * caller after the helper closes.
	 */
	private boolean SaveFavourite() {
		DbAdapter mDbHelper = new DbAdapter(this, false);
		try {
			mDbHelper.open();
			return mDbHelper.updateMeter(hydrometer.getId(), hydrometer.getFavorite());
		} finally {
			mDbHelper.close();
		}
	}

	/**
	 * Opens a new-meter editor prefilled with the current meter's favourite, type and group. The
	 * result returns as RESULT_ONE_METER, which makes the saved meter current.
	 */
	private void AddRecordMeter() {
		Intent intent = new Intent(this, MeterDetailSave.class);
		intent.putExtra(KEY_OneMeter, this.oneMeter);
		intent.putExtra("Favorite", this.hydrometer.getFavorite());
		intent.putExtra("MeterType", this.hydrometer.getMeterType());
		intent.putExtra("idGroup", this.hydrometer.getGroupId());
		startActivityForResult(intent, RESULT_ONE_METER);
	}

	/**
	 * After confirmation and a successful delete, the screen closes with RESULT_OK so the caller
	 * can refresh.
	 */
	private void DeletingMeter() {
		Misc.DeletingRecord(this, this.hydrometer.getName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (DeleteMeter()) {
					setResultOk();
					finish();
				}
			}
		});
	}

	private boolean DeleteMeter() {
		DbAdapter mDbHelper = new DbAdapter(this, false);
		try {
			mDbHelper.open();
			return mDbHelper.deleteMeter(this.hydrometer.getId());
		} catch (Exception e) {
			Message.ShowError(e, this);
		} finally {
			mDbHelper.close();
		}
		return false;
	}

	/**
	 * 101 and 102 are the two Interval entries built in setActionBar. OK saves the chosen dates to
	 * per-mode preferences, which getDefaultOptionDates reads back, and applies them. Cancel
	 * restores the previous group and saves it. Returns true so the caller skips its immediate
	 * refresh.
	 */
	private boolean isCustomGroup(int position, final long idGroup) {
		final int id = (int) idGroup;
		if (id == 101 || id == 102) {
			Local.OpenDialogReadings(this, getString(R.string.loc_reading_meter_plural), ConsumptionListActivity.KEY_CUSTOM, id, new Local.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, DateTime.OptionDates optionDates) {
							optionDates.customTitle = context.getString(R.string.loc_reading_plural);
							SharedPreferences.Editor editor = getSharedPreferences(getKeySettings(), MODE_PRIVATE).edit();
							optionDates.SaveSettings(editor);
							editor.apply();
							OnNavigationGroupSelected(optionDates, idGroup);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							actionBarAdapter.setSelectedGroup(mTabsAdapter.idGroup);
							actionBarAdapter.SaveLastNavigationId(mTabsAdapter.getCurrentKey(), mTabsAdapter.idGroup);
						}
					});
			return true;
		}
		return false;
	}

	/**
	 * Custom intervals come back from preferences; every other group builds its dates from that
	 * period's cursor.
	 */
	private DateTime.OptionDates getDefaultOptionDates(long idGroup, SharedPreferences settings) {
		int id = (int) idGroup;
		if (id == 101 || id == 102) {
			return new DateTime.OptionDates(settings);
		} else
			return this.getCurrentOptionDates(idGroup);
	}

	/**
	 * After refreshing, the list tab's choice is also saved for the total tab, and in single-meter
	 * mode for the detail tab too.
	 */
	public void OnNavigationGroupSelected(DateTime.OptionDates optionDates, long idGroup) {
		this.RefreshFragment(optionDates, idGroup);
		if (mTabsAdapter.getCurrentKey() == TabsAdapter.KEY_LIST)
			actionBarAdapter.SaveLastNavigationId(TabsAdapter.KEY_TOTAL, idGroup);
		if (this.oneMeter) {
			actionBarAdapter.SaveLastNavigationId(TabsAdapter.KEY_DETAILx, idGroup);
		}
	}

	private void setActionBarTitle(DateTime.OptionDates optionDates) {
		this.actionBarAdapter.setTitle(DateTime.GetReportTitle(this.context, optionDates));
		this.actionBarAdapter.setSubTitle(DateTime.GetReportSubTitle(this.context, optionDates));
	}

	/**
	 * Position order matters: gotoDateView selects position 1 and relies on it being the monthly
	 * entry (id 1).
	 */
	private void setActionBar(DateTime.OptionDates optionDates) {
		List<Misc.GroupBase> items = new ArrayList<Misc.GroupBase>();
		items.add(new Misc.GroupBase(6L, this.getString(R.string.com_period_weekly)));
		items.add(new Misc.GroupBase(1L, this.getString(R.string.com_period_monthly)));
		items.add(new Misc.GroupBase(8L, this.getString(R.string.com_period_bimonthly), true));
		items.add(new Misc.GroupBase(2L, this.getString(R.string.com_period_quarterly)));
		items.add(new Misc.GroupBase(3L, this.getString(R.string.com_period_biannual)));
		items.add(new Misc.GroupBase(101L, this.getString(R.string.loc_Interval) + " 1", true));
		items.add(new Misc.GroupBase(102L, this.getString(R.string.loc_Interval) + " 2"));
		items.add(new Misc.GroupBase(4L, this.getString(R.string.com_period_yearly_2), true));
		this.actionBarAdapter.setItems(DateTime.GetReportTitle(this.context, optionDates), DateTime.GetReportSubTitle(this.context, optionDates), items);
	}

	private Misc.GroupBase getCurrentGroup() {
		return this.actionBarAdapter.GetCurrentGroup();
	}

	private DateTime.OptionDates getCurrentOptionDates() {
		return this.mTabsAdapter.optionDates;
	}

	private DateTime.OptionDates getCurrentOptionDates(long idGroup) {
		// Builds new OptionDates from the group's cursor; the cast keeps the ids used here, which
		// fit in an int.
		return new DateTime.OptionDates(this.getCurrentDate(idGroup), (int) idGroup);
	}

	private DateTime.Data getCurrentDate(long idGroup) {
		// Ids match setActionBar: 6 weekly, 1 monthly, 8 bimonthly, 2 quarterly, 3 biannual, 4
		// yearly. The custom ids 101 and 102, and any unknown id, fall back to the monthly cursor.
		switch ((int) idGroup) {
		case 6:
			return this.mDataWeekly;
		case 1:
			return this.mDataMonthly;
		case 8:
			return this.mDataBimonthly;
		case 2:
			return this.mDataQuartely;
		case 3:
			return this.mDataBiannual;
		case 4:
			return this.mDataYearly;
		default:
			return this.mDataMonthly;
		}
	}

	private CharSequence GetReportSubTitle(DateTime.Data mData, long idGroup) {
		return DateTime.GetReportSubTitle(this, mData, (int) idGroup);
	}

	public CharSequence GetReportTitle(DateTime.Data mData, long idGroup) {
		return DateTime.GetReportTitle(this, mData, (int) idGroup);
	}

	@Override
	public void onItemSelected(Cursor c, View view, int position, boolean singleClick) {
		// Converts the clicked row's cursor into a bundle and reuses the bundle path.
		this.onItemSelected(Misc.getArguments(c));
	}

	public void onItemSelected(Bundle arguments) {
		// In the yearly group (4L) each row is a month, so a click drills into that month instead
		// of opening the editor.
		this.onItemSelected(arguments, this.getCurrentGroup().idGrupo == 4L);
	}

	/**
	 * Row bundle shared by clicks, the context menu, editing and deleting. Each entry point sets
	 * it before EditItem, DeletingItem or GetTitleRecord read it.
	 */
	private Bundle arguments;

	public void onItemSelected(Bundle arguments, boolean gotoDetail) {
		this.arguments = arguments;
		if (gotoDetail)
			this.gotoDateView();
		else
			this.EditItem();
	}

	public void HeaderClickHandler(View view) {
		// When the period shows months, a header click drills into that month; otherwise it opens
		// the meter of that header.
		if (Local.showMonths(this.mTabsAdapter.optionDates)) {
			this.arguments = this.mTabsAdapter.getArgumentsList(view);
			this.gotoDateView();
		} else
			this.MeterClickHandler(view);
	}

	public void MeterClickHandler(View view) {
		// Null when the list fragment is gone or the view maps to no row; nothing opens then.
		this.arguments = this.mTabsAdapter.getArgumentsList(view);
		if (this.arguments != null)
			Local.openMeterConsumption(this, this.getHydrometerArguments(), RESULT_UPDATE);
	}

	private Local.Hydrometer getHydrometerArguments() {
		return Local.getHydrometer(Local.getArgumentsMeter(this.arguments.getLong("idHydrometer"), this));
	}

	/**
	 * Saves the current group and dates for the back key, points the monthly cursor at day 1 of
	 * the row's Year and Month, and selects position 1. The monthly group then reads that cursor
	 * through getCurrentDate.
	 */
	private void gotoDateView() {
		if (this.arguments != null) {
			this.lastOptionsService.changed = true;
			this.lastOptionsService.idGroup = this.getCurrentGroup().idGrupo;
			this.lastOptionsService.optionDates = this.mTabsAdapter.optionDates;

			this.mDataMonthly = new DateTime.Data(this.arguments.getInt("Year"), this.arguments.getInt("Month"), 1);
			this.actionBarAdapter.setSelectedNavigationItem(1, false);
		}
	}

	@Override
	public void onCreateContextMenuItem(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu in the yearly group, whose rows are months. Items 11 and 12 are local
		// ids handled in onContextItemSelected.
		if (this.getCurrentGroup().idGrupo != 4L) {
			this.arguments = Local.getArgumentsReading(menuInfo, this);
			if (this.arguments != null) {
				menu.setHeaderTitle(GetTitleRecord());
				String record = this.getString(R.string.com_record).toLowerCase();
				menu.add(0, 11, 0, this.getString(R.string.com_menu_edit, record));
				menu.add(0, 12, 0, this.getString(R.string.com_menu_delete, record));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			this.EditItem();
			return true;
		case 12:
			this.DeletingItem();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onOpenReading(DateTime.OptionDates optionDates) {
		if (ConsumptionCardGraph.isGraphMonthly(optionDates)) {
			Bundle arguments = new Bundle();
			arguments.putInt("Year", optionDates.mData.Year);
			arguments.putInt("Month", optionDates.mData.Month);
			this.onItemSelected(arguments, true);
		} else {
			DbAdapter mDbHelper = new DbAdapter(this, true, this.hydrometer);
			Cursor c = null;
			try {
				mDbHelper.open();
				c = mDbHelper.fetchReading(optionDates.mData);
				Bundle arguments = Misc.getArguments(c);
				if (arguments != null)
					this.onItemSelected(arguments, false);
			} catch (Exception e) {
				Message.ShowError(e, this);
			} finally {
				if (c != null)
					c.close();
				mDbHelper.close();
			}
		}
	}

	/**
	 * A group is not a single meter, so the row's own meter is looked up from its idHydrometer;
	 * the row bundle then overlays the intent extras.
	 */
	private void EditItem() {
		Intent intent = new Intent(this, ConsumptionDetailSave.class);
		intent.putExtra(KEY_OneMeter, this.oneMeter);
		(this.hydrometer.IsGroup() ? this.getHydrometerArguments() : this.hydrometer).SaveIntent(intent);
		intent.putExtras(this.arguments);
		startActivityForResult(intent, RESULT_UPDATE);
	}

	private void DeletingItem() {
		// The list refreshes only when the delete reports success.
		Misc.DeletingRecord(this, this.GetTitleRecord(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (DeleteItem())
					mTabsAdapter.Refresh();
			}
		});
	}

	private String GetTitleRecord() {
		return new DateTime.Data(this.arguments).toString(this);
	}

	private boolean DeleteItem() {
		DbAdapter mDbHelper = new DbAdapter(this, false);
		try {
			mDbHelper.open();
			return mDbHelper.deleteReading(this.arguments);
		} catch (Exception e) {
			Message.ShowError(e, this);
		} finally {
			mDbHelper.close();
		}
		return false;
	}

	private void RefreshFragment(DateTime.OptionDates optionDates, long idGroup) {
		this.setActionBarTitle(optionDates);
		this.mTabsAdapter.Refresh(optionDates, idGroup);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An empty intent stands in for null, so the getLongExtra calls below return their default
		// 0 instead of failing.
		if (data == null) {
			data = new Intent();
		} else {
			// A child asking for a restart gets its result passed up; this screen then finishes
			// and relaunches with its own launch intent.
			if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
				Intent intent = getIntent();
				this.setResult(resultCode, data);
				finish();
				startActivity(intent);
				return;
			}
			Bundle extras = data.getExtras();
			if (extras != null) {
				// Any child can ask for a meter reload by id, whatever the request code.
				if (extras.getBoolean("ActionBarRefresh", false)) {
					this.RefreshMeter(data.getLongExtra("idHydrometer", 0), true);
				}
			}
		}

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_UPDATE:
				this.mTabsAdapter.Refresh();
				this.setResultOk();
				break;
			case RESULT_FIND:
				this.SelectHydrometer(data.getLongExtra("_id", 0));
				break;
			case RESULT_ONE_METER:
				this.showInterstitial();
				long id = data.getLongExtra("_id", 0);
				Bundle arguments = Local.getArgumentsMeter(id, this);
				this.hydrometer = Local.getHydrometer(arguments);
				this.setHydrometerChanged(this.hydrometer);
				this.actionBarAdapter.setActionBarSubtitle(this.hydrometer.getName());
				this.mTabsAdapter.RefreshDetail(arguments);
				this.mTabsAdapter.Refresh();
				this.setMenuFavoriteIcon();
				this.setResultOk();
				break;
			case 1007:
				this.restoreFileFromDrive();
				break;
			case 187:
				this.SelectHydrometer(data.getStringExtra("Result"));
				break;
			// The meter picked for a group or undefined meter opens in the reading editor with the
			// monthly cursor, completing AddRecord.
			case RESULT_FIND_ADD:
				Local.Hydrometer hydrometerFound = Local.getHydrometer(Local.getArgumentsMeter(data.getLongExtra("_id", 0), this));
				Intent intent = new Intent(this, ConsumptionDetailSave.class);
				intent.putExtra(KEY_OneMeter, this.oneMeter);
				hydrometerFound.SaveIntent(intent);
				mDataMonthly.saveExtra(intent);
				startActivityForResult(intent, RESULT_UPDATE);
				break;
			case RESULT_LOGIN:
				this.ReadIntentLogin(data);
				this.RefreshDrawer();
				break;
			// Adds a reading only when the scanned code matched a meter.
			case RESULT_SCAN_ADD:
				if (this.SelectHydrometer(data.getStringExtra("Result"))) {
					this.AddRecord();
				}
				break;
			// The new meter's id is kept so the drawer reload checks it instead of the current
			// meter.
			case RESULT_METER_ADD:
				this.showInterstitial();
				this.idHydrometerDefault = data.getLongExtra("_id", 0);
				this.RefreshMeters();
				break;
			case RESULT_METER:
				this.RefreshMeter(data.getLongExtra("_id", 0), true);
				break;
			case RESULT_METER_LIST:
				this.RefreshMeters();
				this.mTabsAdapter.Refresh();
				this.setResultOk();
				break;
			}
		}
		// This switch runs whatever the result code. A failed LOGIN_RESULT closes the screen
		// before Misc.onResultUpdateApp runs.
		switch (requestCode) {
		case 207:
			Misc.handleRateMe(this);
			break;
		case LOGIN_RESULT:
			if (resultCode != RESULT_OK)
				this.finish();
			// falls through
		case 9243:
			Misc.onResultUpdateApp(this, resultCode);
			break;
		// Request code 0 reloads both fragments' adapters, refreshes them and reloads the drawer.
		case 0:
			this.mTabsAdapter.ReloadAdapter();
			this.mTabsAdapter.Refresh();
			this.RefreshMeters();
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// On grant, 8501 and 8502 repeat the action in lastIdMenu; 8502 repeats it on refusal too.
		boolean permissionGranted = Misc.ValidarPermissionResult(this, requestCode, grantResults);
		if (permissionGranted) {
			switch (requestCode) {
			case 8501:
			case 8502:
				this.OpenRecords();
				break;
			}
		} else {
			switch (requestCode) {
			case 8502:
				this.OpenRecords();
				break;
			}
		}
	}

	/**
	 * Stores the action before running it, so a permission callback or a recreation can replay it.
	 */
	private boolean OpenRecords(int idMenu) {
		this.lastIdMenu = idMenu;
		return this.OpenRecords();
	}

	private boolean OpenRecords() {
		// Returns false when lastIdMenu holds no known action, including the initial -1.
		switch (this.lastIdMenu) {
		case ID_RECORDS_SHARE:
			this.OpenRecords(IOFiles.OpenMethod.Share);
			break;
		case ID_RECORDS_SEND:
			this.OpenRecords(IOFiles.OpenMethod.Send);
			break;
		case ID_RECORDS_EXPORT:
			this.OpenRecords(IOFiles.OpenMethod.Export);
			break;
		case ID_RECORDS_EXCEL:
			this.SendReportExcel();
			break;
		default:
			return false;
		}
		return true;
	}

	private void OpenRecords(IOFiles.OpenMethod openMethod) {
		this.mTabsAdapter.OpenRecords(openMethod);
	}

	private void setResultOk() {
		// Once set, RESULT_OK stays for the life of this screen and is saved with its instance
		// state.
		this.resultCode = RESULT_OK;
		this.setResult();
	}

	private void setResult() {
		Intent result = new Intent();
		result.putExtra("_id", this.hydrometer.getId());
		this.setResult(this.resultCode, result);
	}

	/**
	 * Remembers the group and dates in effect before a month drill-down, so the back key can
	 * return to them.
	 */
	private class LastOptionsService {
		public boolean changed;
		private static final String KEY_CHANGED = "lastChanged";
		public long idGroup;
		public DateTime.OptionDates optionDates;

		public LastOptionsService() {
			this.changed = false;
			this.optionDates = null;
		}

		public void LoadInstanceState(Bundle savedInstanceState) {
			// Defaults: not changed, monthly group (1L); dates are rebuilt from the same bundle.
			this.changed = savedInstanceState.getBoolean(KEY_CHANGED, false);
			this.idGroup = savedInstanceState.getLong("idGroup", 1L);
			this.optionDates = new DateTime.OptionDates(savedInstanceState);
		}

		public void SaveInstanceState(Bundle outState) {
			outState.putBoolean(KEY_CHANGED, this.changed);
			outState.putLong("idGroup", this.idGroup);
			if (this.optionDates != null)
				this.optionDates.SaveInstanceState(outState);
		}

		public void ResetOption(actionBarArrayAdapter actionBarAdapter) {
			// Clears the flag so the next back press leaves normally, selects the old group, saves
			// it for every tab present, and refreshes with the saved dates.
			this.changed = false;
			actionBarAdapter.setSelectedGroup(this.idGroup);
			if (oneMeter)
				actionBarAdapter.SaveLastNavigationId(TabsAdapter.KEY_DETAILx, this.idGroup);
			actionBarAdapter.SaveLastNavigationId(TabsAdapter.KEY_LIST, this.idGroup);
			actionBarAdapter.SaveLastNavigationId(TabsAdapter.KEY_TOTAL, this.idGroup);
			RefreshFragment(lastOptionsService.optionDates, lastOptionsService.idGroup);
		}
	}

	@Override
	public void onHasUpdate() {
		// Reveals the update item and redraws the drawer when one exists.
		this.itemAppUpdate.setVisible(true);
		if (this.mNavigationDrawerFragment != null)
			this.mNavigationDrawerFragment.notifyDataSetChanged();
	}

	@Override
	public boolean onNavigationDrawerItemLongClick(NavigationDrawerAdapter.NavDrawerItem itemDrawer) {
		if (itemDrawer instanceof NavDrawerItemHydrometer)
			this.onOpenHydrometer(this.GetHydrometer(itemDrawer));
		return true;
	}

	@Override
	public void onNavigationDrawerItemSelected(NavigationDrawerAdapter.NavDrawerItem itemDrawer) {
		if (itemDrawer instanceof NavDrawerItemHydrometer) {
			if (itemDrawer.getId() != this.hydrometer.getId())
				this.mNavigationDrawerFragment.setIdItemChecked(this.hydrometer.getId(), false);
			Message.ShowMessageShort(this, getString(R.string.loc_changedTo, this.getTitleToast(itemDrawer)));
			this.SelectHydrometer(itemDrawer);
		} else {
			this.mNavigationDrawerFragment.setIdItemChecked(itemDrawer.getId(), false);
			switch (itemDrawer.getId()) {
			case ID_HYDROMETERS_ADD:
				if (HasAuthorizedMeters())
					Local.MeterOpenNew(this, 0, 1, oneMeter, RESULT_METER_ADD);
				break;
			case ID_HYDROMETERS_LIST:
				this.OpenListMeters(null);
				break;
			case ID_RESTORE:
				this.restoreFileFromDrive();
				break;
			case ID_RECORDS_EXCEL:
				this.OpenRecords(ID_RECORDS_EXCEL);
				break;
			case ID_SETTINGS:
				this.OpenSettings();
				break;
			case ID_APPUPDATE:
				Misc.callUpdateApp(this);
				break;
			case ID_HELP:
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.meters.example/pub"));
				context.startActivity(browse);
				break;
			case ID_RECOMMEND:
				((MyApplication) context.getApplicationContext()).RecommendApp(this);
				break;
			case ID_ACCOUNT:
				this.StartSignIn();
				break;
			case ID_FIND:
				this.openMetersToChoose(RESULT_FIND);
				break;
			case ID_SCAN:
				Scanner.StartingScanActivity(this, Local.KEY_Meter);
				break;
			case ID_METER_EXTRA_SEP:
				this.showSubscriptions();
				break;
			}
		}
	}

	private void OpenListMeters(Local.Hydrometer hydrometer) {
		// Plain list launch returns as RESULT_METER_LIST, which reloads the drawer and tabs.
		Intent intent = getIntentMeterList(hydrometer);
		intent.setAction(Intent.ACTION_MAIN);
		this.startActivityForResult(intent, RESULT_METER_LIST);
	}

	private void openMetersToChoose(int resultFindAdd) {
		this.openMetersToChoose(resultFindAdd, null);
	}

	/**
	 * Same list launch in selection mode; the chosen id returns under "_id" with the given request
	 * code.
	 */
	private void openMetersToChoose(int result, Local.Hydrometer hydrometer) {
		Intent intent = getIntentMeterList(hydrometer);
		intent.putExtra("ForSelection", true);
		this.startActivityForResult(intent, result);
	}

	private Intent getIntentMeterList(Local.Hydrometer hydrometer) {
		Intent intent = new Intent(this, MeterListActivity.class);
		// With a meter or group, the list gets its id and group, and IdItem 2, 3 or 4 for meter
		// type other, 1 or 2.
		if (hydrometer != null) {
			intent.putExtra("idHydrometer", hydrometer.getId());
			intent.putExtra("idGroup", hydrometer.getGroupId());
			int idItem = 2;
			switch (hydrometer.getMeterType()) {
				case 1:
					idItem = 3;
					break;
				case 2:
					idItem = 4;
					break;
			}
			intent.putExtra("IdItem", idItem);
		}
		return intent;
	}

	private void SendReportExcel() {
		this.mTabsAdapter.SendExcel();
	}

	private String getTitleToast(NavigationDrawerAdapter.NavDrawerItem itemDrawer) {
		// Title alone when the caption is empty, else title and caption on two lines.
		return sStrings.isEmpty(itemDrawer.getCaption()) ? itemDrawer.getTitle() : itemDrawer.getTitle().concat("\n").concat(itemDrawer.getCaption());
	}

	private void OpenSettings() {
		Misc.openPreference(this);
	}

	/**
	 * Searches drawer meters for a number equal to the code, case-insensitively and ignoring
	 * spaces. It falls back to a database lookup that shows the meter as the extra item. Returns
	 * false, with a message, only when nothing matches.
	 */
	private boolean SelectHydrometer(String code) {
		NavigationDrawerAdapter.NavDrawerItem item;
		for (int position = 0; position <= this.mNavigationDrawerFragment.getCount() - 1; position++) {
			item = this.mNavigationDrawerFragment.getItem(position);
			if (item instanceof NavDrawerItemHydrometer) {
				if (this.equalMeterCode(code, ((NavDrawerItemHydrometer) item).getNumber()))
					return this.SelectHydrometerDrawer(item, position);
			}
		}
		return this.SelectHydrometerDrawer(Local.getArgumentsMeter(code, this));
	}

	private boolean SelectHydrometer(long id) {
		// If the drawer holds the id, that item is checked and selected; otherwise the meter is
		// loaded by id into the extra item.
		int position = this.mNavigationDrawerFragment.getItemPositionAtId(id);
		if (this.mNavigationDrawerFragment.setItemChecked(position, true))
			return this.SelectHydrometerDrawer(this.mNavigationDrawerFragment.getItemChecked(), position);
		else
			return this.SelectHydrometerDrawer(Local.getArgumentsMeter(id, this));
	}

	private boolean SelectHydrometerDrawer(NavigationDrawerAdapter.NavDrawerItem item, int position) {
		// Clicks only when the item differs from the current meter, so reselecting the same meter
		// doesn't reload the tabs; it still scrolls into view.
		if (!this.isHydrometerEquals((NavDrawerItemHydrometer) item)) {
			this.mNavigationDrawerFragment.PerformItemClicked(item.getId());
		}
		this.mNavigationDrawerFragment.smoothScrollToPosition(position);
		return true;
	}

	private boolean SelectHydrometerDrawer(Bundle arguments) {
		// Null arguments mean no such meter. Otherwise the placeholder item is filled, shown and
		// selected at its stored position.
		if (arguments != null) {
			this.meterExtra = Local.getHydrometer(arguments);
			this.setItemExtraMeter();
			this.mNavigationDrawerFragment.notifyDataSetChanged();
			return this.SelectHydrometerDrawer(this.itemExtraMeter, this.meterExtraPosition);
		} else {
			Message.ShowMessageShort(this, R.string.loc_NoMeterFound);
			return false;
		}
	}

	private void setItemExtraMeter() {
		// The placeholder exists only after the first drawer load, so before that only meterExtra
		// is set.
		if (this.itemExtraMeter != null) {
			this.itemExtraMeter.loadData((int) this.meterExtra.getId(), this.meterExtra.getName(),
					this.meterExtra.getNumber(), Local.getResIconMeter(this.meterExtra.getMeterType()), this.meterExtra.getMeterType(), this.meterExtra.getGroupId(),
					this.meterExtra.getFavorite(), this.meterExtra.getRates(), this.meterExtra.getRateVariable1(),
					this.meterExtra.getRateVariable2(), this.meterExtra.getRateVariable3(), this.meterExtra.getRateFixed(),
					this.meterExtra.getDigitsVolume(), this.meterExtra.getDigitsDecimal(), this.meterExtra.getWeekInactive(),
					this.meterExtra.getWarning1AbovePercent(), this.meterExtra.getWarning1BelowPercent(), this.meterExtra.getWarning2AbovePercent(),
					this.meterExtra.getWarning2BelowPercent());
			this.itemExtraMeter.setVisible(true);
		}
	}

	private boolean equalMeterCode(String arg1, String arg2) {
		// "AB 12" and "ab12" match: the direct case-insensitive test fails, then both sides lose
		// spaces and compare equal.
		return sStrings.equalsLowerCase(arg1, arg2) || (
				arg1 != null && arg2 != null && sStrings.equalsLowerCase(arg1.replace(" ", ""), arg2.replace(" ", "")));
	}

	private void SelectHydrometer(NavigationDrawerAdapter.NavDrawerItem itemDrawer) {
		// Tabs refresh only when the item differs from the current meter.
		if (itemDrawer != null && itemDrawer instanceof NavDrawerItemHydrometer) {
			if (this.setHydrometerChanged((NavDrawerItemHydrometer) itemDrawer))
				this.mTabsAdapter.Refresh();
		}
	}

	/**
	 * Drawer entry carrying a meter's settings, so selecting it builds a Local.Hydrometer without
	 * a database read; group items set isGroup.
	 */
	public static class NavDrawerItemHydrometer extends NavigationDrawerAdapter.NavDrawerItem {
		private String number;
		private int meterType;
		private long groupId;
		private int favorite;
		private int rates;
		private float rateVariable1;
		private float rateVariable2;
		private float rateVariable3;
		private float rateFixed;
		private int digitsVolume;
		private int digitsDecimal;
		private Local.Week weekInactive;
		private int warning1Above;
		private int warning1Below;
		private int warning2Above;
		private int warning2Below;
		private boolean isGroup = false;

		public NavDrawerItemHydrometer(int id, String title, String number, int meterType, long groupId, int favorite, int rates, float rateVariable1, float rateVariable2,
									   float rateVariable3, float rateFixed, int digitsVolume, int digitsDecimal, Local.Week weekInactive, int Warning1Above,
									   int Warning1Below, int Warning2Above, int Warning2Below) {
			super(id, title, number, Local.getResIconMeter(meterType));
			this.loadData(number, meterType, groupId, favorite, rates, rateVariable1, rateVariable2, rateVariable3, rateFixed, digitsVolume, digitsDecimal, weekInactive,
					Warning1Above, Warning1Below, Warning2Above, Warning2Below);
		}

		/**
		 * Empty entry (id -1, type -1) that onLoadFinished selects when no meters exist.
		 */
		public NavDrawerItemHydrometer() {
			this(-1, "", "", -1, 0, 1, 1, 0, 0, 0, 0, 5, 0, new Local.Week(), 0, 0, 0, 0);
		}

		/**
		 * Group entry: no number, favourite, rate amounts or warnings, only type, group, rates and
		 * digits.
		 */
		public NavDrawerItemHydrometer(int id, String title, int meterType, long groupId, int rates, int digitsVolume, int digitsDecimal) {
			super(id, title, "", Local.getResIconMeter(meterType));
			this.isGroup = true;
			this.loadData("", meterType, groupId, 0, rates, 0, 0, 0, 0, digitsVolume, digitsDecimal,
					new Local.Week(), 0, 0, 0, 0);
		}

		/**
		 * Rewrites the whole entry, including id, title and icon, so the placeholder can take on a
		 * found meter; the caption shows the number.
		 */
		public void loadData(int id, String title, String number, int resIcon, int meterType, long groupId, int favorite, int rates, float rateVariable1,
							 float rateVariable2, float rateVariable3, float rateFixed, int digitsVolume, int digitsDecimal, Local.Week weekInactive,
							 int Warning1Above, int Warning1Below, int Warning2Above, int Warning2Below) {
			this.id = id;
			this.title = title;
			this.caption = number;
			this.setResIcon(resIcon);
			this.loadData(number, meterType, groupId, favorite, rates, rateVariable1, rateVariable2, rateVariable3, rateFixed, digitsVolume, digitsDecimal,
					weekInactive, Warning1Above, Warning1Below, Warning2Above, Warning2Below);
		}

		private void loadData(String number, int meterType, long groupId, int favorite, int rates, float rateVariable1, float rateVariable2, float rateVariable3,
							  float rateFixed, int digitsVolume, int digitsDecimal, Local.Week weekInactive, int Warning1Above, int Warning1Below, int Warning2Above,
							  int Warning2Below) {
			this.number = number;
			this.meterType = meterType;
			this.rates = rates;
			this.rateVariable1 = rateVariable1;
			this.rateVariable2 = rateVariable2;
			this.rateVariable3 = rateVariable3;
			this.rateFixed = rateFixed;
			this.groupId = groupId;
			this.favorite = favorite;
			this.digitsVolume = digitsVolume;
			this.digitsDecimal = digitsDecimal;
			this.weekInactive = weekInactive;
			this.warning1Above = Warning1Above;
			this.warning1Below = Warning1Below;
			this.warning2Above = Warning2Above;
			this.warning2Below = Warning2Below;
		}

		public String getNumber() {
			// Null number reads as empty, so equalMeterCode and getTitleToast never see null from
			// here.
			return number != null ? number : "";
		}

		public int getMeterType() {
			return meterType;
		}

		public int getRates() {
			return rates;
		}

		public float getRateVariable1() {
			return rateVariable1;
		}

		public float getRateVariable2() {
			return rateVariable2;
		}

		public float getRateVariable3() {
			return rateVariable3;
		}

		public float getRateFixed() {
			return rateFixed;
		}

		public long getGroupId() {
			return groupId;
		}

		public int getFavorite() {
			return favorite;
		}

		public int getDigitsVolume() {
			return digitsVolume;
		}

		public int getDigitsDecimal() {
			return digitsDecimal;
		}

		public Local.Week getWeekInactive() {
			return weekInactive;
		}

		public int getWarning1Above() {
			return warning1Above;
		}

		public int getWarning1Below() {
			return warning1Below;
		}

		public int getWarning2Above() {
			return warning2Above;
		}

		public int getWarning2Below() {
			return warning2Below;
		}
	}

	private Local.Hydrometer GetHydrometer(NavigationDrawerAdapter.NavDrawerItem itemDrawer) {
		NavDrawerItemHydrometer item = (NavDrawerItemHydrometer) itemDrawer;
		return new Local.Hydrometer(item.getId(), item.getTitle(), item.getNumber(), item.getMeterType(), item.getGroupId(),
				item.getFavorite(), item.getRates(), item.getRateVariable1(), item.getRateVariable2(), item.getRateVariable3(),
				item.getRateFixed(), item.getDigitsVolume(), item.getDigitsDecimal(), item.getWeekInactive(), item.getWarning1Above(),
				item.getWarning1Below(), item.getWarning2Above(), item.getWarning2Below(), item.isGroup, this.hasOthers);
	}

	/**
	 * Replaces the current meter only when none exists or the item differs; returns whether it
	 * did.
	 */
	private boolean setHydrometerChanged(NavDrawerItemHydrometer item) {
		if (this.hydrometer == null || !this.isHydrometerEquals(item)) {
			this.hydrometer = this.GetHydrometer(item);
			return this.setHydrometerChanged(this.hydrometer);
		}
		return false;
	}

	private boolean setHydrometerChanged(Local.Hydrometer hydrometer) {
		// Saves the meter to per-mode preferences for the next onCreate, passes it to live
		// fragments and enables group-by only for groups. Always returns true.
		SharedPreferences settings = this.getSharedPreferences(this.getKeySettings(), MODE_PRIVATE);
		hydrometer.SaveData(settings);
		this.mTabsAdapter.setHydrometerChanged(hydrometer);
		if (this.menuGroupByMeter != null)
			this.setMenuGroupByMeter();
		return true;
	}

	private String getKeySettings() {
		return this.oneMeter ? KEY_Settings.concat(KEY_Settings_suffix) : KEY_Settings;
	}

	/**
	 * Favourite, group, rate amounts and inactive days are not compared, so an item differing only
	 * in those counts as the current meter.
	 */
	public boolean isHydrometerEquals(NavDrawerItemHydrometer item) {
		return (
				item.getId() == this.hydrometer.getId()
						&& sStrings.equals(item.getTitle(), this.hydrometer.getName())
						&& sStrings.equals(item.getNumber(), this.hydrometer.getNumber())
						&& item.getMeterType() == this.hydrometer.getMeterType()
						&& item.getRates() == this.hydrometer.getRates()
						&& item.getDigitsVolume() == this.hydrometer.getDigitsVolume()
						&& item.getDigitsDecimal() == this.hydrometer.getDigitsDecimal()
						&& item.getWarning1Above() == this.hydrometer.getWarning1AbovePercent()
						&& item.getWarning1Below() == this.hydrometer.getWarning1BelowPercent()
						&& item.getWarning2Above() == this.hydrometer.getWarning2AbovePercent()
						&& item.getWarning2Below() == this.hydrometer.getWarning2BelowPercent()
		);
	}

	@Override
	public void onOpenMeter() {
		// An undefined meter opens the picker; its choice returns as RESULT_FIND.
		if (this.hydrometer.isDefined()) {
			this.onOpenHydrometer(this.hydrometer);
		} else
			this.openMetersToChoose(RESULT_FIND);
	}

	/**
	 * A group opens the list filtered to it. A meter opens its editor only when its row still
	 * exists, returning as RESULT_METER.
	 */
	private void onOpenHydrometer(Local.Hydrometer hydrometer) {
		if (hydrometer.IsGroup()) {
			this.OpenListMeters(hydrometer);
		} else {
			Intent it = new Intent(this, MeterDetailSave.class);
			it.putExtra(KEY_OneMeter, this.oneMeter);
			Bundle arguments = Local.getArgumentsMeter(hydrometer.getId(), this);
			if (arguments != null) {
				it.putExtras(arguments);
				this.startActivityForResult(it, RESULT_METER);
			}
		}
	}

	/**
	 * With no extra meter the id key is absent, and onCreateLoader reads 0.
	 */
	private Bundle getArgsLoader() {
		Bundle args = new Bundle();
		if (this.meterExtra != null)
			args.putLong("idHydrometer", this.meterExtra.getId());
		args.putString(KEY_EmailUser, GetEmailUser());
		return args;
	}

	@Override
	public Loader<NavDrawerItemData> onCreateLoader(int id, Bundle args) {
		return new myNavDrawerItemLoader(this, args.getLong("idHydrometer"), args.getString(KEY_EmailUser));
	}

	@Override
	public void onLoadFinished(Loader<NavDrawerItemData> loader, NavDrawerItemData data) {
		if (loader.getId() == LOADER_ID) {
			// The placeholder's position is fixed by the loader and reused by setItemExtraMeter
			// and SelectHydrometerDrawer.
			this.meterExtraPosition = data.meterExtraPosition;
			this.itemExtraMeter = (NavDrawerItemHydrometer) data.items.get(this.meterExtraPosition);
			// An extra meter means at least one meter exists and becomes current if none is
			// defined. If the load lists it among favourites it's dropped; otherwise the
			// placeholder shows it.
			if (this.meterExtra != null) {
				data.hasMeters = true;
				if (!this.hydrometer.isDefined())
					this.hydrometer = this.meterExtra;
				if (data.extraIsFavorite)
					this.meterExtra = null;
				else
					this.setItemExtraMeter();
			}
			// Inserting at size - 1 twice keeps settings last: [..., settings] becomes [...,
			// update, removeAds, settings].
			data.items.add(data.items.size() - 1, itemAppUpdate);
			data.items.add(data.items.size() - 1, this.itemRemoveAds);

			// The just-added meter wins once; then the current meter is checked.
			long id = this.idHydrometerDefault > 0 ? this.idHydrometerDefault : this.hydrometer.getId();
			this.idHydrometerDefault = 0;
			DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
			mNavigationDrawerFragment.setUpId(R.id.navigation_drawer, mDrawerLayout, data.items, id);
			this.hasOthers = data.hasOthers;
			this.canScanMeter = data.canScanMeter;
			if (this.menuScanAdd != null)
				this.setMenuMeters();

			NavigationDrawerAdapter.NavDrawerItem itemDrawerChecked = this.mNavigationDrawerFragment.getItemChecked();
			// If no meter entry ended up checked, selection is cleared when there are no meters.
			// Otherwise the current meter is checked, falling back to the first favourite when
			// it's undefined or absent.
			if (itemDrawerChecked == null || !(itemDrawerChecked instanceof NavDrawerItemHydrometer)) {
				if (!data.hasMeters)
					this.mNavigationDrawerFragment.clearSelection();
				else if (!hydrometer.isDefined() || !this.mNavigationDrawerFragment.setIdItemChecked(hydrometer.getId(), true)) {
					this.mNavigationDrawerFragment.setItemChecked(data.firstMeterPosition, true);
				}
			}
			this.mNavigationDrawerFragment.setChoiceModeMultiple();

			// Ensures the tabs show the checked meter, or the empty entry when none exist.
			if (data.hasMeters)
				this.SelectHydrometer(mNavigationDrawerFragment.getItemChecked());
			else
				this.SelectHydrometer(new NavDrawerItemHydrometer());
		}
	}

	@Override
	public void onLoaderReset(Loader<NavDrawerItemData> loader) {
		this.mNavigationDrawerFragment.clear();
	}

	/**
	 * Builds the drawer list off the main thread: title, meters section, actions, hidden
	 * placeholder, favourites, groups, then backup, report, account and settings entries.
	 */
	public static final class myNavDrawerItemLoader extends AsyncTaskLoader<NavDrawerItemData> {

		private Activity activity;
		private final long idExtra;
		private String emailUser;

		public myNavDrawerItemLoader(Activity context, long idExtra, String emailUser) {
			super(context);
			this.activity = context;
			this.idExtra = idExtra;
			this.emailUser = emailUser;
		}

		@Override
		public NavDrawerItemData loadInBackground() {
			NavDrawerItemData data = new NavDrawerItemData();
			data.items = new ArrayList<NavigationDrawerAdapter.NavDrawerItem>();
			data.hasMeters = false;
			data.canScanMeter = false;
			data.extraIsFavorite = false;

			// Any error is shown and the items built so far are returned; the cursor and helper
			// always close.
			DbAdapter mDbHelper = new DbAdapter(this.activity, true);
			Cursor c = null;
			try {
				mDbHelper.open();
				data.items.add(new NavigationDrawerAdapter.NavDrawerItem(activity.getString(R.string.loc_app_name), true));

				data.items.add(new NavigationDrawerAdapter.NavDrawerItem(activity.getString(R.string.loc_meter_plural)));
				data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_HYDROMETERS_ADD, activity.getString(R.string.com_menu_add, ""),
						R.drawable.ic_add_white_24px));
				data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_HYDROMETERS_LIST, activity.getString(R.string.loc_list_check),
						R.drawable.ic_format_list_text_white_24px));

				// Scan appears only with a camera and more than one stored meter number, the same
				// rule that sets canScanMeter.
				if (Local.hasHardwareCamera(activity) && mDbHelper.countMeterNumber() > 1) {
					data.canScanMeter = true;
					data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_SCAN, activity.getString(R.string.scan_com_Scan),
							R.drawable.ic_crop_free_white_24dp));
				}

				NavigationDrawerAdapter.NavDrawerItem itemFind = new NavigationDrawerAdapter.NavDrawerItem(ID_FIND, activity.getString(android.R.string.search_go),
						R.drawable.ic_search_white_24px);
				data.items.add(itemFind);

				// Hidden placeholder for a meter outside the favourites; its index is reported as
				// meterExtraPosition.
				NavDrawerItemHydrometer itemExtra = new NavDrawerItemHydrometer();
				itemExtra.setVisible(false);
				data.items.add(itemExtra);
				data.meterExtraPosition = data.items.size() - 1;

				c = mDbHelper.fetchMetersFavorite();
				if (c != null) {
					boolean existsMeterNotFavorite = mDbHelper.hasMeterNotFavorite();
					// Find shows when there are more than three favourites or any non-favourite
					// meter.
					itemFind.setVisible((c.getCount() > 3 || existsMeterNotFavorite));
					if (c.moveToFirst()) {
						// The favourites header is added only when the list is more than a single
						// favourite.
						if (c.getCount() > 1 || existsMeterNotFavorite) {
							data.items.add(new NavigationDrawerAdapter.NavDrawerItem());
							data.items.add(new NavigationDrawerAdapter.NavDrawerItem(activity.getString(R.string.com_favorite_plural)));
						}
						data.hasMeters = true;
						int idColumn = c.getColumnIndex("_id");
						int Name = c.getColumnIndex("Name");
						int Number = c.getColumnIndex("Number");
						int MeterType = c.getColumnIndex("MeterType");
						int idGroup = c.getColumnIndex("idGroup");
						int Favorite = c.getColumnIndex("Favorite");
						int Rates = c.getColumnIndex("Rates");
						int RateVariable1 = c.getColumnIndex("RateVariable1");
						int RateVariable2 = c.getColumnIndex("RateVariable2");
						int RateVariable3 = c.getColumnIndex("RateVariable3");
						int RateFixed = c.getColumnIndex("RateFixed");
						int DigitsVolume = c.getColumnIndex("DigitsVolume");
						int DigitsDecimal = c.getColumnIndex("DigitsDecimal");
						int MondayInact = c.getColumnIndex("MondayInact");
						int TuesdayInact = c.getColumnIndex("TuesdayInact");
						int WednesdayInact = c.getColumnIndex("WednesdayInact");
						int ThursdayInact = c.getColumnIndex("ThursdayInact");
						int FridayInact = c.getColumnIndex("FridayInact");
						int SaturdayInact = c.getColumnIndex("SaturdayInact");
						int SundayInact = c.getColumnIndex("SundayInact");
						int Warning1Above = c.getColumnIndex("Warning1Above");
						int Warning1Below = c.getColumnIndex("Warning1Below");
						int Warning2Above = c.getColumnIndex("Warning2Above");
						int Warning2Below = c.getColumnIndex("Warning2Below");
						// Index of the first favourite, the fallback checked in onLoadFinished.
						data.firstMeterPosition = data.items.size();
						do {
							NavDrawerItemHydrometer item = new NavDrawerItemHydrometer((int) c.getLong(idColumn), c.getString(Name), c.getString(Number), c.getInt(MeterType),
									c.getLong(idGroup), c.getInt(Favorite), c.getInt(Rates), c.getFloat(RateVariable1), c.getFloat(RateVariable2),
									c.getFloat(RateVariable3), c.getFloat(RateFixed), c.getInt(DigitsVolume), c.getInt(DigitsDecimal),
									new Local.Week(c.getInt(MondayInact), c.getInt(TuesdayInact), c.getInt(WednesdayInact), c.getInt(ThursdayInact),
											c.getInt(FridayInact), c.getInt(SaturdayInact), c.getInt(SundayInact)),
									c.getInt(Warning1Above), c.getInt(Warning1Below), c.getInt(Warning2Above), c.getInt(Warning2Below));
							data.items.add(item);
							// Marks the extra meter as already listed, so onLoadFinished drops it.
							if (idExtra == c.getLong(idColumn))
								data.extraIsFavorite = true;
						} while (c.moveToNext());
						data.hasOthers = c.getCount() > 1;
					}
				}
				if (c != null)
					c.close();

				c = mDbHelper.fetchGroupMetersType();
				if (c != null) {
					if (c.moveToFirst()) {
						data.items.add(new NavigationDrawerAdapter.NavDrawerItem());
						data.items.add(new NavigationDrawerAdapter.NavDrawerItem(this.activity.getString(R.string.loc_meter_group_plural)));

						int idColumn = c.getColumnIndex("_id");
						int Name = c.getColumnIndex("Name");
						int MeterType = c.getColumnIndex("MeterType");
						int Rates = c.getColumnIndex("Rates");
						int DigitsVolume = c.getColumnIndex("DigitsVolume");
						int DigitsDecimal = c.getColumnIndex("DigitsDecimal");
						long idGroup = 0;
						long MeterTypePrevious = -1;
						do {
							// one drawer item per group and meter type
							if (!(idGroup == c.getLong(idColumn) && MeterTypePrevious == c.getInt(MeterType))) {
								idGroup = c.getLong(idColumn);
								MeterTypePrevious = c.getInt(MeterType);
								// A null type shows as -1 on the item.
								int meterType = c.isNull(MeterType) ? -1 : c.getInt(MeterType);
								// Consecutive rows with the same group and type make one entry, so
								// rows must arrive ordered by both. Group 3 of type 1 gets id
								// -131.
								NavDrawerItemHydrometer item = new NavDrawerItemHydrometer(ID_MARGIN - (int) (c.getLong(idColumn) * 10 + c.getInt(MeterType)), c.getString(Name), meterType,
										c.getLong(idColumn), c.getInt(Rates), c.getInt(DigitsVolume), c.getInt(DigitsDecimal));
								data.items.add(item);
							}
						} while (c.moveToNext());
					}
				}

				// Separator before the optional backup, report and account entries.
				data.items.add(new NavigationDrawerAdapter.NavDrawerItem());

				if (Misc.hasMenuRestore(activity))
					data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_RESTORE, activity.getString(R.string.com_RestoreBackup),
							R.drawable.com_ic_system_update_alt_white_24px));

				if (GeneralPreference.GetExcelEmailEnabled(this.activity))
					data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_RECORDS_EXCEL,
							activity.getString(R.string.report_excel),
							R.drawable.ic_file_excel));

				if (Local.IS_FLAVOR_HYDRO()) {
					if (this.emailUser == null)
						this.emailUser = this.activity.getString(R.string.com_tapToDefine);
					data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_ACCOUNT, this.activity.getString(R.string.loc_Account), this.emailUser,
							R.drawable.ic_account_check_outline_white_24dp));
					data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_RECOMMEND, this.activity.getString(R.string.com_PrefAboutRecommendSummary_2),
							R.drawable.ic_mail_outline_white_24px));
					data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_HELP, this.activity.getString(R.string.help),
							R.drawable.ic_help_outline_white_24px));
				}
				data.items.add(new NavigationDrawerAdapter.NavDrawerItem(ID_SETTINGS, this.activity.getString(R.string.com_menu_settings_2),
						R.drawable.com_ic_settings_white_24px));
			} catch (Exception e) {
				Message.ShowError(e, this.activity);
			} finally {
				if (c != null)
					c.close();
				mDbHelper.close();
			}
			return data;
		}

	}

	/**
	 * Result of one drawer load, read only by onLoadFinished, which also modifies items and
	 * hasMeters.
	 */
	public static class NavDrawerItemData {
		List<NavigationDrawerAdapter.NavDrawerItem> items;
		boolean hasMeters;
		int firstMeterPosition;
		int meterExtraPosition;
		boolean canScanMeter;
		boolean extraIsFavorite;
		boolean hasOthers;
	}

	/**
	 * Reloads the meter by id from the database, makes it current, then reloads drawer and tabs
	 * and marks the result OK.
	 */
	private void RefreshMeter(long id, boolean showInterstitial) {
		if (showInterstitial)
			this.showInterstitial();
		this.arguments = Local.getArgumentsMeter(id, this);
		this.hydrometer = Local.getHydrometer(this.arguments);
		this.setHydrometerChanged(this.hydrometer);
		this.RefreshMeters();
		this.mTabsAdapter.Refresh();
		this.setResultOk();
	}

	private void RefreshMeters() {
		this.RefreshDrawer();
		this.setResultOk();
	}

	/**
	 * Restarting with fresh arguments makes the load see the current extra meter and account
	 * email.
	 */
	private void RefreshDrawer() {
		this.restartLoader(LOADER_ID, this.getArgsLoader(), this.lmCallbacks);
	}

	/**
	 * A true result stops the news and alarm prompts in onCreate.
	 */
	private boolean handleOpeningFile() {
		return LocalBDPreference.RestoringFile(this, getIntent());
	}

	private void restoreFileFromDrive() {
		MyDrive myDrive = new MyDrive(this, this);
		myDrive.restoreFileFromDrive();
	}

	@Override
	public void onThumbnailsUpdated() {

	}

	@Override
	public void onBackupRestored() {
		this.RefreshMeters();
		this.mTabsAdapter.Refresh();
	}

	/**
	 * Pager adapter holding the current tab fragments and the state passed to new ones; each
	 * refresh skips fragments not yet created.
	 */
	public static class TabsAdapter extends TabsAdapterList {

		public static final int KEY_DETAILx = 0;
		public static final int KEY_LIST = KEY_DETAILx + 1;
		public static final int KEY_TOTAL = KEY_LIST + 1;

		private MeterDetailFragment fDetail = null;
		private ConsumptionFragmentList fList = null;
		private ConsumptionFragmentCard fTotal = null;

		/**
		 * Read when fragments are created, so the activity updates these before Start and on every
		 * period change.
		 */
		public long idGroup;
		public DateTime.OptionDates optionDates;
		public Boolean sortASC = false;
		public int IdMenuSort = SORT_DATE_ID;
		public Boolean groupByMeters = false;
		private Local.Hydrometer hydrometer;

		public TabsAdapter(AppCompatActivity activity, ViewPager pager, Local.Hydrometer hydrometer) {
			super(activity, pager);
			this.hydrometer = hydrometer;
		}

		@Override
		public void instantiateItem(Fragment fragment, int idTab) {
			switch (idTab) {
			case KEY_DETAILx:
				this.fDetail = (MeterDetailFragment) fragment;
				break;
			case KEY_LIST:
				this.fList = (ConsumptionFragmentList) fragment;
				break;
			case KEY_TOTAL:
				this.fTotal = (ConsumptionFragmentCard) fragment;
				break;
			}
		}

		@Override
		public Fragment getItemKeyTab(int idTab) {
			switch (idTab) {
			case KEY_DETAILx:
				this.fDetail = new MeterDetailFragment();
				this.fDetail.setArguments(this.hydrometer);
				return this.fDetail;
			case KEY_LIST:
				this.fList = new ConsumptionFragmentList();
				fList.setArguments(this.hydrometer, this.optionDates, this.IdMenuSort, this.sortASC, this.groupByMeters);
				return this.fList;
			case KEY_TOTAL:
				this.fTotal = new ConsumptionFragmentCard();
				this.fTotal.setArguments(this.hydrometer, this.optionDates);
				return this.fTotal;
			default:
				return new Fragment();
			}
		}

		public void RefreshDetail(Bundle arguments) {
			if (this.fDetail != null)
				this.fDetail.Refresh(arguments);
		}

		public void Refresh() {
			if (this.fList != null)
				this.fList.Refresh();
			if (this.fTotal != null)
				this.fTotal.Refresh();
		}

		public void RefreshGroupBy() {
			if (this.fList != null)
				this.fList.Refresh(this.groupByMeters.booleanValue());
		}

		public void RefreshSort() {
			if (this.fList != null)
				this.fList.Refresh(this.IdMenuSort, this.sortASC.booleanValue());
		}

		/**
		 * Stores the dates so fragments created later use them too, then refreshes the live ones.
		 */
		public void Refresh(DateTime.OptionDates optionDates, long idGroup) {
			this.optionDates = optionDates;
			this.idGroup = idGroup;

			if (this.fList != null)
				this.fList.Refresh(optionDates);
			if (this.fTotal != null)
				this.fTotal.Refresh(optionDates);
		}

		public void ReloadAdapter() {
			if (this.fList != null)
				this.fList.ReloadAdapter();
			if (this.fTotal != null)
				this.fTotal.Reload();
		}

		public void OpenRecords(IOFiles.OpenMethod methodOpen) {
			// Outside the detail tab the list fragment handles it, even on the total tab.
			if (this.getCurrentKey() != TabsAdapter.KEY_DETAILx) {
				if (this.fList != null)
					this.fList.OpenRecords(methodOpen);
			} else {
				if (this.fDetail != null)
					this.fDetail.OpenRecords(methodOpen);
			}
		}

		public void SendExcel() {
			if (this.fList != null)
				this.fList.SendExcel();
		}

		/**
		 * Stored for fragments created later as well as passed to the live list and total.
		 */
		public void setHydrometerChanged(Local.Hydrometer hydrometer) {
			this.hydrometer = hydrometer;
			if (this.fList != null)
				this.fList.setHydrometerChanged(hydrometer);
			if (this.fTotal != null)
				this.fTotal.setHydrometerChanged(hydrometer);
		}

		public Bundle getArgumentsList(View view) {
			return this.fList != null ? this.fList.getArgumentsList(view) : null;
		}

		/**
		 * Uses RESULT_ONE_METER so the edited meter is reloaded by the activity's result handling.
		 */
		private void EditRecordMeter() {
			if (this.fDetail != null)
				this.fDetail.EditRecord(RESULT_ONE_METER);
		}
	}

}

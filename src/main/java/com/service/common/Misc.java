/*
 * Gathers the static helpers the app's screens share: locale switching, toolbar setup, number
 * parsing that accepts either decimal separator, input and confirmation dialogs, runtime
 * permission checks, group filters for SQL queries, and a startup chain of release notes,
 * promotions, rating and update prompts. Most methods hold no state and act on the Context or
 * Activity passed in. Persisted state lives in the default SharedPreferences (language,
 * first-launch time, last version, per-prompt flags and next-show times), plus a separate file for
 * the power-management prompt. ShowNews drives the startup chain and must run CheckVersion first,
 * because CheckVersion writes the FirstInstall time that every later wait is measured from. Dialog
 * helpers return their results through the nested callback interfaces, tagged with a request code
 * the caller chooses.
 */
package com.service.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.IOFiles.IOFiles;
import com.service.common.adapters.DbAdapterBase;
import com.service.common.location.CountryDetector;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.support.MyNotification;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextEmails;
import com.service.common.widgets.EditTextHour;
import com.service.common.widgets.EditTextPhone;
import com.service.common.widgets.MyToolbar;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Misc {

	/**
	 * Request code openPreference passes to startActivityForResult, so the preference screen's
	 * result reaches onActivityResult with code 0.
	 */
	public static final int OPCOES_CONFIG = 0;
	private static final String PACKAGE_WHATSAPP = "com.whatsapp";
	private static final String PACKAGE_WHATSAPP_BUSINESS = "com.whatsapp.w4b";
	/**
	 * Package of the maps tool; ShowNewsToolmaps uses it both to test whether the app is installed
	 * and to build the store page intent.
	 */
	public static final String PackageToolmaps = "com.service.fullscreenmaps";

	/**
	 * Reads the user's chosen language from default preferences; an empty result means follow the
	 * system, which getLocale maps to the device configuration.
	 */
	public static String GetLanguageCode(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefConflanguage", "");
	}

	/**
	 * Any exception while applying the language goes to Message.ShowError instead of reaching the
	 * caller.
	 */
	public static void xUpdateLanguage(Activity activity)
	{
		try
		{
			xUpdateLanguage(activity, GetLanguageCode(activity));
		}
		catch (Exception e)
		{
			Message.ShowError(e, activity);
		}
	}

	/**
	 * Overwrites the locale in the base context's Resources configuration and pushes it with
	 * updateConfiguration, so strings and layouts loaded afterwards use that language while views
	 * already inflated keep their text. setLayoutDirection makes right-to-left locales mirror the
	 * layout.
	 */
	public static void xUpdateLanguage(Activity activity, String newLanguage)
	{
		final Configuration configuration;
		Locale locale = getLocale(newLanguage);
		Resources resources = activity.getBaseContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		configuration = resources.getConfiguration();
		configuration.locale = locale;
        configuration.setLayoutDirection(locale);
		resources.updateConfiguration(configuration, displayMetrics);
	}

	public static Locale getLocale(Context context)
	{
		return getLocale(GetLanguageCode(context));
	}

	/**
	 * Accepts a bare language or language_COUNTRY: "en_US" gives new Locale("en", "US"), "en"
	 * gives new Locale("en"), and "" falls back to the system locale. Anything after a second
	 * underscore is ignored.
	 */
	public static Locale getLocale(String languageCode)
	{
		Locale result;
		if ("".equals(languageCode))
			result = Resources.getSystem().getConfiguration().locale;
		else
		{
			String[] localeLanguage = languageCode.split("_");
			if (localeLanguage.length > 1)
				result = new Locale(localeLanguage[0], localeLanguage[1]);
			else
				result = new Locale(languageCode);
		}
		return result;
	}

	/**
	 * If the stored code carries a country part (it contains an underscore), the process default
	 * locale is returned; otherwise the device's system locale is returned.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Locale GetLocaleCountry(Context context)
	{
		if (GetLanguageCode(context).contains("_"))
			return Locale.getDefault();
		else
			return GetLocaleDevice();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Locale GetLocaleDevice() {
		return Resources.getSystem().getConfiguration().locale;
	}

	/**
	 * The language is applied before setTitle so the title resource resolves in the chosen locale.
	 */
	public static void PrepareActivity(Activity activity, int titleResourceId) {
		xUpdateLanguage(activity);

		activity.setTitle(titleResourceId);
	}

	/**
	 * xUpdateLanguage runs before getString so the title is read in the chosen language; the
	 * overload it calls applies the language again before the layout is inflated.
	 */
	public static void PrepareActivity(AppCompatActivity activity, int layoutResourceId,
	                                   int titleResourceId, boolean removeElevation) {

		xUpdateLanguage(activity);
		PrepareActivity(activity, layoutResourceId, activity.getString(titleResourceId), removeElevation);
	}

	/**
	 * Order matters: the language comes first, then setContentView inside xsetSupportActionBar, so
	 * the layout inflates with localized resources; setTitle comes last, once the toolbar is the
	 * action bar, so the title appears on it.
	 */
	public static void PrepareActivity(AppCompatActivity activity, int layoutResourceId,
	                                   String title, boolean removeElevation) {

		xUpdateLanguage(activity);
		xsetSupportActionBar(layoutResourceId, activity, removeElevation);

		activity.setTitle(title);
	}

	/**
	 * The support action bar must already be set, for example by xsetSupportActionBar, because its
	 * elevation is cleared here without a null check.
	 */
	@TargetApi(21)
	public static void removeShadowActionBar(AppCompatActivity activity) {

		if (Build.VERSION.SDK_INT >= 21)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		activity.getSupportActionBar().setElevation(0);
	}

	public static void setSupportActionBar(int layoutResourceId, AppCompatActivity activity) {
		xsetSupportActionBar(layoutResourceId, activity, false);
	}

	/**
	 * The layout must contain a MyToolbar with id toolbar, which becomes the support action bar;
	 * removeElevation sets the toolbar's elevation to zero, which has an effect only from API 21
	 * (see setElevation).
	 */
	public static void xsetSupportActionBar(int layoutResourceId, AppCompatActivity activity, boolean removeElevation) {
		activity.setContentView(layoutResourceId);

		MyToolbar toolbar = activity
				.findViewById(R.id.toolbar);

		activity.setSupportActionBar(toolbar);

		if (removeElevation)
			setElevation(toolbar, 0);
	}

	/**
	 * Does nothing below API 21, where View elevation does not exist.
	 */
	public static void setElevation(View view, float elevation) {
		if (Build.VERSION.SDK_INT >= 21)
			view.setElevation(elevation);
	}

	/**
	 * Dispatches to the helper class for the running API level: Misc11 from Honeycomb, Misc8 from
	 * API 8, Misc7 below that.
	 */
	public static int getCheckedItemCount(ListView l) {
		if (sdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return Misc11.getCheckedItemCount(l);
		else
			if (sdkVersion() >= 8)
				return Misc8.getCheckedItemCount(l);
			else
				return Misc7.getCheckedItemCount(l);
	}

	public static boolean AtLeastOneChecked(ListView l) {
		if (sdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return Misc11.AtLeastOneChecked(l);
		else
			if (sdkVersion() >= 8)
				return Misc8.AtLeastOneChecked(l);
			else
				return Misc7.AtLeastOneChecked(l);
	}

	/**
	 * Only two branches here: Misc8 from API 8 and Misc7 below.
	 */
	public static long[] getCheckedItemIds(ListView l) {
		if (sdkVersion() >= 8)
			return Misc8.getCheckedItemIds(l);
		else
			return Misc7.getCheckedItemIds(l);
	}

	public static String GetCheckedListIds(ListView l) {
		if (sdkVersion() >= 8)
			return Misc8.GetCheckedListIds(l);
		else
			return Misc7.GetCheckedListIds(l);
	}

	/**
	 * Misc11 reports column types from Honeycomb on; older versions use Misc7.
	 */
	public static int[] getColsType(Cursor cursor) {
		if (sdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return Misc11.getColsType(cursor);
		else
			return Misc7.getColsType(cursor);
	}

	public static Bundle getArguments(Cursor cursor) {
		return getArguments(cursor, false);
	}

	/**
	 * Copies the current row into a Bundle keyed by column name, choosing the put method from the
	 * type code getColsType reports for each column. Columns whose code matches no case, such as
	 * null or blob, are left out. The cursor must already be on a row: a null cursor, or one still
	 * before the first row, returns null.
	 */
	public static Bundle getArguments(Cursor cursor, boolean closeCursor)
	{
		if (cursor == null || cursor.isBeforeFirst())
			return null;
		else
		{
			Bundle arguments = new Bundle();
			int[] colsType = Misc.getColsType(cursor);
			try
			{
				for (String colName : cursor.getColumnNames())
				{
					int iCol = cursor.getColumnIndex(colName);
					switch (colsType[iCol])
					{
						case Cursor.FIELD_TYPE_STRING:
							arguments.putString(colName, cursor.getString(iCol));
							break;
						// Codes 8 and 9 hold long and double values
						case 8:
							arguments.putLong(colName, cursor.getLong(iCol));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							arguments.putFloat(colName, cursor.getFloat(iCol));
							break;
						case 9:
							arguments.putDouble(colName, cursor.getDouble(iCol));
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							arguments.putInt(colName, cursor.getInt(iCol));
							break;
					}
				}
			}
			finally
			{
				// Closing sits in finally, so with closeCursor the cursor is released even when
				// reading a column throws; without it the caller keeps ownership.
				if (closeCursor)
				{
					cursor.close();
				}
			}
			return arguments;
		}
	}

	private static Drawable GetIconEnabled(Context context, int iconResId, boolean enabled) {
			return GetIconEnabled(
					context.getResources().getDrawable(iconResId), enabled);
	}

	/**
	 * A disabled icon is set to alpha 30 of 255 on a mutated copy, so other drawables loaded from
	 * the same resource keep full opacity. An enabled icon is returned as it was loaded.
	 */
	private static Drawable GetIconEnabled(Drawable icon, boolean enabled)
	{
		if (enabled)
			Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
		else
			icon.mutate().setAlpha(30);
		return icon;
	}

	/**
	 * Acts only below API 21; on newer versions the button is left unchanged. Enabled icons are
	 * set straight from the resource, disabled ones through the faded copy.
	 */
	public static void setImageDrawable(Context context, ImageButton button, int iconResId, boolean enabled)
	{
		if (Build.VERSION.SDK_INT < 21)
		{
			if (enabled)
				button.setImageResource(iconResId);
			else
				button.setImageDrawable(GetIconEnabled(context, iconResId, enabled));
		}
	}

	/**
	 * Same rule as setImageDrawable, applied to a menu item: only below API 21, faded when
	 * disabled.
	 */
	public static void setIcon(Context context, MenuItem menuItem, int iconResId, boolean enabled)
	{
		if (Build.VERSION.SDK_INT < 21)
		{
			if (enabled)
				menuItem.setIcon(iconResId);
			else
				menuItem.setIcon(GetIconEnabled(context, iconResId, enabled));
		}
	}

	/**
	 * Resolves colorResId to a color value and tints the icon with it through GetIconColor.
	 */
	public static Drawable GetIcon(Context context, int iconResId, int colorResId) {
		return GetIconColor(context, iconResId, context.getResources().getColor(colorResId));
	}

	/**
	 * mutate gives the drawable its own state before the SRC_ATOP filter, so the tint does not
	 * spread to other drawables loaded from the same resource.
	 */
	public static Drawable GetIconColor(Context context, int iconResId, int colorSrc)
	{
		Drawable icon = getDrawable(context, iconResId);
		icon.mutate().setColorFilter(colorSrc, PorterDuff.Mode.SRC_ATOP);
		return icon;
	}

	/**
	 * From API 26 the menu item tints its own icon with the color state list; earlier versions get
	 * a drawable that is already tinted from the same color resource.
	 */
	public static void setIconSubMenu(Context context, MenuItem menuItem, int iconResId)
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			menuItem.setIcon(iconResId);
			menuItem.setIconTintList(ContextCompat.getColorStateList(context, R.color.com_button_drawable));
		}
		else
			menuItem.setIcon(Misc.GetIcon(context, iconResId, R.color.com_button_drawable));
	}

	/**
	 * From API 23 Context.getDrawable applies the context's theme; older versions fall back to the
	 * deprecated Resources call.
	 */
	public static Drawable getDrawable(Context context, int iconResId)
	{
		if (Build.VERSION.SDK_INT >= 23)
			return context.getDrawable(iconResId);
		else
			//noinspection deprecation
			return context.getResources().getDrawable(iconResId);
	}

	public static Drawable GetIconWaning(Context context) {
		return GetIconDialog(context, R.drawable.com_ic_alert_outline_white_24dp);
	}

	public static Drawable GetIconInfo(Context context) {
		return GetIconDialog(context, R.drawable.com_ic_information_outline_white_24dp);
	}

	public static Drawable GetIconDownload(Context context) {
		return GetIconDialog(context, R.drawable.com_ic_file_download_white_36dp);
	}

	/**
	 * Dialog icons are tinted with the theme's colorAccent, read through
	 * getResourceAttributeAccent.
	 */
	public static Drawable GetIconDialog(Context context, int iconId)
	{
		return Misc.GetIconColor(context, iconId, getResourceAttributeAccent(context));
	}

	/**
	 * Checked maps to 1 and unchecked to 0, the same encoding GetBoolean reads back.
	 */
	public static int GetInt(CheckBox c) {
		return GetInt(c.isChecked());
	}

	/**
	 * A spinner with nothing selected yields 0 instead of the invalid row id getSelectedItemId
	 * would report.
	 */
	public static long GetLong(Spinner sp) {
		if (sp.getSelectedItem() == null)
			return 0;
		else
			return sp.getSelectedItemId();
	}

	/**
	 * Zero-pads to the given width: getString(7, 3) builds the pattern "%03d" and returns "007";
	 * numbers wider than digits are not cut.
	 */
	public static String getString(int value, int digits) {
		return String.format("%0" + String.valueOf(digits) + "d", value);
	}

	/**
	 * Formats with decPoint decimals in the default locale, so the separator follows the device:
	 * 2.5f with 2 gives "2.50" or "2,50".
	 */
	public static String getString(float value, int decPoint) {
		return String.format("%." + String.valueOf(decPoint) + "f", value);
	}

	public static String getString(double value, int decPoint) {
		return String.format("%." + String.valueOf(decPoint) + "f", value);
	}

	/**
	 * Boolean in the form used as an SQL selection argument: "1" for true, "0" for false, and null
	 * stays null.
	 */
	public static String GetArg(Boolean value) {
		if (value == null)
			return null;
		return String.valueOf(Misc.GetInt(value));
	}

	public static String GetArg(Integer value) {
		if (value == null)
			return null;
		else
			return String.valueOf(value);
	}

	public static String GetArg(Long value) {
		if (value == null)
			return null;
		else
			return String.valueOf(value);
	}

	/**
	 * Null-safe equality: two nulls are equal, and a single null is not equal to a value.
	 */
	public static boolean isEqual(Integer e1, Integer e2)
	{
		if (e1 == null)
			return e2 == null;
		if (e2 == null)
			return false;
		return e1.equals(e2);
	}

	public static boolean isEqual(Double e1, Double e2)
	{
		if (e1 == null)
			return e2 == null;
		if (e2 == null)
			return false;
		return e1.equals(e2);
	}

	/**
	 * Maps null to 0 so callers can use the primitive value directly.
	 */
	public static double notNull(Double d)
	{
		if (d == null)
			return 0;
		return d;
	}

	public static int notNull(Integer i)
	{
		if (i == null)
			return 0;
		return i;
	}

	public static double GetDouble(EditText txt) {
		return GetDouble(txt.getText().toString());
	}

	/**
	 * Returns 0 both for empty text and for text that does not parse, so 0 cannot tell the two
	 * apart; GetDoubleValue returns null for those cases instead.
	 */
	public static double GetDouble(String str) {
		if (sStrings.isEmpty(str))
			return 0;
		try
		{
			return Double.parseDouble(formatStringNumber(str));
		} catch (Exception e)
		{
			return 0;
		}
	}

	public static Double GetDoubleValue(EditText txt) {
		return GetDoubleValue(txt.getText().toString());
	}

	/**
	 * Same normalization as GetDouble, but empty or unparsable text gives null, so callers can
	 * tell a blank field from a typed 0.
	 */
	public static Double GetDoubleValue(String str) {
		if (sStrings.isEmpty(str))
			return null;
		try
		{
			return Double.valueOf(formatStringNumber(str));
		} catch (Exception e)
		{
			return null;
		}
	}

	public static float GetFloat(EditText txt) {
		return GetFloat(txt.getText().toString());
	}

	public static float GetFloat(String str) {
		return GetFloat(str, 0);
	}

	/**
	 * defValue covers both empty and unparsable text; input such as "1.234,5" is first normalized
	 * to "1234.5" by formatStringNumber.
	 */
	public static float GetFloat(String str, float defValue) {
		if (sStrings.isEmpty(str))
			return defValue;
		try
		{
			return Float.parseFloat(formatStringNumber(str));
		} catch (Exception e)
		{
			return defValue;
		}
	}

	public static int GetInt(EditText edit)
	{
		return GetInt(edit.getText().toString());
	}

	public static int GetInt(String value)
	{
		return GetInt(value, 0);
	}

	/**
	 * Tries an integer parse first. On NumberFormatException it parses the text as a double and
	 * truncates toward zero, so "12,7" becomes "12.7" and then 12, and "-3.9" gives -3. A value
	 * beyond int range such as "3000000000" fails the integer parse, and the cast clamps it to
	 * 2147483647.
	 */
	public static int GetInt(String value, int defaultValue)
	{
		if (sStrings.isEmpty(value))
			return defaultValue;
		try
		{
			return Integer.parseInt(formatStringNumber(value));
		}
		catch (NumberFormatException e)
		{
			double t;
			try
			{
				t = Double.parseDouble(formatStringNumber(value));
			} catch (Exception x)
			{
				return defaultValue;
			}
			return (int) t;
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static Integer GetInteger(EditText edit) {
		return GetInteger(edit.getText().toString());
	}

	/**
	 * There is no double fallback here: "12.5" gives null, while GetInt would give 12.
	 */
	public static Integer GetInteger(String str) {
		if (sStrings.isEmpty(str))
			return null;
		try
		{
			return Integer.valueOf(formatStringNumber(str));
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns null for an SQL NULL instead of the 0 getInt would give; the column must exist in
	 * the cursor.
	 */
	@SuppressWarnings("ALL")
	public static Integer GetInteger(Cursor cursor, String colName)
	{
		int iCol = cursor.getColumnIndex(colName);
		if (cursor.isNull(iCol))
			return null;
		return cursor.getInt(iCol);
	}

	/**
	 * Empty, fractional or unparsable text all give 0, since Long.valueOf accepts no decimal
	 * point.
	 */
	public static long GetLong(String str) {
		if (sStrings.isEmpty(str))
			return 0;
		try
		{
			return Long.valueOf(formatStringNumber(str));
		} catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Decides which of '.' and ',' is the decimal mark from how often and where each appears, and
	 * returns text with '.' as the decimal point and no grouping marks. Examples: "1,5" gives
	 * "1.5"; "1,234,567" and "1.234.567" give "1234567"; "1.234.567,89" and "1,234,567.89" both
	 * give "1234567.89".
	 */
	private static String formatStringNumber(String str) {
		char c;
		int countPoints = 0;
		int countComma = 0;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if (c == '.')
				countPoints++;
			else
				if (c == ',')
					countComma++;
		}
		// With no points, a single comma is read as the decimal mark and several commas as
		// grouping marks.
		if (countPoints == 0) {
			if (countComma == 1)
				return str.replace(",", ".");
			else
				if (countComma > 1)
					return str.replace(",", "");
		}
		else
			if (countComma == 0) {
				// Several points and no comma are grouping marks; a single point stays the decimal
				// mark, so "1.234" reads as 1.234.
				if (countPoints > 1)
					return str.replace(".", "");
			}
			else {
				// More points than commas means the points group digits and the comma is the
				// decimal mark.
				if (countPoints > countComma) {
					str = str.replace(".", "");
					str = str.replace(",", ".");
				}
				else
					if (countPoints == countComma) {
						// With one of each, whichever mark comes last is the decimal one, so
						// "1.234,56" and "1,234.56" both become "1234.56".
						if (str.lastIndexOf(",") > str.lastIndexOf("."))
							str = str.replace(".", "").replace(",", ".");
						else
							str = str.replace(",", "");
					}
					else
						str = str.replace(",", "");
			}
		return str;
	}

	/**
	 * Empty or null text gives null instead of an empty Uri.
	 */
	public static Uri getUri(String uri) {
		if (sStrings.isEmpty(uri))
			return null;
		else
			return Uri.parse(uri);
	}

	/**
	 * Divides as doubles and rounds to dec places: Divide(7, 2, 1) is 3.5, and Divide(7, 2) rounds
	 * half up to 4.
	 */
	public static double Divide(int i1, int i2, int dec) {
		return Round( (double) i1 / (double) i2, dec);
	}

	public static int Divide(int i1, int i2) {
		return (int) Divide(i1, i2, 0);
	}

	/**
	 * Scales by 10 to the power dec, rounds half up with Math.round, then scales back:
	 * Round(3.14159, 2) turns 314.159 into 314 and returns 3.14.
	 */
	public static double Round(double value, int dec) {
		double p = Math.pow(10, dec);
		return Math.round(value * p) / p;
	}

	public static int Round(float value) {
		return (int) Round(value, 0);
	}

	/**
	 * The float is widened to double before scaling so the product keeps double precision, then
	 * narrowed back.
	 */
	public static float Round(float value, int dec) {
		double p = Math.pow(10, dec);
		return (float) (Math.round((double) value * p) / p);
	}

	public static int Round(double value) {
		return (int) Round(value, 0);
	}

	/**
	 * Both confirmations show a warning dialog whose OK button runs onOkClickListener; Cancel only
	 * closes it.
	 */
	public static void DeletingRecord(final Context context, String title, DialogInterface.OnClickListener onOkClickListener) {
		askingWarningDialog(context, title, R.string.com_deleteRecord_2, onOkClickListener);
	}

	public static void DisablingRecord(final Context context, String title, DialogInterface.OnClickListener onOkClickListener) {
		askingWarningDialog(context, title, R.string.com_disableRecord, onOkClickListener);
	}

	public static void askingWarningDialog(Context context, String title, int messageResourceId,
			final DialogInterface.OnClickListener onOkClickListener) {
		askingWarningDialog(context, title, context.getString(messageResourceId), onOkClickListener);
	}

	public static void askingWarningDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOkClickListener) {
		askingWarningDialog(context, title, message, onOkClickListener, null);
	}

	/**
	 * A null listener still shows its button; pressing it just closes the dialog without a
	 * callback.
	 */
	public static void askingWarningDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnClickListener onCancelClickListener) {
		new AlertDialog.Builder(context).setTitle(title)
				.setIcon(GetIconWaning(context))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						onOkClickListener)
				.setNegativeButton(android.R.string.cancel,
						onCancelClickListener)
				.show();
	}

	/**
	 * Must come before show: it asks the dialog window to open the soft keyboard when the dialog
	 * appears. A dialog without a window is left unchanged.
	 */
	public static void showKeyboard(AlertDialog dialog)
	{
		Window w = dialog.getWindow();
		if (w != null)
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * The keyboard is requested only if the view actually takes focus.
	 */
	public static void showKeyboard(View v, Activity c)
	{
		if (v.requestFocus())
		{
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Uses the focused view's window token to close the keyboard and clears that view's focus
	 * first; with no focused view nothing happens.
	 */
	public static void hideKeyboard(Activity c)
	{
		View v = c.getCurrentFocus();
		if (v != null)
		{
			v.clearFocus();
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Keeps the keyboard closed when the activity window opens, even if a field takes focus.
	 */
	public static void hideKeyboardOnLoad(Activity c)
	{
		c.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public static float getScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getPadding(Context context, int padding) {
		return getPadding(getScale(context), padding);
	}

	/**
	 * Converts dp to px rounded to the nearest pixel: 6 dp at density 2.625 gives 15.75 + 0.5 =
	 * 16.25, truncated to 16. Adding 0.5 before truncating rounds correctly only for non-negative
	 * values.
	 */
	public static int getPadding(float scale, int padding) {
		return (int) ((padding * scale) + 0.5f);
	}

	public static int getPadding(Context context, float padding) {
		return getPadding(getScale(context), padding);
	}

	public static int getPadding(float scale, float padding) {
		return (int) ((padding * scale) + 0.5f);
	}

	/**
	 * Converts a day count to seconds: 7 gives 604800. The result is added to values taken from
	 * DateTime.Now, such as the FirstInstall time.
	 */
	public static long getTimeDays(int days) {
		return days * 86400L;
	}

	/**
	 * Both this and pxFromDp use the system display density, not the context's; the context
	 * argument is not read.
	 */
	public static float dpFromPx(final Context context, final float px) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	public static float pxFromDp(final Context context, final float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * densityDpi divided by 160 is the dp scale factor: at 480 dpi, 10 dp gives 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * From Honeycomb MR2 the configuration reports the width in dp directly; earlier versions
	 * divide pixels by density.
	 */
	public static int getScreenWidthDp(Context context) {
		if (Misc.sdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2)
			return context.getResources().getConfiguration().screenWidthDp;
		else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return (int) (dm.widthPixels / dm.density);
		}
	}

	public static int getScreenHeightDp(Context context) {
		if (Misc.sdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2)
			return context.getResources().getConfiguration().screenHeightDp;
		else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return (int) (dm.heightPixels / dm.density);
		}
	}

	/**
	 * Returns the search text only when the activity was opened by a search action, either
	 * ACTION_SEARCH or SEARCH_ACTION; otherwise null.
	 */
	public static String getQueryNow(Activity c) {
		Intent intent = c.getIntent();
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && (Intent.ACTION_SEARCH.equals(action) || SEARCH_ACTION.equals(action)))
				return intent.getStringExtra(SearchManager.QUERY);
		}
		return null;
	}

	/**
	 * Second search action that getQueryNow accepts alongside ACTION_SEARCH.
	 */
	public static final String SEARCH_ACTION = "com.google.android.gms.actions.SEARCH_ACTION";

	public static final String STATE_ARGUMENTS = "arguments";

	public static void openPreference(Activity activity)
	{
		openPreference(activity, (String) null);
	}

	public static void openPreference(Activity activity, String action)
	{
		openPreference(activity, getIntentPreference(activity, action));
	}

	/**
	 * The result comes back to the activity's onActivityResult under OPCOES_CONFIG.
	 */
	public static void openPreference(Activity activity, Intent intent)
	{
		activity.startActivityForResult(intent, OPCOES_CONFIG);
	}

	/**
	 * A non-null action is set on the intent, which lets callers pass a target to the preference
	 * screen, as AskToEnabledAutoBackup does with "PREFS_ONLINEBD".
	 */
	public static Intent getIntentPreference(Context context, String action)
	{
		Intent intent = new Intent(context, MainPreferencesBase.class);
		if (action != null)
			intent.setAction(action);
		return intent;
	}

	/**
	 * Preference fragments are used unless isLargeTablet reports a large screen.
	 */
	@TargetApi(11)
	public static boolean usePreferencesFragment(Context context)
	{
		return !isLargeTablet(context);
	}

	/**
	 * Takes the shorter screen side in inches (pixels divided by the physical dpi on each axis)
	 * and treats 4.5 inches or more as large; a 1080 px side at 432 dpi is 2.5 inches.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private static boolean isLargeTablet(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double screenInches = Math.min(dm.heightPixels / dm.ydpi, dm.widthPixels / dm.xdpi);
		return screenInches >= 4.5;
	}

	public static boolean ValidateRequired(EditText edit, Context context) {
		return ValidateRequired(edit, context, true);
	}

	/**
	 * An empty field gets the Required error and, when focus is true, also takes focus; a filled
	 * field has any earlier error cleared. Only emptiness is checked, so spaces count as content.
	 */
	public static boolean ValidateRequired(EditText edit, Context context, boolean focus) {
		if (edit.getText().length() == 0) {
			edit.setError(context.getString(R.string.com_Required));
			if (focus)
				edit.requestFocus();
			return false;
		}
		else {
			edit.setError(null);
			return true;
		}
	}

	/**
	 * Adds a lower bound after the required check. The text goes through GetInt, so unparsable
	 * text reads as 0 and fails any minValue above 0.
	 */
	public static boolean ValidateRequired(EditText edit, Context context, boolean focus, int minValue) {
		if (ValidateRequired(edit, context, focus)) {
			if (GetInt(edit) >= minValue) {
				edit.setError(null);
				return true;
			}
			else {
				edit.setError(context.getString(R.string.com_Invalid));
				if (focus)
					edit.requestFocus();
			}
		}
		return false;
	}

	/**
	 * Runs the required and minimum checks first, then rejects values above maxValue with the
	 * Invalid error.
	 */
	public static boolean ValidateRequired(EditText edit, Context context, boolean focus,
			int minValue, int maxValue) {
		if (ValidateRequired(edit, context, focus, minValue)) {
			if (GetInt(edit) <= maxValue) {
				edit.setError(null);
				return true;
			}
			else {
				edit.setError(context.getString(R.string.com_Invalid));
				if (focus)
					edit.requestFocus();
			}
		}
		return false;
	}

	/**
	 * The selected row id must be positive, so an adapter's placeholder row needs an id of 0 or
	 * less. The selected view is cast to TextView to carry the error, so the spinner's item layout
	 * must be a TextView.
	 */
	public static boolean ValidateRequired(Spinner spinner, Context context, boolean focus) {
		TextView txt = (TextView) spinner.getSelectedView();
		if (spinner.getSelectedItemId() <= 0) {
			txt.setError(context.getString(R.string.com_Required));
			if (focus)
				spinner.requestFocus();
			return false;
		}
		else {
			txt.setError(null);
			return true;
		}
	}

	/**
	 * For adapters whose first entry is a prompt: position 0 counts as no choice, whatever its id.
	 */
	public static boolean ValidateRequiredPosition0(Spinner spinner, Context context, boolean focus) {
		TextView txt = (TextView) spinner.getSelectedView();
		if (spinner.getSelectedItemPosition() == 0) {
			txt.setError(context.getString(R.string.com_Required));
			if (focus)
				spinner.requestFocus();
			return false;
		}
		else {
			txt.setError(null);
			return true;
		}
	}

	/**
	 * Passes when any button is checked. The error is shown on, and cleared from, the first button
	 * only, so at least one button must be passed.
	 */
	public static boolean ValidateRequired(Context context, boolean focus, RadioButton... rbs) {
		for (RadioButton itens : rbs) {
			if (itens.isChecked()) {
				rbs[0].setError(null);
				return true;
			}
		}
		rbs[0].setError(context.getString(R.string.com_Required));
		if (focus)
			rbs[0].requestFocus();
		return false;
	}

	/**
	 * Called with the typed name and the dialog view when a new group is confirmed in InputGroup.
	 */
	public interface CallbacksGroupsNew {
		long onNewGroup(String groupName, View v);
	}

	/**
	 * Adds edit, delete and cancel callbacks; InputGroup calls them only when the callbacks object
	 * implements this interface.
	 */
	public interface CallbacksGroupsManage extends CallbacksGroupsNew {
		boolean onEditGroup(long idGroup, String newGroupName, View v);
		boolean onDeleteGroup(long id);
		void onCancel();
	}

	public interface OnChangedListener {
		void OnChanged(View view);
	}

	/**
	 * Adds a handler for the search button in the group input layout; without this interface
	 * InputGroup hides that button.
	 */
	public interface CallbacksGroupsManageSearch extends CallbacksGroupsManage {
		void onSearchClick(long id);
	}

	/**
	 * Receives an input dialog's text together with the request code the caller passed in, so one
	 * listener can serve several dialogs.
	 */
	public interface CallbacksAlertDialog {
		void onOkClicked(int requestCode, String text);
	}

	public interface CallbacksAlertDialogFind extends CallbacksAlertDialog {
		boolean onFindClicked(int requestCode, EditTextAutoComplete edit);
	}

	/**
	 * Runs when a don't-ask-again dialog is confirmed, or at once without a dialog if the user
	 * already chose not to see it again.
	 */
	public interface DialogDontAskAgain {
		void onOkClicked();
	}

	/**
	 * Group filter for list queries. idGrupo holds either a real group id or one of three special
	 * values: ALL (-2), 0 for items without a group, or -3 for disabled items. loadSqlWhere and
	 * loadSelection must be used together, since the arguments one adds fill the placeholders the
	 * other writes.
	 */
	public static class GroupBase {

		/**
		 * Text shown in lists, returned by toString.
		 */
		private String contentList;
		/**
		 * Text for the action bar, returned by Caption.
		 */
		private String contentActionBar;
		public static final int ALL = -2;
		private boolean hasSeparator = false;
		public long idGrupo;
		public GroupBase(long idGroup)
		{
			this.idGrupo = idGroup;
		}

		public GroupBase(long idGroup, String content, String caption)
		{
			this.idGrupo = idGroup;
			this.contentList = content;
			this.contentActionBar = caption;
		}

		/**
		 * Uses group id 1 and the same text for both the list and the caption.
		 */
		public GroupBase(String content) {
			this((long) 1, content, content);
		}

		public GroupBase(long idGroups, String content) {
			this(idGroups, content, content);
		}

		public GroupBase(long idGroup, String content, boolean hasSeparator)
		{
			this(idGroup, content);
			this.hasSeparator = hasSeparator;
		}

		public GroupBase(long idGroup, String content, String caption, boolean hasSeparator)
		{
			this(idGroup, content, caption);
			this.hasSeparator = hasSeparator;
		}

		public boolean AllGroups() {
			return idGrupo == ALL;
		}

		@SuppressWarnings("BooleanMethodIsAlwaysInverted")
		public boolean WithoutGroup() {
			return (idGrupo == 0);
		}

		public boolean Disabled()
		{
			return (idGrupo == -3L);
		}

		@Override
		public String toString() {
			return contentList;
		}

		public String Caption() {
			return contentActionBar;
		}

		public void setCaption(String value)
		{
			this.contentActionBar = value;
		}

		public void setCaption(String valueNav, String valueList)
		{
			this.contentActionBar = valueNav;
			this.contentList = valueList;
		}

		public boolean HasSeparator()
		{
			return hasSeparator;
		}

		public void setSeparator(boolean value)
		{
			hasSeparator = value;
		}

		/**
		 * Adds the Disabled flag argument ("1" for the disabled filter, otherwise "0"), then the
		 * group id only when hasSelection is true. For id 5 the list gains "0" and "5"; for ALL it
		 * gains only "0".
		 */
		public void loadSelection(List<String> selectionArgs)
		{
			if (Disabled())
				selectionArgs.add(Misc.GetArg(true));
			else
				selectionArgs.add(Misc.GetArg(false));
			if (hasSelection())
				selectionArgs.add(String.valueOf(idGrupo));
		}

		/**
		 * Array form of loadSelection: writes at i and, when hasSelection is true, at i + 1, so
		 * the array needs getArgumentsCount free slots starting at i.
		 */
		public void loadSelection(String[] selectionArgs, int i)
		{
			if (Disabled())
				selectionArgs[i] = Misc.GetArg(true);
			else
				selectionArgs[i] = Misc.GetArg(false);
			if (hasSelection())
				selectionArgs[i + 1] = String.valueOf(idGrupo);
		}

		/**
		 * Matches the number of placeholders loadSqlWhere writes: 2 for a real group, 1 otherwise.
		 */
		public int getArgumentsCount()
		{
			if (hasSelection())
				return 2;
			else
				return 1;
		}

		/**
		 * True only for a real group id, the one case that needs an id argument.
		 */
		public boolean hasSelection()
		{
			return !WithoutGroup() && !AllGroups() && !Disabled();
		}

		public void loadSqlWhere(StringBuilder sql, String tableName)
		{
			loadSqlWhere(sql, tableName, "idGroup");
		}

		/**
		 * Always appends a Disabled=? test. Items without a group add an IS NULL test that takes
		 * no argument, and a real group adds =? for its id. The text starts with AND, so the
		 * builder must already hold a WHERE clause.
		 */
		public void loadSqlWhere(StringBuilder sql, String tableName, String nameIdGroup)
		{
			sql.append(" AND ");
			sql.append(tableName);
			sql.append(".").append("Disabled").append("=?");

			if (WithoutGroup())
				sql.append(" AND ").append(tableName).append(".").append(nameIdGroup)
						.append(" Is Null");
			else
			if (!AllGroups() && !Disabled())
				sql.append(" AND ").append(tableName).append(".").append(nameIdGroup).append("=?");
		}

		/**
		 * Compares ids only; captions and separator flags are ignored.
		 */
		public boolean equals(GroupBase other)
		{
			return idGrupo == other.idGrupo;
		}

		/**
		 * Special filters map to 0, so a spinner preselects no real group.
		 */
		public long getDefaultSpinnerId()
		{
			if (AllGroups() || WithoutGroup() || Disabled())
				return 0;
			else
				return idGrupo;
		}

	}

	/**
	 * Requests READ_CONTACTS with request code 24219 and starts the refresh only if the permission
	 * is already granted; otherwise the caller has to call again after the permission result.
	 */
	public static void UpdateThumbnails(Activity activity) {
		if (CheckPermission(activity, 24219, Manifest.permission.READ_CONTACTS)) {
			Message.ShowMessageShort(activity, R.string.com_Updating);
			(new updateThumbnailsTask(activity)).execute();
		}
	}

	/**
	 * Implemented by an activity that reacts to refreshed thumbnails; its return value, together
	 * with the activity state, decides whether the success toast shows.
	 */
	public interface RefreshThumbnailsCallbacks {
		boolean onRefreshThumbnails();
	}

	/**
	 * Runs the database thumbnail update off the main thread. The activity is held only weakly so
	 * it can be collected while the task runs, and both callbacks do nothing once it is gone.
	 */
	private static class updateThumbnailsTask extends AsyncTask<Void, Void, Boolean> {

		private final WeakReference<Activity> activityReference;

		public updateThumbnailsTask(Activity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			if (activityReference != null) {
				Activity c = activityReference.get();
				if (c != null) {
					// Gets a database adapter from the application object and closes it in
					// finally, whether the update succeeds or throws; after an exception the task
					// returns false.
					DbAdapterBase db = ((MyApplication) c.getApplicationContext()).getDbAdapter(c, false);
					try {
						return db.onUpdateThumbnails();
					} catch (Exception e) {
						Message.ShowError(e, c);
					}
					finally {
						db.close();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (activityReference != null) {
				Activity c = activityReference.get();
				if (c != null) {
					// Success is shown only for a true result, and then only when the activity's
					// refresh callback returns true or the activity is not yet destroyed.
					if (Boolean.TRUE.equals(success) && ((c instanceof RefreshThumbnailsCallbacks
							&& ((RefreshThumbnailsCallbacks) c).onRefreshThumbnails())
							|| !c.isDestroyed()))
						Message.ShowMessageShort(c, R.string.com_Success);
				}
			}
		}
	}

	/**
	 * Compares a field with the value saved in state under key; a missing key counts as an empty
	 * string, so an empty field is unchanged.
	 */
	public static boolean HasChanged(EditText txt, String key, Bundle state)
	{
		return HasChanged(txt.getText().toString(), key, state);
	}

	public static boolean HasChanged(EditTextAutoComplete txt, String key, Bundle state)
	{
		return HasChanged(txt.getText().toString(), key, state);
	}

	public static boolean HasChanged(String value, String key, Bundle state)
	{
		return !sStrings.equals(value, sStrings.getStringNotNull(state.getString(key)));
	}

	/**
	 * A missing key reads as 0, so a field holding 0 or unparsable text counts as unchanged.
	 */
	public static boolean HasChangedInt(EditText txt, String key, Bundle state)
	{
		return GetInt(txt) != state.getInt(key);
	}

	public static boolean HasChanged(EditTextDate txt, Bundle state)
	{
		return HasChanged(txt, "", state);
	}

	/**
	 * Delegates to the DateTime.Data overload, which rebuilds the saved date from state using
	 * prefixoKey.
	 */
	public static boolean HasChanged(EditTextDate txt, String prefixoKey, Bundle state)
	{
		return HasChanged(txt.GetDate(), prefixoKey, state);
	}

	public static boolean HasChanged(EditTextHour txt, String key, Bundle state)
	{
		return HasChanged(sStrings.getStringNotNull(txt.getHour()), key, state);
	}

	public static boolean HasChanged(DateTime.Data value, String key, Bundle state)
	{
		return !value.equal(new DateTime.Data(state, key));
	}

	/**
	 * The saved value is the 1 or 0 that GetInt(boolean) writes; a missing key reads as 0, meaning
	 * unchecked.
	 */
	public static boolean HasChanged(CheckBox chk, String key, Bundle state)
	{
		return chk.isChecked() != GetBoolean(state.getInt(key));
	}

	/**
	 * A spinner with no selection and no saved key counts as unchanged; otherwise the selected id
	 * is compared with the saved long, which is 0 when the key is absent.
	 */
	public static boolean HasChanged(Spinner cb, String key, Bundle state)
	{
		if (cb.getSelectedItemPosition() == -1 && !state.containsKey(key))
			return false;
		else
			return (cb.getSelectedItemId() != state.getLong(key));
	}

	/**
	 * Posts a summary notification on the document channel from IOFiles and returns the message
	 * unchanged. getIdNotification(0, requestCode) evaluates to requestCode, which becomes the
	 * notification id. A null builder posts nothing.
	 */
	public static String getGroupBase(Context context, String message, int titleResourceId,
									  int notificationId, int requestCode)
	{
		MyNotification.Builder notification = MyNotification
				.getNotificationSummary(context, titleResourceId, notificationId, message,
						IOFiles.getNotificationChannelDocument(context));
		if (notification != null)
			notification.notify(context, getIdNotification(0, requestCode));
		return message;
	}

	/**
	 * List entry for getListAdapter: id is a string resource used as the title when title is null,
	 * and content is the second line and the toString value.
	 */
	public static class ListOptions
	{
		int id;
		String title;
		String content;

		public ListOptions(int id, String content)
		{
			this.id = id;
			this.title = null;
			this.content = content;
		}

		public ListOptions(int id, String title, String content)
		{
			this.id = id;
			this.title = title;
			this.content = content;
		}

		public int getId()
		{
			return this.id;
		}

		public String getTitle()
		{
			return this.title;
		}

		@Override
		public String toString()
		{
			return content;
		}
	}

	public static final String KEY_CAPTURE = "CAPTURE";
	public static final String KEY_IdParent = "IdParent";
	private class D {
	}

	/**
	 * Asks PackageManager whether this package currently holds the permission; unlike
	 * CheckPermission it never requests anything.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName())
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The public overloads differ only in who issues the request, which decides whose
	 * onRequestPermissionsResult receives the answer.
	 */
	public static boolean CheckPermission(Activity c, int requestCode, String... permissions) {
		return CheckPermission(c, null, null, requestCode, permissions);
	}

	public static boolean CheckPermission(Activity c, @Nullable PreferenceFragment f, int requestCode, String... permissions) {
		return CheckPermission(c, f, null, requestCode, permissions);
	}

	public static boolean CheckPermission(Activity c, @Nullable Fragment f, int requestCode, String... permissions) {
		return CheckPermission(c, null, f, requestCode, permissions);
	}

	/**
	 * Request code meaning check only: CheckPermission returns false for missing permissions
	 * without prompting.
	 */
	public static final int PERMISSION_NOT_REQUEST = -1;
	public static final int PERMISSION_OPENRECORDS = 8501;
	/**
	 * ValidarPermissionResult shows no denied message for this request code.
	 */
	public static final int PERMISSION_OPENRECORDS_NOTIFICATIONS = 8502;
	public static final int PERMISSION_NOTIFICATIONS = 1928;
	public static boolean CheckPermissionNotification(Activity c)
	{
		return CheckPermissionNotification(c, PERMISSION_NOTIFICATIONS);
	}

	/**
	 * Below API 33 notifications need no runtime permission, so true is returned without checking.
	 */
	public static boolean CheckPermissionNotification(Activity c, int requestId)
	{
		if (IsPermissionNotificationEnabled())
			return CheckPermission(c, requestId, Manifest.permission.POST_NOTIFICATIONS);
		else
			return true;
	}

	public static boolean hasPermissionNotification(Context context) {
		if (!IsPermissionNotificationEnabled())
			return true;
		else
			return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
	}

	public static boolean IsPermissionNotificationEnabled()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	/**
	 * API 33 and later request READ_MEDIA_IMAGES; earlier versions request READ_EXTERNAL_STORAGE.
	 */
	public static boolean CheckPermissionReadStorage(Activity c, int requestId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return CheckPermission(c, requestId, Manifest.permission.READ_MEDIA_IMAGES);
		else
			return CheckPermission(c, requestId, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static boolean hasPermissionReadStorage(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
		else
			return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static boolean xCheckPermissionWriteStorage(Activity c, int requestId) {
		if (IsPermissionWriteStorageEnabled())
			return CheckPermission(c, requestId, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else
			return true;
	}

	public static boolean hasPermissionWriteStorage(Context context) {
		if (IsPermissionWriteStorageEnabled())
			return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else
			return true;
	}

	/**
	 * Write storage is checked only below API 30; from there on, the write checks always pass.
	 */
	public static boolean IsPermissionWriteStorageEnabled()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
	}

	/**
	 * Returns true when every permission is granted, and always below API 23. Otherwise only the
	 * missing permissions are requested, preceded by a toast when the system says any of them
	 * needs a rationale, and false is returned so the caller waits for the result callback. The
	 * request goes through the PreferenceFragment if one is given, else the Fragment, else the
	 * activity.
	 */
	private static boolean CheckPermission(Activity c, @Nullable PreferenceFragment f,
	                                       @Nullable Fragment v, int requestCode, String... permissions) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			List<String> permissionsToCheck = new ArrayList<>();
			for (final String p : permissions) {
				if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
					permissionsToCheck.add(p);

			}

			if (!permissionsToCheck.isEmpty()) {

				// PERMISSION_NOT_REQUEST skips the prompt but still reports false.
				if (requestCode != Misc.PERMISSION_NOT_REQUEST) {
					boolean shouldShowMessage = false;
					for (String p : permissionsToCheck)
						if (c.shouldShowRequestPermissionRationale(p))
							shouldShowMessage = true;
					if (shouldShowMessage)
						Message.ShowMessageShort(c, R.string.com_PermissionNeeded);

					String[] v1 = permissionsToCheck.toArray(new String[0]);
					if (f != null)
						f.requestPermissions(v1, requestCode);
					else
						if (v != null)
							v.requestPermissions(v1, requestCode);
						else
							c.requestPermissions(v1, requestCode);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads only grantResults[0]. An empty array, which the platform delivers when the request was
	 * interrupted, returns false without a message.
	 */
	public static boolean ValidarPermissionResult(Activity c, int requestCode, int[] grantResults) {
		if (grantResults.length == 0)
			return false;
		else
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				if (requestCode != Misc.PERMISSION_OPENRECORDS_NOTIFICATIONS)
					Message.ShowMessageShort(c, R.string.com_PermissionDenied_2);
				return false;
			}
			else
				return true;
	}

	/**
	 * Hides and clears the view for an empty date; otherwise shows the date formatted with the
	 * prefix resource. The return value tells the caller whether anything is visible.
	 */
	public static boolean setTextView(TextView t, DateTime.Data value, Context c, int resourceIdPrefix)
	{
		if (value.IsEmpty())
		{
			t.setVisibility(View.GONE);
			t.setText("");
			return false;
		}
		else
		{
			t.setVisibility(View.VISIBLE);
			t.setText(value.toString(c, resourceIdPrefix));
			return true;
		}
	}

	/**
	 * Same contract as the date overload, with the prefix resource joined to the text by
	 * sStrings.getSepString.
	 */
	public static boolean setTextView(TextView t, String value, Context c, int resourceIdPrefix)
	{
		if (sStrings.isEmpty(value))
		{
			t.setVisibility(View.GONE);
			t.setText("");
			return false;
		}
		else
		{
			t.setVisibility(View.VISIBLE);
			t.setText(sStrings.getSepString(c, resourceIdPrefix, value));
			return true;
		}
	}

	public static boolean setTextView(TextView t, String value)
	{
		if (sStrings.isEmpty(value))
		{
			t.setVisibility(View.GONE);
			t.setText("");
			return false;
		}
		else
		{
			t.setVisibility(View.VISIBLE);
			t.setText(value);
			return true;
		}
	}

	/**
	 * Changes only visibility: resource 0 hides the view and any other value shows it; the text is
	 * left as it is.
	 */
	public static boolean setTextView(TextView t, int resourceId)
	{
		if (resourceId == 0)
		{
			t.setVisibility(View.GONE);
			return false;
		}
		else
		{
			t.setVisibility(View.VISIBLE);
			return true;
		}
	}

	/**
	 * Visibility depends on resourceId alone, and value is written only when the view is shown.
	 */
	public static boolean setTextView(TextView t, int resourceId, String value)
	{
		if (resourceId == 0)
		{
			t.setVisibility(View.GONE);
			return false;
		}
		else
		{
			t.setVisibility(View.VISIBLE);
			t.setText(value);
			return true;
		}
	}

	public static String GetFullName(Context context, EditText txtFirstName, EditText txtLastName) {
		return GetFullName(context, txtFirstName.getText().toString(), txtLastName.getText().toString());
	}

	public static String GetFullName(Context context, Bundle data) {
		return GetFullName(context, data.getString("FirstName"), data.getString("MiddleName"),
				data.getString("LastName"));
	}

	public static String GetFullName(Context context, String firstName, String lastName) {
		return GetFullName(context, firstName, null, lastName);
	}

	public static String GetFullName(Context context, EditText txtFirstName, EditText txtMiddleName,
			EditText txtLastName) {
		return GetFullName(context, txtFirstName.getText().toString(), txtMiddleName.getText()
				.toString(), txtLastName.getText().toString());
	}

	/**
	 * Joins the non-empty parts with single spaces in the order DbAdapterBase.useLastNameFirst
	 * picks, then trims the leading space left when the first part is missing. First "First", no
	 * middle name and last "Last" give "First Last" or "Last First".
	 */
	public static String GetFullName(Context c, String firstName, String middleName,
			String lastName) {
		StringBuilder strPerson = new StringBuilder();
		if (DbAdapterBase.useLastNameFirst(c))
		{
			if (!sStrings.isEmpty(lastName))
				strPerson.append(lastName);
			if (!sStrings.isEmpty(middleName))
				strPerson.append(" ").append(middleName);
			if (!sStrings.isEmpty(firstName))
				strPerson.append(" ").append(firstName);
		}
		else
		{
			if (!sStrings.isEmpty(firstName))
				strPerson.append(firstName);
			if (!sStrings.isEmpty(middleName))
				strPerson.append(" ").append(middleName);
			if (!sStrings.isEmpty(lastName))
				strPerson.append(" ").append(lastName);
		}
		return strPerson.toString().trim();
	}

	public static void OpenListGroups(Cursor c, int titleId, Activity activity, CallbacksGroupsNew callbacks)
	{
		OpenListGroups(c, activity.getString(titleId), activity, callbacks);
	}

	public static void OpenListGroups(Cursor c, int titleId, int titleIdNew, Activity activity, CallbacksGroupsNew callbacks)
	{
		OpenListGroups(c, activity.getString(titleId), titleIdNew, activity, callbacks);
	}

	public static void OpenListGroups(Cursor c, CharSequence title, Activity mActivity,
									  CallbacksGroupsNew callbacks)
	{
		OpenListGroups(c, title, R.string.com_group_newEntry, mActivity, callbacks);
	}

	/**
	 * Lists the cursor rows by their Name column. A tap moves the cursor to that row and opens
	 * InputGroup on its Name and _id; the neutral button opens InputGroup to create a group. The
	 * cursor must stay open while the dialog is up, and a null cursor shows nothing.
	 */
	public static void OpenListGroups(final Cursor c, final CharSequence title,
			final int titleNew, final Activity mActivity, final CallbacksGroupsNew callbacks) {
		if (c != null) {
			try {
				SimpleCursorAdapter adapter = Misc.GetAdapterDialog(mActivity, c);
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title)
						.setIcon(Misc.GetIconInfo(mActivity))
						.setAdapter(adapter, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								c.moveToPosition(which);
								final String Nome = c.getString(c.getColumnIndex("Name"));
								final long id = c.getLong(c.getColumnIndex("_id"));
								Misc.InputGroup(Nome, id, mActivity, title.toString(), callbacks);
							}

						}).setNegativeButton(R.string.com_menu_close_2, null)
						.setNeutralButton(titleNew, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								Misc.InputGroup("", -2L, mActivity,
										mActivity.getString(titleNew), callbacks);
							}

						});
				builder.show();
			} catch (Exception e) {
				Message.ShowError(e, mActivity);
			}
		}
	}

	@SuppressWarnings("unused")
	public static void InputNewGroup(Activity c) {
		InputNewGroup(c, R.string.com_Group_new);
	}

	/**
	 * The activity itself is cast to CallbacksGroupsNew, so it must implement that interface.
	 */
	public static void InputNewGroup(Activity c, int resourceId) {
		InputGroup("", -2L, c, c.getString(resourceId),
				(CallbacksGroupsNew) c);
	}

	public static void InputNewGroup(Activity c, CallbacksGroupsNew callbacks) {
		InputNewGroup(c, R.string.com_Group_new, callbacks);
	}

	@SuppressWarnings("unused")
	public static void InputNewGroup(Activity c, int resourceId, CallbacksGroupsNew callbacks) {
		InputGroup("", -2L, c, c.getString(resourceId), callbacks);
	}

	public static void InputGroup(String Nome, long id, Activity mActivity, String title,
			CallbacksGroupsNew callbacks) {
		InputGroup(Nome, id, mActivity, title, inflate(mActivity, R.layout.com_input_group),
				callbacks);
	}

	/**
	 * Picks the title with the same id test InputGroup uses to tell a new group from an existing
	 * one.
	 */
	public static void InputGroup(String Nome, long id, Activity activity, int titleId,
			int titleNewId, View viewInput, CallbacksGroupsNew callbacks) {
		InputGroup(Nome, id, activity,
				activity.getString(id == -2L ? titleNewId : titleId),
				viewInput, callbacks);

	}

	/**
	 * Edits a group name in a non-cancelable dialog built on viewInput, which must contain
	 * txtInput and BtnProc; lblInput is optional. OK creates or renames through the callbacks,
	 * then asks the activity to refresh its groups whatever the callback returned. Existing groups
	 * also get a delete button that asks for confirmation first.
	 */
	public static void InputGroup(final String Nome, final long id, final Activity mActivity,
			String title, final View viewInput, final CallbacksGroupsNew callbacks) {
		// -2 identifies a new group
		final boolean IsNew = (id == -2L);
		final TextView txtInput = viewInput.findViewById(R.id.txtInput);
		TextView lblInput = viewInput.findViewById(R.id.lblInput);
		if (lblInput != null)
			lblInput.setText(mActivity.getString(R.string.com_name_2).concat(":"));
		txtInput.setText(Nome);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title)
				.setView(viewInput).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String Nome = txtInput.getText().toString();
						if (IsNew) {
							callbacks.onNewGroup(Nome, viewInput);
						}
						else {
							if (callbacks instanceof CallbacksGroupsManage)
								((CallbacksGroupsManage) callbacks).onEditGroup(id, Nome, viewInput);
						}
						Misc.onGroupsRefresh(mActivity);
					}

				}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (callbacks instanceof CallbacksGroupsManage)
							((CallbacksGroupsManage) callbacks).onCancel();
					}

				});

		if (!IsNew) {
			builder.setNeutralButton(
					mActivity.getResources().getString(R.string.com_menu_delete, ""),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							new AlertDialog.Builder(mActivity).setTitle(Nome)
									.setIcon(Misc.GetIconWaning(mActivity))
									.setMessage(R.string.com_deleteRecord_2)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
											// The refresh happens only when the delete callback
											// reports success. This path casts callbacks to
											// CallbacksGroupsManage, so callers editing existing
											// groups need to pass that interface.
											if (((CallbacksGroupsManage) callbacks).onDeleteGroup(id))
												Misc.onGroupsRefresh(mActivity);
										}

									}).setNegativeButton(android.R.string.cancel,
											new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
											if (callbacks instanceof CallbacksGroupsManage)
												((CallbacksGroupsManage) callbacks).onCancel();
										}

									}).show();
						}

					});
		}
		// The dialog is created before it is shown so showKeyboard can set the window's input mode
		// first; only new groups open the keyboard.
		AlertDialog dialog = builder.create();
		if (IsNew) {
			showKeyboard(dialog);
			txtInput.requestFocus();
		}
		dialog.show();

		// The search button is wired only for CallbacksGroupsManageSearch. For an existing group
		// the dialog is cancelled after the search call; for a new group it stays open.
		ImageButton button = viewInput.findViewById(R.id.BtnProc);
		if (callbacks instanceof CallbacksGroupsManageSearch) {
			final AlertDialog fDialog = dialog;
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((CallbacksGroupsManageSearch) callbacks).onSearchClick(id);
					if (!IsNew && fDialog != null)
						fDialog.cancel();
				}
			});
		}
		else
			button.setVisibility(View.GONE);
	}

	/**
	 * Lets the host activity reload its group list; activities that do not implement
	 * CallbacksGroupsRefresh are ignored.
	 */
	public static void onGroupsRefresh(Activity activity) {
		if (activity instanceof CallbacksGroupsRefresh)
			((CallbacksGroupsRefresh) activity).onRefreshGroup();
	}

	public interface CallbacksGroupsRefresh {
		void onRefreshGroup();
	}

	/**
	 * Opens a text dialog with an email field under request code 30005 plus requestCodePlus, and
	 * returns the field so the caller keeps a reference to it.
	 */
	public static EditTextAutoComplete PickContactEmail(String value, int titleId, int messageId,
			Activity activity, int requestCodePlus, CallbacksAlertDialog callbacks)
	{
		EditTextEmails txt = new EditTextEmails(activity, null);
		txt.requestCodePlus = requestCodePlus;
		InputDialog(getInputLayout(txt, activity), txt.getTextView(), value,
				activity.getString(titleId), activity.getString(messageId), activity,
				30005 + requestCodePlus, callbacks);
		return txt;
	}

	public static EditTextAutoComplete PickContactEmail(String value, int titleId,
			int messageId, Activity activity, CallbacksAlertDialog callbacks)
	{
		return PickContactEmail(value, titleId, messageId, activity, 0, callbacks);
	}

	public static EditTextAutoComplete PickContactPhone(String value, int titleId, int messageId,
			Activity activity, int requestCodePlus, CallbacksAlertDialog callbacks)
	{
		EditTextPhone edit = new EditTextPhone(activity, null);
		edit.requestCodePlus = requestCodePlus;
		InputDialog(getInputLayout(edit, activity), edit.getTextView(), value,
				activity.getString(titleId), activity.getString(messageId), activity,
				30005 + requestCodePlus, callbacks);
		return edit;
	}

	public static EditTextAutoComplete PickContactPhone(String value, int titleId, int messageId,
			Activity activity, CallbacksAlertDialog callbacks)
	{
		return PickContactPhone(value, titleId, messageId, activity, 0, callbacks);
	}

	/**
	 * Returns the first email of the picked contact URI, or "" when no row matches or
	 * READ_CONTACTS is missing; in the missing case a request with code 30003 is started. Errors
	 * are shown, not thrown, and the cursor is closed in finally.
	 */
	public static String xGetEmailFromIntent(Activity activity, Uri contactUri)
	{
		String email = "";
		if (CheckPermission(activity, 30003, Manifest.permission.READ_CONTACTS)) {
			Cursor cursor = null;
			try {
				cursor = activity.getContentResolver().query(
						contactUri,
						new String[] { ContactsContract.CommonDataKinds.Email.DATA },
						null,
						null,
						null);
				if(cursor.moveToFirst()) {
					email = cursor.getString(0);
				}
			}
			catch (Exception e) {
				Message.ShowError(e, activity);
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return email;
	}

	/**
	 * Phone counterpart of xGetEmailFromIntent: reads the number column and asks for READ_CONTACTS
	 * with request code 30005.
	 */
	public static String xGetPhoneFromIntent(Activity activity, Uri contactUri)
	{
		String result = "";
		if (CheckPermission(activity, 30005, Manifest.permission.READ_CONTACTS)) {
			Cursor cursor = null;
			try {
				cursor = activity.getContentResolver().query(
						contactUri,
						new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
						null,
						null,
						null);
				if(cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
			}
			catch (Exception e) {
				Message.ShowError(e, activity);
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	public static void InputString(String oldValue, int titleId, int messageId, Context context,
			int requestCode, CallbacksAlertDialog callbacks) {
		InputString(oldValue, context.getString(titleId), context.getString(messageId), context,
				requestCode, callbacks);
	}

	public static void InputString(String oldValue, String title, String message, Context context,
			int requestCode, CallbacksAlertDialog callbacks) {
		InputString(null, oldValue, title, message, context, requestCode, callbacks);
	}

	public static void InputString(Drawable icon, String oldValue, String title, String message,
			Context context, int requestCode, CallbacksAlertDialog callbacks)
	{
		// The default input is single-line text that capitalizes sentences.
		InputString(icon, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, oldValue,
				title, message, context, requestCode, callbacks);
	}

	public static void InputStringMultiLine(String oldValue, int titleId, int messageId,
	                                        Context context, int requestCode, CallbacksAlertDialog callbacks) {

		InputStringMultiLine(oldValue, context.getString(titleId), context.getString(messageId),
				context, requestCode, callbacks);
	}

	public static void InputStringMultiLine(String oldValue, String title, String message,
	                                        Context context, int requestCode, CallbacksAlertDialog callbacks) {

		InputString(getInputTypeMultiLine(), oldValue, title, message, context, requestCode, callbacks);
	}

	/**
	 * Multi-line text flagged as a long message; InputStringMultiLine uses it.
	 */
	public static int getInputTypeMultiLine() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
				InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
	}

	public static void InputString(int inputType, String oldValue, int titleId, int messageId,
			Context context, int requestCode, CallbacksAlertDialog callbacks) {
		InputString(inputType, oldValue, context.getString(titleId), context.getString(messageId), context,
				requestCode, callbacks);
	}

	public static void InputDecimal(String oldValue, String title, String message, Context context,
			int requestCode, CallbacksAlertDialog callbacks) {
		// Numeric keyboard that allows decimals; the value still comes back as text, for GetDouble
		// or GetFloat to parse.
		InputString(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, oldValue,
				title, message, context, requestCode, callbacks);
	}

	public static void InputInt(int value, int minValue, int maxValue, String title, String message,
								Context context, int requestCode, CallbacksAlertDialog callbacks)
	{
		InputNumberPicker(value, minValue, maxValue, title, message, context, requestCode, callbacks);
	}

	/**
	 * Shows a NumberPicker limited to minValue through maxValue and returns the picked value as a
	 * decimal string through onOkClicked, for example "12". The value is set after the bounds so
	 * the picker can keep it in range.
	 */
	private static void InputNumberPicker(int value, int minValue, int maxValue, String title, String message,
								  Context context, int requestCode, CallbacksAlertDialog callbacks)
	{
		final NumberPicker nPicker = new NumberPicker(context);
		nPicker.setMinValue(minValue);
		nPicker.setMaxValue(maxValue);
		nPicker.setValue(value);

		View viewInput = getInputLayout(nPicker, context);
		TextView lblInput = viewInput.findViewById(R.id.lblInput);
		lblInput.setText(sStrings.getSepString(context, message));

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(viewInput)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						int newValue = nPicker.getValue();
						callbacks.onOkClicked(requestCode, String.valueOf(newValue));
					}
				}).setNegativeButton(android.R.string.cancel, null);

		builder.show();
	}

	public static void InputString(int inputType, String oldValue, String title, String message,
			Context context, int requestCode, CallbacksAlertDialog callbacks) {
		InputString(null, inputType, oldValue, title, message, context, requestCode, callbacks);
	}

	/**
	 * Builds a plain EditText with the given input type, wraps it with getInputLayout and hands
	 * both to InputDialog.
	 */
	public static void InputString(Drawable icon, int inputType, String oldValue, String title,
			String message, Context context, int requestCode, CallbacksAlertDialog callbacks) {
		final EditText txtInput = new EditText(context);
		txtInput.setInputType(inputType);
		InputDialog(icon, getInputLayout(txtInput, context), txtInput, oldValue, title, message,
				context, requestCode, callbacks);
	}

	/**
	 * Inflates through a context wrapped in DialogLayoutTheme so the views pick up dialog styling;
	 * the returned view has no parent.
	 */
	public static View inflate(Context c, int resourceId) {
		return getLayoutInflaterDialog(c).inflate(resourceId, null);
	}

	private static LayoutInflater getLayoutInflaterDialog(Context c)
	{
		return LayoutInflater.from(new ContextThemeWrapper(c, R.style.DialogLayoutTheme));
	}

	/**
	 * Wraps viewInput at full width in the com_dialog_view layout, which provides the lblInput
	 * label that InputDialog and InputNumberPicker fill with the message.
	 */
	public static View getInputLayout(View viewInput, Context context) {
		LinearLayout layoutInput = (LinearLayout) inflate(context, R.layout.com_dialog_view);
		LinearLayout.LayoutParams viewInputLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutInput.addView(viewInput, viewInputLayoutParams);
		return layoutInput;
	}

	private static void InputDialog(View viewInput, final EditText txtInput, String oldValue,
			int titleId, int messageId, Context activity, int requestCode,
			CallbacksAlertDialog callbacks) {
		InputDialog(viewInput, txtInput, oldValue, activity.getString(titleId),
				activity.getString(messageId), activity, requestCode, callbacks);
	}

	public static void InputDialog(View viewInput, final EditText txtInput, String oldValue,
			String title, String message, Context activity, int requestCode,
			CallbacksAlertDialog callbacks) {
		InputDialog(null, viewInput, txtInput, oldValue, title, message, activity, requestCode, callbacks);
	}

	/**
	 * Shows a non-cancelable input dialog: OK passes the field's text and requestCode to
	 * callbacks, and Cancel does nothing. The message goes into lblInput when the layout has one.
	 */
	public static void InputDialog(Drawable icon, View viewInput, final EditText txtInput,
			String oldValue, String title, String message, Context activity, int requestCode,
			final CallbacksAlertDialog callbacks)
	{
		TextView lblInput = viewInput.findViewById(R.id.lblInput);
		if (lblInput != null)
			lblInput.setText(sStrings.getSepString(activity, message));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(viewInput)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						String newValue = txtInput.getText().toString();
						callbacks.onOkClicked(requestCode, newValue);
					}
				}).setNegativeButton(android.R.string.cancel, null);
		if (icon != null)
			builder.setIcon(icon);

		// The dialog is shown before the old value is written, because setDialogEditText writes
		// only into a field that is already on screen.
		showDialog(builder, txtInput);

		setDialogEditText(txtInput, oldValue);
	}

	/**
	 * When the field is empty at this point, the keyboard is set to open and the field takes
	 * focus.
	 */
	public static void showDialog(@NonNull AlertDialog.Builder builder, EditText txtInput) {
		AlertDialog dialog = builder.create();
		if (sStrings.isEmpty(txtInput)) {
			showKeyboard(dialog);
			txtInput.requestFocus();
		}
		dialog.show();
	}

	@SuppressWarnings("UnusedReturnValue")
	public static boolean setDialogEditText(@Nullable EditText edit, String text) {
		if (edit != null && edit.isShown()) {
			edit.setText(text);
			if (edit instanceof AutoCompleteTextView)
				((AutoCompleteTextView) edit).dismissDropDown();
			return true;
		}
		return false;
	}

	public static boolean setDialogEditText(@Nullable EditTextAutoComplete edit, String text)
	{
			if (edit != null && edit.isShown())
			{
				edit.setText(text);
				edit.dismissDropDown();
				return true;
			}
			return false;
	}

	public static boolean ShowDialogDontAskAgain(Context context, int resourceTitle,
			int resourceMessage, String keyPrefsDontAskAgain)
	{
		return ShowDialogDontAskAgain(context, resourceTitle,
				context.getString(resourceMessage), keyPrefsDontAskAgain);
	}

	public static boolean ShowDialogDontAskAgain(Context context, int resourceTitle,
			String message, String keyPrefsDontAskAgain)
	{
		return ShowDialogDontAskAgain(context, resourceTitle, message, keyPrefsDontAskAgain, (DialogDontAskAgain) null);
	}

	/**
	 * If the user already chose not to see this message, no dialog appears, but onOkClickListener
	 * still runs at once and false is returned. Otherwise the listener is wrapped for the OK
	 * button and true means the dialog was shown.
	 */
	public static boolean ShowDialogDontAskAgain(Context context, int resourceTitle,
			String message, String keyPrefsDontAskAgain, final DialogDontAskAgain onOkClickListener)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		DialogInterface.OnClickListener onClickListener = null;
		if (settings.getBoolean(keyPrefsDontAskAgain, false))
		{
			if (onOkClickListener != null)
				onOkClickListener.onOkClicked();
			return false;
		}
		else
		{
			if (onOkClickListener != null)
			{
				onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onOkClickListener.onOkClicked();
					}
				};
			}
			return ShowDialogDontAskAgain(context, resourceTitle, message, settings,
					keyPrefsDontAskAgain, onClickListener);
		}
	}

	public static boolean ShowDialogDontAskAgain(Context context, int resourceTitle, String message,
			SharedPreferences settings, String keySetting) {
		return ShowDialogDontAskAgain(context, resourceTitle, message, settings, keySetting, null);
	}

	public static boolean ShowDialogDontAskAgain(Context context, int resourceTitle, String message,
			SharedPreferences settings, String keySetting, DialogInterface.OnClickListener onOkClickListener)
	{
		return ShowDialogDontAskAgain(context, GetIconInfo(context), resourceTitle, message,
				settings, keySetting, onOkClickListener);
	}

	/**
	 * Unlike the DialogDontAskAgain overload, this one returns false without calling
	 * onOkClickListener when the message is suppressed.
	 */
	@SuppressWarnings("unused")
	public static boolean ShowDialogDontAskAgain(Context context, Drawable icon, int resourceTitle,
												 String message, String keyPrefsDontAskAgain,
												 DialogInterface.OnClickListener onOkClickListener)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings.getBoolean(keyPrefsDontAskAgain, false))
			return false;
		else
			return ShowDialogDontAskAgain(context, icon, resourceTitle, message,
					settings, keyPrefsDontAskAgain, onOkClickListener);
	}

	/**
	 * Builds and shows the dialog and always returns true; the Cancel button is added only when
	 * there is an OK listener to skip.
	 */
	public static boolean ShowDialogDontAskAgain(Context context, Drawable icon, int resourceTitle,
												 String message, SharedPreferences settings,
												 String keySetting, DialogInterface.OnClickListener onOkClickListener)
	{
		View viewDontShowAgain = getViewDontShowAgain(context, message, settings, keySetting);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(resourceTitle)
				.setIcon(icon)
				.setView(viewDontShowAgain)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, onOkClickListener);
		if (onOkClickListener != null)
			builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
		return true;
	}

	/**
	 * The checkbox writes keySetting as soon as it is toggled, so the choice is kept whichever
	 * button later closes the dialog.
	 */
	public static View getViewDontShowAgain(Context context, String message, SharedPreferences settings,
											final String keySetting)
	{
		View view = Misc.inflate(context, R.layout.com_dialog_dontshowagain);
		AppCompatCheckBox checkBox = view.findViewById(android.R.id.checkbox);
		checkBox.setText(R.string.com_dont_show_again_2);
		TextView textView = view.findViewById(android.R.id.text1);
		textView.setText(message);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.edit().putBoolean(keySetting, isChecked).apply();
			}
		});
		return view;
	}

	/**
	 * For a single-choice AlertDialog: returns the checked row's position, or
	 * ListView.INVALID_POSITION when none is checked. The dialog must be an AlertDialog.
	 */
	public static int getPosition(DialogInterface dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		final ListView lv = alertDialog.getListView();
		return lv.getCheckedItemPosition();
	}

	public static Object getItem(DialogInterface dialog, int position) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		final ListView lv = alertDialog.getListView();
        return lv.getItemAtPosition(position);
	}

	public static int getResourceIdAttributeAccent(Context context) {
		return getResourceIdAttribute(context, R.attr.colorAccent);
	}

	/**
	 * Returns the resource id behind a theme attribute; it is 0 when the attribute holds an inline
	 * value instead of a reference to a resource.
	 */
	@SuppressWarnings("SameParameterValue")
	public static int getResourceIdAttribute(Context context, int typedValue) {
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(typedValue, outValue, true);
		return outValue.resourceId;
	}

	public static int getResourceAttributeAccent(Context context) {
		return getResourceAttribute(context, R.attr.colorAccent);
	}

	public static int getResourceAttributePrimaryDark(Context context) {
		return getResourceAttribute(context, R.attr.colorPrimaryDark);
	}

	public static int getResourceAttributePrimary(Context context) {
		return getResourceAttribute(context, R.attr.colorPrimary);
	}

	/**
	 * Returns the resolved value itself, which for color attributes is the ARGB color.
	 */
	public static int getResourceAttribute(Context context, int typedValue) {
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(typedValue, outValue, true);
		return outValue.data;
	}

	/**
	 * StateListDrawable uses the first state set that matches, so the pressed entry must come
	 * before the empty catch-all entry.
	 */
	public static StateListDrawable GetSelectorPrimary(Context context) {
		int colorFocused = getResourceAttributePrimaryDark(context);
		int colorNormal = getResourceAttributePrimary(context);
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed} , new ColorDrawable(colorFocused));
		stateListDrawable.addState(new int[] {} , new ColorDrawable(colorNormal));
		return stateListDrawable;
	}

	public static StateListDrawable GetSelectorAccent(Context context) {
		int colorFocused = getResourceAttribute(context, R.attr.colorPrimaryDark);
		int colorNormal = getResourceAttributeAccent(context);
		int colorDisabled = context.getResources().getColor(R.color.com_ButtonSeparator_grey);
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed} , new ColorDrawable(colorFocused));
		// A negated attribute matches views where that state is absent, here disabled ones.
		stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(colorDisabled));
		stateListDrawable.addState(new int[] {} , new ColorDrawable(colorNormal));
		return stateListDrawable;
	}

	public static int sdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * True from API 8 on.
	 */
	public static boolean FroyoOrAbove()
	{
		return sdkVersion() > 7;
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isBetweenAndroidVersions(int minApiSdk, int maxApiSdk)
	{
		return (Build.VERSION.SDK_INT >= minApiSdk) && (Build.VERSION.SDK_INT <= maxApiSdk);
	}

	public static boolean IsNetworkConnected(Context context) {
		return IsNetworkConnected(context, true);
	}

	/**
	 * Without ACCESS_NETWORK_STATE the network state cannot be read, so the device is assumed
	 * online. A connection still being set up counts as connected; with notify, a toast reports
	 * that there is no internet.
	 */
	public static boolean IsNetworkConnected(Context context, boolean notify) {
		if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE))
			return true;
		else {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.
					CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.isConnectedOrConnecting())
				return true;
			else {
				if (notify)
					Message.ShowMessageShort(context,R.string.com_NoInternet);
				return false;
			}
		}
	}

	/**
	 * Finds the feature entry with a null name, which carries the OpenGL ES version, and returns
	 * its major number from the top 16 bits: 0x30002 gives 3. Falls back to 1 when that entry is
	 * missing or undefined.
	 */
	public static int getGlEsVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] info = pm.getSystemAvailableFeatures();
		if (info != null && info.length > 0) {
			for (FeatureInfo f : info)
				if (f.name == null) {
					if (f.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED)
						return (f.reqGlEsVersion & 0xffff0000) >> 16;
					return 1;
				}
		}
		return 1;
	}

	/**
	 * reqGlEsVersion keeps the major number in the high 16 bits, so 0x20000 and above means
	 * version 2 or later.
	 */
	public static boolean SupportsGlEs2(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager
				.getDeviceConfigurationInfo();
		return configurationInfo.reqGlEsVersion >= 0x20000;
	}

	/**
	 * True only when both the default online account preference and the restore menu preference
	 * are on.
	 */
	public static boolean hasMenuRestore(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return (settings.getBoolean("prefDBOnlineAccountDefault", false) &&
				settings.getBoolean("prefDBOnlineRestoreMenu", false));
	}

	/**
	 * Appends one ellipsis character to the title; null items are ignored.
	 */
	public static void addThreeDots(MenuItem menuItem) {
		if (menuItem != null)
			menuItem.setTitle(menuItem.getTitle().toString() + "\u2026");
	}

	/**
	 * Disabling removes focusability, so a disabled field cannot keep or gain focus; enabling
	 * turns on focus in touch mode, which also makes the field focusable.
	 */
	public static void setEnabled(EditText edit, boolean enabled) {
		edit.setEnabled(enabled);
		if (enabled)
			edit.setFocusableInTouchMode(enabled);
		else
			edit.setFocusable(enabled);
	}

	public static boolean isEmpty(EditTextAutoComplete edit) {
		return sStrings.isEmpty(edit.getText().toString());
	}

	/**
	 * Copies non-empty text; from API 24 the clip is marked sensitive through its description
	 * extras. A toast confirms the copy only on API 32 and below. Returns false for empty text, a
	 * missing clipboard service or an error.
	 */
	@SuppressWarnings("deprecation")
	public static boolean copyText(Context context, String label, String text) {
		try
		{
			if (!sStrings.isEmpty(text)) {
				final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					final ClipData clipData = ClipData.newPlainText(label, text);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						PersistableBundle bundle = new PersistableBundle();
						bundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
						clipData.getDescription().setExtras(bundle);
					}
					clipboard.setPrimaryClip(clipData);
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
						Message.ShowMessageShort(context, R.string.com_copied);
					}
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
		return false;
	}

	/**
	 * A context that does not lead to an activity counts as not finished.
	 */
	public static boolean isActivityFinished(Context context)
	{
		Activity activity = Message.getActivityFromContext(context, false);
		if (activity != null)
			return isActivityFinished(activity);
		else
			return false;
	}

	public static boolean isActivityFinished(Activity activity)
	{
		return Message.isActivityFinished(activity);
	}

	/**
	 * From API 23 every PendingIntent built here is made immutable: FLAG_UPDATE_CURRENT becomes
	 * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, so the receiver cannot fill in the wrapped intent.
	 */
	private static int getPendingIntentFlags(int flags)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return flags;
	}

	public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent,
											 int flags)
	{
		flags = getPendingIntentFlags(flags);
		return PendingIntent.getBroadcast(context, requestCode, intent, flags);
	}

	public static PendingIntent getActivity(Context context, int requestCode, Intent intent,
											int flags)
	{
		flags = getPendingIntentFlags(flags);
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}

	public static PendingIntent getPendingIntent(TaskStackBuilder stackBuilder, int requestCode,
												 int flags)
	{
		flags = getPendingIntentFlags(flags);
		return stackBuilder.getPendingIntent(requestCode, flags);
	}

	/**
	 * Form-encodes the value in UTF-8, so "a b&c" becomes "a+b%26c". If the encoding were refused,
	 * the raw value is returned after logging.
	 */
	public static String getURLEncoder(String value)
	{
		try
		{
			return URLEncoder.encode(value, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Message.LogError(e);
			return value;
		}
	}

	/**
	 * Unboxes the list into a new array in iteration order.
	 */
	public static long[] toArrayLong(List<Long> list)
	{
		long[] result = new long[list.size()];
		int i = 0;
		for (Long itm : list)
		{
			result[i++] = itm;
		}
		return result;
	}

	public static int[] toArrayInt(List<Integer> list)
	{
		int[] result = new int[list.size()];
		int i = 0;
		for (Integer itm : list)
		{
			result[i++] = itm;
		}
		return result;
	}

	public static <D> void restartLoader(AppCompatActivity context, int id, Bundle args,
										 LoaderManager.LoaderCallbacks<D> callbacks)
	{
		restartLoader(context, id, args, callbacks, true);
	}

	/**
	 * Does nothing when callbacks is null. If any loader is running, loader id is destroyed before
	 * the restart, and forceLoad makes the restarted loader begin loading at once.
	 */
	public static <D>void restartLoader(AppCompatActivity context, int id, Bundle args,
			LoaderManager.LoaderCallbacks<D> callbacks, boolean forceLoad)
	{
		if (callbacks != null)
		{
			LoaderManager loaderManager = context.getSupportLoaderManager();
			if (loaderManager.hasRunningLoaders())
				loaderManager.destroyLoader(id);
			if (forceLoad)
				loaderManager.restartLoader(id, args, callbacks).forceLoad();
			else
				loaderManager.restartLoader(id, args, callbacks);
		}
	}

	public static <D> void restartLoader(Fragment context, int id, Bundle args,
										 LoaderManager.LoaderCallbacks<D> callbacks)
	{
		restartLoader(context, id, args, callbacks, true);
	}

	public static <D>void restartLoader(Fragment context, int id, Bundle args,
			   LoaderManager.LoaderCallbacks<D> callbacks, boolean forceLoad)
	{
		if (callbacks != null)
		{
			LoaderManager loaderManager = context.getLoaderManager();
			if (loaderManager.hasRunningLoaders())
				loaderManager.destroyLoader(id);
			if (forceLoad)
				loaderManager.restartLoader(id, args, callbacks).forceLoad();
			else
				loaderManager.restartLoader(id, args, callbacks);
		}
	}

	/**
	 * Only 1 is true; any other stored int reads as false.
	 */
	public static boolean GetBoolean(int value) {
		return (value == 1);
	}

	public static int GetInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Folds specifier into the increment as specifier times 101: notificationId 4, specifier 2 and
	 * id 3 give 3 * 17 + 206 = 257.
	 */
	public static int getIdNotification(int notificationId, long id, int specifier)
	{
		return getIdNotification(id, notificationId + specifier * 101);
	}

	public static int getIdNotification(int incrementId, DateTime.Data date, int notificationId)
	{
		return getIdNotification(0, incrementId, date, notificationId);
	}

	/**
	 * Builds the increment from the date: the year's distance from 2000 times 100000, plus month
	 * times 1000, day times 10 and notificationId. incrementId is added, and id is folded in
	 * through getIdNotification(long, int).
	 */
	public static int getIdNotification(long id, int incrementId, DateTime.Data date, int notificationId)
	{
		int idCal = Math.abs(date.Year - 2000) * 100000 + date.Month * 1000 + date.Day * 10 +
				notificationId;
		return getIdNotification(id, incrementId + idCal);
	}

	/**
	 * id 3 with increment 5 gives 3 * 17 + 5 = 56.
	 */
	public static int getIdNotification(long id, int incrementId)
	{
		return (int) id * 17 + incrementId;
	}

	public static void checkForUpdateOnResume(Activity activity)
	{
	}

	/**
	 * Name of a separate preferences file for the power-management prompt; CheckVersion clears it
	 * when the Android version changes.
	 */
	private static final String KEY_BackgroundApps = "BackgroundApps";
	private static void ClearPowerManagementAppSettings(Context context) {
		try
		{
			final SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_BackgroundApps, Context.MODE_PRIVATE);
			sharedPreferences.edit().clear().apply();
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
	}

	/**
	 * Shows the power-management prompt about notifications, which uses the non-app pair of keys
	 * in that file.
	 */
	public static boolean alertBackgroundAppsInNotification(Context context) {
		return alertBackgroundAppsInNotification(context, null);
	}

	public static boolean alertBackgroundAppsInNotification(Context context,
	                                                        DialogInterface.OnClickListener clickListener) {
		return alertBackgroundAppsInNotification(context, R.string.com_RunBackground_Title_2, clickListener);
	}

	public static boolean alertBackgroundAppsInNotification(Context context, int titleId,
	                                                         DialogInterface.OnClickListener clickListener) {
		return alertPowerManagementApp(context, titleId, R.string.com_RunBackground_Prevent_Notification_2,
				false, clickListener);
	}

	public static boolean alertPowerManagementApp(Context context, int messageId, boolean isApp)
	{
		return alertPowerManagementApp(context, R.string.com_RunBackground_Title_2, messageId,
				isApp, null);
	}

	/**
	 * Shows a warning dialog that opens a vendor power-management screen, unless the user ticked
	 * don't show again or an earlier lookup found no such screen. isApp selects a separate pair of
	 * keys. Returns true only when the dialog is shown.
	 */
	private static boolean alertPowerManagementApp(final Context context, int titleId, int messageId,
                                   boolean isApp,
                                   final DialogInterface.OnClickListener clickListener) {

		try
		{
			final SharedPreferences sharedPreferences = context.getSharedPreferences(
                    KEY_BackgroundApps, Context.MODE_PRIVATE);
			String key;
            String keyHas;
            if (isApp)
            {
                key = "skipBackgroundAppsMessageApp";
                keyHas = "hasPowerManagementApp";
            }
            else
            {
                key = "skipBackgroundAppsMessage";
                keyHas = "hasPowerManagement";
            }
			final boolean skipBackgroundAppsMessage = sharedPreferences.getBoolean(key, false);
            // Defaults to true so the intent lookup runs at least once; when no screen resolves,
            // the flag is stored as false and later calls return at once.
            boolean hasPowerManagement = sharedPreferences.getBoolean(keyHas, true);
			if (!skipBackgroundAppsMessage && hasPowerManagement)
			{
				final Intent intent = getIntentPowerManagementApp(context, isApp);
				if (intent != null)
				{
					// Joins the given message with a line that names this app by its label
					// resource.
					String message = sStrings.getStringSpace(context.getString(messageId),
									 context.getString(R.string.com_RunBackground_xApp_2,
									 context.getString(context.getApplicationInfo().labelRes)));
					new AlertDialog.Builder(context).setTitle(titleId)
							.setIcon(GetIconWaning(context))
							.setView(getViewDontShowAgain(context, message,
									 sharedPreferences, key)).setCancelable(false)
							.setPositiveButton(android.R.string.yes,
								   		   new DialogInterface.OnClickListener() {
											   @Override
											   public void onClick(DialogInterface dialog, int which) {
												   // The intent is started first, and clickListener
												   // runs only if that did not throw; a
												   // SecurityException shows the not handled message
												   // instead.
												   try {
													   context.startActivity(intent);
													   if (clickListener != null)
														   clickListener.onClick(dialog, which);
												   }
												   catch (SecurityException ignored) {
														   Message.ShowMessageLong(context,
																   R.string.com_activityNotHandled);
												   }
												   catch (Exception e) {
													   Message.ShowError(e, context);
												   }
											   }
                						   })
							.setNegativeButton(R.string.com_notNow_2, clickListener)
			                .show();
					return true;
				}
				else
                {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(keyHas, false);
					editor.apply();
                }
			}
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
		return false;
	}

	/**
	 * Tries three known activities of a vendor system-manager package in order, then that
	 * package's launch intent, and returns the first one that resolves; null when none does.
	 */
	private static Intent getIntentPowerManagementApp(Context context, boolean isApp) {
		Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager",
				"com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
		if (isCallable(context, intent))
			return intent;

		intent.setClassName("com.huawei.systemmanager",
				"com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
		if (isCallable(context, intent))
			return intent;

		intent.setClassName("com.huawei.systemmanager",
				"com.huawei.systemmanager.optimize.process.ProtectActivity");
		if (isCallable(context, intent))
			return intent;

		Intent i = context.getPackageManager().getLaunchIntentForPackage(
				"com.huawei.systemmanager");
		if (isCallable(context, i))
			return i;

		return null;
	}

	/**
	 * True when at least one activity can handle the intent with the default category; a null
	 * intent gives false.
	 */
	private static boolean isCallable(Context context, Intent intent) {
		if (intent == null)
			return false;
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Two-line list adapter over ListOptions. The title comes from title or, when that is null,
	 * from the string resource id; the second line is hidden when content is empty.
	 */
	public static ArrayAdapter getListAdapter(final Context context, final List<ListOptions> options)
	{
		return new ArrayAdapter(context, R.layout.com_simple_list_item_2,
										 android.R.id.text1, options)
			   {
					@NonNull
					@Override
					public View getView(final int position, final View convertView,
										final ViewGroup parent)
					{
						View r = super.getView(position, convertView, parent);

						TextView mTitle = r.findViewById(android.R.id.text1);
						TextView mText = r.findViewById(android.R.id.text2);

						ListOptions itmOpt = options.get(position);
						if (itmOpt.title == null)
							mTitle.setText(context.getString(options.get(position).id));
						else
							mTitle.setText(itmOpt.title);

						String txt = options.get(position).content;
						if (sStrings.isEmpty(txt))
							mText.setVisibility(View.GONE);
						else
						{
							mText.setVisibility(View.VISIBLE);
							mText.setText(txt);
						}
						return r;
					}
				};
	}

	/**
	 * Shows each row's Name column. The cursor needs Name and the _id column that
	 * SimpleCursorAdapter requires.
	 */
	public static SimpleCursorAdapter GetAdapterSpinner(Context context, Cursor cursor)
	{
		String[] from = new String[]{"Name"};
		int[] to = new int[]{android.R.id.text1};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.com_spinnerbox_item,
				cursor, from, to, 0);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		return adapter;
	}

	public static ArrayAdapter GetAdapterSpinner(Context context, int resSpinnerId)
	{
		ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.com_spinnerbox_item,
				context.getResources().getStringArray(resSpinnerId));
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		return adapter;
	}

	/**
	 * Ignores negative positions and positions past the adapter's count; with no adapter, any
	 * non-negative position is passed through.
	 */
	public static void setSelection(Spinner sp, int position)
	{
		if (position >= 0 && (sp.getAdapter() == null || position < sp.getAdapter().getCount()))
			sp.setSelection(position);
	}

	/**
	 * One-line dialog list showing each row's Name; OpenListGroups uses it.
	 */
	public static SimpleCursorAdapter GetAdapterDialog(Context mActivity, Cursor c) {
		String[] from = new String[]{"Name"};
		int[] to = new int[]{android.R.id.text1};
		return new SimpleCursorAdapter(mActivity, android.R.layout.simple_list_item_1, c, from, to, 0);
	}

	public static final String KEY_ActionBarRefresh = "ActionBarRefresh";

	public static final String KEY_ForSelection = "ForSelection";
	public static final String KEY_ForMultiSelection = "ForMultiSelection";

	public static final String KEY_DefaultUri = "DefaultUri";
	public static final String KEY_DefaultFilename = "DefaultFilename";
	public static final String KEY_DefaultFolder = "DefaultFolder";
	public static final String KEY_ListIds = "ListIds";
	public static final String KEY_THEME = "theme";
	public static final String KEY_ActionBar = "ActionBar";

	/**
	 * Preference key holding the DateTime.Now value of the first launch; all promotion and prompt
	 * waits count from it.
	 */
	public static final String FirstInstall = "FirstInstall";

	/**
	 * Runs on every ShowNews call. It stores the first-launch time once, shows release notes when
	 * the versionCode has risen on an existing install, and also treats an Android version change
	 * as a new version after clearing the power-management file. A new version triggers
	 * MyApplication.onNewVersion; otherwise scheduled events are checked and an in-app update is
	 * looked for. Returns true only when release notes were shown.
	 */
	private static boolean CheckVersion(Activity activity, SharedPreferences prefs)
	{
		boolean isFirstInstall = false;
		if (!prefs.contains(FirstInstall))
		{
			prefs.edit().putLong(FirstInstall, DateTime.Now()).apply();
			isFirstInstall = true;
		}
		boolean isNewVersion = false;
		boolean result = false;
		int versionApp = getVersionApp(activity);
		int lastVersion = prefs.getInt("lastVersion", 0);
		if (lastVersion < versionApp)
		{
			prefs.edit().putInt("lastVersion", versionApp).apply();
			isNewVersion = true;
			// Notes are skipped on first install, where lastVersion 0 would list every release.
			if (!isFirstInstall && showUpdates(activity, lastVersion))
				result = true;
		}
		int sdk = Build.VERSION.SDK_INT;
		if (sdk != prefs.getInt("LastSDK", 0))
		{
			prefs.edit().putInt("LastSDK", sdk).apply();
			ClearPowerManagementAppSettings(activity);
			isNewVersion = true;
		}
		MyApplication myApplication = (MyApplication) activity.getApplicationContext();
		if (isNewVersion)
			myApplication.onNewVersion(activity);
		else
		{
			myApplication.checkScheduleEvents(activity);
			checkForUpdate(activity);
		}
		return result;
	}

	/**
	 * The version and note arrays are parallel and indexed alike; notes of every version above
	 * oldVersion are joined with newlines. With versions 10, 11 and 12 and oldVersion 10, the
	 * notes of 11 and 12 are shown. If the notes array is shorter than the versions array, the
	 * resulting exception is shown, not thrown.
	 */
	private static boolean showUpdates(final Context context, int oldVersion)
	{
		try {
			MyApplication myApplication = (MyApplication) context.getApplicationContext();
			int[] arrayVersions = context.getResources().getIntArray(myApplication.getResUpdateVersions());
			String[] arrayNotes = context.getResources().getStringArray(myApplication.getResUpdateNotes());
			final StringBuilder newVersions = new StringBuilder();
			int i = 0;
			for (int version: arrayVersions) {
				if (version > oldVersion) {
					String Notes = arrayNotes[i];
					if (!sStrings.isEmpty(Notes)) {
						newVersions.append("\n").append(Notes);
					}
				}
				i++;
			}
			// Every note was prefixed with a newline, so substring(1) drops the first one.
			if (newVersions.length() > 0) {
				new AlertDialog.Builder(context)
					.setIcon(GetIconInfo(context))
					.setTitle(sStrings.getSepString(context, R.string.com_VersionWhatsNew,
													getVersionAppName(context)))
					.setIcon(GetIconInfo(context))
					.setMessage(newVersions.substring(1))
					.setPositiveButton(android.R.string.ok, null)
					.setNeutralButton(R.string.com_Translate,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									callGoogleTranslator(context, newVersions.substring(1));
								}
							})
					.setCancelable(false)
					.show();
				return true;
			}
		}
		catch (Exception e) {
			Message.ShowError(e, context);
		}
		return false;
	}

	/**
	 * Lists all notes newest first as HTML, indenting continuation lines with non-breaking spaces;
	 * with no notes at all, a not found message is shown.
	 */
	public static void showUpdatesAll(final Context context)
	{
		try {
			MyApplication myApplication = (MyApplication) context.getApplicationContext();
			int[] arrayVersions = context.getResources().getIntArray(myApplication.getResUpdateVersions());
			String[] arrayNotes = context.getResources().getStringArray(myApplication.getResUpdateNotes());
			final HtmlShareBuilder newVersions = new HtmlShareBuilder(context);
			for (int i = arrayVersions.length-1; i >= 0 ; i--) {
				String Notes = arrayNotes[i];
				if (!sStrings.isEmpty(Notes)) {
					newVersions.appendLine().appendBold(sStrings.getSepString(context, R.string.com_PrefAboutVersionTitle_2, String.valueOf(arrayVersions[i])));
					newVersions.append("\u00A0\u00A0\u00A0").append(Notes.replace("\n", "<br></br>\u00A0\u00A0\u00A0")).appendLine();
				}
			}
			if (!newVersions.isEmpty()) {
				new AlertDialog.Builder(context)
					.setIcon(GetIconInfo(context))
					.setTitle(R.string.com_VersionWhatsNew)
					.setIcon(GetIconInfo(context))
					.setMessage(newVersions.toHtml())
					.setPositiveButton(android.R.string.ok, null)
					.setNeutralButton(R.string.com_Translate,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									callGoogleTranslator(context, newVersions.toPlainText());
								}
							})
					.setCancelable(false)
					.show();
			}
			else
				Message.ShowMessageShort(context, R.string.com_FileNotFound_2);
		}
		catch (Exception e) {
			Message.ShowError(e, context);
		}
	}

	/**
	 * Opens the translation app on its mobile translate page with the text as q. The source
	 * language is the app's current language when it is en, es, pt or fr, otherwise en; the target
	 * is the device language. If the app is missing, the start fails and the error is shown.
	 */
	private static void callGoogleTranslator(Context context, String newVersions)
	{
		try {
			String lang = context.getResources().getConfiguration().locale.getLanguage();
			switch (lang) {
				case "en":
				break;
				case "es":
				break;
				case "pt":
				break;
				case "fr":
				break;
				default:
					lang = "en";
			}
			String langDevice = Resources.getSystem().getConfiguration().locale.getLanguage();

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setPackage("com.google.android.apps.translate");
			intent.setData(new Uri.Builder().scheme("http").authority("translate.google.com").
           path("/m/translate")
						.appendQueryParameter("q", newVersions)
						.appendQueryParameter("tl", langDevice)
						.appendQueryParameter("sl", lang)
						.build());
			context.startActivity(intent);
		}
		catch (Exception e) {
			Message.ShowError(e, context);
		}
	}

	/**
	 * Returns 0 when looking up the own package fails.
	 */
	private static int getVersionApp(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Message.LogError(e);
		}
		return 0;
	}

	private static String getVersionAppName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Message.LogError(e);
		}
		return null;
	}

	public static boolean isInstalledPlayStore(Context context)
	{
		return isInstalled(context, "com.android.vending");
	}

	public static boolean isInstalledWhatsapp(Context context)
	{

		return isInstalled(context, PACKAGE_WHATSAPP);
	}

	/**
	 * An empty number shares the message through the app's send intent instead. Otherwise
	 * separators are stripped and, when there is no leading +, the country calling code from
	 * CountryDetector is prepended unless the number already starts with it: a code "33" and
	 * "612345678" give "33612345678". The message is URL-encoded into the link, and the intent is
	 * limited to PACKAGE_WHATSAPP.
	 */
	public static void SendWhatsApp(Context context, String phoneNumber, String message)
	{
		try
		{
			if (sStrings.isEmpty(phoneNumber))
			{
				SendWhatsApp(context, message, (ArrayList<Uri>) null);
			}
			else
			{
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
				if (!phoneNumber.startsWith("+"))
				{
					CountryDetector cd = new CountryDetector();
					String telCode = cd.getCountryPhoneCode(context);
					if (!phoneNumber.startsWith(telCode))
					{
						phoneNumber = telCode.concat(phoneNumber);
					}
				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + getURLEncoder(message)));
				intent.setPackage(PACKAGE_WHATSAPP);
				context.startActivity(intent);
			}
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
	}

	/**
	 * Uses ACTION_SEND_MULTIPLE only for more than one URI. Attachments go in EXTRA_STREAM with
	 * read access granted to the receiving app, and the type stays text/plain even with
	 * attachments.
	 */
	public static void SendWhatsApp(Context context, String message, ArrayList<Uri> uris)
	{
		try
		{
			Intent intent = new Intent();
			if (uris != null && uris.size() > 1)
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			else
				intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(PACKAGE_WHATSAPP);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.setType("text/plain");
			if (uris != null)
			{
				if (uris.size() == 1)
				{
					intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				else if (uris.size() > 1)
				{
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
	}

	/**
	 * A missing launch intent, or any error thrown while checking, gives false.
	 */
	public static boolean isInstalled(Context context, String packageName)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			if (intent != null)
			{
				// Check if it's really installed (if it can be opened)
				List<ResolveInfo> gmail = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				return !gmail.isEmpty();
			}
			return false;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * Returns the app's label, or null when the package cannot be found.
	 */
	@SuppressWarnings("unused")
	public static String getAppName(Context context, String packageName)
	{
		try
		{
			PackageManager pm = context.getApplicationContext().getPackageManager();
			return (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
		}
		catch (Throwable e2)
		{
			return null;
		}
	}

	/**
	 * Apps the news prompts can promote; each maps to a branch in ShowNews and an icon in
	 * getViewMessageApp.
	 */
	public enum App {
		Territory,
		WaterMeter,
		MeetingSchedule,
		ServiceReports,
		Toolmaps,
		Secretary,
		Relatorios
	}

	/**
	 * Startup prompt chain that runs only on a fresh start, not after state restore. CheckVersion
	 * runs every time; after it, only the first call in a calendar week goes on, trying tutorial
	 * videos, then auto backup, then the listed apps in order, and finally the rating prompt. The
	 * chain stops at the first step that shows a dialog. Returns true when something was shown.
	 */
	public static boolean ShowNews(Activity activity, Bundle savedInstanceState, boolean hideActionBar, App... list)
	{
		if (savedInstanceState != null)
			return false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (CheckVersion(activity, prefs))
			return true;
		// canShowNewsThisWeek marks the week as used when it passes, so later starts in the same
		// week stop here.
		if (!canShowNewsThisWeek(prefs))
			return false;
		if (AskToShowTutorialVideos(activity, prefs))
			return true;
		if (AskToEnabledAutoBackup(activity, prefs))
			return true;
		boolean result = false;
		for (App app : list)
		{
			switch (app) {
				case Territory:
					if (ShowNewsTerritory(activity, prefs, app)) {
						result = true;
					}
					break;
				case Toolmaps:
					if (ShowNewsToolmaps(activity, prefs, app)) {
						result = true;
					}
					break;
				case MeetingSchedule:
					if (ShowNewsMeetingSchedule(activity, prefs, app)) {
						result = true;
					}
					break;
				case ServiceReports:
					if (ShowNewsServiceReport(activity, prefs, app)) {
						result = true;
					}
					break;
				case Secretary:
					if (ShowNewsSecretary(activity, prefs, app)) {
						result = true;
					}
					break;
				case WaterMeter:
					if (ShowNewsWaterConsumption(activity, prefs, app)) {
						result = true;
					}
					break;
			}
			// Only one promotion per call: the loop ends after the first app that showed a dialog.
			if (result)
				break;
		}
		if (!result)
			result = AskToRate(activity, prefs, hideActionBar);
		return result;
	}

	/**
	 * Short chain for screens without promotions: version check, weekly gate, then the auto backup
	 * prompt.
	 */
	public static boolean ShowNews(Activity activity, Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
			return false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (CheckVersion(activity, prefs))
			return true;
		if (!canShowNewsThisWeek(prefs))
			return false;
		return AskToEnabledAutoBackup(activity, prefs);
	}

	/**
	 * Waits are counted in days from first install: ServiceReport 35, Territory 65, Toolmaps 95,
	 * MeetingSchedule 125, Secretary 155 and water consumption 185. Declining pushes the next try
	 * 7 days out.
	 */
	private static boolean ShowNewsTerritory(Activity activity, SharedPreferences prefs, App app)
	{
		return ShowNewsApp(activity, prefs, app,"TerritoriesLastTime", "Territories",
			R.string.com_ShowTerritoryApp_2, 65, 7, "com.servico.territorios");
	}

	private static boolean ShowNewsServiceReport(Activity activity, SharedPreferences prefs, App app)
	{
		return ShowNewsApp(activity, prefs, app,"ServiceReportLastTime", "ServiceReport",
				R.string.com_ShowServiceReportScheduleApp, 35, 7, "com.service.reports");
	}

	private static boolean ShowNewsToolmaps(Activity activity, SharedPreferences prefs, App app)
	{
		return ShowNewsApp(activity, prefs, app,"ToolmapsLastTime", "Toolmaps",
				R.string.com_ShowToolmapsApp_2, 65 + 30, 7, PackageToolmaps);
	}

	private static boolean ShowNewsMeetingSchedule(Activity activity, SharedPreferences prefs, App app)
	{
		return ShowNewsApp(activity, prefs, app,"MeetingScheduleLastTime", "MeetingSchedule",
				R.string.com_ShowMeetingScheduleApp_2, 65 + 30 + 30, 7,
				"com.service.meetingschedule");
	}

	private static boolean ShowNewsWaterConsumption(Activity activity, SharedPreferences prefs, App app)
	{
		if (IsBrazil(activity))
		{
			return ShowNewsApp(activity, prefs, app,"WaterLastTime", "WaterConsumption",
					R.string.com_ShowWaterConsumptionApp_2, 65 + 30 + 30 + 30 + 30, 7, "com.velmerex.consumption.br");
		}
		else
		{
			return ShowNewsApp(activity, prefs, app,"WaterLastTime", "WaterConsumption",
					R.string.com_ShowWaterConsumptionApp_2, 65 + 30 + 30 + 30 + 30, 7, "com.velmerex.consumption");
		}
	}

	/**
	 * Uses the configuration's mobile country code, where 724 counts as a match; with mcc 0 it
	 * falls back to CountryDetector's country, compared with "BR" and "076".
	 */
	private static boolean IsBrazil(Context context)
	{
		Configuration config = context.getResources().getConfiguration();
		int mcc = config.mcc;
		if (mcc == 0)
		{
			CountryDetector cd = new CountryDetector();
			String country = cd.getCountry(context);
			return sStrings.equals(country, "BR")
				|| sStrings.equals(country, "076");
		}
		else
			return mcc == 724;
	}

	private static boolean ShowNewsSecretary(Activity activity, SharedPreferences prefs, App app)
	{
		return ShowNewsApp(activity, prefs, app,"SecretaryLastTime", "Secretary",
				R.string.com_ShowSecretaryScheduleApp_2, 65 + 30 + 30 + 30, 7,
				"com.service.secretary");
	}

	/**
	 * Skips apps already marked done under AppKey, and marks an app done without a dialog when it
	 * is found installed. Otherwise, once the wait has passed, it offers the store page: Yes and
	 * Never both mark the app done, and No stores a next-show time daysNext days ahead under
	 * LastTimeKey. Returns true only when the dialog is shown.
	 */
	private static boolean ShowNewsApp(Activity context, SharedPreferences prefs, App app,
			String LastTimeKey, String AppKey, int textMessage, int daysToWait, int daysNext,
			String packageName)
	{
		try
		{
			if (!prefs.getBoolean(AppKey, false))
			{
				if (isInstalled(context, packageName))
					saveNewsDone(context, AppKey);
				else if (canShowDialogNews(prefs, LastTimeKey, daysToWait))
				{
					new AlertDialog.Builder(context)
							.setTitle(R.string.com_ShowNewApp_2)
							.setIcon(GetIconInfo(context))
							.setView(getViewMessageApp(context, app, context.getString(textMessage),
									 context.getString(R.string.com_TryIt_2)))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										saveNewsDone(context, AppKey);
										context.startActivity(getIntentPlayStore(packageName));
									}
									catch (Exception e)
									{
										Message.ShowError(e, context);
									}
								}
							}).setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									saveNewsDone(context, AppKey);
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface
									.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										saveLastTime(context, LastTimeKey, daysNext);
									}
								}
							)
							.show();
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
		return false;
	}

	/**
	 * Fills the title and text, then gives the icon a rounded background in the app's color with 6
	 * dp corners; an app without a case returns the view without that styling.
	 */
	public static View getViewMessageApp(Context context, App app, String title, String message)
	{
		View view = Misc.inflate(context, R.layout.com_dialog_newapp);
		TextView textView = view.findViewById(android.R.id.text1);
		textView.setText(title);
		TextView textView2 = view.findViewById(android.R.id.text2);
		textView2.setText(message);
		int color;
		int imageResource;
		switch (app)
		{
			case Territory:
				color = 0xffe5b24c;
				imageResource = R.drawable.com_ic_app_territory;
				break;
			case ServiceReports:
				color = 0xff61a1cd;
				imageResource = R.drawable.com_ic_app_reports;
				break;
			case MeetingSchedule:
				imageResource = R.drawable.com_ic_app_meeting_schedule;
				color = 0xffab47bc;
				break;
			case Secretary:
				imageResource = R.drawable.com_ic_app_secretary;
				color = 0xff4bad4f;
				break;
			case Toolmaps:
				imageResource = R.drawable.com_ic_app_earth;
				color = 0xff7d584b;
				break;
			case WaterMeter:
				imageResource = R.drawable.com_ic_app_meters;
				color = 0xff7598c1;
				break;
			case Relatorios:
				imageResource = R.drawable.com_ic_app_report;
				color = 0xff02a7f2;
				break;
			default:
				return view;
		}
		float dpPadding = getPadding(context, 6);
		GradientDrawable gradient = new GradientDrawable();
		gradient.setShape(GradientDrawable.RECTANGLE);
		// Eight radii: an x and y pair for each of the four corners.
		gradient.setCornerRadii(new float[] { dpPadding, dpPadding, dpPadding, dpPadding,
				dpPadding, dpPadding, dpPadding, dpPadding });
		gradient.setColor(color);
		ImageView imageView = view.findViewById(R.id.imageResIcon);
		//noinspection deprecation
		imageView.setBackgroundDrawable(gradient);
		imageView.setImageResource(imageResource);
		return view;
	}

	/**
	 * A next-show time stored under key takes priority; without one, the wait counts valueDays
	 * from FirstInstall.
	 */
	private static long getAfterTime(SharedPreferences prefs, String key, int valueDays)
	{
		if (prefs.contains(key))
			return prefs.getLong(key, 0);
		else
			return getAfterTime(prefs, valueDays);
	}

	private static long getAfterTime(SharedPreferences prefs, int valueDays)
	{
		// FirstInstall reads as 0 if CheckVersion has not stored it yet, which makes any wait
		// already over.
		return prefs.getLong(Misc.FirstInstall, 0) + getTimeDays(valueDays);
	}

	private static boolean canShowDialogNews(SharedPreferences prefs, String key, int daysWait)
	{
		long rSTime = getAfterTime(prefs, key, daysWait);
		return DateTime.Now() >= rSTime;
	}

	public static boolean canShowDialogNews(Context context, int daysWait)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long rSTime = getAfterTime(prefs, daysWait);
		return DateTime.Now() >= rSTime;
	}

	/**
	 * Joins the calendar year and week of year with a dot and compares the result with the stored
	 * value. A different or missing value is stored and allows news; the same value blocks news
	 * for the rest of that week.
	 */
	private static boolean canShowNewsThisWeek(SharedPreferences prefs)
	{
		String key = "LastWeekNews";
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int WeekOfYear = c.get(Calendar.WEEK_OF_YEAR);
		String value = String.valueOf(year).concat(".").concat(String.valueOf(WeekOfYear));
		if (prefs.getString(key, "").equals(value))
			return false;
		else
		{
			prefs.edit().putString(key, value).apply();
			return true;
		}
	}

	/**
	 * Stores now plus daysNext days as the earliest time the prompt may show again.
	 */
	private static void saveLastTime(Activity context, String key, int daysNext)
	{
		try
		{
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putLong(key, DateTime.Now() + getTimeDays(daysNext)).apply();
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
	}

	private static void saveNewsDone(Activity context, String key)
	{
		try
		{
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putBoolean(key, true).apply();
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
	}

	/**
	 * With hideActionBar, the prompt can be refused for good and comes back after 30 days; without
	 * it, there is no Never button and the wait is 22 days.
	 */
	private static boolean AskToRate(Activity activity, SharedPreferences prefs, boolean hideActionBar)
	{
		if (hideActionBar)
			return AskToRate(activity, prefs, true, 30);
		else
			return AskToRate(activity, prefs, false, 22);
	}

	private static final String RateMePrefIntent = "RatedPrefIntent";
	private static final String RateMePrefOk = "RatedPrefOk";

	/**
	 * When in-app review is available, the review flow starts once the wait is over. Otherwise a
	 * dialog appears if the app is not yet rated, the device is online and the wait is over: Yes
	 * records the time and opens the store page for result RATEME, Not now waits daysNext more
	 * days, and Never (when allowed) marks the app as rated.
	 */
	private static boolean AskToRate(Activity activity, SharedPreferences prefs, boolean allowNeverAgain, int daysNext)
	{
		try
		{
			if (IsInAppReviewAvailable(activity))
			{
				if (canShowDialogNews(prefs, "RatedPrefLastTime", daysNext))
				{
					AskToRateInAppReview(activity);
					return true;
				}
			}
			else if (!prefs.getBoolean(RateMePrefOk, false) && IsNetworkConnected(activity, false)
					&& canShowDialogNews(prefs, "RatedPrefLastTime", daysNext))
			{
				    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(R.string.com_PrefAboutRateTitle_2)
					.setIcon(GetIconInfo(activity))
					.setCancelable(false)
					.setMessage(sStrings.getStringLineBreak(activity,
							R.string.com_RateMeMessage1_2,
							R.string.com_RateMeMessage2_2))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(RateMePrefIntent, DateTime.Now()).apply();
								openPlayStoreForResult(activity, Misc.RATEME);
							}
							catch (Exception e)
							{
								Message.ShowError(e, activity);
							}
						}
					}).setNegativeButton(R.string.com_notNow_2, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							saveLastTime(activity, "RatedPrefLastTime", daysNext);
						}
					});
				    if (allowNeverAgain)
					{
					    builder.setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								saveNewsDone(activity, RateMePrefOk);
							}
						});
					}
				    builder.show();
				return true;
				}
		}
		catch (Exception e)
		{
			Message.ShowError(e, activity);
		}
		return false;
	}

	/**
	 * Request code of the store page opened by the rating dialog; handleRateMe(Context, int)
	 * reacts only to this code.
	 */
	public static final int RATEME = 207;

    /**
     * Needs the store app installed and API 21 or later.
     */
    public static boolean IsInAppReviewAvailable(Activity activity)
    {
        return isInstalledPlayStore(activity) && sdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns true as soon as the review request is sent, before it is known whether the review
     * flow appears; the flow launches only if the request succeeds.
     */
    public static boolean AskToRateInAppReview(final Activity activity)
    {
        try
        {
            if (IsInAppReviewAvailable(activity))
            {
                final ReviewManager manager = ReviewManagerFactory.create(activity);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
                {
                    @Override
                    public void onComplete(@NonNull Task<ReviewInfo> task)
                    {
                        if (task.isSuccessful())
                        {
                            ReviewInfo reviewInfo = task.getResult();
                            manager.launchReviewFlow(activity, reviewInfo);
                        }
                    }
                });
                return true;
            }
        }
        catch (Exception e)
        {
            Message.ShowError(e, activity);
        }
        return false;
    }

	public static boolean handleRateMe(Context context, int requestCode)
	{
		if (requestCode == Misc.RATEME)
		{
			handleRateMe(context);
			return true;
		}
		return false;
	}

	/**
	 * Marks the app as rated when at least 8 units of DateTime.Now have passed between opening the
	 * store page and coming back.
	 */
	public static void handleRateMe(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Long open = prefs.getLong(RateMePrefIntent, 0);
		if (DateTime.Now() - open >= 8)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(RateMePrefOk, true);
			editor.apply();
		}
	}

    /**
     * Queries the in-app update state from API 21. When an update exists, a flexible download
     * starts if flexible updates are allowed and the installed version is at least 7 days stale or
     * at least 5 version codes behind; installed 120 with available 126 qualifies. Otherwise an
     * activity implementing OnHasUpdateListener is told, unless it is finished. A flexible update
     * that has already downloaded is installed with completeUpdate.
     */
    private static void checkForUpdate(final Activity activity)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                AppUpdateManager appUpdateManager = getAppUpdateManager(activity);
	            if (appUpdateManager != null)
	            {
                    appUpdateManager.getAppUpdateInfo()
                                    .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
                                    {
                                        @Override
                                        public void onSuccess(AppUpdateInfo appUpdateInfo)
                                        {
                                            if (appUpdateInfo.updateAvailability()
                                                    == UpdateAvailability.UPDATE_AVAILABLE)
                                            {
                                                Integer staleness = appUpdateInfo
                                                        .clientVersionStalenessDays();
	                                            if ((staleness != null && staleness >= 7 ||
			                                            appUpdateInfo.availableVersionCode()
				                                            - getVersionApp(activity) >= 5)
			                                        && appUpdateInfo
                                                        .isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
	                                            {
				                                        startUpdateFlowForResult(activity, appUpdateInfo,
						                                        AppUpdateType.FLEXIBLE);
	                                            }
	                                            else
	                                            {
		                                            if (activity instanceof OnHasUpdateListener &&
                                                            !isActivityFinished(activity))
			                                            ((OnHasUpdateListener) activity).onHasUpdate();
	                                            }
                                            }
                                            else if (appUpdateInfo.installStatus() ==
                                                    InstallStatus.DOWNLOADED)
                                            {
                                                getAppUpdateManager(activity).completeUpdate();
                                            }
                                        }
                                    });
	            }
            }
        }
        catch (Error e)
        {
            Message.ShowError(e, activity);
        }
        catch (Exception e)
        {
            Message.ShowError(e, activity);
        }
    }

    private static AppUpdateManager getAppUpdateManager(Context context)
    {
        return AppUpdateManagerFactory.create(context);
    }

    /**
     * Request code of the update flow's result.
     */
    public static final int RESULT_UPDATE_APP = 9243;

    /**
     * Update started by the user: runs the immediate flow when an update is available, and opens
     * the store page when none is or the query fails.
     */
    public static void callUpdateApp(final Activity activity)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                AppUpdateManager appUpdateManager = getAppUpdateManager(activity);
                if (appUpdateManager != null)
                {
                    appUpdateManager.getAppUpdateInfo()
                                    .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
                            {
                                @Override
                                public void onSuccess(AppUpdateInfo appUpdateInfo)
                                {
                                    if (appUpdateInfo.updateAvailability()
                                            == UpdateAvailability.UPDATE_AVAILABLE)
                                    {
                                        startUpdateFlowForResult(activity, appUpdateInfo, AppUpdateType.IMMEDIATE);
                                    }
                                    else
                                    {
                                        openPlayStore(activity);
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(@NonNull Exception e)
                                {
                                    openPlayStore(activity);
                                }
                            });
                }
            }
        }
        catch (Error e)
        {
            Message.ShowError(e, activity);
        }
        catch (Exception e)
        {
            Message.ShowError(e, activity);
        }
    }

    /**
     * The result comes back to the activity under RESULT_UPDATE_APP, for onResultUpdateApp to
     * handle.
     */
    private static void startUpdateFlowForResult(Activity activity, AppUpdateInfo appUpdateInfo, int updateType)
    {
	    try
	    {
            getAppUpdateManager(activity).startUpdateFlowForResult(appUpdateInfo, updateType,
                    activity, RESULT_UPDATE_APP);
	    }
	    catch (IntentSender.SendIntentException e)
	    {
	    	Message.ShowMessageError(activity, e);
	    }
    }

	public interface OnHasUpdateListener {
		void onHasUpdate();
	}

    /**
     * Any result other than OK lets an activity implementing OnHasUpdateListener show that an
     * update is still pending.
     */
    public static void onResultUpdateApp(Activity activity, int resultCode)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            if (activity instanceof OnHasUpdateListener)
                ((OnHasUpdateListener) activity).onHasUpdate();
        }
    }

    /**
     * Offers to turn on automatic online backup unless it is already on or the user chose Never.
     * It first appears 14 days after install; Yes opens preferences with the action
     * PREFS_ONLINEBD, and Not now waits 7 more days.
     */
    private static boolean AskToEnabledAutoBackup(Activity activity, SharedPreferences prefs)
    {
        try
        {
            if (prefs.getBoolean("prefDBOnlineBackupAuto", false)
                 || prefs.getBoolean("DontAskToEnabled", false))
                return false;
            else if (canShowDialogNews(prefs, "AskToEnabledLastTime3", 14))
            {
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.com_prefDBOnlineCategory_2)
                    .setIcon(GetIconWaning(activity))
                    .setMessage(sStrings.getStringLineBreak(activity,
                            R.string.com_enabledAutoBackupOnline1,
                            R.string.com_enabledAutoBackupOnline2))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openPreference(activity, "PREFS_ONLINEBD");
                        }
                    }).setNegativeButton(R.string.com_notNow_2, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            saveLastTime(activity, "AskToEnabledLastTime3", 7);
                        }
                    }).setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            saveNewsDone(activity, "DontAskToEnabled");
                        }
                    })
                    .show();
                return true;
            }
        }
        catch (Exception e)
		{
			Message.ShowError(e, activity);
		}
        return false;
    }

	/**
	 * Offered only when the application provides a videos link: first after 3 days, then 7 more
	 * days after each Not now; Yes and Never both stop it for good. The link opens with
	 * FLAG_ACTIVITY_NO_HISTORY so it leaves no entry in the back stack.
	 */
	private static boolean AskToShowTutorialVideos(Activity activity, SharedPreferences prefs)
	{
		try
		{
			String videosLink = ((MyApplication) activity.getApplicationContext()).getVideosLink();
			if (!sStrings.isEmpty(videosLink))
			{

				if (prefs.getBoolean("DontAskToShow", false))
					return false;
				else if (canShowDialogNews(prefs, "AskToShowLastTime", 3))
				{
					new AlertDialog.Builder(activity)
							.setTitle(R.string.com_PrefAboutVideos)
							.setIcon(GetIconInfo(activity))
							.setMessage(sStrings.getStringLineBreak(activity,
									R.string.com_PrefAboutVideos_see,
									R.string.com_PrefAboutVideos_tip))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										saveNewsDone(activity, "DontAskToShow");
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videosLink));
										i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
										activity.startActivity(i);
									}
									catch (Exception e)
									{
										Message.ShowError(e, activity);
									}
								}
							}).setNegativeButton(R.string.com_notNow_2, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							saveLastTime(activity, "AskToShowLastTime", 7);
						}
					}).setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							saveNewsDone(activity, "DontAskToShow");
						}
					})
							.show();
					return true;
				}
			}
		}
		catch (Exception e) {
			Message.ShowError(e, activity);
		}
		return false;
	}

    /**
     * Package that installed this app, as PackageManager reports it.
     */
    public static String GetInstallerName(Context context)
    {
    	return context.getPackageManager()
	    	    .getInstallerPackageName(context.getApplicationContext().getPackageName());
	}

    public static void openPlayStore(Context context) {
	    openPlayStore(context, context.getPackageName());
    }

    public static void openPlayStore(Context context, String packageName) {
		try
		{
			context.startActivity(getIntentPlayStore(packageName));
		}
		catch (Exception e)
		{
			Message.ShowError(e, context);
		}
	}

    public static void openPlayStoreForResult(Activity activity, int requestCode)
	{
		try
		{
			activity.startActivityForResult(getIntentPlayStore(activity), requestCode);
		}
		catch (Exception e)
		{
			Message.ShowError(e, activity);
		}
	}

    private static Intent getIntentPlayStore(Activity activity)
    {
    	return getIntentPlayStore(activity.getPackageName());
	}

    /**
     * Builds a VIEW intent for the store details page of packageName; any app that handles such
     * links may open it.
     */
    public static Intent getIntentPlayStore(String packageName)
    {
	    return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
	}

	/**
	 * Checks the legacy launcher shortcut permission through the preference fragment and adds the
	 * shortcut only when it is already granted.
	 */
	@SuppressWarnings("SameParameterValue")
	public static void addShortCut(Activity c, PreferenceFragment f, int permissionId,
	                               Class<?> cls, int labelResource, int iconResource) {
		if (Misc.CheckPermission(c, f, permissionId,
            "com.android.launcher.permission.INSTALL_SHORTCUT")) {
			addShortCut(c, cls, labelResource, iconResource);
		}
	}

	/**
	 * From API 26 asks ShortcutManager to pin a shortcut whose id is the label resource number, so
	 * each label maps to one shortcut id; launchers without pin support get a not available
	 * message. Earlier versions send the legacy install broadcast instead.
	 */
	private static void addShortCut(Context context, Class<?> cls, int labelResource, int iconResource)
	{
        try {
            final Intent shortcutIntent = new Intent(context, cls);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                if (isRequestPinShortcutSupported(shortcutManager))
                {
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, String.valueOf(labelResource));
                    builder.setShortLabel(context.getString(labelResource));
                    builder.setLongLabel(context.getString(labelResource));
                    builder.setIcon(Icon.createWithResource(context, iconResource));
                    builder.setIntent(shortcutIntent);
                    shortcutManager.requestPinShortcut(builder.build(), null);
                }
                else
                {
                    Message.ShowMessageShort(context, R.string.com_NotAvailable);
                }
            }
            else
            {
                final Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);// Intent object to launch
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(labelResource));// Sets the name of the shortcut
                Parcelable iconResourceParc = Intent.ShortcutIconResource.fromContext(context, iconResource);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResourceParc);// Sets the attached resource icon
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(addIntent);
                Message.ShowMessageShort(context, R.string.com_shortcut_added);
            }
        }
        catch (Exception e)
        {
            Message.ShowError(e, context);
        }
	}

    /**
     * A null manager counts as no support.
     */
    private static boolean isRequestPinShortcutSupported(ShortcutManager shortcutManager)
    {
        if (shortcutManager == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return shortcutManager.isRequestPinShortcutSupported();
		else
			return true;
    }

    /**
     * Lowercase hex with no padding: 0xff336699 gives "#ff336699".
     */
    public static String ColorToHex(@ColorInt int colorValue) {
        return "#" + Integer.toHexString(colorValue);
    }

    /**
     * Empty text gives fully transparent black. Eight digits carry alpha first: "#80112233" gives
     * alpha 0x80, red 0x33, green 0x22 and blue 0x11. Six digits give an opaque color. Other
     * lengths go to Color.parseColor, which throws on text it cannot read.
     */
    @ColorInt
    public static int HexToColor(String hex) {
	    if (sStrings.isEmpty(hex))
	    	return Color.argb(0, 0, 0, 0);
	    else {
			if (hex.startsWith("#"))
				hex = hex.substring(1);
			int a, r, g, b;
			// Components are read in alpha, blue, green, red order
			if (hex.length() == 8) {
				a = Integer.decode("0x" + hex.substring(0, 2));
				b = Integer.decode("0x" + hex.substring(2, 4));
				g = Integer.decode("0x" + hex.substring(4, 6));
				r = Integer.decode("0x" + hex.substring(6, 8));
				return Color.argb(a, r, g, b);
			} else if (hex.length() == 6) {
				b = Integer.decode("0x" + hex.substring(0, 2));
				g = Integer.decode("0x" + hex.substring(2, 4));
				r = Integer.decode("0x" + hex.substring(4, 6));
				return Color.argb(255, r, g, b);
			} else
				return Color.parseColor("#" + hex);
		}
	}

    /**
     * Two lowercase hex digits: 5 gives "05" and 255 gives "ff".
     */
    private static String To00Hex(int value) {
	    String result = "00" + Integer.toHexString(value);
	    return result.substring(result.length()-2);
	}

	public static String getStringColor(Context context, int resourceId, @ColorInt int colorValue) {
		return getStringColor(context, context.getString(resourceId), colorValue);
	}

	/**
	 * Wraps value in a font tag colored with the RGB part: 0xff336699 gives "#336699", because
	 * substring(3) removes the alpha digits.
	 */
	public static String getStringColor(Context context, String value, @ColorInt int colorValue)
	{
		return "<font color=\"".concat("#" + ColorToHex(colorValue).substring(3)).concat("\">").concat
				(value).concat("</font>");
	}

	/**
	 * True when the focused field has just reached size characters by an edit at the last index:
	 * with size 4, typing the fourth character gives start 3.
	 */
	public static boolean isEditTextFilled(EditText editText, int size, CharSequence s, int start)
	{
		return editText.hasFocus() && s.length() == size && start == size - 1;
	}

	/**
	 * From API 23 the context resolves the color with its theme; earlier versions use the
	 * deprecated call without a theme.
	 */
	public static int getColor(Context context, int colorResourceId) {
		int color;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			color = context.getColor(colorResourceId);
		else
			color = context.getResources().getColor(colorResourceId);
		return color;
	}

	/**
	 * From API 21 the tint goes through DrawableCompat; earlier versions apply a SRC_IN color
	 * filter to a mutated drawable, so shared instances stay untinted.
	 */
	public static void setTint(Drawable drawable, @ColorInt int colorValue)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			DrawableCompat.setTint(drawable, colorValue);
		else
			drawable.mutate().setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Callbacks that receive a database adapter's SQLite create and upgrade steps.
	 */
	public interface DbAdapterBaseListener
	{
		boolean onUpgradeStart(SQLiteDatabase db, int oldVersion, int newVersion);
		void onUpgrade(SQLiteDatabase db, int oldVersion);
		void onCreate(SQLiteDatabase db);
	}

}

/*
 * Builds the language and display settings screen. On construction it fills the language, theme,
 * date-format, first-day and hour-format lists. It removes rows that resource flags or the API
 * level turn off, and each change refreshes a summary and calls backupManagerDataChanged. Static
 * readers such as getDateFormatPattern, UseFormat12H and getFirstDayOfWeek read the same default
 * shared-preference keys for callers elsewhere. A translate picker takes a source and a target
 * language, and a background thread then writes selected string resources in both locales, with
 * Excel check formulas, to an XLSX file and sends it. The chosen pair is kept in fields that
 * survive instance-state saving and a permission retry.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.excelxlsx.ExcelXLSX;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings({"UnusedReturnValue", "SameReturnValue", "Convert2Lambda"})
public class LanguagePreference extends PreferenceBase {
	// Category that holds the date and hour rows; rows that are switched off are removed from it
	// instead of being hidden.
	private static final String KeyPrefCategoryDisplay = "prefDisplay";
	public static final String KeyPrefConflanguage = "prefConflanguage";
	//region Theme
	private ListPreference prefConfTheme;
	private static final String KEY_prefConfTheme = "prefConfTheme";
	// Stored date-format choices; "1" to "3" also index getEntriesPattern, while "0"
	// (DateFormatSystem) means follow the system.
	private static final String DateFormatDDMMYYYY = "1";
	private static final String DateFormatYYYYMMDD = "2";
	private static final String DateFormatMMDDYYYY = "3";
	//endregion

	//region DateFormat
	private ListPreference prefDateFormat;
	private static final String KeyPrefDateFormat = "prefDateFormat";
	private static final String DateFormatSystem = "0";

	private ListPreference prefDateFirstDay;
	private static final String KeyPrefDateFirstDay = "prefDateFirstDay";
	//endregion

	//region HourFormat
	private ListPreference prefHourFormat;
	private static final String KeyPrefHourFormat = "prefHourFormat";
	// These ints match the HourFormat string values, so UseFormat12H can switch on the parsed
	// stored string.
	private static final int entryDefaultSystem = 0;
	private static final int entry12H = 1;
	private static final int entry24H = 2;
	private static final String HourFormatSystem = "0";
	private static final String HourFormat12H = "1";
	private static final String HourFormat24H = "2";
	//endregion

	private static final String KEY_TranslateFrom = "TranslateFrom";
	private static final String KEY_TranslateTo = "TranslateTo";
	// Label for the last slot of the target-language dialog, which getLanguage and getLanguageName
	// map to Other.
	private final String Other_ISO = "Other (ISO 639-1)";
	private final String Other = "Other";
	// Last chosen source language value and target dialog position, read by ExportExcelTranslation
	// and kept across instance-state saving.
	private String exportTranslationFrom;
	private int exportTranslationTo;

	//region constructor
	public LanguagePreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public LanguagePreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	//endregion

	private void LoadPreferences() {
		// The application object supplies the names and values of the languages the app ships, so
		// this list differs from the full translate list.
		MyApplication application = (MyApplication) mContext.getApplicationContext();
		ListPreference prefConflanguage = (ListPreference) findPreference(KeyPrefConflanguage);
		prefConflanguage.setEntries(application.getResLanguagesName());
		prefConflanguage.setEntryValues(application.getResLanguagesValues());
		// If the stored value matches no entry, the first language is selected so the summary is
		// never empty.
		if (prefConflanguage.getEntry()==null) prefConflanguage.setValueIndex(0);
		prefConflanguage.setSummary(prefConflanguage.getEntry());
		prefConflanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				backupManagerDataChanged();
				// Returning true lets the new value be stored before the restarted activity reads
				// it.
				restartActivity();
				return true;
			}
		});

		//region Theme
		prefConfTheme = (ListPreference) findPreference(KEY_prefConfTheme);
		// API S and later set the app night mode through UiModeManager, and API Q to R use
		// AppCompat when IsNightModeLegacyEnabled; other cases get a disabled row.
		if (HasApplicationNightMode() || IsNightModeLegacyEnabled(mContext)) {
			setSummaryPrefConfTheme();
			prefConfTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					backupManagerDataChanged();
					String newValStr = (String) newValue;
					// The stored string is parsed to the int mode passed on, for example "2"
					// becomes 2.
					int newVal = Misc.GetInt(newValStr);
					if (HasApplicationNightMode()) {
						UiModeManager uiModeManager = (UiModeManager) mActivity.getSystemService(Context.UI_MODE_SERVICE);
						uiModeManager.setApplicationNightMode(newVal);
						setSummaryPrefConfTheme(newValStr);
					} else {
						setDefaultNightModeLegacy(newVal);
						setSummaryPrefConfTheme(newValStr);
					}
					return true;
				}
			});
		} else {
			// With theming unavailable, the summary shows the entry for value "1" below API Q and
			// for value "0" otherwise, and the row is disabled.
			setSummaryPrefConfTheme(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? DateFormatDDMMYYYY : DateFormatSystem);
			prefConfTheme.setEnabled(false);
		}
		//endregion

		PreferenceCategory xCategory = (PreferenceCategory) findPreference(KeyPrefCategoryDisplay);

		//region DateFormat
		prefDateFormat = (ListPreference) findPreference(KeyPrefDateFormat);
		prefDateFirstDay = (ListPreference) findPreference(KeyPrefDateFirstDay);
		// A boolean resource decides whether this app offers date formats at all; when it is
		// false, both date rows are removed.
		if (mContext.getResources().getBoolean(R.bool.com_useDateFormat)) {
			LoadPrefDateFormatEntries();
			setSummaryPrefDateFormat();
			prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setSummaryPrefDateFormat((String) newValue);
					backupManagerDataChanged();
					return true;
				}
			});
			// The first-day row is offered only when FirstDayOfWeekAvailable is true (API 21 or
			// later).
			if (FirstDayOfWeekAvailable()) {
				LoadPrefDateFirstDayEntries();
				setSummaryPrefDateFirstDay();
				prefDateFirstDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						setSummaryPrefDateFirstDay((String) newValue);
						backupManagerDataChanged();
						return true;
					}
				});
			} else xCategory.removePreference(prefDateFirstDay);
		} else {
			xCategory.removePreference(prefDateFormat);
			xCategory.removePreference(prefDateFirstDay);
		}
		//endregion

		//region HourFormat
		prefHourFormat = (ListPreference) findPreference(KeyPrefHourFormat);
		// Same pattern as the date rows: a boolean resource keeps or removes the hour-format row.
		if (mContext.getResources().getBoolean(R.bool.com_useHourFormat)) {
			LoadPrefHourFormatEntries();
			setSummaryPrefHourFormat();
			prefHourFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setSummaryPrefHourFormat((String) newValue);
					backupManagerDataChanged();
					return true;
				}
			});
		} else xCategory.removePreference(prefHourFormat);
		//endregion

		final ListPreference prefLanguageTranslate = (ListPreference) findPreference("prefLanguageTranslate");
		prefLanguageTranslate.setEntries(R.array.all_LanguagesName);
		prefLanguageTranslate.setEntryValues(R.array.all_LanguagesValues);
		// The stored value is cleared on each load, so this row holds no lasting choice and acts
		// only as a picker for the source language.
		prefLanguageTranslate.setValue(null);
		prefLanguageTranslate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String From = (String) newValue;
				String[] languages = mContext.getResources().getStringArray(R.array.all_LanguagesName);
				// Shifts the names left by one and puts Other_ISO in the last slot. For names
				// [n0,n1,n2,n3], the dialog shows [n1,n2,n3,Other_ISO], so dialog position i
				// stands for entry i+1, which getLanguage and getLanguageName rely on.
				for (int i = 0; i < languages.length - 1; i++) languages[i] = languages[i + 1];
				languages[languages.length - 1] = Other_ISO;
				// The title names the source language via its index in the translate list, and the
				// last slot (Other_ISO) starts checked.
				new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.com_TranslateTo_2, prefLanguageTranslate.getEntries()[prefLanguageTranslate.findIndexOfValue(From)]))
					.setSingleChoiceItems(languages, languages.length - 1, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ListView lw = (((AlertDialog) dialog).getListView());
							exportTranslationFrom = From;
							// Because one slot starts checked, the position read here is a dialog
							// index (0 to length-1), not an index into all_LanguagesValues.
							exportTranslationTo = lw.getCheckedItemPosition();
							ExportExcelTranslation();
						}
					})
					.setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
				return true;
			}
		});
	}

	//region Export Excel Translation
	private void ExportExcelTranslation() {
		// Export runs on a new thread; the runnable receives the current field values when it is
		// built.
		new Thread(GetRunnableExport(mActivity, exportTranslationFrom, exportTranslationTo)).start();
	}

	private Runnable GetRunnableExport(final Activity activity, final String from, final int to) {
		return new Runnable() {
			public void run() {
				try {
					IOFiles.FileResult xFolder = IOFiles.GetFolderWrite(activity);
					// If write permission is missing nothing more happens here; request code 8501
					// is matched in onRequestPermissionsResult, which starts the export again.
					if (xFolder.CheckPermissionWriteStorage(activity, 8501)) {
						Message.ShowMessageShort(mContext, R.string.com_newFile);
						String xSubject = activity.getString(R.string.com_prefLanguageTranslateTitle_2);
						// A null Uri means export failed and ExportResourcesToXLSX has already
						// shown the error, so nothing is sent.
						android.net.Uri xXLSX = ExportResourcesToXLSX(activity, from, to, xFolder);
						if (xXLSX != null) {
							int xIconId = R.drawable.com_ic_file_excel_outline_white_24dp;
							// The target language name is passed to sendXLSX; for the Other slot
							// it is the literal Other.
							IOFiles.sendXLSX(IOFiles.OpenMethod.Export, xXLSX, activity, xSubject, getLanguageName(to), 0, xIconId);
						}
					}
				} catch (Error e) {
					// Errors as well as exceptions are caught so that failures on this background
					// thread are shown through Message.ShowError and not left uncaught.
					Message.ShowError(e, activity);
				} catch (Exception e) {
					Message.ShowError(e, activity);
				}
			}
		};
	}

	private android.net.Uri ExportResourcesToXLSX(Activity activity, String language, int languageTo, IOFiles.FileResult xFolder) {
		int id = 0;
		String key = null;
		try {
			MyApplication application = (MyApplication) mContext.getApplicationContext();

			Configuration xConfig = new Configuration();
			Resources xRes;
			// Switches the context's Resources to the source locale; the finally block calls
			// Misc.xUpdateLanguage whether the export succeeds or fails.
			xConfig.locale = Misc.getLocale(language);
			xRes = mContext.getResources();
			xRes.updateConfiguration(xConfig, null);

			// Get strings
			//region List<> Items
			List<ResourceItem> items = new ArrayList<ResourceItem>();
			// Reads string ids by reflection over the application's string fields, keeping only
			// keys accepted by translateResource; key and id are kept in outer variables so the
			// catch block can log the failing entry.
			for (Field xStr : application.getStringResources()) {
				key = xStr.getName();
				if (translateResource(key)) {
					// For a static field, Field.getInt ignores its object argument and returns the
					// resource id.
					id = xStr.getInt(R.string.class);
					items.add(new ResourceItem(id, key, xRes.getString(id)));
				}
			}
			//endregion

			String toLanguage = getLanguage(languageTo);
			// For the Other target, no second locale is loaded and every ValueTo stays unset,
			// giving a sheet with an empty translation column.
			if (!isOtherLanguage(languageTo)) {
				xConfig.locale = Misc.getLocale(toLanguage);
				xRes.updateConfiguration(xConfig, null);
				for (ResourceItem item : items) {
					// Index -1 marks a plain or plural string; any other index selects one element
					// of a string array. Only the three-argument constructor is used here, so
					// every item takes the getString branch.
					switch (item.Index) {
						case -1:  // string res
							if (item.Quantity == 0) item.setValueTo(xRes.getString(item.Id));
							else item.setValueTo(xRes.getQuantityString(item.Id, item.Quantity));
							break;
						default: item.setValueTo(xRes.getStringArray(item.Id)[item.Index]); //array res
					}
				}
			}

			//ExcelXLSX
			//region XLSX
			ExcelXLSX.Workbook workbook = new ExcelXLSX.Workbook();

			//strings sheet
			ExcelXLSX.Workbook.Worksheet xStrings = workbook.addWorksheet("Strings");
			// Columns are A key (hidden), B source, C target, D notes, E warning formula, F hidden
			// copy of the target, G hidden change flag, H hidden XML line; width 0 goes with
			// hidden.
			int xColumn = 0;
			ExcelXLSX.Workbook.CellFormat styleNormal = workbook.addStyle();
			styleNormal.alignment = new ExcelXLSX.Workbook.Alignment(ExcelXLSX.Workbook.Alignment.HorizontalAlignment.Automatic);
			styleNormal.alignment.wrapText = 1;
			ExcelXLSX.Workbook.Font coment = workbook.addFont();
			coment.bold = true;
			coment.color = new ExcelXLSX.Workbook.Color(ExcelXLSX.Workbook.Color.ColorIndex.Red);
			ExcelXLSX.Workbook.CellFormat styleOk = workbook.addStyle(coment);
			styleOk.alignment = new ExcelXLSX.Workbook.Alignment(ExcelXLSX.Workbook.Alignment.HorizontalAlignment.Center);
			xStrings.addColumn(xColumn++, 0).hidden = 1;
			xStrings.addColumn(xColumn++, 32).setStyle(styleNormal);
			xStrings.addColumn(xColumn++, 32).setStyle(styleNormal);
			xStrings.addColumn(xColumn++, 32).setStyle(styleNormal);
			xStrings.addColumn(xColumn++, 16).setStyle(styleOk);
			xStrings.addColumn(xColumn++, 0).hidden = 1;
			// The Changes column keeps a reference so it can get both the hidden flag and the
			// centered red style.
			ExcelXLSX.Workbook.Worksheet.Column xColumnChanges = xStrings.addColumn(xColumn++, 0);
			xColumnChanges.hidden = 1;
			xColumnChanges.setStyle(styleOk);
			xStrings.addColumn(xColumn, 0).hidden = 1;

			// Define Border-Font-Style
			ExcelXLSX.Workbook.Font xFontBold = workbook.addFont();
			xFontBold.bold = true;
			ExcelXLSX.Workbook.Border styleHeaderBorder = workbook.addBorder();
			styleHeaderBorder.bottom.style = ExcelXLSX.Workbook.BorderSide.LineStyle.thin;
			ExcelXLSX.Workbook.CellFormat styleHeader = workbook.addStyle(xFontBold);
			styleHeader.border = styleHeaderBorder;

			// header
			ExcelXLSX.Workbook.Worksheet.Row row = xStrings.addRow();
			xColumn = 0;
			// Header text in the source and target columns is the language value, for example en
			// and fr.
			row.addCell(xColumn++, "Key").setStyle(styleHeader);
			row.addCell(xColumn++, language).setStyle(styleHeader);
			row.addCell(xColumn++, toLanguage).setStyle(styleHeader);
			row.addCell(xColumn++, activity.getString(R.string.com_notes_2)).setStyle(styleHeader);
			row.addCell(xColumn++, activity.getString(R.string.com_Warning_2)).setStyle(styleHeader);
			row.addCell(xColumn++, "Original String").setStyle(styleHeader);
			row.addCell(xColumn++, "Changes").setStyle(styleHeader);
			row.addCell(xColumn, "Key String").setStyle(styleHeader);
			row.addCell(xColumn + 1, "to submit, please send to translations@example.com");

			// fill cells
			int xRown;
			// Formulas use the row's own number, so each row checks only its own cells.
			for (ResourceItem item : items) {
				row = xStrings.addRow();
				xColumn = 0;
				xRown = row.index;
				row.addCell(xColumn++, item.Key);
				row.addCell(xColumn++, item.ValueFrom).setStyle(styleNormal);
				row.addCell(xColumn++, item.ValueTo).setStyle(styleNormal);
				row.addCell(xColumn++, item.Obs).setStyle(styleNormal);
				String rown = String.valueOf(xRown);
				// Column E shows x when the target breaks one of the source's placeholder, case or
				// punctuation rules.
				String xFormula = GetFormulaValidation(rown);
				row.addCellFormula(xColumn++, xFormula).setStyle(styleOk);
				row.addCell(xColumn++, item.ValueTo); //just copy
				// Column F holds the target as exported, so G shows X once a translator edits C
				// and it no longer matches F exactly.
				xFormula = "IF(EXACT(C" + rown + ",F" + rown + "), \"\", \"X\")";
				row.addCellFormula(xColumn++, xFormula).setStyle(styleOk);
				// Column H turns an edited row into a resource line such as <string
				// name="com_ok">Aceptar</string>, or stays blank when C is empty.
				xFormula = "IF(C" + rown + "=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A" + rown + ", \"\"\">\", C" + rown + ", \"</string>\"))";
				row.addCellFormula(xColumn, xFormula);
			}
			// After the loop xColumn is 7, so the trailing note goes in column H of a new row, and
			// five more rows are added below it.
			row = xStrings.addRow();
			row.addCell(xColumn, "to submit, please send to translations@example.com");
			xStrings.addRow(row.index + 5);

			// For example, from en to fr this gives the name Strings_from_en_to_fr.
			String xFileName = "Strings_from_".concat(language).concat("_").concat("to_").concat(toLanguage);
			return xFolder.saveTo(activity, workbook, xFileName);
			//endregion
		} catch (Exception e) {
			// Logs the last key and id read, which points to the resource that broke the read
			// loop.
			Log.e("Error", "Key=" + key);
			Log.e("Error", "Id=" + id);
			Message.ShowError(e, activity);
			return null;
		} finally {
			Misc.xUpdateLanguage(activity);
		}
	}

	// Builds nested IFs where each check yields x or falls through to the previous check, ending
	// in an empty string. For example, source "Save file." and target "Guardar archivo" differ in
	// the last character, so the result is x.
	private String GetFormulaValidation(String rown) {
		//Check % parameters
		String xFormula = "\"\"";
		xFormula = GetFormulaSearch(rown, "%d", xFormula);
		xFormula = GetFormulaSearch(rown, "%s", xFormula);
		//Check first letter case
		xFormula = GetFormulaCheckCase(rown, xFormula);
		//Check punctuation
		xFormula = GetFormulaCheckLast(rown, ".", xFormula);
		xFormula = GetFormulaCheckLast(rown, ",", xFormula);
		xFormula = GetFormulaSearch(rown, "…", xFormula);
		xFormula = GetFormulaSearch(rown, ":", xFormula);
		xFormula = GetFormulaSearch(rown, "!", xFormula);
		xFormula = GetFormulaSearch(rown, "?", xFormula);
		// skip empty translations and single-character originals
		return "IF(OR(C" + rown + "=\"\", LEN(B" + rown + ")<=1), \"\", " + xFormula + ")";
	}

	// SEARCH yields a position or an error; each side maps to 1 (found) or -1 (absent or error),
	// and x appears when the source and target disagree.
	private String GetFormulaSearch(String rown, String separator, String prevFormula) {
		separator = GetValidPunctuation(separator);
		return "IF(IFError(IF(SEARCH(\"" + separator + "\", B" + rown + ")>0,1,-1),-1)" + "<>" + "IFError(IF(SEARCH(\"" + separator + "\", C" + rown + ")>0,1,-1),-1), \"x\", " + prevFormula + ")";
	}

	// Compares whether source and target both end, or both do not end, with the given character;
	// for example "Name:" against "Nombre" passes this check but fails the ":" search.
	private String GetFormulaCheckLast(String rown, String lastChar, String prevFormula) {
		lastChar = GetValidPunctuation(lastChar);
		return "IF(EXACT(RIGHT(B" + rown + ",1), \"" + lastChar + "\") <> EXACT(RIGHT(C" + rown + ",1), \"" + lastChar + "\"), \"x\", " + prevFormula + ")";
	}

	// "?" is a wildcard in SEARCH, so it must be escaped with "~"
	private String GetValidPunctuation(String separator) {
		return separator.equals("?") ? "~".concat(separator) : separator;
	}

	// EXACT of the first character against its lower-case form is TRUE for lower case and
	// non-letters, so x means the source and target differ in starting capital.
	private String GetFormulaCheckCase(String rown, String prevFormula) {
		return "IF(EXACT(LEFT(B" + rown + ",1), lower(LEFT(B" + rown + ",1)))<>EXACT(LEFT(C" + rown + ",1), lower(LEFT(C" + rown + ",1))), \"x\", " + prevFormula + ")";
	}

	//region language functions
	private static class ResourceItem {
		/**
		 * Index -1 marks a non-array string; Quantity 0 marks a non-plural string for setValueTo,
		 * and -1 is set by the array constructor.
		 */
		public int Id;
		public String Key;
		public String ValueFrom;
		public int Quantity;
		public int Index;
		public String ValueTo;
		public String Obs;

		/**
		 * Notes are chosen from the key suffix and from placeholders or line breaks found in the
		 * source text.
		 */
		public ResourceItem(int id, String key, String valueFrom) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(valueFrom);
			Quantity = 0;
			Index = -1;
			StringBuilder xObs = new StringBuilder();
			if (this.Key.endsWith("_plural")) xObs.append("plural; ");
			else if (this.Key.endsWith("_short")) xObs.append("if too long, use shorter word; ");
			else if (this.Key.endsWith("_abrev")) xObs.append("abbreviated; ");
			else if (this.Key.endsWith("_feminine")) xObs.append("feminine; ");
			else if (this.Key.equals("com_alphabet")) xObs.append("The alphabet, for indexing purpose; ");
			// GetStringRes has already turned real newlines into a literal backslash-n, so this
			// check finds line breaks in the source.
			if (ValueFrom.contains("\\n")) xObs.append("\\n is a break line; ");
			if (ValueFrom.contains("%d")) xObs.append("%d is a numeric parameter; ");
			if (ValueFrom.contains("%s")) xObs.append("%s is a parameter; ");
			// Wraps the notes in brackets and drops the trailing "; ". For example "plural; "
			// becomes "(plural; " (9 chars), substring(0,7) gives "(plural", and the result is
			// "(plural)".
			if (xObs.length() > 0) Obs = xObs.insert(0, "(").substring(0, xObs.length() - 2).concat(")");
		}

		/**
		 * For quantity strings the note only says which count the text is for: =1 for one, >1
		 * otherwise.
		 */
		public ResourceItem(int id, String key, String valueFrom, int quantity) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(valueFrom);
			Quantity = quantity;
			Index = -1;
			switch (quantity) {
				case 1:
					Obs = "=1";
					break;
				default:
					Obs = ">1";
					break;
			}
		}

		public ResourceItem(int id, String key, String[] valueFrom, int index) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(valueFrom[index]);
			Quantity = -1;
			Index = index;
		}

		/**
		 * A target equal to the source is blanked, so untranslated entries show as empty cells;
		 * for example "OK" to "OK" gives "".
		 */
		public void setValueTo(String valueTo) {
			ValueTo = GetStringRes(valueTo);
			if (ValueTo.equals(ValueFrom)) ValueTo = "";
		}

		/**
		 * Escaping newlines keeps each value on one line in the cell and matches resource syntax.
		 */
		private String GetStringRes(String valueFrom) {
			return valueFrom.replace("\n", "\\n");
		}
	}

	// Dialog position item maps to entry item+1 because the dialog list is shifted by one, so
	// position 0 gives entry 1.
	private String getLanguage(int item) {
		if (isOtherLanguage(item)) return Other;
		String[] languages = mContext.getResources().getStringArray(R.array.all_LanguagesValues);
		return languages[item + 1];
	}

	private String getLanguageName(int item) {
		if (isOtherLanguage(item)) return Other;
		String[] languages = mContext.getResources().getStringArray(R.array.all_LanguagesName);
		return languages[item + 1];
	}

	// The last dialog position is the Other_ISO slot.
	private boolean isOtherLanguage(int item) {
		return item == mContext.getResources().getStringArray(R.array.all_LanguagesValues).length - 1;
	}

	private boolean translateResource(String key) {
		return key.startsWith("com_") || key.startsWith("loc_") || key.startsWith("pdf_") || key.startsWith("gps_") || key.startsWith("scan_") ||
			key.startsWith("scan_com_") || key.startsWith("bil_") || key.startsWith("ads_") || key.startsWith("pub_") || key.startsWith("rpt_");
	}
	//endregion
	//endregion

	//region application theme
	public static boolean HasApplicationNightMode() {
		// API S and later, where UiModeManager.setApplicationNightMode is used.
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.S;
	}

	public static boolean IsNightModeLegacyEnabled(Context context) {
		// Limited to API Q and R, and only when Misc.usePreferencesFragment returns false.
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && !HasApplicationNightMode() && !Misc.usePreferencesFragment(context);
	}

	private void setSummaryPrefConfTheme() { setSummaryPrefConfTheme(prefConfTheme.getValue()); }
	private void setSummaryPrefConfTheme(String val) {
		setSummaryListPreference(val, prefConfTheme);
	}

	// Applies the stored theme through AppCompat; no-op outside the range where
	// IsNightModeLegacyEnabled is true.
	public static void setDefaultNightModeLegacy(Context context) {
		if (IsNightModeLegacyEnabled(context)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing value falls back to "0", which setDefaultNightModeLegacy(int) maps to
			// follow system.
			String xVal = prefs.getString(KEY_prefConfTheme, DateFormatSystem);
			setDefaultNightModeLegacy(Misc.GetInt(xVal));
		}
	}

	/**
	 * @param i theme preference value: 1 light, 2 dark, otherwise follow system
	 */
	public static void setDefaultNightModeLegacy(int i) {
		int xMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
		switch (i) {
			case 1:
				xMode = AppCompatDelegate.MODE_NIGHT_NO;
				break;
			case 2:
				xMode = AppCompatDelegate.MODE_NIGHT_YES;
				break;
			default:
		}
		AppCompatDelegate.setDefaultNightMode(xMode);
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean isDarkModeActive(Context context) {
		// Masks the night bits of uiMode, so this reflects the mode currently applied, not the
		// stored preference.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}
	//endregion

	//region date format
	private void LoadPrefDateFormatEntries() {
		prefDateFormat.setEntries(getEntriesDialog(mContext));
		// Value order must match getEntriesDialog and getEntriesPattern, since
		// getDateFormatPattern uses the stored value as an index.
		CharSequence[] entriesValues = {"0", DateFormatDDMMYYYY, DateFormatYYYYMMDD, DateFormatMMDDYYYY,};
		prefDateFormat.setEntryValues(entriesValues);
	}

	// Entry 0 is a label only; getDateFormatPattern returns null before it would use it.
	private static CharSequence[] getEntriesPattern(Context context) {
		return new CharSequence[]{context.getString(R.string.com_format_system), "DD/MM/YYYY", "YYYY/MM/DD", "MM/DD/YYYY",};
	}

	// Same order as getEntriesPattern but spelled with translated day, month and year words for
	// display.
	private static CharSequence[] getEntriesDialog(Context context) {
		CharSequence[] entries = new CharSequence[4];
		entries[0] = context.getString(R.string.com_format_system);
		String xDay = context.getString(R.string.com_Day).toUpperCase();
		String xMonth = context.getString(R.string.com_month_2).toUpperCase();
		String xYear = context.getString(R.string.com_year_2).toUpperCase();
		entries[1] = xDay + "/" + xMonth + "/" + xYear;
		entries[2] = xYear + "/" + xMonth + "/" + xDay;
		entries[3] = xMonth + "/" + xDay + "/" + xYear;
		return entries;
	}

	public static String getDateFormatPattern(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String xVal = prefs.getString(KeyPrefDateFormat, DateFormatSystem);
		// Null tells callers to use the system format; this also covers an empty stored value.
		if (sStrings.isEmpty(xVal) || xVal.equals(DateFormatSystem)) return null;
		CharSequence[] entriesPattern = getEntriesPattern(context);
		int xiVal = Misc.GetInt(xVal);
		// Guards against stored values beyond the three known patterns.
		if (xiVal >= entriesPattern.length) return null;
		// Only YYYY and DD are rewritten because MM already means month; for example value "3"
		// gives "MM/DD/YYYY", which becomes "MM/dd/yyyy".
		return entriesPattern[xiVal].toString().replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
	}

	public static char[] getDateFormatOrder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String xVal = prefs.getString(KeyPrefDateFormat, DateFormatSystem);
		if (!sStrings.isEmpty(xVal) && !xVal.equals(DateFormatSystem))
			switch (xVal) {
				case DateFormatDDMMYYYY:
					//noinspection UseOfObsoleteDateTimeApi
					return new char[]{DateFormat.DATE, DateFormat.MONTH, DateFormat.YEAR};
				case DateFormatYYYYMMDD:
					//noinspection UseOfObsoleteDateTimeApi
					return new char[]{DateFormat.YEAR, DateFormat.MONTH, DateFormat.DATE};
				case DateFormatMMDDYYYY:
					//noinspection UseOfObsoleteDateTimeApi
					return new char[]{DateFormat.MONTH, DateFormat.DATE, DateFormat.YEAR};
			}
		// The system order is used for "0", an empty value or any value not matched above.
		return DateFormat.getDateFormatOrder(context);
	}

	private void setSummaryPrefDateFormat() {
		setSummaryPrefDateFormat(prefDateFormat.getValue());
	}

	private void setSummaryPrefDateFormat(String val) {
		setSummaryListPreference(val, prefDateFormat);
	}
	//endregion

	//region hour format
	private void LoadPrefHourFormatEntries() {
		prefHourFormat.setEntries(getEntriesHourDialog(mContext));
		CharSequence[] entriesValues = {HourFormatSystem, HourFormat12H, HourFormat24H};
		prefHourFormat.setEntryValues(entriesValues);
	}

	private static CharSequence[] getEntriesHourDialog(Context context) {
		return new CharSequence[]{context.getString(R.string.com_format_system), "12H", "24H"};
	}

	public static boolean UseFormat12H(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing value defaults to "0", meaning follow the system clock setting.
		String xVal = prefs.getString(KeyPrefHourFormat, String.valueOf(entryDefaultSystem));
		int xiVal = Misc.GetInt(xVal);
		switch (xiVal) {
			case entryDefaultSystem:
				// Follows the device setting: 12-hour when the system is not in 24-hour mode.
				return !DateFormat.is24HourFormat(context);
			case entry12H:
				return true;
			case entry24H:
			// Unknown values fall through to 24-hour.
			default:
				return false;
		}
	}

	private void setSummaryPrefHourFormat() {
		setSummaryPrefHourFormat(prefHourFormat.getValue());
	}

	private void setSummaryPrefHourFormat(String val) {
		setSummaryListPreference(val, prefHourFormat);
	}
	//endregion

	//region first day of week
	private void LoadPrefDateFirstDayEntries() {
		prefDateFirstDay.setEntries(getEntriesFirstDay(mContext));
		// Stored values are Calendar constants, so getFirstDayOfWeek can return them unchanged.
		CharSequence[] entriesValues = {String.valueOf(Calendar.SUNDAY), String.valueOf(Calendar.MONDAY)};
		prefDateFirstDay.setEntryValues(entriesValues);
	}

	private static CharSequence[] getEntriesFirstDay(Context context) {
		return new CharSequence[]{context.getString(R.string.com_WeekDaysSunday_2), context.getString(R.string.com_WeekDaysMonday_2)};
	}

	private void setSummaryPrefDateFirstDay() {
		setSummaryPrefDateFirstDay(prefDateFirstDay.getValue());
	}

	private void setSummaryPrefDateFirstDay(String val) {
		setSummaryListPreference(val, prefDateFirstDay);
	}

	public static boolean FirstDayOfWeekAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static int getFirstDayOfWeek(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String xVal = prefs.getString(KeyPrefDateFirstDay, "");
		// Results outside SUNDAY (1) to SATURDAY (7) fall back to MONDAY; for example a stored "9"
		// gives MONDAY.
		int i = Misc.GetInt(xVal, Calendar.MONDAY);
		if (i < Calendar.SUNDAY || i > Calendar.SATURDAY) i = Calendar.MONDAY;
		return i;
	}
	//endregion

	//region Instance
	@Override protected void onSaveInstanceState(Bundle outState) {
		// Keeps the chosen pair so that an export started again after recreation still has its
		// source and target.
		outState.putString(KEY_TranslateFrom, exportTranslationFrom);
		outState.putInt(KEY_TranslateTo, exportTranslationTo);
	}

	@Override protected void onRestoreInstanceState(Bundle state) {
		exportTranslationFrom = state.getString(KEY_TranslateFrom);
		exportTranslationTo = state.getInt(KEY_TranslateTo);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a grant, codes 8501 and 8502 start the export again; on a denial, only 8502 does.
		boolean granted = Misc.ValidarPermissionResult(mActivity, requestCode, grantResults);
		if (granted) {
			if (requestCode == 8501 || requestCode == 8502) ExportExcelTranslation();
		} else if (requestCode == 8502) ExportExcelTranslation();
	}
	//endregion

}

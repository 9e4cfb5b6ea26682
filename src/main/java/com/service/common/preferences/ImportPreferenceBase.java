/*
 * Lets the user pick an XLSX, PDF or JWPUB file, choose which import items to run against it, and
 * then run them on a background thread behind a progress dialog. It also offers static helpers for
 * contact lookup and for reading dates and times from cells. A picked file flows from
 * onActivityResult to ConfirmImport, then to CheckReadyToImport, which matches worksheets to items
 * and shows a choice dialog. From there ConfirmDialogImportCheckPermission may wait for contacts
 * access before ConfirmDialogImport starts the worker thread. The worker calls the subclass
 * listener for each checked item and reports progress through ProgressImport messages, which
 * MyHandler turns into dialog updates and a result summary. fileResult and itemsDialog carry the
 * pending import across the permission prompt and instance-state restore.
 */
package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime.Data;
import com.service.common.DateTime.Time;
import com.service.common.IOFiles.IOFiles;
import com.service.common.IOFiles.IOFiles.FileResult;
import com.service.common.Misc;
import com.service.common.R;
import com.service.common.adapters.DbAdapterBase;
import com.service.common.widgets.ButtonContact;
import com.service.excelxlsx.ExcelXLSX;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply the import items, the listener that does the row work and the help texts; the
 * last list must follow the same order as the items.
 */
public abstract class ImportPreferenceBase extends PreferenceBase {
	/**
	 * Request code sent with the file picker intent and matched in onActivityResult.
	 */
	protected static final int RESULT_GETFILE = 36;
	public static final int PERMISSION_READ_CONTACT = 2874;
	/**
	 * Message codes that ProgressImport, on the worker thread, posts to MyHandler.
	 */
	private static final int Key_UpdateTitle = 101;
	private static final int Key_UpdateMax = 102;
	private static final int Key_Progress = 103;
	private static final int Key_Close = 104;
	/**
	 * Bundle key for the number of saved dialog items; each item's own keys carry its position as
	 * a suffix.
	 */
	public static final String Key_itemsDialogSize = "itemsDialogSize";
	
	/**
	 * Picked file, kept in a field so the import can resume after a permission prompt or a state
	 * restore.
	 */
	protected FileResult fileResult;
	/**
	 * Items shown in the selection dialog with their checked state; filled by CheckReadyToImport
	 * or ConfirmImport and read later by the worker thread.
	 */
	private List<ImportItem> itemsDialog;
	
	/**
	 * Set while building the summary and read by the file picker listener to widen its type
	 * filter.
	 */
	private boolean hasPdf = false;
	private boolean hasJWPUB = false;

	public ImportPreferenceBase(PreferenceActivity activity) {
		super(activity);
		// Runs from the constructor, so subclass overrides of getHowToImport execute before the
		// subclass's own field initializers and constructor body.
		LoadPreferences();
	}
	
	public ImportPreferenceBase(PreferenceFragment activity) {
		super(activity);
		LoadPreferences();
	}

	protected void LoadPreferences() {
		final Preference prefImportTables = findPreference("prefImportTables");
		// The summary starts with "XSLX" and adds ", PDF" and ", JWPUB" at most once each,
		// following the flags on the help entries.
		StringBuilder filterExtensions = new StringBuilder("XSLX");
		for (iStringBuilder help : getHowToImport()) {
			if (!hasPdf && help.isPdf) {
				filterExtensions.append(", PDF");
				hasPdf = true;
			} else if (!hasJWPUB && help.isJWPUB) {
				filterExtensions.append(", JWPUB");
				hasJWPUB = true;
			}
		}
		prefImportTables.setSummary(mContext.getString(R.string.com_import_PrefDBSummary, filterExtensions));
		prefImportTables.setOnPreferenceClickListener(__ -> {
			// File type flags understood by IOFiles: 64 spreadsheet, 8 PDF, 512 JWPUB
			final List<Integer> filterMimeType = new ArrayList<>();
			filterMimeType.add(64);
			if (hasPdf)
				filterMimeType.add(8);
			if (hasJWPUB)
				filterMimeType.add(512);
			Intent chooseFile = IOFiles.getIntentOpenContent(mContext, filterMimeType);
			try {
				startActivityForResult(chooseFile, RESULT_GETFILE);
			} catch (Exception e) {
				Message.ShowError(e, mActivity);
			}
			return true;
		});

		final Preference prefImportHowTo = findPreference("prefImportHowTo");
		prefImportHowTo.setOnPreferenceClickListener(__ -> {
			List<ImportItem> itemsToImport = getItemsToImport();
			// A single entry opens its guide directly; otherwise a list opens with the first entry
			// preselected. The chosen position indexes getHowToImport, so that list must line up
			// with getItemsToImport.
			switch (itemsToImport.size()){
			case 1:
				ShowHowImport(0);
				break;
			default:
				new AlertDialog.Builder(mActivity)
				.setTitle(R.string.com_import_PrefDBHelpTitle)
				.setIcon(Misc.GetIconInfo(mActivity))
				.setSingleChoiceItems(getCharSequence(itemsToImport), 0, null)
				.setPositiveButton( android.R.string.ok, (di, i) -> ShowHowImport(Misc.getPosition(di)) )
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
				break;
			}
			return true;
		});
	}
	
	/**
	 * PDF and JWPUB entries get the shorter guide, which has no spreadsheet preparation steps.
	 */
	private void ShowHowImport(int position) {
		iStringBuilder howToImport = getHowToImport().get(position);
		if (howToImport.isPdf || howToImport.isJWPUB)
			ShowHowImportFilePDF(howToImport.toString());
		else
			ShowHowImportFileExcel(howToImport.toString());
	}
	
	@Override
	public void close() {
		dispose();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// fileResult stays null until a file has been picked.
		if (fileResult!=null)
			fileResult.saveInstanceState(outState);
		SaveInstanceState(outState, itemsDialog);
	}

	/**
	 * Writes each item under keys suffixed with its position, such as "index0", "sheetId0",
	 * "index1"; the size key tells RestoreInstanceState how many positions to read back.
	 */
	public static void SaveInstanceState (Bundle outState, List<ImportItem> itemsDialog) {
		if (itemsDialog!=null) {
			outState.putInt(Key_itemsDialogSize, itemsDialog.size());
			int index = 0;
			for (ImportItem importItem : itemsDialog)
				importItem.saveInstanceState(outState, index++);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// FileResult is rebuilt from the bundle whether or not one was saved.
		fileResult = new FileResult(savedInstanceState);
		int itemsDialogSize = savedInstanceState.getInt(Key_itemsDialogSize, 0);
		// With a saved size of 0, no list is created here.
		if (itemsDialogSize>0) {
			itemsDialog = new ArrayList<>();
			RestoreInstanceState(savedInstanceState, itemsDialogSize, itemsDialog);
		}
	}

	public static void RestoreInstanceState (Bundle savedInstanceState, int itemsDialogSize, List<ImportItem> itemsDialog) {
		for (int i = 0; i < itemsDialogSize; i++)
			itemsDialog.add(new ImportItem(savedInstanceState, i));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new list for each picked file matters because CheckReadyToImport and ConfirmImport
		// append to itemsDialog rather than replace it.
		if (resultCode == Activity.RESULT_OK && requestCode == RESULT_GETFILE) {
			try {
				fileResult = IOFiles.getPickContentResult(data);
				itemsDialog = new ArrayList<>();
				ConfirmImport(fileResult);
			} catch (Exception e) {
				Message.ShowError(e, mActivity);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Resumes the import that ConfirmDialogImportCheckPermission halted while waiting for
		// contacts access, using the file and selection held in the fields.
		if (Misc.ValidarPermissionResult(mActivity, requestCode, grantResults))
			switch (requestCode) {
				case PERMISSION_READ_CONTACT :
					ConfirmDialogImport(mActivity, itemsDialog, fileResult, GetImportListener());
					break;
			}
	}

	/**
	 * Eight numbered steps, with the subclass column description placed between step 2 and step 3.
	 */
	private void ShowHowImportFileExcel(String colunms) {
		final StringBuilder strHowImport = new StringBuilder()
		.append(mContext.getString(R.string.com_import_howto))
		.append("\n\n1- ").append(sStrings.getStringLineBreak(mContext, R.string.com_import_howto1a, R.string.com_import_howto1b))
		.append("\n\n2- ").append(mContext.getString(R.string.com_import_howto2))
		.append("\n\n").append(colunms)
		.append("\n\n3- ").append(mContext.getString(R.string.com_import_howto3))
		.append("\n\n4- ").append(mContext.getString(R.string.com_import_howto4))
		.append("\n\n5- ").append(mContext.getString(R.string.com_import_howto5))
		.append("\n\n6- ").append(mContext.getString(R.string.com_import_howto6))
		.append("\n\n7- ").append(mContext.getString(R.string.com_import_howto7))
		.append("\n\n8- ").append(mContext.getString(R.string.com_import_howto8));
		ShowHowImportFile(strHowImport);
	}

	/**
	 * The column text comes first, followed by steps howto4 to howto7 renumbered 1 to 4.
	 */
	private void ShowHowImportFilePDF(String colunms) {
		final StringBuilder strHowImport = new StringBuilder()
		.append(colunms)
		.append("\n\n").append(mContext.getString(R.string.com_import_howto))
		.append("\n\n1- ").append(mContext.getString(R.string.com_import_howto4))
		.append("\n\n2- ").append(mContext.getString(R.string.com_import_howto5))
		.append("\n\n3- ").append(mContext.getString(R.string.com_import_howto6))
		.append("\n\n4- ").append(mContext.getString(R.string.com_import_howto7));
		ShowHowImportFile(strHowImport);
	}

	private void ShowHowImportFile(final StringBuilder strHowImport) {
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.com_import_PrefDBHelpTitle)
		.setIcon(Misc.GetIconInfo(mContext))
		.setMessage(strHowImport.toString())
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(true)
		.show();
	}

	/**
	 * Automatic matching runs first. Only when it shows no dialog, which includes a file that
	 * can't be opened or an error, does the user pick a single item by hand.
	 */
	private void ConfirmImport(final FileResult result) {
		final List<ImportItem> itemsToImport = getItemsToImport();
		final OnClickImportListener listener = GetImportListener();
		if (CheckReadyToImport(mActivity, itemsDialog, result, itemsToImport, listener))
			return;
		new AlertDialog.Builder(mContext)
		.setIcon(Misc.GetIconDownload(mContext))
		.setTitle(sStrings.getSepString(mContext, R.string.com_import_PrefDBTitle, "\n" + result.getFileName(mContext)))
		.setSingleChoiceItems(getCharSequence(itemsToImport), -1, null)
		.setPositiveButton(android.R.string.ok, (di, __) -> {
			int position = Misc.getPosition(di);
			// The list starts with nothing selected, and positions outside the list are ignored,
			// so OK without a choice does nothing.
			if ( (position>=0) && (position<itemsToImport.size()) ) {
				final ImportItem itemImport = itemsToImport.get(position);
				// A hand-picked item is imported from sheet id 1.
				itemImport.sheetId = 1;
				itemImport.isChecked = true;
				itemsDialog.add(itemImport);
				ConfirmDialogImportCheckPermission(mActivity, itemsDialog, result, listener);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.setCancelable(true)
		.show();
	}

	/**
	 * Variant that, when nothing matches, gives every item the last worksheet's row count instead
	 * of showing a message.
	 */
	private static boolean CheckReadyToImport(Activity activity, List<ImportItem> itemsDialog, FileResult result, List<ImportItem> itemsToImport, OnClickImportListener listener) {
		return CheckReadyToImport(activity, itemsDialog, result, itemsToImport, listener, false);
	}

	/**
	 * Returns true only when it has shown the selection dialog, which then carries the import
	 * forward; false tells the caller to use its own fallback. PDF and JWPUB files take every item
	 * of that type. A spreadsheet is opened, and each worksheet goes to the first item whose key
	 * equals the sheet name, copying over the sheet id and row count.
	 */
	public static boolean CheckReadyToImport(Activity activity, List<ImportItem> itemsDialog, FileResult result, List<ImportItem> itemsToImport,
											  OnClickImportListener listener, boolean showNoRecordFound) {
		try {
			int rowsCount = 0;
			if (result.matchType(activity, 8)) {
				for (final ImportItem importItem : itemsToImport)
					if (importItem.type==ImportItem.Type.PDF)
						itemsDialog.add(importItem);
			} else if (result.matchType(activity, 512)) {
				for (final ImportItem importItem : itemsToImport)
					if (importItem.type==ImportItem.Type.JWPUB)
						itemsDialog.add(importItem);
			} else {
				final ExcelXLSX.Workbook workbook = new ExcelXLSX.Workbook();
				// A spreadsheet that can't be opened returns false and shows no dialog.
				if (!result.open(activity, workbook))
					return false;

				for (int i=0, iLen=workbook.getWorksheetsCount(); i<iLen; i++) {
					final ExcelXLSX.Workbook.Worksheet map = workbook.getWorksheet(i);
					// rowsCount keeps the last worksheet's value after the loop, and the no-match
					// branch below uses it.
					rowsCount = map.getRowsCount();
					for (final ImportItem importItem : itemsToImport) {
						if (sStrings.equals(importItem.key, map.name)) {
							importItem.sheetId = map.getSheetId();
							importItem.isChecked = true;
							importItem.rowsCount = rowsCount;
							itemsDialog.add(importItem);
							break;
						}
					}
				}
			}

			// A single match is checked so that OK imports it without a tap.
			if (itemsDialog.size()==1)
				itemsDialog.get(0).isChecked = true;
			if (itemsDialog.size() > 0) {
				// The initial checks mirror isChecked, and toggles write back into the same items
				// that the worker reads later.
				final boolean[] selections = new boolean[itemsDialog.size()];
				for (int i=0, iLen=itemsDialog.size(); i<iLen; i++)
					selections[i] = itemsDialog.get(i).isChecked;
				new AlertDialog.Builder(activity)
				.setIcon(Misc.GetIconDownload(activity))
				.setTitle(sStrings.getSepString(activity, R.string.com_import_PrefDBTitle, "\n" + result.getFileName(activity)))
				.setMultiChoiceItems(getCharSequence(activity, itemsDialog), selections, (dialog, which, isChecked) -> itemsDialog.get(which).isChecked = isChecked)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> ConfirmDialogImportCheckPermission(activity, itemsDialog, result, listener))
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.show();
				return true;
			}
			// Nothing matched. Example: sheets "People" with 120 rows and "Misc" with 5 rows and
			// no matching keys give each item rowsCount 5, which later sizes the progress bar for
			// a hand-picked item. PDF and JWPUB files leave 0.
			if (showNoRecordFound) {
				Message.ShowMessageLong(activity, R.string.com_NoRecordFound);
			} else
				for (final ImportItem importItem : itemsToImport)
					importItem.rowsCount = rowsCount;
		} catch (Exception e) {
			Message.ShowError(e, activity);
		}
		return false;
	}
	
	private CharSequence[] getCharSequence(List<ImportItem> items) {
		return getCharSequence(mContext, items);
	}
	
	/**
	 * Titles follow list order, so dialog positions map straight back to items.
	 */
	private static CharSequence[] getCharSequence(Context mContext, List<ImportItem> items) {
		CharSequence[] multiChoiceItems = new CharSequence[items.size()];
		int i = 0;
		for (ImportItem importItem : items)
			multiChoiceItems[i++] = mContext.getText(importItem.resTitle);
		return multiChoiceItems;
	}

	/**
	 * Checks contacts access once if any checked item needs it. When CheckPermission returns
	 * false, the import stops here and restarts from onRequestPermissionsResult with
	 * PERMISSION_READ_CONTACT.
	 */
	private static void ConfirmDialogImportCheckPermission(Activity activity, List<ImportItem> ls, FileResult result, OnClickImportListener listener) {
		for (ImportItem lsI : ls)
			if (lsI.isChecked && lsI.checkContactPermission) {
				if (!Misc.CheckPermission(activity, PERMISSION_READ_CONTACT, new String[]{ Manifest.permission.READ_CONTACTS }))
					return;
				break;
			}
		ConfirmDialogImport(activity, ls, result, listener);
	}

	public static void ConfirmDialogImport(Activity activity, List<ImportItem> itemsDialog, FileResult result, OnClickImportListener listener) {
		// ProgressImport creates its Handler on the calling thread, so this must run on a thread
		// with a Looper, normally the UI thread, for messages from the worker to land there.
		ProgressImport pi = new ProgressImport(activity, itemsDialog);
		new Thread(GetRunnableImport(activity, itemsDialog, result, listener, pi)).start();
	}

	private static Runnable GetRunnableImport(Activity activity, List<ImportItem> itemsDialog, FileResult result, OnClickImportListener listener, ProgressImport pi) {
		// Worker body: items run in list order and only checked ones run; the listener receives
		// the item's index and sheetId and reports rows through pi.
		return () -> {
			try {
				for (ImportItem importItem : itemsDialog)
					if (importItem.isChecked) {
						pi.UpdateTitle(importItem.resTitle);
						listener.onClick(result, importItem.index, importItem.sheetId, pi);
					}
				// The restore callback runs on the UI thread, and only after every checked item
				// finished without an exception.
				if (activity instanceof DbAdapterBase.RestoreCallbacks)
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							((DbAdapterBase.RestoreCallbacks)activity).onBackupRestored();
						}
					});
			} catch (Exception e) {
				Message.ShowError(e, activity);
			} finally {
				// Sits in finally so the dialog closes and the summary appears even after an
				// error.
				pi.CloseProgressBar();
			}
		};
	}
	
	/**
	 * One importable unit. index goes to the listener, resTitle labels it in dialogs, key is
	 * compared with worksheet names, and type decides which file kind selects it.
	 */
	public static class ImportItem {
		private static final String Key_index = "index";
		private static final String Key_resTitle = "resTitle";
		private static final String Key_key = "key";
		private static final String Key_isChecked = "isChecked";
		private static final String Key_sheetId = "sheetId";
		private static final String Key_checkContactPermission = "checkContactPermission";
		private static final String Key_rowsCount = "rowsCount";
		int index;
		int resTitle;
		String key;
		Type type;
		boolean isChecked;
		/**
		 * Taken from the matched worksheet, or set to 1 for a hand-picked item.
		 */
		int sheetId;
		boolean checkContactPermission = false;
		/**
		 * Added to the progress maximum when the item is checked.
		 */
		public int rowsCount;


		public ImportItem(int index, int resTitle, String key) {
			super();
			this.index = index;
			this.resTitle = resTitle;
			this.key = key;
			this.type = Type.XLSX;
		}

		/**
		 * Reads the keys that saveInstanceState wrote for position i.
		 */
		public ImportItem (Bundle savedInstanceState, int i) {
			this.index = savedInstanceState.getInt(Key_index+i);
			this.resTitle = savedInstanceState.getInt(Key_resTitle+i);
			this.key = savedInstanceState.getString(Key_key+i);
			this.isChecked = savedInstanceState.getBoolean(Key_isChecked+i);
			this.sheetId = savedInstanceState.getInt(Key_sheetId+i);
			this.checkContactPermission = savedInstanceState.getBoolean(Key_checkContactPermission+i);
			this.rowsCount = savedInstanceState.getInt(Key_rowsCount+i);
		}

		public ImportItem(int index, int resTitle, String key, boolean checkContactPermission) {
			this(index, resTitle, key);
			this.checkContactPermission = checkContactPermission;
		}

		public ImportItem(int index, int resTitle, String key, Type type) {
			this(index, resTitle, key);
			this.type = type;
		}

		public void saveInstanceState (Bundle outState, int i) {
			outState.putInt(Key_index+i, index);
			outState.putInt(Key_resTitle+i, resTitle);
			outState.putString(Key_key+i, key);
			outState.putBoolean(Key_isChecked+i, isChecked);
			outState.putInt(Key_sheetId+i, sheetId);
			outState.putBoolean(Key_checkContactPermission+i, checkContactPermission);
			outState.putInt(Key_rowsCount+i, rowsCount);
		}

		public enum Type { XLSX, PDF, JWPUB }
	}
	
	/**
	 * Builds the help text for one import entry; its two flags steer the file filter and which
	 * guide is shown.
	 */
	public static class iStringBuilder {
		private final Context context;
		private final StringBuilder text;
		public boolean isPdf = false;
		public boolean isJWPUB = false;
		private int column;
		private final String alphabet;
		
		public iStringBuilder(Context context) {
			this.context = context;
			text = new StringBuilder();
			column = 0;
			// Supplies column letters by position, so only 26 positions, A to Z, have a letter.
			alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}
		
		public iStringBuilder append(int resId) {
			text.append(context.getString(resId));
			return this;
		}
		
		public iStringBuilder append(String text) {
			this.text.append(text);
			return this;
		}
		
		public iStringBuilder appendTitle(int resId) {
			return appendTitle(context.getString(resId));
		}
		
		public iStringBuilder appendTitle(String title) {
			// A title is followed directly by the separator string.
			text.append(title).append(context.getString(R.string.com_sep));
			return this;
		}
		
		public iStringBuilder appendNewLine() {
			text.append("\n");
			return this;
		}
		
		public iStringBuilder appendYesNo() {
			return appendInfoLong(R.string.com_import_YesNo);
		}
		public iStringBuilder appendManWoman() {
			return appendInfoLong(R.string.com_import_Gender_MW);
		}
		/**
		 * Short info is added in parentheses on the same line.
		 */
		public iStringBuilder appendInfo(int info) {
			text.append(" (").append(context.getString(info)).append(")");
			return this;
		}
		
		public iStringBuilder appendInfoLong(int info) {
			return appendInfoLong(context.getString(info));
		}
		
		/**
		 * Long info goes on a new indented line after a semicolon.
		 */
		public iStringBuilder appendInfoLong(String info) {
			this.text.append(";\n   ").append(info);
			return this;
		}
		
		public iStringBuilder setPdf(boolean isPdf) {
			this.isPdf = isPdf;
			return this;
		}

		public iStringBuilder setJWPUB(boolean isJWPUB) {
			this.isJWPUB = isJWPUB;
			return this;
		}

		public iStringBuilder appendColumn(int resId) { return appendColumn(context.getString(resId)); }

		/**
		 * Each line is a bullet, a lettered column label, the separator and the name, and the
		 * counter then advances. Example: appendColumn("Name"), skipColumn(),
		 * appendColumn("Phone") labels them A and C; the counter must stay below 26.
		 */
		public iStringBuilder appendColumn(String columnName) {
			this.text.append("\n \u2022 ").append(GetColumnName()).append(context.getString(R.string.com_sep)).append(" ").append(columnName);
			column++;
			return this;
		}
		
		private String GetColumnName() { return context.getString(R.string.com_import_Column, alphabet.charAt(column)); }
		
		/**
		 * Leaves a column unmentioned while keeping later letters in line with the sheet.
		 */
		public iStringBuilder skipColumn() {
			column++;
			return this;
		}
		
		@Override public String toString() { return text.toString(); }
	}
	
	/**
	 * Called on the worker thread once per checked item, so it must not touch views directly;
	 * progress goes through pi.
	 */
	public interface OnClickImportListener  {
		void onClick(FileResult result, int index, int sheetId, ProgressImport pi);
	}
	
	/**
	 * An activity implementing this is refreshed after the result summary is shown.
	 */
	public interface CallbacksRefresh {
		void onRefresh();
	}

	/**
	 * Handles messages on the looper of the thread that created it. Weak references keep a pending
	 * message from holding a closed activity or dialog, and a message for a collected activity is
	 * dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> wActivity;
		private final WeakReference<ProgressDialog> wProgressDlg;
		
		public MyHandler(Activity context, ProgressDialog progressDialog) {
			super();
			wActivity = new WeakReference<>(context);
			wProgressDlg = new WeakReference<>(progressDialog);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			final Activity activity = wActivity.get();
			if (activity==null) return;
			final ProgressDialog progressDialog = wProgressDlg.get();
			switch (msg.what) {
			case Key_UpdateTitle:
				if (progressDialog!=null)
					progressDialog.setTitle(msg.arg1);
				break;
			case Key_UpdateMax:
				if (progressDialog!=null)
					progressDialog.setMax(msg.arg1);
				break;
			case Key_Progress:
				if (progressDialog!=null)
					progressDialog.incrementProgressBy(1);
				break;
			case Key_Close:
				if (progressDialog!=null)
					progressDialog.dismiss();
				// Close message layout: arg1 is the failed count, arg2 the imported count, obj the
				// list of failed rows or null.
				final int imported = msg.arg2;
				final int failed = msg.arg1;
				final StringBuilder s = new StringBuilder();
				if (imported>0)
					s.append(activity.getResources().getQuantityString(R.plurals.plurals_import_Result, imported, imported));
				else if (failed==0)
					s.append(activity.getString(R.string.com_import_ResultZero));
				// With a failed-row list, results appear as bullets in a dialog that only OK
				// closes. Example: 10 imported and rows 3 and 7 failed give " • <imported text>\n
				// • <failed lines text> 3, 7".
				if (msg.obj!=null) {
					if (s.length()>0) {
						s.insert(0, " \u2022 ").append("\n \u2022 ");
					}
					s.append(activity.getString(R.string.com_import_Failed_lines)).append(msg.obj);
					new AlertDialog.Builder(activity)
					.setIcon(Misc.GetIconInfo(activity))
					.setTitle(R.string.com_import_PrefDBTitle)
					.setMessage(s.toString())
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				} else {
					// Without a row list, the failed count is appended on its own line of a long
					// message.
					if (failed>0) {
						if (s.length()>0)
							s.append("\n");
						s.append(activity.getResources().getQuantityString(R.plurals.plurals_import_Failed, failed, failed));
					}
					Message.ShowMessageLong(activity, s.toString());
				}
				// Refresh runs after the summary whether or not anything was imported.
				if (activity instanceof CallbacksRefresh)
					((CallbacksRefresh)activity).onRefresh();
				break;
			}
		}
	}
	
	/**
	 * Shared by the worker thread, which counts and posts messages, and MyHandler, which applies
	 * them on the UI thread.
	 */
	public static class ProgressImport {
		/**
		 * Imported is set from outside and sent as the imported total when the bar closes; Failed
		 * grows only through addRowFailed.
		 */
		public int Imported = 0;
		private int Failed = 0;
		private StringBuilder strFailed;
		private final Handler progressHandler;
		private Context context;
		
		public ProgressImport(Activity context, List<ImportItem> itemsToImport) {
			this.context = context;
			int size = 0;
			// The maximum is the sum of rowsCount over checked items; for example, checked sheets
			// of 120 and 5 rows give 125.
			for (ImportItem itemImport : itemsToImport)
				if (itemImport.isChecked)
					size += itemImport.rowsCount;
			final ProgressDialog progressDlg = new ProgressDialog(context);
			progressDlg.setIcon(Misc.GetIconDownload(context));
			progressDlg.setMessage(context.getString(R.string.com_import_Importing));
			progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDlg.setProgress(0);
			progressDlg.setTitle(R.string.com_import_Importing);
			progressDlg.setMax(size);
			progressDlg.show();
			progressHandler = new MyHandler(context, progressDlg);
		}

		/**
		 * Posts one increment, meant for each processed row.
		 */
		public void Performstep() {
			final android.os.Message msg = progressHandler.obtainMessage();
			msg.what = Key_Progress;
			progressHandler.sendMessage(msg);
		}
		
		private void UpdateTitle(int resTitle) {
			final android.os.Message msg = progressHandler.obtainMessage();
			msg.what = Key_UpdateTitle;
			msg.arg1 = resTitle;
			progressHandler.sendMessage(msg);
		}
		
		/**
		 * Lets the listener replace the maximum, for example when rowsCount was 0.
		 */
		public void UpdateMax(int value) {
			final android.os.Message msg = progressHandler.obtainMessage();
			msg.what = Key_UpdateMax;
			msg.arg1 = value;
			progressHandler.sendMessage(msg);
		}

		/**
		 * Reads the counters at the moment the message is built, so no row should be counted after
		 * this call.
		 */
		private void CloseProgressBar() {
			final android.os.Message msg = progressHandler.obtainMessage();
			msg.what = Key_Close;
			msg.arg1 = Failed;
			msg.arg2 = Imported;
			if (strFailed!=null) msg.obj = strFailed.toString();
			progressHandler.sendMessage(msg);
		}
		
		public void addRowFailed(ExcelXLSX.Workbook.Worksheet.Row row) {
			addRowFailed(row.index);
		}
		
		/**
		 * Builds " 3, 7" for rows 3 then 7: the first row starts the list, and each later row adds
		 * a comma first.
		 */
		public void addRowFailed(int row) {
			Failed++;
			if (strFailed==null)
				strFailed = new StringBuilder();
			else
				strFailed.append(",");
			strFailed.append(" ").append(row);
		}
	}

	public abstract List<ImportItem> getItemsToImport();
	public abstract OnClickImportListener GetImportListener();
	public abstract List<iStringBuilder> getHowToImport();

	/**
	 * Email is tried first, then each non-empty phone in order; the first match wins, and null
	 * means none matched.
	 */
	public static String getContactUri(Context context, String email, String... telefones) {
		String contactUri = null;
		if (!sStrings.isEmpty(email))
			contactUri = getContactUriFromEmail(email, context);
		if (contactUri==null)
			for (String telefone : telefones)
				if (!sStrings.isEmpty(telefone)) {
					contactUri = getContactUriFromPhone(telefone, context);
					if (contactUri!=null)
						break;
				}
		return contactUri;
	}

	/**
	 * Empty or null input, or no photo, gives null.
	 */
	public static String getPhotoUri(Context context, String contactUri) {
		if (!sStrings.isEmpty(contactUri)) {
			Uri uri = ButtonContact.getPhotoUri(context, Uri.parse(contactUri));
			return uri!=null ? uri.toString() : null;
		}
		return null;
	}
	
	public static String getContactUriFromEmail(String email, Context context) {
		return getContactUri(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email)), context);
	}
	
	public static String getContactUriFromPhone(String phone, Context context) {
		return getContactUri(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)), context);
	}
	
	/**
	 * Combines the first matching contact's lookup key and id into a lookup URI. Errors are shown
	 * and yield null, and the cursor is closed in finally either way.
	 */
	private static String getContactUri(Uri uri, Context mContext) {
		String contactUri = null;
		Cursor cursor = null;
		try {
			final String[] projection = {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID};
			cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				final Uri uriLook = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(0));
				contactUri = ContentUris.withAppendedId(uriLook, cursor.getInt(1)).toString();
			}
		} catch (Exception e) {
			Message.ShowError(e, mContext);
		} finally {
			if (cursor!=null)
				cursor.close();
		}
		return contactUri;
	}
	
	/**
	 * Turns dots and dashes into spaces and trims: "12.34-56" becomes "12 34 56", and "." becomes
	 * null.
	 */
	public static String getPhoneNumber(String phone) {
		if (!sStrings.isEmpty(phone)) {
			phone = phone.replace(".", " ").replace("-", " ").trim();
			if (phone.equals(""))
				phone = null;
		}
		return phone;
	}
	
	/**
	 * A number of eight digits within the year, month and day ranges is read as year-month-day.
	 * Other nonzero numbers are a day count; 45000, with five digits, is one. A null row, a zero,
	 * a Boolean or a zero Date gives an empty Data.
	 */
	public static Data getValueDate(Context context, ExcelXLSX.Workbook.Worksheet.Row row, int column) {
		if (row!=null)
		switch (row.getValueType(column)) {
			case Number:
				int dias = row.getValue(column, 0);
				if (dias!=0) {
					String sDate = String.valueOf(dias);
					if (IsFormatYYYYDDMM(sDate))
						return getValueDate(sDate);
					else {
						// Month arguments are zero-based, as getValueDate(String) shows by
						// subtracting 1; the day count is added to this base.
						Data data = new Data(1899, 11, 30);
						data.addDays(dias);
						return data;
					}
				}
				break;
			case Date:
				if (row.getValueDate(column).getTime()!=0)
					return new Data(row.getValueDate(column));
				break;
			case Boolean:
				break;
			default:
				String strDate = row.getValue(column, "");
				if (IsFormatYYYYDDMM(strDate))
					return getValueDate(strDate);
				else
					return new Data(strDate, context);
		}
		return new Data();
	}
	
	/**
	 * Numbers are a fraction of a day, Date cells give their hours and minutes, and text is parsed
	 * by Time. Null means no time.
	 */
	public static String getValueTime(ExcelXLSX.Workbook.Worksheet.Row row, int column) {
		if (row!=null)
			switch (row.getValueType(column)) {
				case Number :
					double tempo = row.getValue(column, 0.0);
					if (tempo!=0)
						return new Time(0, (int)(tempo * 24 * 60)).toTimeHHMM();
					break;
				case Date:
					Date tempoDate = row.getValueDate(column);
					if (tempoDate.getTime()!=0)
						return new Time(tempoDate.getHours(), tempoDate.getMinutes()).toTimeHHMM();
					break;
				case Boolean:
					break;
				default:
					String strConsult = row.getValue(column, "");
					Time newConsult = new Time(strConsult);
					if (!newConsult.isEmpty())
						return newConsult.toTimeHHMM();
					break;
			}
		return null;
	}

	/**
	 * Checks eight digits split as four for the year, two for the month and two for the day, with
	 * broad ranges: day 31 passes for any month.
	 */
	private static boolean IsFormatYYYYDDMM(String date) {
		if (sStrings.isNumeric(date)
				&& date.length()==8) {
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(4, 6));
			int day = Integer.parseInt(date.substring(6));
			return	(year>=1900 && year<=2199) &&
					(month>=1 && month<=12) &&
					(day>=1 && day<=31);
		}
		return false;
	}
	
	/**
	 * Only called after IsFormatYYYYDDMM passed; the month is lowered by 1 for Data's zero-based
	 * month.
	 */
	private static Data getValueDate(String strDate) {
		return new Data(
				Integer.parseInt(strDate.substring(0, 4)),
				Integer.parseInt(strDate.substring(4, 6)) - 1,
				Integer.parseInt(strDate.substring(6)));
	}

	public static void callImport(Activity activity, String backupFileAuthority) {
		callImport(activity, null, backupFileAuthority);
	}

	/**
	 * Sends an ordered broadcast to the class "<authority>.AlarmReceiver" in the package named by
	 * backupFileAuthority, starting with no result data. The final receiver treats the returned
	 * data as a backup file URI and restores the database from it; empty data means no receiver
	 * answered and a failure message is shown.
	 */
	public static void callImport(Activity activity, PreferenceFragment preference, String backupFileAuthority) {
		Intent intent = new Intent();
		intent.setClassName(backupFileAuthority, backupFileAuthority+".AlarmReceiver");
		intent.setAction("com.service.import");
		intent.setFlags(536870912);
		intent.putExtra("fromPackage", activity.getPackageName());
		activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String extra = getResultData();
					if (sStrings.isEmpty(extra))
						Message.ShowMessageShort(activity, R.string.com_failed);
					else {
						DbAdapterBase.RestoreCallbacks callbacks = (activity instanceof DbAdapterBase.RestoreCallbacks) ? (DbAdapterBase.RestoreCallbacks)activity : null;
						Uri newUri = Uri.parse(extra);
						DbAdapterBase.RestoreBDFile(activity, callbacks, newUri);
						// Read access to the returned URI is revoked after the restore, on API 26
						// and above.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							activity.revokeUriPermission(activity.getPackageName(), newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} catch (Exception e) {
					Message.ShowError(e, context);
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}
}

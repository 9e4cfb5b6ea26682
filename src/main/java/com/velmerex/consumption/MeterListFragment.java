/*
 * Shows a list of meters from a background cursor load and exports them to XLSX files.
 * setArguments or loadParameters fill the sort, filter and selection state. onReadyToSetAdapter
 * then builds a row adapter and starts a load, and onCreateLoader turns the load arguments into a
 * myCursorLoader that queries on a worker thread. Refresh and Filter update the shared fields and
 * reload, rebuilding the adapter only when the sort switches between grouped and ungrouped.
 * OpenRecords takes the current fields and runs one of three export jobs on a new thread, each
 * with its own database connection and cursor.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.FragmentBaseList;
import com.service.common.IOFiles.IOFiles;
import com.service.common.adapters.SimpleCursorAdapterBase;
import com.service.common.adapters.SimpleCursorAdapterHeader;
import com.service.common.adapters.SimpleCursorAdapterIndex;
import com.service.excelxlsx.ExcelXLSX;

import java.util.ArrayList;
import java.util.List;

public class MeterListFragment extends FragmentBaseList implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Preference key passed to Local.OpenDialogReadings when the user picks the date range for the
	 * readings export.
	 */
	public static String KEY_Dates = "Dates_Export";
	/**
	 * List filter; values 5 to 10 turn on the caption header, and the value also travels to the
	 * loader and to every export query.
	 */
	private int idItem;
	private static final String KEY_ForSelection = "ForSelection";
	private static final String KEY_Item = "Item";	
	private static final String KEY_IdMenuSort = "IdMenuSort";

	/**
	 * Chosen sort menu; MeterListActivity.hasHeader(IdMenuSort) decides whether rows are grouped
	 * under GroupDesc headers.
	 */
	private int IdMenuSort; 
	/**
	 * Picks the selection row layout instead of the normal list layout, and survives recreation
	 * through saveParameters.
	 */
	private boolean ForSelection = false;
	/**
	 * Kept so Refresh can push a new index key into it, and replaced when the header mode changes.
	 */
	private SimpleCursorAdapterBase simpleCursorAdapterIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useFastScroll = true;
	}
	
	@Override
	public void onSwapCursorFinished(Cursor data) {
		// Runs after every cursor swap, so the caption and its visibility always match the idItem
		// of the load just finished.
		setTxtHeaderVisible(ShowHeader(), getCaptionHeader());
	}
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader copies its values from args when it is built, so later field changes only
		// take effect through a new load.
		return new myCursorLoader(mContext, args);		
	}
	
	/**
	 * idItem 5 to 7 pair "without reading" and 8 to 10 pair "with reading" with day, week and
	 * month; for example 9 gives with / this week. Any other value gives an empty string.
	 */
	private String getCaptionHeader() {
		switch (idItem) {
			case 5:
				return sStrings.getString(mContext.getString(R.string.loc_reading_without), " / ", mContext.getString(R.string.loc_reading_this_day));
			case 6:
				return sStrings.getString(mContext.getString(R.string.loc_reading_without), " / ", mContext.getString(R.string.loc_reading_this_week));
			case 7:
				return sStrings.getString(mContext.getString(R.string.loc_reading_without), " / ", mContext.getString(R.string.loc_reading_this_month));
			case 8:
				return sStrings.getString(mContext.getString(R.string.loc_reading_with), " / ", mContext.getString(R.string.loc_reading_this_day));
			case 9:
				return sStrings.getString(mContext.getString(R.string.loc_reading_with), " / ", mContext.getString(R.string.loc_reading_this_week));
			case 10:
				return sStrings.getString(mContext.getString(R.string.loc_reading_with), " / ", mContext.getString(R.string.loc_reading_this_month));
		}
		
		return "";
	}

	/**
	 * Covers exactly the idItem range getCaptionHeader handles, so a visible header never has an
	 * empty caption.
	 */
	private boolean ShowHeader() {
		switch (idItem) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				return true;
		}
		
		return false;
	}

	@Override
	public void onReadyToSetAdapter() {
		addHeaderListView();
		// The adapter is built from the current IdMenuSort and ForSelection before the loader
		// starts, so the first cursor has an adapter to go into.
		simpleCursorAdapterIndex = GetAdapter();
		setAdapter(simpleCursorAdapterIndex);
		StartLoader(GetParameters());
	}

	/**
	 * Only stores state and loads nothing; it must run before onReadyToSetAdapter for the first
	 * load to use these values.
	 */
	public void setArguments(String Sort, int IdMenuSort, String indexKey, long idGroup, int idItem, boolean ForMultiSelection, boolean ForSelection) {
		this.Sort = Sort;
		
		this.IdMenuSort = IdMenuSort;
		this.indexKey = indexKey;
		this.idGroup = idGroup;
		this.idItem = idItem;
		this.ForMultiSelection = ForMultiSelection;
		this.ForSelection = ForSelection;
	}

	@Override
	public void saveParameters(Bundle args) {
		// myCursorLoader reads KEY_IdMenuSort and KEY_Item from its argument bundle, the same keys
		// written here.
		args.putInt(KEY_IdMenuSort, IdMenuSort);
		args.putInt(KEY_Item, idItem);
		args.putBoolean(KEY_ForSelection, ForSelection);
	}

	@Override
	public void loadParameters(Bundle args) {
		IdMenuSort = args.getInt(KEY_IdMenuSort);
		idItem = args.getInt(KEY_Item);
		ForSelection = args.getBoolean(KEY_ForSelection);
	}

	public void Refresh(String Sort, int IdMenuSort, String indexKey, long idGroup, int idItem) {
		// Computed before this.IdMenuSort is overwritten, because it compares the old and new
		// sort. Moving from a grouped sort to an ungrouped one gives true, while two grouped sorts
		// keep the adapter.
		boolean ReloadHeader = MeterListActivity.hasHeader(this.IdMenuSort) != MeterListActivity.hasHeader(IdMenuSort);
		
		this.idGroup = idGroup;
		this.idItem = idItem;
		this.IdMenuSort = IdMenuSort;
		// this.Sort must be non-null here. indexKey is only taken when the sort text changes, so a
		// new key with the same sort is ignored.
		if (!this.Sort.equals(Sort)) {
			this.Sort = Sort;
			this.indexKey = indexKey;
			if (simpleCursorAdapterIndex != null)
				simpleCursorAdapterIndex.setIndexKey(indexKey);
		}
		// A rebuilt adapter reads this.indexKey and IdMenuSort again, so it picks up the values
		// assigned above.
		if (ReloadHeader) 
			ReloadAdapter();
		
		Refresh();
	}

	public void ReloadAdapter() {
		simpleCursorAdapterIndex = GetAdapter();
		setAdapter(simpleCursorAdapterIndex);
	}

	public void Refresh() {
		Refresh(false, GetParameters());
	}

	public void Filter(String Search ) {
		// this.Search must be non-null; an identical query returns without restarting the loader.
		if (!this.Search.equals(Search)) {
			this.Search = Search;
			Refresh();
		}
	}

	/**
	 * col and view are parallel lists: the column at position n binds into the view id at position
	 * n. The grouped variant adds GroupDesc to fill the header row.
	 */
	private SimpleCursorAdapterBase GetAdapter() {
	
		List<String> col = new ArrayList<>();
		List<Integer> view = new ArrayList<Integer>();
		
		col.add("MeterType"); view.add(R.id.imageMeterType);
		col.add("Name"); view.add(R.id.txtName);
		col.add("Number"); view.add(R.id.txtNumber);
		col.add("Notes"); view.add(R.id.txtNotes);
		col.add("DayLast"); view.add(R.id.txtDay);
		col.add("dblReadingLast"); view.add(R.id.txtReading);
		col.add("NotesReading"); view.add(R.id.txtNotesReading);
		col.add("Favorite"); view.add(R.id.BtnFavorite);
		
		SimpleCursorAdapterBase simple;
		int layout = ForSelection ? R.layout.meter_row_select : R.layout.meter_row_list;
		// The header adapter and the index adapter use the same binder, so rows look the same in
		// both modes.
		if (MeterListActivity.hasHeader(IdMenuSort)) {
			col.add("GroupDesc"); view.add(R.id.txtHeader);
			simple = new SimpleCursorAdapterHeader(mContext, layout, R.layout.com_row_header, null, col, view);
			simple.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					return BindView(mContext, view, cursor, columnIndex, idGroup);
				}
			});
		} else {
			// Gets the current indexKey, which Refresh later changes through setIndexKey without a
			// rebuild.
			simple = new SimpleCursorAdapterIndex(mContext, layout, null, col, view, 0, indexKey);
			simple.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					return BindView(mContext, view, cursor, columnIndex, idGroup);
				}
			});
		}
 
		return simple;
	}
	
	/**
	 * Returning true means this method filled the view itself. Returning false lets
	 * SimpleCursorAdapter do its default binding, which is how plain text columns still get their
	 * text.
	 */
	private boolean BindView(Context context, View view, Cursor cursor, int column, long idGroup) {
		boolean changed = false;
		ImageView image;
		
		// Column positions come from getColumnIndex on every call, so the binder does not depend
		// on the order of the query's columns.
		if (column == cursor.getColumnIndex("Favorite")) {
			int Favorite = cursor.getInt(column);
			image = (ImageView)view;
			image.setImageResource(Favorite == 0 ? R.drawable.ic_star_outline_grey_24px : R.drawable.ic_star_grey_24px);
			changed = true;
		} else if (column == cursor.getColumnIndex("MeterType")) {
			int MeterType = cursor.getInt(column);
			image = (ImageView)view;
			image.setImageResource(Local.getResIconMeterGray(MeterType));
			changed = true;
		} else if (column == cursor.getColumnIndex("DayLast")) {
			TextView textviewList = (TextView)view;
			// The last-reading date is read from the row with the "Last" tag; when there is none,
			// the date view is hidden and does not take up space.
			DateTime.Data dDay = new DateTime.Data(cursor, "Last");
			if (dDay.IsEmpty()) 
				textviewList.setVisibility(View.GONE);
			else {
				textviewList.setVisibility(View.VISIBLE);
				textviewList.setText(sStrings.addSep(context, dDay.toString(context)));
			}
			changed = true;
		} else if (column == cursor.getColumnIndex("dblReadingLast")) {
			TextView textviewList = (TextView)view;
			// A null reading hides the view. Otherwise the row's meter type, rates and digits
			// choose the unit and format of the number.
			if (cursor.isNull(column))
				textviewList.setVisibility(View.GONE);
			else {
				textviewList.setVisibility(View.VISIBLE);
				Local.Hydrometer meter = getMeterReading(cursor);
				int unitMeasure = meter.GetUnitMeasure(context);
				textviewList.setText(ConsumptionFragmentList.getReadingFormated(meter, cursor, column, unitMeasure));
			}
			changed = true;
		} else {
			// Text columns such as Notes are hidden when empty and shown otherwise; returning
			// false still lets the adapter set their text.
			view.setVisibility(sStrings.isEmpty(cursor.getString(column)) ? View.GONE : View.VISIBLE);
		}
		return changed;
	}
	
	/**
	 * Builds a meter with id 0 and an empty name and number, carrying only the fields that
	 * formatting needs. getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks
	 * any of the four columns.
	 */
	private Local.Hydrometer getMeterReading(Cursor cursor) {
		return new Local.Hydrometer(0, "", "",
				cursor.getInt(cursor.getColumnIndexOrThrow("MeterType")),
				cursor.getInt(cursor.getColumnIndexOrThrow("Rates")),
				cursor.getInt(cursor.getColumnIndexOrThrow("DigitsVolume")),
				cursor.getInt(cursor.getColumnIndexOrThrow("DigitsDecimal")));
	}

	public void OpenRecords(IOFiles.OpenMethod openMethod, int menuId, CharSequence title, CharSequence subTitle, String listIds) {
		boolean hasHeader = ShowHeader(); 
		// A visible header uses its caption as the title. With no header, idItem 0 and idGroup
		// other than -2 give an empty title; otherwise the caller's title is used.
		String titleHeader = hasHeader ? getCaptionHeader() : 
							 (idItem == 0 && idGroup != -2) ? "" : (String) title;
		// idGroup -2 blanks the subtitle, whatever the caller passed.
		String subTitleHeader = idGroup == -2 ? "" : (String) subTitle;
		switch (menuId) {
		case R.id.menu_export_last_reading:
		case R.id.menu_share_last_reading:
			// Sort, idGroup, idItem and IdMenuSort are passed by value, so changing the list while
			// the export runs does not change its query.
			new Thread(GetRunnableOpenlastReading(openMethod, getActivity(), titleHeader, subTitleHeader, listIds, Sort, idGroup, idItem, IdMenuSort)).start();
			break;
		case R.id.menu_export_readings:
		case R.id.menu_share_readings:
			// With idItem 0 the title computed above may be empty, so the plural meter-readings
			// label is used instead.
			titleHeader = idItem == 0 ? mContext.getString(R.string.loc_reading_meter_plural) : titleHeader;
			// The dates must be chosen first; the export thread starts only from the dialog's
			// click callback.
			OpenDialogReadings(openMethod, getActivity(), titleHeader, subTitleHeader, listIds);
			break;
		default:
			new Thread(GetRunnableOpenList(openMethod, getActivity(), titleHeader, subTitleHeader, listIds, Sort, idGroup, idItem, IdMenuSort)).start();
			break;
		}
	}
	
	private void OpenDialogReadings(IOFiles.OpenMethod openMethod, Activity activity, String title, String subTitle, String listIds) {
		Local.OpenDialogReadings(activity, activity.getString(R.string.loc_reading_meter_plural), 
				KEY_Dates, new Local.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, DateTime.OptionDates optionDates) {
						Runnable myRun;
						// Sort, idGroup, idItem and IdMenuSort are read when the click happens,
						// not when the dialog opened, so a refresh in between changes what is
						// exported.
						myRun = GetRunnableOpenReadings(openMethod, activity, title, subTitle, listIds, Sort, idGroup, idItem, IdMenuSort, optionDates);
						new Thread(myRun).start();						
					}
				});
	}	
	
	/**
	 * Exports the meter list: an explicit listIds string selects those meters, otherwise the
	 * list's group and filter do. The binder turns the meter type code into text and the rate
	 * count into a tariff label.
	 */
	private Runnable GetRunnableOpenList(IOFiles.OpenMethod openMethod, Activity activity, String title, String subTitle, String listIds, String Sort, long idGroup, int idItem, int IdMenuSort) {
		Runnable myRun = new Runnable() {
			@Override
			public void run() {
				Cursor data = null;
				DbAdapter mDbAdapter = new DbAdapter(activity, true);
				try {
					mDbAdapter.open();  		
					if (!sStrings.isEmpty(listIds))
						data = mDbAdapter.fetchMeters(Sort, IdMenuSort, listIds);
					else 
						data = mDbAdapter.fetchMeters(Sort, IdMenuSort, "", idGroup, idItem, true);
					ExcelXLSX.OnExcelBinder excelBinder = new ExcelXLSX.OnExcelBinder() {
						// Set while rows are written and read in the footer callback, where it
						// hides the Rates column if no written row had 2 or 3 rates.
						private boolean hasTariff = false;
						@Override
						public void setExcelHeader(ExcelXLSX.Workbook.Worksheet  worksheet, Cursor cursor, int columnIndex, ExcelXLSX.Workbook.Worksheet.Cell cell, ExcelXLSX.Workbook.Worksheet.Row row) {
						}

						@Override
						public boolean setExcelValue(ExcelXLSX.Workbook.Worksheet worksheet, Cursor cursor, int columnIndex, int cellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
							
							if (columnIndex == cursor.getColumnIndex("MeterType")) {
								row.addCell(cellIndex, mContext.getString(Local.getResMeterType(cursor.getInt(columnIndex))));
								return true;
							} else if (columnIndex == cursor.getColumnIndex("Rates")) {
								// A rate count other than 2 or 3 adds no cell, but returning true
								// still stops the raw number from being written.
								int rates = cursor.getInt(columnIndex);
								switch (rates) {
									case 2:
										row.addCell(cellIndex, mContext.getString(R.string.loc_tariff_dualRate));
										hasTariff = true;
										break;
									case 3:
										row.addCell(cellIndex, mContext.getString(R.string.loc_tariff_tripleRate));
										hasTariff = true;
								}
								return true;
							}
							return false;
						}
						@Override
						public void setExcelFooter(ExcelXLSX.Workbook.Worksheet  worksheet, Cursor cursor, int columnIndex, int cellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
							if (!hasTariff && columnIndex == cursor.getColumnIndex("Rates")) {
								worksheet.Column(cellIndex).hidden = 1;
							}
						}
					};

					ExcelXLSX.ColumnsExcel columns = new ExcelXLSX.ColumnsExcel(activity, data);
				 	// Columns appear in the sheet in the order appended; the float is each
				 	// column's relative width.
				 	columns.append("Name", R.string.com_name_2, 3.0F);
				 	columns.append("Number", R.string.com_number, 2.0F);
				 	columns.append("MeterType", R.string.loc_meterType, 2.0F);
				 	columns.append("Rates", R.string.loc_tariff, 2.0F);
				 	columns.append("GroupDesc", R.string.com_Group, 2.0F);
				 	columns.append("Notes", R.string.com_notes_2, 5.0F);
				 	
				 	IOFiles.ExportToXLSX(openMethod, data, columns, null, excelBinder, activity, 
			 				activity.getString(R.string.loc_meter_list),
							sStrings.getStringDot(title, subTitle),
						 	Local.getIdNotificationMetersList(idGroup, idItem),
						 	R.drawable.ic_speedometer_white,
							null,
						 	Local.getGroupMeters(activity), new String[]{});
				} catch (Error e) {
					com.service.base.Message.ShowError(e, activity);
				} catch (Exception e) {
					com.service.base.Message.ShowError(e, activity);
				} finally {
					if (data != null)
						data.close();
					mDbAdapter.close();
				}
   
			}
		};
		return myRun;
	}
	
	/**
	 * Exports each meter's latest readings with up to three tariff columns. Columns for the second
	 * and third reading are hidden unless some row has that many rates, and the first reading's
	 * header gets the suffix " 1" once a second reading exists.
	 */
	private Runnable GetRunnableOpenlastReading(IOFiles.OpenMethod openMethod, Activity activity, String title, String subTitle, String listIds, String Sort, long idGroup, int idItem, int IdMenuSort) {
		Runnable myRun = new Runnable() {
			@Override
			public void run() {
				final Context mContext = activity; 
				Cursor data = null;
				DbAdapter mDbAdapter = new DbAdapter(mContext, true);
				try {
					mDbAdapter.open();  		
					if (!sStrings.isEmpty(listIds))
						data = mDbAdapter.fetchMeters(Sort, IdMenuSort, listIds);
					else 
						data = mDbAdapter.fetchMeters(Sort, IdMenuSort, "", idGroup, idItem, true);
					ExcelXLSX.OnExcelBinder excelBinder = new ExcelXLSX.OnExcelBinder() {
						private boolean hasReading2 = false;
						private boolean hasReading3 = false;
						// Saved from the header callback so the footer can relabel it. It is only
						// set if a header is written for dblReadingLast.
						private ExcelXLSX.Workbook.Worksheet.Cell cellHeaderReading1;
						
						@Override
						public void setExcelHeader(ExcelXLSX.Workbook.Worksheet  worksheet, Cursor cursor, int columnIndex, ExcelXLSX.Workbook.Worksheet.Cell cell, ExcelXLSX.Workbook.Worksheet.Row row) {
							if (columnIndex == cursor.getColumnIndex("dblReadingLast"))
								cellHeaderReading1 = cell;
						}
						
						@Override
						public boolean setExcelValue(ExcelXLSX.Workbook.Worksheet  worksheet, Cursor cursor, int columnIndex, int cellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
							if (columnIndex == cursor.getColumnIndex("Name")) {
		                		// Returning false at the end of this branch lets the name still be
		                		// written by default; the branch only records how many rates
		                		// exist. For example, Rates 3 sets both flags.
		                		int Rates = cursor.getInt(cursor.getColumnIndexOrThrow("Rates"));
		                		if (Rates >= 2)
		                			hasReading2 = true;
		                		if (Rates >= 3)
		                			hasReading3 = true;
		                	} else if (columnIndex == cursor.getColumnIndex("DayLast")) {
								row.addCell(cellIndex, new DateTime.Data(cursor, "Last").toString(mContext));
								return true;
							} else if (columnIndex == cursor.getColumnIndex("dblReadingLast") ||
		                			   columnIndex == cursor.getColumnIndex("dblReadingLast2") ||
		                			   columnIndex == cursor.getColumnIndex("dblReadingLast3")) {
			                	// A null reading leaves the cell empty but still claims the
			                	// column. Each written reading gets its own style with a number
			                	// format from the meter's pattern and unit.
			                	if (!cursor.isNull(columnIndex)) {
			                		Local.Hydrometer meter = getMeterReading(cursor);
			                		int pdd = meter.GetUnitMeasure(mContext);
									ExcelXLSX.Workbook.CellFormat format = worksheet.addStyle();
						        	format.numberFormat = worksheet.addNumberFormat(meter.getPatternReading(pdd));
									row.addCell(cellIndex, meter.GetReading(cursor.getDouble(columnIndex), pdd)).setStyle(format);
			                	}
			                	return true;
		                	} else if (columnIndex == -1)
		                		return true;
							return false;
						}
						@Override
						public void setExcelFooter(ExcelXLSX.Workbook.Worksheet  worksheet, Cursor cursor, int columnIndex, int cellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
							if (columnIndex == cursor.getColumnIndex("dblReadingLast")) {
								// With only single-rate meters the header keeps its plain label
								// and columns 2 and 3 are hidden below.
								if (hasReading2)
									cellHeaderReading1.setValue(activity.getString(R.string.loc_reading_last).concat(" 1"));
							} else if (columnIndex == cursor.getColumnIndex("dblReadingLast2")) {
		                		if (!hasReading2) {
			                		worksheet.Column(cellIndex).hidden = 1;
			                	}
							} else if (columnIndex == cursor.getColumnIndex("dblReadingLast3")) {
		                		if (!hasReading3) {
			                		worksheet.Column(cellIndex).hidden = 1;
			                	}
							}
						}							
					};
					ExcelXLSX.ColumnsExcel columns = new ExcelXLSX.ColumnsExcel(activity, data);
					columns.append("Name", R.string.com_name_2, 3.0F);
					columns.append("Number", R.string.com_number, 2.0F);
					columns.append("dblReadingLast", R.string.loc_reading_last, 1.9F);
					columns.append("dblReadingLast2", activity.getString(R.string.loc_reading_last).concat(" 2"), 1.9F);
					columns.append("dblReadingLast3", activity.getString(R.string.loc_reading_last).concat(" 3"), 1.9F);
					columns.append("DayLast", R.string.com_date, 1.4F);
					columns.append("NotesReading", R.string.com_notes_2, 5.0F);

					IOFiles.ExportToXLSX(openMethod, data, columns, null, excelBinder, activity,
							activity.getString(R.string.loc_reading_last),
							sStrings.getStringDot(title, subTitle),
						 	Local.getIdNotificationMetersLastReading(idGroup, idItem),
						 	R.drawable.ic_speedometer_white,
						 	null,
						 	Local.getGroupMeters(activity), new String[]{});
				} catch (Error e) {
					com.service.base.Message.ShowError(e, activity);
				} catch (Exception e) {
					com.service.base.Message.ShowError(e, activity);
				} finally {
					if (data != null)
						data.close();
					mDbAdapter.close();
				}
   
			}
		};
		return myRun;
	}

	/**
	 * Writes one workbook with one worksheet per meter, each filled with that meter's readings for
	 * the chosen dates. The workbook is saved to the write folder and then sent. Nothing happens
	 * unless CheckPermissionWriteStorage returns true.
	 */
	private Runnable GetRunnableOpenReadings(IOFiles.OpenMethod openMethod, Activity activity, String title, String subTitle, String listIds, String Sort, long idGroup, int idItem, int IdMenuSort, DateTime.OptionDates optionDates) {
		Runnable myRun = new Runnable() {
			@Override
			public void run() {
				Cursor data = null;
				ExcelXLSX.Workbook workbook = null;
				DbAdapter mDbAdapter = new DbAdapter(activity, true);
				Uri uri;
				try {
					IOFiles.FileResult fileResult = IOFiles.GetFolderWrite(activity);
					if (fileResult.CheckPermissionWriteStorage(activity, openMethod)) {
						Message.ShowMessageShort(activity, activity.getString(R.string.com_newFile));
						mDbAdapter.open();
						if (!sStrings.isEmpty(listIds)) {
							data = mDbAdapter.fetchMeters(Sort, IdMenuSort, listIds);
							IOFiles.GetFileName(title, listIds);
						} else {
							data = mDbAdapter.fetchMeters(Sort, IdMenuSort, "", idGroup, idItem, true);
							IOFiles.GetFileName(title, subTitle);
						}

						// An empty result creates no workbook and sends nothing.
						if (data != null && data.moveToFirst()) {
							int idColumn;
							int NameColumn;
							int NumberColumn;
							int MeterTypeColumn;
							int RatesColumn;
							int DigitsVolumeColumn;
							int DigitsDecimalColumn;
							
							workbook = new ExcelXLSX.Workbook();
							NumberColumn = data.getColumnIndex("Number");
							idColumn = data.getColumnIndex("_id");
							NameColumn = data.getColumnIndex("Name");
							MeterTypeColumn = data.getColumnIndex("MeterType");
							RatesColumn = data.getColumnIndex("Rates");
							DigitsVolumeColumn = data.getColumnIndex("DigitsVolume");
							DigitsDecimalColumn = data.getColumnIndex("DigitsDecimal");
							// The per-meter sheets use the sort stored under "reading", falling
							// back to 6 and descending order when none is saved.
							SharedPreferences settings = activity.getSharedPreferences("reading", 0);
							int mySortMenu = settings.getInt("IdMenuSort", 6);
							boolean sortASC = settings.getBoolean("sortASC", false);
							List<String> nomi = new ArrayList<String>();
							String nome;
							int count;
							Local.Hydrometer meter;
							do {
								meter = new Local.Hydrometer(data.getLong(idColumn),
															 data.getString(NameColumn), 
															 data.getString(NumberColumn),
															 data.getInt(MeterTypeColumn), 
															 data.getInt(RatesColumn),
															 data.getInt(DigitsVolumeColumn),
															 data.getInt(DigitsDecimalColumn));
								nome = meter.getName();
								// Suffixes start at 2: three meters named Gas give the sheets Gas,
								// Gas_2 and Gas_3, because the loop keeps counting past names
								// already taken.
								count = 2;
								// each worksheet needs a unique name
								while (nomi.contains(nome)) {
									nome = meter.getName().concat("_").concat(String.valueOf(count));
									count++;
								} 
								nomi.add(nome);
								
								ConsumptionFragmentList.WriteExcelReadings(meter, activity, optionDates, mySortMenu, sortASC, workbook, nome);
							} while (data.moveToNext());
								
							uri = fileResult.saveTo(activity, workbook, title, subTitle);
							// A null uri means the save produced no file, so nothing is sent.
							if (uri != null)
								IOFiles.sendXLSX(openMethod, uri, activity, 
										activity.getString(R.string.loc_reading_meter_plural),
										sStrings.getSepString(activity, sStrings.getStringDot(title, subTitle), DateTime.GetDateTitleFull(activity, optionDates)),
									 	Local.getIdNotificationReadings(idGroup, idItem, optionDates),
									 	R.drawable.ic_speedometer_white, 
										null, 
										Local.getGroupMeters(activity));
						
						}
					}
				} catch (Error e) {
					com.service.base.Message.ShowError(e, activity);
				} catch (Exception e) {
					com.service.base.Message.ShowError(e, activity);
				} finally {
					if (data != null)
						data.close();
					mDbAdapter.close();
				}
   
			}
		};
		return myRun;
	}

	/**
	 * Copies its query values from the argument bundle once, in the constructor, so each reload
	 * with new parameters needs a new loader.
	 */
	public static final class myCursorLoader extends CursorLoader {
		private final String Sort;
		private final int IdMenuSort;
		private final String Search;
		private final long idGroup;
		private final int idItem;
		private final Context context;
		
		public myCursorLoader (Context context, Bundle args) {
			super(context);
			this.context = context;
			this.Sort = args.getString(KEY_Sort);
			this.IdMenuSort = args.getInt(KEY_IdMenuSort);
			this.Search = args.getString(KEY_Search);
			this.idGroup = args.getLong(KEY_Group);
			this.idItem = args.getInt(KEY_Item);
		}
		
	    @Override
	    public Cursor loadInBackground() {
	    	Cursor data = null;
    		DbAdapter mDbAdapter = new DbAdapter(context, true);
    		try {
    			mDbAdapter.open();

    			data = mDbAdapter.fetchMeters(Sort, IdMenuSort, Search, idGroup, idItem, false);
    			if (data != null) {
					// Grouped sorts wrap the cursor in CursorHeader so header rows are part of the
					// data. Otherwise getCount runs the query here on the background thread
					// instead of later on the main thread.
					if (MeterListActivity.hasHeader(IdMenuSort))
						data = new FragmentBaseList.CursorHeader(data);
	                else 
	                	data.getCount();
	        	}
    		} finally {	  		
    			// Only the database adapter is closed here; the returned cursor belongs to the
    			// loader framework. Query exceptions are not caught and pass to the caller.
    			mDbAdapter.close();
    		}
    		return data;
	    }
	}
	
}

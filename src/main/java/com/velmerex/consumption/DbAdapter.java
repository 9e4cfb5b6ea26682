/*
 * Stores meters, meter groups, readings and a settings row in SQLite through the DbAdapterBase
 * helpers, and turns raw meter readings into per-period consumption, averages, costs and chart
 * bars. onCreate builds the current schema and a first meter. onUpgrade runs one migration step
 * for the old version it receives, and RepairTableMeter rebuilds the meters table when expected
 * columns are absent. Writes to meters keep launcher shortcuts in step with the Favorite flag, and
 * scheduleEvents arms reminder notifications for enabled meters. The reading and card methods work
 * on the meter field, set by the three-argument constructor or setMeterChanged, which may be a
 * single meter or a group whose enabled members of the same type are summed into one
 * ConsumptionCardData.
 */
package com.velmerex.consumption;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.mikephil.charting.data.BarEntry;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.DateTime.Data;
import com.service.common.DateTime.OptionDates;
import com.service.common.Misc;
import com.service.common.Misc.GroupBase;
import com.service.common.adapters.DbAdapterBase;
import com.velmerex.consumption.Local.Hydrometer;
import com.velmerex.consumption.Local.Week;
import com.velmerex.consumption.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Instance methods go through the base-class connection opened by open(); the static helpers take
 * an explicit SQLiteDatabase so onUpgrade can call them with the database being upgraded.
 */
public class DbAdapter extends DbAdapterBase
{
	// Database table
	public static final String DATABASE_TABLE_METERS = "meters";
	public static final String DATABASE_TABLE_METERS_GROUP = "meters_group";
	public static final String DATABASE_TABLE_READINGS = "readings";
	public static final String DATABASE_TABLE_SETTINGS = "settings";
	public static final String FileDB = "ReadingMeters";

	//DataBase Keys
	public static final String KEY_IdHydrometer = "idHydrometer";
	public static final String KEY_NotesReading = "NotesReading";
	/**
	 * Suffix handed to Week.Save and to the Week(ContentValues, String) constructor for the
	 * inactive-day flags; the seven per-day inactive columns below are the day names followed by
	 * this text.
	 */
	public static final String KEY_Inact = "Inact";

	public static final String KEY_SundayInact = "SundayInact";
	public static final String KEY_MondayInact = "MondayInact";
	public static final String KEY_TuesdayInact = "TuesdayInact";
	public static final String KEY_WednesdayInact = "WednesdayInact";
	public static final String KEY_ThursdayInact = "ThursdayInact";
	public static final String KEY_FridayInact = "FridayInact";
	public static final String KEY_SaturdayInact = "SaturdayInact";

	/**
	 * RemindOption holds one of the reminder_ constants; RemindHours and RemindMonthDay, together
	 * with the plain day-name columns, are passed unchanged to
	 * MeterDetailSave.scheduleNotification.
	 */
	public static final String KEY_RemindOption = "RemindOption";
	public static final String KEY_RemindHours = "RemindHours";
	public static final String KEY_RemindMonthDay = "RemindMonthDay";

	public static final String KEY_Sunday = "Sunday";
	public static final String KEY_Monday = "Monday";
	public static final String KEY_Tuesday = "Tuesday";
	public static final String KEY_Wednesday = "Wednesday";
	public static final String KEY_Thursday = "Thursday";
	public static final String KEY_Friday = "Friday";
	public static final String KEY_Saturday = "Saturday";
	public static final String KEY_Favorite = "Favorite";

	public static final String KEY_Warning1Above = "Warning1Above";
	public static final String KEY_Warning1Below = "Warning1Below";
	public static final String KEY_Warning2Above = "Warning2Above";
	public static final String KEY_Warning2Below = "Warning2Below";

	public static final String KEY_FirstInstall = "FirstInstall";
	public static final String KEY_GoogleAccount = "GoogleAccount";
	public static final String KEY_Version = "Version";

	public static final String KEY_Variation = "Variation";
	public static final String KEY_Average = "Average";
	public static final String KEY_Consumption = "Consumption";

	public static final String KEY_IdLast = "IdLast";
	public static final String KEY_DayLast = "DayLast";
	public static final String KEY_Last = "Last";
	/**
	 * Aliases for the columns of the latest reading that fetchMeters joins onto each meter row.
	 */
	public static final String KEY_ReadingLast = "dblReadingLast";
	public static final String KEY_ReadingLast2 = "dblReadingLast2";
	public static final String KEY_ReadingLast3 = "dblReadingLast3";
	/**
	 * Alias under which fetchMeters joins the readings table a second time to reach each meter's
	 * latest reading.
	 */
	public static final String TableLast = "TableLast";

	public static final String KEY_IdPrev = "IdPrev";
	public static final String KEY_DayPrev = "DayPrev";
	public static final String KEY_Prev = "Prev";
	/**
	 * Aliases for the previous reading's values that fetchReadingList exposes beside each reading,
	 * read back by getDaysLast through the DayPrev, MonthPrev and YearPrev columns.
	 */
	public static final String KEY_ReadingPrev = "dblReadingPrev";
	public static final String KEY_ReadingPrev2 = "dblReadingPrev2";
	public static final String KEY_ReadingPrev3 = "dblReadingPrev3";

	public static final String KEY_Readings = "Readings";

	public static final String KEY_Reading = "dblReading";
	public static final String KEY_Reading2 = "dblReading2";
	public static final String KEY_Reading3 = "dblReading3";

	public static final String KEY_GroupSort = "GroupSort";

	public static final String KEY_MeterType = "MeterType";
	public static final String KEY_DigitsVolume = "DigitsVolume";
	public static final String KEY_DigitsDecimal = "DigitsDecimal";
	public static final String KEY_Rates = "Rates";
	public static final String KEY_RateVariable1  = "RateVariable1";
	public static final String KEY_RateVariable2  = "RateVariable2";
	public static final String KEY_RateVariable3  = "RateVariable3";
	public static final String KEY_RateFixed  = "RateFixed";

	/**
	 * Mirrors the DEFAULT 5 in the meters schema; importMeter uses the same literal 5 when it gets
	 * a digitsVolume of 0.
	 */
	public static final int DigitsVolumeDefault = 5;
	public static final int DigitsDecimalDefault = 0;

	/**
	 * createMeter(String, int) uses these thresholds, and CreateDatabase writes the same literal
	 * 50, 0, 80 and 0 for the first meter.
	 */
	public static final int warning1AboveDefault = 50;
	public static final int warning2AboveDefault = 80;
	public static final int warning1BelowDefault = 0;
	public static final int warning2BelowDefault = 0;

	/**
	 * hasMetersReminder counts meters whose RemindOption is greater than reminder_none, so both
	 * weekly and monthly count and a NULL option does not.
	 */
	public static final int reminder_none = 0;
	public static final int reminder_weekly = 1;
	public static final int reminder_monthly = 2;

	public static final String BackupExtension = "bca";

	/**
	 * Passed by open() to the base class; the highest case in onUpgrade is 28, the same number, so
	 * a schema change needs both a higher value here and a new case there.
	 */
	private static final int DATABASE_VERSION = 28;

	/**
	 * The meter or group that createReading(ContentValues), isUniqueReading, fetchReading,
	 * fetchReadingLast, fetchReadingList and the card methods work on; it is null after the
	 * two-argument constructor until setMeterChanged is called, and those methods dereference it.
	 */
	private Hydrometer meter;

	// Database creation SQL statement
	private static final String DATABASE_CREATE_METER_GROUP =
			"create table " + DATABASE_TABLE_METERS_GROUP +
			"(_id integer primary key autoincrement, Name text not null collate nocase)";

	/**
	 * idGroup references meters_group with ON DELETE SET NULL, so where SQLite enforces foreign
	 * keys, deleting a group leaves its meters ungrouped instead of deleting them; Name uses
	 * nocase collation, which makes the Name=? match in importMeter case-insensitive.
	 */
	private static final String
			DATABASE_CREATE_METER =
			"create table " + DATABASE_TABLE_METERS +
					"(_id integer primary key autoincrement, " +
					"Name text not null collate nocase, " +
					"Number text null," +
					"Disabled integer not null DEFAULT 0, " +
					"Favorite int," +
					"idGroup integer," +
					"MeterType int not null," +
					"Rates int null," +
					"RateVariable1 real null," +
					"RateVariable2 real null," +
					"RateVariable3 real null," +
					"RateFixed real null," +
					"SundayInact integer null," +
					"MondayInact integer null," +
					"TuesdayInact integer null," +
					"WednesdayInact integer null," +
					"ThursdayInact integer null," +
					"FridayInact integer null," +
					"SaturdayInact integer null," +
					"DigitsVolume int not null DEFAULT " + DigitsVolumeDefault + "," +
					"DigitsDecimal int null, "+
					"RemindOption integer null," +
					"RemindHours text null," +
					"RemindMonthDay integer null," +
					"Sunday integer null," +
					"Monday integer null," +
					"Tuesday integer null," +
					"Wednesday integer null," +
					"Thursday integer null," +
					"Friday integer null," +
					"Saturday integer null," +
					"Warning1Above integer null," +
					"Warning1Below  integer null," +
					"Warning2Above integer null," +
					"Warning2Below  integer null," +
					"Notes text null, " +
					"FOREIGN KEY(idGroup) REFERENCES " + DATABASE_TABLE_METERS_GROUP + "(_id) ON DELETE SET NULL) ";

	/**
	 * Dates are kept as separate Day, Month and Year integers, and the UNIQUE constraint allows
	 * one reading per meter per day, which importReading and isUniqueReading work around by
	 * updating or checking first.
	 */
	private static final String DATABASE_CREATE_CONSUMPTION = "create table " + DATABASE_TABLE_READINGS +
			"(_id integer primary key autoincrement, " +
			"IdHydrometer integer not null DEFAULT 0," +
			"Day int not null," +
			"Month int not null," +
			"Year int not null," +
			"dblReading real not null, " +
			"dblReading2 real null, " +
			"dblReading3 real null, "+
			"Notes text null, " +
			"UNIQUE (IdHydrometer, Year, Month, Day)); ";

	/**
	 * Holds the single row written by InsertFirstInstall with the install timestamp.
	 */
	private static final String DATABASE_CREATE_SETTINGS =
			"create table " + DATABASE_TABLE_SETTINGS + "(_id integer primary key autoincrement, " +
			"FirstInstall int not null, " +
			"GoogleAccount text null, " +
			"Version int null)";

	static final double consumption_high = 1000;
	/**
	 * CalculateAverage rounds averages below this value to one decimal and larger ones to whole
	 * numbers.
	 */
	static final double average_low = 100;

	/**
	 * GetValuesMeter keeps the Rates value only for meterType_energy and stores 1 for every other
	 * type; fetchMeters selections 2 to 4 filter on these values.
	 */
	public static final int meterType_indefined = -1;
	public static final int meterType_water = 0;
	public static final int meterType_gas = 1;
	public static final int meterType_energy = 2;

	/**
	 * The async flag is passed to DbAdapterBase untouched; meter stays null, so only methods that
	 * do not use it may be called until setMeterChanged.
	 */
	public DbAdapter(Context ctx, boolean async)
	{
		super(ctx, async);
	}

	/**
	 * Sets the meter or group that the reading and card queries filter on.
	 */
	public DbAdapter(Context ctx, boolean async, Hydrometer entry)
	{
		super(ctx, async);
		meter = entry;
	}

	/**
	 * Replaces the meter used by later reading and card calls; cursors and cards built before the
	 * call keep the old one.
	 */
	public void setMeterChanged(Hydrometer entry)
	{
		meter = entry;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateDatabase(db);
	}

	/**
	 * Creates the four tables, writes the settings row, then inserts meter _id 1 named from
	 * R.string.loc_home as a favourite and adds its launcher shortcut; any SQLException is printed
	 * and swallowed, so onCreate returns normally.
	 */
	private void CreateDatabase(SQLiteDatabase db)
	{
		try
		{
			db.execSQL(DATABASE_CREATE_METER_GROUP);
			db.execSQL(DATABASE_CREATE_METER);
			db.execSQL(DATABASE_CREATE_CONSUMPTION);
			db.execSQL(DATABASE_CREATE_SETTINGS);

			InsertFirstInstall(db);

			String nameFirst = mContext.getString(R.string.loc_home);
			// The first meter is energy type when Local.IS_FLAVOR_BRAZIL() is true and water
			// otherwise, the same rule upgrade case 27 applies to existing meters.
			String SQL = "INSERT INTO " + DATABASE_TABLE_METERS + " (_id,Name,MeterType,Favorite,Disabled,Warning1Above," +
						"Warning1Below,Warning2Above,Warning2Below) VALUES (1, '" + nameFirst +
						"'," + (Local.IS_FLAVOR_BRAZIL() ? meterType_energy : meterType_water) + ",1,0,50,0,80,0)";

            db.execSQL(SQL);
			// The shortcut arguments mirror the inserted row: id 1, no number or group, favourite
			// 1, rates 1 with zero rate values, 5 volume digits, 0 decimals, an empty Week and
			// warnings 50, 0, 80, 0.
			addShortcut(1, nameFirst, null, (Local.IS_FLAVOR_BRAZIL() ? meterType_energy : meterType_water), 0L, 1, 1, 0, 0, 0, 0, 5, 0, new Week(), 50, 0, 80, 0);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the single migration step labelled with oldVersion and then breaks, so each call
	 * performs one step; values with no case, such as 8 to 11, 20, 21 and 24, do nothing. Cases up
	 * to 16 still target the table named hydrometer, which case 17 renames to meters, and
	 * RepairTableMeter calls cases 18 and 19 directly to reuse them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion)
	{
		switch (oldVersion)
		{
			case 5:
				AddColumn(db, "hydrometer", "Notes", "text null");
				break;
			case 6:
				AddColumnInt(db, "hydrometer", KEY_RemindOption);
				AddColumnText(db, "hydrometer", KEY_RemindHours);
				AddColumnInt(db, "hydrometer", KEY_RemindMonthDay);
				AddColumnInt(db, "hydrometer", KEY_Sunday);
				AddColumnInt(db, "hydrometer", KEY_Monday);
				AddColumnInt(db, "hydrometer", KEY_Tuesday);
				AddColumnInt(db, "hydrometer", KEY_Wednesday);
				AddColumnInt(db, "hydrometer", KEY_Thursday);
				AddColumnInt(db, "hydrometer", KEY_Friday);
				AddColumnInt(db, "hydrometer", KEY_Saturday);
				break;
			case 7:
				// A database from before this step has no settings table, so it is created and
				// given its first-install row here.
				db.execSQL(DATABASE_CREATE_SETTINGS);
				InsertFirstInstall(db);
				break;
			case 12:
				AddColumnText(db, "hydrometer", "Number");
				AddColumnInt(db, "hydrometer", KEY_MeterType);
				AddColumnInt(db, "hydrometer", KEY_SundayInact);
				AddColumnInt(db, "hydrometer", KEY_MondayInact);
				AddColumnInt(db, "hydrometer", KEY_TuesdayInact);
				AddColumnInt(db, "hydrometer", KEY_WednesdayInact);
				AddColumnInt(db, "hydrometer", KEY_ThursdayInact);
				AddColumnInt(db, "hydrometer", KEY_FridayInact);
				AddColumnInt(db, "hydrometer", KEY_SaturdayInact);
				AddColumnInt(db, "hydrometer", KEY_DigitsDecimal);
				break;
			case 13:
				// Sets MeterType to water through an UpdateRecord call with an empty where clause
				// and no arguments, the same form cases 18 and 27 and UpdateWarnings use.
				ContentValues values = new ContentValues();
				values.put(KEY_MeterType, meterType_water);
				UpdateRecord(db, "hydrometer", values, "", new String[0]);
				break;
			case 14:
				// Rebuilds readings with the seven listed columns and the per-day UNIQUE
				// constraint; dblReading2 and dblReading3 are added later by case 25.
				UpdateTable(db, "readings", "_id, IdHydrometer, Day, Month, Year, dblReading, Notes", 
					"(_id integer primary key autoincrement, " +
							"IdHydrometer integer not null DEFAULT 0," +
							"Day int not null," +
							"Month int not null," +
							"Year int not null," +
							"dblReading real not null, " +
							"Notes text null, " +
							"UNIQUE (IdHydrometer, Year, Month, Day)); ");
				break;
			case 15:
				AddColumnInt(db, "hydrometer", KEY_Warning1Above);
				AddColumnInt(db, "hydrometer", KEY_Warning1Below);
				AddColumnInt(db, "hydrometer", KEY_Warning2Above);
				AddColumnInt(db, "hydrometer", KEY_Warning2Below);
				break;
			case 16:
				UpdateWarnings(db, "hydrometer");
				break;
			case 17:
				db.execSQL(DATABASE_CREATE_METER_GROUP);
				db.execSQL("ALTER TABLE '" + "hydrometer" + "' RENAME TO '" + DATABASE_TABLE_METERS + "'");
				// After the rename, the rebuilt meters table gains Favorite and idGroup, which are
				// not in the copied column list; case 18 then sets Favorite for every meter.
				UpdateTable(db, DATABASE_TABLE_METERS,
						"_id, Name, Number, Disabled, MeterType, SundayInact, MondayInact, TuesdayInact, WednesdayInact, ThursdayInact, FridayInact, SaturdayInact, DigitsVolume, DigitsDecimal, RemindOption, RemindHours, RemindMonthDay, Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Warning1Above, Warning1Below, Warning2Above, Warning2Below, Notes",
						"(_id integer primary key autoincrement, Name text not null collate nocase, Number text null,Disabled integer not null DEFAULT 0, Favorite int,idGroup integer,MeterType int not null DEFAULT 0,SundayInact integer null,MondayInact integer null,TuesdayInact integer null,WednesdayInact integer null,ThursdayInact integer null,FridayInact integer null,SaturdayInact integer null,DigitsVolume int not null DEFAULT 5,DigitsDecimal int null, RemindOption integer null,RemindHours text null,RemindMonthDay integer null,Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,Warning1Above integer null,Warning1Below  integer null,Warning2Above integer null,Warning2Below  integer null,Notes text null, FOREIGN KEY(idGroup) REFERENCES meters_group(_id) ON DELETE SET NULL) ");
				break;
			case 18:
				ContentValues valuesFav = new ContentValues();
				valuesFav.put(KEY_Favorite, 1);
				UpdateRecord(db, DATABASE_TABLE_METERS, valuesFav, "", new String[0]);
				break;
			case 19:
				// Moves a meter stored with _id 0, and its readings, to a new id; see
				// UpdateIdZero.
				UpdateIdZero(db);
				break;
			case 22:
				// Checks the meters table for missing columns and rebuilds it if needed.
				RepairTableMeter(db);
				break;
			case 23:
				// Passes the upgrade's db rather than mDb so the favourites query reads the
				// database being upgraded.
				updateShortcuts(mContext, db);
				break;
			case 25:
				AddColumnDbl(db, DATABASE_TABLE_READINGS, KEY_Reading2);
				AddColumnDbl(db, DATABASE_TABLE_READINGS, KEY_Reading3);
				break;
			case 26:
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Rates);
				break;
			case 27:
				// Matches the meter type CreateDatabase gives the first meter under the same
				// flavor check.
				if(Local.IS_FLAVOR_BRAZIL())
				{
					ContentValues valuesType = new ContentValues();
					valuesType.put(KEY_MeterType, meterType_energy);
					UpdateRecord(db, DATABASE_TABLE_METERS, valuesType, "", new String[0]);
				}
				break;
			case 28:
				// Cost fields read by ConsumptionCardData.CalculateCost; GetValuesMeter writes all
				// four on every save.
				AddColumnDbl(db, DATABASE_TABLE_METERS, KEY_RateVariable1);
				AddColumnDbl(db, DATABASE_TABLE_METERS, KEY_RateVariable2);
				AddColumnDbl(db, DATABASE_TABLE_METERS, KEY_RateVariable3);
				AddColumnDbl(db, DATABASE_TABLE_METERS, KEY_RateFixed);
				break;
		}
	}

	/**
	 * Computes the new id once as Max(_id) + 1 and uses it both for the meter row updated by id 0L
	 * and for readings whose idHydrometer is 0, so the two stay linked. Example: meters 0, 1 and 2
	 * give id 3, and readings of meter 0 move to meter 3.
	 */
	private void UpdateIdZero(SQLiteDatabase db)
	{
		long id = getQueryLong(db, "Select Max(" + "_id" + ") From " + DATABASE_TABLE_METERS, new String[0]) + 1;
		ContentValues values = new ContentValues();
		values.put("_id", id);
		UpdateRecord(db, DATABASE_TABLE_METERS, values, 0L);
		values.clear();
		values.put(KEY_IdHydrometer, id);
		UpdateRecord(db, DATABASE_TABLE_READINGS, values, KEY_IdHydrometer, 0L);
	}

	/**
	 * Copies the prefWarning1Perc and prefWarning2Perc values from default shared preferences into
	 * the two Above columns, using 0 when a key is unset; the Below columns are left unchanged.
	 */
	private void UpdateWarnings(SQLiteDatabase db, String tableName)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int warning1Perc = prefs.getInt("prefWarning1Perc", 0);
		int warning2Perc = prefs.getInt("prefWarning2Perc", 0);

		ContentValues values = new ContentValues();
		values.put(KEY_Warning1Above, warning1Perc);
		values.put(KEY_Warning2Above, warning2Perc);
		UpdateRecord(db, tableName, values, "", new String[0]);
	}

	/**
	 * Probes a one-row cursor for each group of expected columns, adds any group that is missing
	 * and sets mustRepair. The cursor is opened before any AddColumn call, so every check sees the
	 * columns as they were on entry. Each probe has its own try, so one failure does not skip the
	 * rest. A rebuild then reruns upgrade steps 18 and 19; if it throws, a second UpdateTable
	 * copies only _id, Name, Disabled, DigitsVolume and DigitsDecimal into the same schema.
	 */
	private void RepairTableMeter(SQLiteDatabase db)
	{
		boolean mustRepair = false;
		Log.w("*** RepairDatabase", "check if db needs to repair!");

		// If the table named hydrometer still exists, the current meters table is dropped and
		// replaced by it through a rename, and a rebuild is forced.
		if (TableExists(db, "hydrometer"))
		{
			mustRepair = true;
			DropTable(db, DATABASE_TABLE_METERS);
			db.execSQL("ALTER TABLE '" + "hydrometer" + "' RENAME TO '" + DATABASE_TABLE_METERS + "'");
		}

		Cursor cursor = db.rawQuery("Select * From " + DATABASE_TABLE_METERS + " Limit 1", null);

		try
		{
			if (cursor.getColumnIndex("Notes") == -1)
			{
				AddColumn(db, DATABASE_TABLE_METERS, "Notes", "text null");
				mustRepair = true;
			}
		} catch (Exception ex)
		{
			Message.LogError(ex);
		}

		try
		{
			if (cursor.getColumnIndex("RemindOption") == -1)
			{
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_RemindOption);
				AddColumnText(db, DATABASE_TABLE_METERS, KEY_RemindHours);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_RemindMonthDay);
				mustRepair = true;
			}
		} catch (Exception ex)
		{
			Message.LogError(ex);
		}
		try
		{
			if (cursor.getColumnIndex("Sunday") == -1)
			{
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Sunday);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Monday);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Tuesday);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Wednesday);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Thursday);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Friday);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Saturday);
				mustRepair = true;
			}
		} catch (Exception ex)
		{
			Message.LogError(ex);
		}
		try
		{
			if (cursor.getColumnIndex("Number") == -1)
			{
				AddColumnText(db, DATABASE_TABLE_METERS, "Number");
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_MeterType);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_SundayInact);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_MondayInact);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_TuesdayInact);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_WednesdayInact);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_ThursdayInact);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_FridayInact);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_SaturdayInact);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_DigitsDecimal);
				mustRepair = true;

				// Meters receiving the MeterType column here get water, as in upgrade case 13.
				ContentValues values = new ContentValues();
				values.put(KEY_MeterType, meterType_water);
				UpdateRecord(db, DATABASE_TABLE_METERS, values, "", new String[0]);

			}
		} catch (Exception ex)
		{
			Message.LogError(ex);
		}
		try
		{
			if (cursor.getColumnIndex("Warning1Above") == -1)
			{
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Warning1Above);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Warning1Below);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Warning2Above);
				AddColumnInt(db, DATABASE_TABLE_METERS, KEY_Warning2Below);
				UpdateWarnings(db, DATABASE_TABLE_METERS);
				mustRepair = true;
			}
		} catch (Exception ex)
		{
			Message.LogError(ex);
		}

		try
		{
			// A missing idGroup needs no AddColumn: the rebuild schema below adds it together with
			// Favorite.
			if (cursor.getColumnIndex("idGroup") == -1)
			{
				mustRepair = true;
			}
		} catch (Exception ex)
		{
			Message.LogError(ex);
		}

		cursor.close();

		if (mustRepair)
		{
			try
			{
				UpdateTable(db, DATABASE_TABLE_METERS,
						"_id, Name, Number, Disabled, MeterType, SundayInact, MondayInact, TuesdayInact, WednesdayInact, ThursdayInact, FridayInact, SaturdayInact, DigitsVolume, DigitsDecimal, RemindOption, RemindHours, RemindMonthDay, Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Warning1Above, Warning1Below, Warning2Above, Warning2Below, Notes",
						"(_id integer primary key autoincrement, Name text not null collate nocase, Number text null,Disabled integer not null DEFAULT 0, Favorite int,idGroup integer,MeterType int not null DEFAULT 0,SundayInact integer null,MondayInact integer null,TuesdayInact integer null,WednesdayInact integer null,ThursdayInact integer null,FridayInact integer null,SaturdayInact integer null,DigitsVolume int not null DEFAULT 5,DigitsDecimal int null, RemindOption integer null,RemindHours text null,RemindMonthDay integer null,Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,Warning1Above integer null,Warning1Below  integer null,Warning2Above integer null,Warning2Below  integer null,Notes text null, FOREIGN KEY(idGroup) REFERENCES meters_group(_id) ON DELETE SET NULL) ");
				// Step 18 sets Favorite on every meter and step 19 moves an id-0 meter, both
				// needed because the rebuilt table starts without those values.
				onUpgrade(db, 18); // FAVORITE
				onUpgrade(db, 19); // IDZERO
				Log.w("*** RepairDatabase", "Repair done !");
			} catch (Exception ex)
			{
				Message.LogError(ex);
				Log.w("*** RepairDatabase", "try Plan B !");
				UpdateTable(db, DATABASE_TABLE_METERS, "_id, Name, Disabled, DigitsVolume, DigitsDecimal",
						"(_id integer primary key autoincrement, Name text not null collate nocase, Number text null,Disabled integer not null DEFAULT 0, Favorite int,idGroup integer,MeterType int not null DEFAULT 0,SundayInact integer null,MondayInact integer null,TuesdayInact integer null,WednesdayInact integer null,ThursdayInact integer null,FridayInact integer null,SaturdayInact integer null,DigitsVolume int not null DEFAULT 5,DigitsDecimal int null, RemindOption integer null,RemindHours text null,RemindMonthDay integer null,Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,Warning1Above integer null,Warning1Below  integer null,Warning2Above integer null,Warning2Below  integer null,Notes text null, FOREIGN KEY(idGroup) REFERENCES meters_group(_id) ON DELETE SET NULL) ");
				onUpgrade(db, 18); // FAVORITE
				onUpgrade(db, 19); // IDZERO
				Log.w("*** RepairDatabase", "Plan B done !");
			}
		}
	}

	/**
	 * Returns true without looking at either version.
	 */
	@Override
	public boolean onUpgradeStart(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		return true;
	}

	@Override
	public void onUpdateShortcuts()
	{
		updateShortcuts(mContext, mDb);
	}

	/**
	 * Reschedules meter reminders on the adapter's own connection, then the preference-driven
	 * Excel notification.
	 */
	@Override
	public void onScheduleEvents(boolean force)
	{
		scheduleEvents(mContext, mDb, force);
		GeneralPreference.scheduleNotificationExcel(mContext);
	}

	/**
	 * This adapter keeps no thumbnails, so both thumbnail hooks report false.
	 */
	@Override
	public boolean onShouldUpdateThumbnails()
	{
		return false;
	}

	@Override
	public boolean onUpdateThumbnails()
	{
		return false;
	}

	/**
	 * Opens at DATABASE_VERSION and returns this, so construction and opening can be chained
	 * before queries.
	 */
	public DbAdapter open() throws SQLException
	{
		open(DATABASE_VERSION);

		return this;
	}

	/**
	 * A fresh database already holds the meter CreateDatabase inserts, so emptiness is judged only
	 * by the readings table.
	 */
	@Override
	public boolean IsEmpty()
	{
		return IsEmpty(DATABASE_TABLE_READINGS);
	}

	//region SCHEDULE EVENTS
	public static void scheduleEvents(Context context, SQLiteDatabase db, boolean force)
	{
		scheduleEventsMetersReminder(context, db, force);
	}

	/**
	 * Reads enabled meters in Name order and schedules a reminder for each from its reminder
	 * columns, building the Week in Monday to Sunday order. With force false every row is
	 * scheduled; with force true only meters with no existing reminder PendingIntent are, since
	 * FLAG_NO_CREATE returns null when none exists. A null db leaves the cursor null and returns;
	 * query errors are shown and end the call.
	 */
	private static void scheduleEventsMetersReminder(Context context, SQLiteDatabase db, boolean force)
	{
		Cursor cursor = null;

		try
		{
			String[] SELECT_HYDROMETERS = {"0"};
			String SELECT_STATEMENT = "Disabled" + "=?";

			try
			{
				if (db != null)
					cursor = db.query(false, DATABASE_TABLE_METERS, GetColumnsMeter().toArray1(), SELECT_STATEMENT, SELECT_HYDROMETERS,
							null, null, "Name", null);
			} catch (Exception ex)
			{
				Message.ShowError(ex, context);
				return;
			}

			if (cursor == null)
				return;

			if (cursor.moveToFirst())
			{
				int idColumn = cursor.getColumnIndex("_id");
				int optionColumn = cursor.getColumnIndex(KEY_RemindOption);
				int hoursColumn = cursor.getColumnIndex(KEY_RemindHours);
				int monthDayColumn = cursor.getColumnIndex(KEY_RemindMonthDay);
				int monColumn = cursor.getColumnIndex(KEY_Monday);
				int tueColumn = cursor.getColumnIndex(KEY_Tuesday);
				int wedColumn = cursor.getColumnIndex(KEY_Wednesday);
				int thuColumn = cursor.getColumnIndex(KEY_Thursday);
				int friColumn = cursor.getColumnIndex(KEY_Friday);
				int satColumn = cursor.getColumnIndex(KEY_Saturday);
				int sunColumn = cursor.getColumnIndex(KEY_Sunday);

				long id;

				do
				{
					id = cursor.getLong(idColumn);

					// Note the test: force limits scheduling to missing alarms instead of
					// rescheduling all of them.
					if (!force || MeterDetailSave.getPendingIntentRemind(context, id, PendingIntent.FLAG_NO_CREATE) == null)
						MeterDetailSave.scheduleNotification(context, id, cursor.getInt(optionColumn), cursor.getString(hoursColumn), cursor.getInt(monthDayColumn),
								new Week(cursor.getInt(monColumn),
										cursor.getInt(tueColumn),
										cursor.getInt(wedColumn),
										cursor.getInt(thuColumn),
										cursor.getInt(friColumn),
										cursor.getInt(satColumn),
										cursor.getInt(sunColumn)));
				}
				while (cursor.moveToNext());
			}
		} catch (Exception ex)
		{
			Message.ShowError(ex, context);
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	//endregion

	//region PRIVATE METHODS
	private void InsertFirstInstall(SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_FirstInstall, DateTime.Now());

		InsertRecord(db, DATABASE_TABLE_SETTINGS, values);
	}
	//endregion

	//region [SELECT QUERY]
	@Override
	public String getFilterDate(String table, OptionDates optionDates)
	{
		return super.getFilterDate(table, optionDates);
	}

	@Override
	public String[] getArgumentsDate(OptionDates optionDates)
	{
		return super.getArgumentsDate(optionDates);
	}

	/**
	 * Returns the first day of the period after the one starting at dataFirst; loadReadingCard
	 * subtracts one day from it to get the last day of the period. Example: for the default case,
	 * a period starting March 1 yields April 1, so the period ends March 31.
	 */
	private Data getDataNext(Data dataFirst, OptionDates optionDates)
	{
		Data dataNext = dataFirst.copy();

		switch (optionDates.mOption)
		{
			case 6:
				dataNext.addDays(7);
				break;
			case 2:
				dataNext.addMonths(3);
				break;
			case 3:
				dataNext.addMonths(6);
				break;
			case 4:
				dataNext.addYears(1);
				break;
			case 8:
				dataNext.addMonths(2);
				break;
            case 101:
            case 102:
				// Options 101 and 102 need both bounds; an empty one yields an empty Data instead
				// of a date.
				if(optionDates.mData.IsEmpty()) return new Data();
				if(optionDates.dateEnd.IsEmpty()) return new Data();

				// The length is taken from optionDates.mData to dateEnd, but the shift is applied
				// to dataFirst, so the result is dataFirst moved forward by that count plus one
				// day.
				int dayCount = optionDates.mData.countDays(optionDates.dateEnd);

				dataNext.addDays(dayCount + 1);
				break;
			default:
				dataNext.addMonths(1);
				break;
		}

		return dataNext;
	}

	private void addSelectionMeter(StringBuilder sb, List<String> arguments)
	{
		addSelectionMeter(sb, arguments, meter);
	}

	/**
	 * Always writes a leading " AND ", so callers must already have a condition in sb.
	 * Placeholders and their arguments are appended in the same order, which keeps the positional
	 * bindings aligned.
	 */
	private void addSelectionMeter(StringBuilder sb, List<String> arguments, Hydrometer entry)
	{
		sb.append(" AND ");

		// A group matches readings of every enabled meter sharing its idGroup and meter type,
		// through a subquery on the meters table.
		if (entry.IsGroup())
		{
			sb.append(KEY_IdHydrometer);

			sb.append(" IN (");
			sb.append("Select ");
			sb.append("_id");
			sb.append(" From ");
			sb.append(DATABASE_TABLE_METERS);
			sb.append(" Where ");
			addSelectionMeterGroup(sb, arguments, entry);
			sb.append(")");
		} else
		{
			sb.append(KEY_IdHydrometer);

			sb.append("=? ");

			arguments.add(String.valueOf(entry.getId()));
		}
	}

	/**
	 * Writes three placeholders bound to the group id, the meter type and "0", so disabled meters
	 * are left out.
	 */
	private void addSelectionMeterGroup(StringBuilder sb, List<String> arguments, Hydrometer entry)
	{
		sb.append("idGroup");
		sb.append("=? ");
		sb.append("   And ");
		sb.append(KEY_MeterType);
		sb.append("=? ");
		sb.append("   And ");
		sb.append("Disabled");
		sb.append("=? ");

		arguments.add(String.valueOf(entry.getGroupId()));
		arguments.add(String.valueOf(entry.getMeterType()));
		arguments.add("0");
	}

	/**
	 * sb must be empty on entry: delete(0, 4) removes the " AND" that addSelectionMeter just
	 * wrote, leaving its leading space, and on a non-empty builder it would cut other text. The
	 * meter arguments go in before the date arguments, matching the order of the placeholders.
	 */
	private void addSelectionReading(StringBuilder sb, List<String> arguments, OptionDates optionDates, Hydrometer entry)
	{
		addSelectionMeter(sb, arguments, entry);

		sb.delete(0, 4); // " AND"

		sb.append(getFilterDate(DATABASE_TABLE_READINGS, optionDates));

		addSelection(arguments, getArgumentsDate(optionDates));
	}
	//endregion

	//region GROUP METER
	public long createGroupMeter(String name)
	{
		return createGroup(DATABASE_TABLE_METERS_GROUP, name);
	}

	public boolean updateGroupMeter(long rowId, String name)
	{
		return updateGroup(DATABASE_TABLE_METERS_GROUP, rowId, name);
	}

	public boolean deleteGroupMeter(long rowId)
	{
		return DeleteRecord(DATABASE_TABLE_METERS_GROUP, rowId);
	}

	/**
	 * Unlike the two-argument overload above, which takes the id first, this one takes the name
	 * first and acts on the meters table through updateRecordGroup.
	 */
	public boolean updateGroupMeter(String name, long rowId)
	{
		return updateRecordGroup(DATABASE_TABLE_METERS, name, rowId);
	}

	/**
	 * Yields one row per group and meter type among its meters, with the largest Rates,
	 * DigitsVolume and DigitsDecimal among them, ordered by group name then type; disabled meters
	 * are not filtered out.
	 */
	public Cursor fetchGroupMetersType()
	{
		SqlBuilder sql = new SqlBuilder(DATABASE_TABLE_METERS_GROUP);
		sql.append("_id");
		sql.append("Name");
		sql.append(DATABASE_TABLE_METERS, KEY_MeterType, KEY_MeterType);
		sql.appendMax(DATABASE_TABLE_METERS, KEY_Rates, KEY_Rates);
		sql.appendMax(DATABASE_TABLE_METERS, KEY_DigitsVolume, KEY_DigitsVolume);
		sql.appendMax(DATABASE_TABLE_METERS, KEY_DigitsDecimal, KEY_DigitsDecimal);

		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(sql);
		sb.append(" FROM ");
		sb.append(DATABASE_TABLE_METERS_GROUP);
		// The left join keeps groups with no meters, which come back with a NULL MeterType.
		sb.append(getLeftOuterJoin(DATABASE_TABLE_METERS_GROUP, DATABASE_TABLE_METERS, "_id", "idGroup"));
		sb.append(" GROUP BY ");

		sb.append(DATABASE_TABLE_METERS_GROUP);
		sb.append(".");
		sb.append("_id");
		sb.append(",");
		sb.append(DATABASE_TABLE_METERS_GROUP);
		sb.append(".");
		sb.append("Name");
		sb.append(",");
		sb.append(DATABASE_TABLE_METERS);
		sb.append(".");
		sb.append(KEY_MeterType);

		sb.append(" ORDER BY ");
		sb.append(DATABASE_TABLE_METERS_GROUP);
		sb.append(".");
		sb.append("Name");
		sb.append(",");
		sb.append(DATABASE_TABLE_METERS);
		sb.append(".");
		sb.append(KEY_MeterType);

		return rawQuery(sb.toString(), (String[]) null);
	}
	//endregion

	//region METER
	public boolean importMeter(String name, String number, int meterType, Long idGroup, int digitsVolume, String notes)
	{
		ContentValues values = new ContentValues();
		values.put("Name", name);

		if (!sStrings.isEmpty(number))
			values.put("Number", number);

		// A group id of 0 means no group, so idGroup is left out of the values.
		if (idGroup != 0)
			values.put("idGroup", idGroup);

		values.put(KEY_MeterType, meterType);

		if (!sStrings.isEmpty(notes))
			values.put("Notes", notes);

		StringBuilder where = new StringBuilder();
		List<String> arguments = new ArrayList<>();

		where.append(KEY_MeterType);
		where.append("=? And (");

		where.append("Name");
		where.append("=?");
		// The meter type and name are added in the same order as their placeholders; the optional
		// number follows for the Or clause.
		arguments.add(String.valueOf(meterType));
		arguments.add(name);

		if (!sStrings.isEmpty(number))
		{
			where.append(" Or ");
			where.append("Number");
			where.append("=?");

			arguments.add(number);
		}

		where.append(")");

		// -1 is the fallback when no row matches and selects the create branch.
		long id = getQueryLong(DATABASE_TABLE_METERS, "_id", where.toString(), arguments, -1L);

		if (id == -1) // Create
		{
			values.put("Disabled", 0);
			values.put(KEY_Favorite, 0);
			// A zero digit count from the import falls back to 5 on create.
			values.put(KEY_DigitsVolume, digitsVolume == 0 ? 5 : digitsVolume);
			values.put(KEY_DigitsDecimal, 0);

			return InsertRecord(DATABASE_TABLE_METERS, values) != -1;
		} else // Update
		{
			values.put("Disabled", 0); // enable
			// On update a zero digit count keeps the stored value instead of overwriting it.
			if (digitsVolume != 0)
				values.put(KEY_DigitsVolume, digitsVolume);

			return UpdateRecord(DATABASE_TABLE_METERS, values, id);
		}
	}

	/**
	 * Builds a meter with defaults: enabled, no group or number, favourite, rates 1 with zero rate
	 * values, default digits and warnings, no reminder and empty Weeks. Because Favorite is 1,
	 * createMeter(ContentValues) also adds its shortcut.
	 */
	public long createMeter(String name, int meterType)
	{
		return createMeter(GetValuesMeter(name, null, 0,
				0L, 1, meterType, DigitsVolumeDefault, DigitsDecimalDefault, 1, 0 , 0, 0, 0,
				new Week(),
				warning1AboveDefault,
				warning1BelowDefault,
				warning2AboveDefault,
				warning2BelowDefault,
				0,
				null,
				0,
				new Week(),
				null));
	}

	/**
	 * Inserts the row and, when it succeeds and Favorite is 1, adds a shortcut built from the same
	 * values under the new id. values must hold Favorite and every int key read below, as
	 * GetValuesMeter supplies: getAsInteger returns null for a missing key, and unboxing null into
	 * an int throws.
	 */
	public long createMeter(ContentValues values)
	{
		long id = InsertRecord(DATABASE_TABLE_METERS, values);

		if(id != -1)
		{
			// Only favourites get a shortcut; any other meter is inserted without one.
			if(values.getAsInteger(KEY_Favorite) == 1)
            {
				addShortcut(id,
						values.getAsString("Name"),
						values.getAsString("Number"),
						values.getAsInteger(KEY_MeterType),
						values.getAsLong("idGroup"),
						values.getAsInteger(KEY_Favorite),
						values.getAsInteger(KEY_Rates),
						values.getAsFloat(KEY_RateVariable1),
						values.getAsFloat(KEY_RateVariable2),
						values.getAsFloat(KEY_RateVariable3),
						values.getAsFloat(KEY_RateFixed),
						values.getAsInteger(KEY_DigitsVolume),
						values.getAsInteger(KEY_DigitsDecimal),
						new Week(values, KEY_Inact),

						values.getAsInteger(KEY_Warning1Above),
						values.getAsInteger(KEY_Warning1Below),
						values.getAsInteger(KEY_Warning2Above),
						values.getAsInteger(KEY_Warning2Below));
            }
		}
		return id;
	}

	/**
	 * After a successful update, a favourite gets its shortcut rebuilt from values and any other
	 * meter has its shortcut removed; values need the same keys createMeter(ContentValues) reads.
	 */
	public boolean updateMeter(long meterId, ContentValues values)
	{
		if(UpdateRecord(DATABASE_TABLE_METERS, values, meterId))
		{
			if(values.getAsInteger(KEY_Favorite) == 1)
            {
				updateShortcut(meterId,
						values.getAsString("Name"),
						values.getAsString("Number"),
						values.getAsInteger(KEY_MeterType),
						values.getAsLong("idGroup"),
						values.getAsInteger(KEY_Favorite),
						values.getAsInteger(KEY_Rates),
						values.getAsFloat(KEY_RateVariable1),
						values.getAsFloat(KEY_RateVariable2),
						values.getAsFloat(KEY_RateVariable3),
						values.getAsFloat(KEY_RateFixed),
						values.getAsInteger(KEY_DigitsVolume),
						values.getAsInteger(KEY_DigitsDecimal),
						new Week(values, KEY_Inact),
						values.getAsInteger(KEY_Warning1Above),
						values.getAsInteger(KEY_Warning1Below),
						values.getAsInteger(KEY_Warning2Above),
						values.getAsInteger(KEY_Warning2Below));
            }
			else
			{
				// Removing by id is done for every non-favourite, whether or not a shortcut
				// existed.
				removeShortcut(meterId);
			}
			return true;
		}

		return false;
	}

	/**
	 * Changes only the Favorite flag and shows a short message for the change.
	 */
	public boolean updateMeter(long meterId, int favorite)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_Favorite, favorite);

		if(UpdateRecord(DATABASE_TABLE_METERS, values, meterId))
		{
			if(favorite == 1)
			{
				Message.ShowMessageShort(mContext, R.string.com_favorite_add);
				// Only the id and flag are known here, so the whole dynamic shortcut set is
				// rebuilt from the favourites query instead of adding a single shortcut.
				onUpdateShortcuts();
			}
			else
			{
				Message.ShowMessageShort(mContext, R.string.com_favorite_remove);
				removeShortcut(meterId);
			}
			return true;
		}

		return false;
	}

    /**
     * Extends the base values with the inactive days under the KEY_Inact suffix, the four
     * warnings, the reminder option, hours and month day, and the reminder Week.
     */
    public ContentValues GetValuesMeter(String name,
										   String number,
										   int disabled,
										   Long idGroup,
                                           int favorite,
										   int meterType,
										   int digitsVolume,
										   int digitsDecimal,
										   int rates,
										   float rateVariable1,
										   float rateVariable2,
										   float rateVariable3,
										   float rateFixed,
										   Week inactDays,
                                           int warning1Above,
                                           int warning1Below,
                                           int warning2Above,
                                           int warning2Below,
										   int remindOption,
										   String remindHours,
										   int remindMonthDay,
										   Week remindDays,
										   String notes)
	{
		ContentValues values = GetValuesMeter(name, number, disabled, idGroup, favorite, meterType, digitsVolume, digitsDecimal,
								rates, rateVariable1, rateVariable2, rateVariable3, rateFixed, notes);

		// Saved with the Inact suffix, so the flags land in the SundayInact to SaturdayInact
		// columns.
		inactDays.Save(values, KEY_Inact);

		values.put(KEY_Warning1Above, warning1Above);
		values.put(KEY_Warning1Below, warning1Below);
		values.put(KEY_Warning2Above, warning2Above);
		values.put(KEY_Warning2Below, warning2Below);

		values.put(KEY_RemindOption, remindOption);
		values.put(KEY_RemindHours, remindHours);
		values.put(KEY_RemindMonthDay, remindMonthDay);

		// Saved without a suffix, so these flags go to the plain Sunday to Saturday reminder
		// columns.
		remindDays.Save(values);

		return values;
	}

	/**
	 * Number and Notes pass through GetNullableName before storing; a group id of 0 is written as
	 * an explicit NULL, so an update clears the meter's group rather than leaving it.
	 */
	public ContentValues GetValuesMeter(String name,
										String number,
										int disabled,
										Long idGroup,
										int Favorite,
										int meterType,
										int digitsVolume,
										int digitsDecimal,
										int rates,
										float rateVariable1,
										float rateVariable2,
										float rateVariable3,
										float rateFixed,
										String notes)
	{
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Number", GetNullableName(number));
		values.put("Disabled", disabled);
		values.put(KEY_Favorite, Favorite);

		if(idGroup == 0)
			values.putNull("idGroup");
		else
			values.put("idGroup", idGroup);

		values.put(KEY_MeterType, meterType);
		// Rates are kept only for energy meters; any other type stores 1, so a gas meter saved
		// with rates 3 is stored with 1.
		rates = meterType == meterType_energy ? rates : 1;

		values.put(KEY_DigitsVolume, digitsVolume);
		values.put(KEY_DigitsDecimal, digitsDecimal);
		values.put(KEY_Rates, rates);
		values.put(KEY_RateVariable1, rateVariable1);
		values.put(KEY_RateVariable2, rateVariable2);
		values.put(KEY_RateVariable3, rateVariable3);
		values.put(KEY_RateFixed, rateFixed);

		values.put("Notes", GetNullableName(notes));

		return values;
	}

	/**
	 * Readings and the shortcut are removed only after the meter row is deleted, so a failed
	 * delete leaves both in place.
	 */
	public boolean deleteMeter(long rowId)
	{
		if(DeleteRecord(DATABASE_TABLE_METERS, rowId))
		{
			DeleteRecord(DATABASE_TABLE_READINGS, KEY_IdHydrometer, rowId);
			removeShortcut(rowId);
			return true;
		}

		return false;
	}

	/**
	 * ids is placed verbatim inside IN (...) for both tables, so it must be a comma-separated list
	 * of numeric ids such as "3,5,8".
	 */
	public boolean deleteMeters(String ids)
	{
		if(DeleteRecord(DATABASE_TABLE_METERS, "_id" + " IN (" + ids + ")"))
		{
			DeleteRecord(DATABASE_TABLE_READINGS, KEY_IdHydrometer + " IN (" + ids + ")");
			removeShortcut(ids);
			return true;
		}

		return false;
	}

	/**
	 * Only sets Disabled; readings and shortcuts stay, while reminder scheduling and favourites
	 * queries skip disabled meters.
	 */
	public boolean disableMeter(long rowId)
	{
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);

		return UpdateRecord(DATABASE_TABLE_METERS, values, rowId);
	}

	public boolean disableMeters(String ids)
	{
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);

		return UpdateRecord(DATABASE_TABLE_METERS, values, "_id" + " IN (" + ids + ")", new String[0]);
	}

	/**
	 * Marks the listed meters as favourites without refreshing shortcuts; ids is placed verbatim
	 * inside IN (...).
	 */
	public boolean updateMetersFavorite(String ids)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_Favorite, 1);

		return UpdateRecord(DATABASE_TABLE_METERS, values, "_id" + " IN (" + ids + ")", new String[0]);
	}

	public Cursor fetchMetersFavorite()
	{
		return fetchMetersFavorite(mContext, mDb, "20");
	}

	/**
	 * Returns enabled favourites ordered by Disabled then Name and capped at max rows, or null
	 * after showing the error; the caller owns the cursor and must close it.
	 */
	private static Cursor fetchMetersFavorite(Context context, SQLiteDatabase db, String max)
	{
		Cursor cursor = null;

		try
		{
			String[] SELECT_HYDROMETERS = {"0", "1"};
			String SELECT_STATEMENT = "Disabled" + "=?" + " AND " + KEY_Favorite + "=?";

			cursor = db.query(false, DATABASE_TABLE_METERS, GetColumnsMeter().toArray1(), SELECT_STATEMENT, SELECT_HYDROMETERS,
					null, null, "Disabled" + ", " + "Name", max);
			return cursor;

		} catch (Exception ex)
		{
			Message.ShowError(ex, context);
			return null;
		}
	}

	/**
	 * Returns the enabled members of entry's group with its meter type, with the full column set
	 * that getReadingCard reads.
	 */
	public Cursor fetchMeters(Hydrometer entry)
	{
		StringBuilder Selection = new StringBuilder();
		List<String> arguments = new ArrayList<String>();

		addSelectionMeterGroup(Selection, arguments, entry);

		return query(DATABASE_TABLE_METERS,
				GetColumnsMeter().toArray1(),
				Selection.toString(), arguments, "", "", "");
	}

	/**
	 * Qualifies _id with the table name because the same Selection is reused inside fetchMeters'
	 * joined query; groups are flattened, so no header rows are added.
	 */
	public Cursor fetchMeters(String order, int option, String ids)
	{
		StringBuilder Selection = new StringBuilder();
		List<String> arguments = new ArrayList<String>();
		// ids is placed verbatim inside IN (...), so it must be a comma-separated list of numeric
		// ids.
		Selection.append(DATABASE_TABLE_METERS).append(".").append("_id");
		Selection.append(" IN (").append(ids).append(")");

		return fetchMeters(order, option, Selection, arguments, true);
	}

	/**
	 * Combines the search filter, the group filter and one selection code, then lets fetchMeters
	 * build the joined list. Every clause added in the switch starts with " AND "; RemoveFirstAnd
	 * drops the leading connector so the WHERE text starts with a condition.
	 */
	public Cursor fetchMeters(String order, int option, String filter, long groupId, int selections, boolean flattenGroups)
	{
		StringBuilder Selection = new StringBuilder();
		List<String> arguments = new ArrayList<String>();
		String nameColumn = DATABASE_TABLE_METERS.concat(".").concat("Name");
		String numberColumn = DATABASE_TABLE_METERS.concat(".").concat("Number");
		Selection.append(getFilterSearchColumns(filter, nameColumn, numberColumn));

		GroupBase group = new GroupBase(groupId);
		group.loadSqlWhere(Selection, DATABASE_TABLE_METERS);
		group.loadSelection(arguments);

		// Codes 5 to 7 keep meters with no reading today, this week or this month, and 8 to 10
		// keep those with one; other codes add no condition.
		switch (selections)
		{
			case 1: // favorites
				Selection.append(" AND ");
				Selection.append(DATABASE_TABLE_METERS).append(".").append(KEY_Favorite).append("=?");
				arguments.add("1");
				break;
			case 2: // water
				Selection.append(" AND ");
				Selection.append(DATABASE_TABLE_METERS).append(".").append(KEY_MeterType).append("=?");
				arguments.add(String.valueOf(meterType_water));
				break;
			case 3: // gas
				Selection.append(" AND ");
				Selection.append(DATABASE_TABLE_METERS).append(".").append(KEY_MeterType).append("=?");
				arguments.add(String.valueOf(meterType_gas));
				break;
			case 4: // energy
				Selection.append(" AND ");
				Selection.append(DATABASE_TABLE_METERS).append(".").append(KEY_MeterType).append("=?");
				arguments.add(String.valueOf(meterType_energy));
				break;
			case 5:
				loadSelectionMetersDay(Selection, arguments, true);
				break;
			case 6:
				loadSelectionMetersWeek(Selection, arguments, true);
				break;
			case 7:
				loadSelectionMetersYear(Selection, arguments, true);
				break;
			case 8:
				loadSelectionMetersDay(Selection, arguments, false);
				break;
			case 9:
				loadSelectionMetersWeek(Selection, arguments, false);
				break;
			case 10:
				loadSelectionMetersYear(Selection, arguments, false);
				break;
		}

		// Must run after every clause is added and before the text is used as a WHERE body.
		RemoveFirstAnd(Selection);

		return fetchMeters(order, option, Selection, arguments, flattenGroups);
	}

	/**
	 * Matches meters that have, or with not set lack, a reading dated today.
	 */
	private void loadSelectionMetersDay(StringBuilder sb, List<String> arguments, boolean not)
	{
		sb.append(" AND ");

		if(not)
			sb.append(" NOT ");

		sb.append(DATABASE_TABLE_METERS).append(".").append("_id").append(" IN ");
		sb.append("(Select ");
		sb.append(KEY_IdHydrometer);
		sb.append(" From ");
		sb.append(DATABASE_TABLE_READINGS);
		sb.append(" Where ");
		sb.append(getFiltroDateEqual(DATABASE_TABLE_READINGS));
		sb.append(" )");

		addSelection(arguments, getSelectionDateEqual(DateTime.Today()));
	}

	/**
	 * The range runs from dtMonday, inclusive, to seven days later, exclusive, bound as two
	 * date-argument sets in the order of the two comparisons.
	 */
	private void loadSelectionMetersWeek(StringBuilder sb, List<String> arguments, boolean not)
	{
		sb.append(" AND ");

		if(not)
			sb.append(" NOT ");

		sb.append(DATABASE_TABLE_METERS).append(".").append("_id").append(" IN ");
		sb.append("(Select ");
		sb.append(KEY_IdHydrometer);
		sb.append(" From ");
		sb.append(DATABASE_TABLE_READINGS);
		sb.append(" Where ");

		sb.append(getFiltroDateGreaterEqual(DATABASE_TABLE_READINGS));
		sb.append("   And ");
		sb.append(getFiltroDateSmaller(DATABASE_TABLE_READINGS));
		sb.append(" )");

		// The same Data is moved forward after its first use, so the first argument set must be
		// taken before addDays(7).
		Data dtMonday = DateTime.Today();
		dtMonday.moveToLastMonday();

		addSelection(arguments, getSelectionDateCompare(dtMonday));
		dtMonday.addDays(7);
		addSelection(arguments, getSelectionDateCompare(dtMonday));
	}

	/**
	 * Despite the name, it filters on today's Year and Month, matching meters with a reading in
	 * the current calendar month.
	 */
	private void loadSelectionMetersYear(StringBuilder sb, List<String> arguments, boolean not)
	{
		sb.append(" AND ");

		if(not)
			sb.append(" NOT ");

		Data dtDate = DateTime.Today();

		sb.append(DATABASE_TABLE_METERS).append(".").append("_id").append(" IN ");
		sb.append("(Select ");
		sb.append(KEY_IdHydrometer);
		sb.append(" From ");
		sb.append(DATABASE_TABLE_READINGS);
		sb.append(" Where ");

		sb.append(DATABASE_TABLE_READINGS).append(".").append("Year").append("=?");
		sb.append("   And ");
		sb.append(DATABASE_TABLE_READINGS).append(".").append("Month").append("=?");
		sb.append(" )");

		arguments.add(String.valueOf(dtDate.Year));
		arguments.add(String.valueOf(dtDate.Month));
	}

	/**
	 * An inner query selects the matching meters plus IdLast, the id of each meter's latest
	 * reading. The outer query joins that reading under the TableLast alias and the group name,
	 * and adds GroupSort 1 to each row. Left joins keep meters without readings or a group, with
	 * NULLs in those columns. order is appended verbatim as the ORDER BY text.
	 */
	private Cursor fetchMeters(String order, int option, StringBuilder Selection, List<String> arguments, boolean flattenGroups)
	{
		String nameTable = TableLast;
		String sqlLastId = GetSortDate(nameTable, "", false);

		SqlBuilder sqlMeter = new SqlBuilder(DATABASE_TABLE_METERS);
		sqlMeter.append("_id");
		sqlMeter.append("Name");
		sqlMeter.append("Number");
		sqlMeter.append(KEY_MeterType);
		sqlMeter.append(KEY_DigitsVolume);
		sqlMeter.append(KEY_DigitsDecimal);
		sqlMeter.append(KEY_Rates);
		sqlMeter.append(KEY_Favorite);
		sqlMeter.append("idGroup");
		sqlMeter.append("Notes");
		// Correlated subquery: for each meter, readings of that meter ordered by GetSortDate with
		// order false and limited to one row, the same false ordering fetchReadingLast uses to
		// take the latest earlier reading.
		sqlMeter.appendSql("(Select " + "_id" + "  From " + DATABASE_TABLE_READINGS + " AS " + nameTable +
				"  Where " + nameTable + "." + KEY_IdHydrometer + "=" + DATABASE_TABLE_METERS + "." + "_id" +
				"  Order by " + sqlLastId + "  Limit 1)", KEY_IdLast);

		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");

		sb.append(DATABASE_TABLE_METERS);
		sb.append(".*");

		// GroupSort: 0 = group header row, 1 = regular row
		sb.append(" , 1 AS ");
		sb.append(KEY_GroupSort);

		// Flattened lists show a NULL group name for ungrouped meters; grouped lists substitute
		// the R.string.com_Group_Without text so those meters share one header.
		if(flattenGroups)
		{
			sb.append(" , ");
			sb.append(DATABASE_TABLE_METERS_GROUP);
			sb.append(".");
			sb.append("Name");
			sb.append(" AS ");
			sb.append("GroupDesc");
		}
		else
		{
			sb.append(" , ");
			sb.append("ifnull(");
			sb.append(DATABASE_TABLE_METERS_GROUP);
			sb.append(".");
			sb.append("Name");
			sb.append(", '");
			sb.append(mContext.getString(R.string.com_Group_Without));
			sb.append("') AS ");
			sb.append("GroupDesc");
		}

		sb.append(" , ");
		sb.append(TableLast).append(".").append("Year").append(" AS ").append("YearLast");
		sb.append(" , ");
		sb.append(TableLast).append(".").append("Month").append(" AS ").append("MonthLast");
		sb.append(" , ");
		sb.append(TableLast).append(".").append("Day").append(" AS ").append(KEY_DayLast);
		sb.append(" , ");
		sb.append(TableLast).append(".").append(KEY_Reading).append(" AS ").append(KEY_ReadingLast);
		sb.append(" , ");
		sb.append(TableLast).append(".").append(KEY_Reading2).append(" AS ").append(KEY_ReadingLast2);
		sb.append(" , ");
		sb.append(TableLast).append(".").append(KEY_Reading3).append(" AS ").append(KEY_ReadingLast3);
		sb.append(" , ");
		sb.append(TableLast).append(".").append("Notes").append(" AS ").append(KEY_NotesReading);
		sb.append(" FROM (");

		sb.append(" SELECT ");
		sb.append(sqlMeter.toString());
		sb.append(" FROM ");
		sb.append(DATABASE_TABLE_METERS);

		sb.append(" WHERE ");
		sb.append(Selection);
		sb.append(" )");
		sb.append(" AS ");
		sb.append(DATABASE_TABLE_METERS);

		// Joins readings as TableLast on IdLast = _id, so the last-reading columns above come from
		// the meter's latest reading.
		sb.append(getLeftOuterJoin(DATABASE_TABLE_METERS, DATABASE_TABLE_READINGS, nameTable, KEY_IdLast, "_id"));
		sb.append(getLeftOuterJoin(DATABASE_TABLE_METERS, DATABASE_TABLE_METERS_GROUP, "idGroup", "_id"));

		// The header arm adds one DISTINCT row per group with GroupSort 0. Its column count must
		// equal the main select: 11 values for the inner meter columns, GroupSort, GroupDesc, then
		// 7 NULLs for the last-reading columns; adding a column to either part needs another NULL
		// here.
		if(!flattenGroups && MeterListActivity.hasHeader(option))
		{
			sb.append(" UNION ALL ");

			// The 0 and ten NULLs fill the eleven columns of sqlMeter, from _id to IdLast.
			sb.append(" SELECT DISTINCT 0, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, ");

			sb.append("0 AS ");
			sb.append(KEY_GroupSort);

			sb.append(" , ");
			sb.append("ifnull(");
			sb.append(DATABASE_TABLE_METERS_GROUP);
			sb.append(".");
			sb.append("Name");
			sb.append(", '");
			sb.append(mContext.getString(R.string.com_Group_Without));
			sb.append("') AS ");
			sb.append("GroupDesc");

			sb.append(" , ");
			sb.append("Null, Null, Null, Null, Null, Null, Null");

			sb.append(" FROM ");
			sb.append(DATABASE_TABLE_METERS);

			sb.append(getLeftOuterJoin(DATABASE_TABLE_METERS, DATABASE_TABLE_METERS_GROUP, "idGroup", "_id"));

			sb.append(" WHERE ");
			sb.append(Selection);

			// Selection appears a second time in this arm, so its arguments are repeated to bind
			// the second set of placeholders.
			DuplicateSelection(arguments);
		}

		sb.append(" ORDER BY ");
		sb.append(order);

		return rawQuery(sb.toString(), arguments);
	}

	/**
	 * Returns every column in GetColumnsMeter plus the group name as GroupDesc, with a left join
	 * so ungrouped meters are still found.
	 */
	public Cursor fetchMeter(long rowId)
	{
		StringBuilder sb = new StringBuilder();

		sb.append(" SELECT ");
		sb.append(GetColumnsMeter().toString());

		sb.append(" , ");
		sb.append(DATABASE_TABLE_METERS_GROUP);
		sb.append(".");
		sb.append("Name");
		sb.append(" AS ");
		sb.append("GroupDesc");

		sb.append(" FROM ");
		sb.append(DATABASE_TABLE_METERS);
		sb.append(getLeftOuterJoin(DATABASE_TABLE_METERS, DATABASE_TABLE_METERS_GROUP, "idGroup", "_id"));

		return fetchRecord(DATABASE_TABLE_METERS, sb, rowId);
	}


	/**
	 * Returns at most one meter with this Number, whether or not it is disabled.
	 */
	public Cursor fetchMeter(String number)
	{
		String[] args = {
				number
		};
		String selection = "Number" + "=?";
		return fetchRecord(DATABASE_TABLE_METERS, GetColumnsMeter().toArray1(), selection, args, null, "1");
	}

	/**
	 * Tries the text as a Number of the given type first and then as a Name; both selections bind
	 * type then text, so one argument list serves both. isFirst() is true only when the cursor
	 * sits on row 0, so the fallback expects a matching cursor to come back positioned there.
	 */
	public Cursor fetchMeter(String name, int meterType) throws SQLException
	{
		Cursor cursor;
		List<String> arguments = new ArrayList<>();
		arguments.add(String.valueOf(meterType));
		arguments.add(name);

		String selection = KEY_MeterType + "=? AND " + "Number" + "=?";
		String[] columns = {"_id", KEY_DigitsDecimal};

		cursor = fetchRecord(DATABASE_TABLE_METERS, columns, selection, arguments, null, "1");

		if (cursor != null && !cursor.isFirst())
		{
			cursor.close();

			selection = KEY_MeterType + "=? AND " + "Name" + "=?";
			cursor = fetchRecord(DATABASE_TABLE_METERS, columns, selection, arguments, null, "1");
		}

		return cursor;
	}

	/**
	 * Counts enabled meters that have a Number; 0 is also returned after an error is shown.
	 */
	public int countMeterNumber()
	{
		try
		{
			String sql = "Select Count(" + "_id" + ") " +
					"From " + DATABASE_TABLE_METERS +
					" Where " + "Disabled" + "=? And Not " + "Number" + " Is Null ";

			return getQueryInt(sql, new String[]{"0"});
		} catch (Exception ex)
		{
			Message.ShowError(ex, mContext);
			return 0;
		}
	}

	/**
	 * Counts all meters, disabled ones included; 0 is also returned after an error is shown.
	 */
	public int countMeters()
	{
		try
		{
			String sql = "Select Count(" + "_id" + ") From " + DATABASE_TABLE_METERS;

			return getQueryInt(sql, new String[]{});
		} catch (Exception ex)
		{
			Message.ShowError(ex, mContext);
			return 0;
		}
	}

	/**
	 * True when at least one enabled meter is not a favourite.
	 */
	public boolean hasMeterNotFavorite()
	{
		try
		{
			String sql = "Select Count(" + "_id" + ") " +
					"From " + DATABASE_TABLE_METERS +
					" Where " + "Disabled" + "=? " +
					"And " + KEY_Favorite + "=?";

			return getQueryInt(sql, new String[]{"0", "0"}) > 0;
		} catch (Exception ex)
		{
			Message.ShowError(ex, mContext);
			return false;
		}
	}

	/**
	 * True when an enabled meter has a weekly or monthly reminder; errors are shown and give
	 * false.
	 */
	public boolean hasMetersReminder() throws SQLException
	{
		try
		{
			String sql = "Select Count(" + "_id" + ") " +
					"From " + DATABASE_TABLE_METERS +
					" Where " + "Disabled" + "=? " +
					"And " + KEY_RemindOption + ">?";

			return getQueryInt(sql, new String[]{"0", "0"}) > 0;
		} catch (Exception ex)
		{
			Message.ShowError(ex, mContext);
			return false;
		}
	}

	/**
	 * Builds the date ORDER BY text for nameTable through OrderBuilder, with order choosing the
	 * direction.
	 */
	public static String GetSortDate(String nameTable, String nameColumn, boolean order)
	{
		OrderBuilder sqlSortDate = new OrderBuilder(nameTable, order);
		sqlSortDate.appendDate(nameColumn);
		return sqlSortDate.toString();
	}

	/**
	 * Column set read by scheduleEventsMetersReminder, updateShortcuts, fetchMeter and the
	 * favourites query; a column left out here makes getColumnIndex return -1 in those readers.
	 */
	private static SqlBuilder GetColumnsMeter()
	{
		SqlBuilder sql = new SqlBuilder(DATABASE_TABLE_METERS);
		sql.append("_id");
		sql.append("Name");
		sql.append("Number");
		sql.append("Disabled");
		sql.append("idGroup");
		sql.append(KEY_Favorite);
		sql.append(KEY_MeterType);
		sql.append(KEY_DigitsVolume);
		sql.append(KEY_DigitsDecimal);
		sql.append(KEY_Rates);
		sql.append(KEY_RateVariable1);
		sql.append(KEY_RateVariable2);
		sql.append(KEY_RateVariable3);
		sql.append(KEY_RateFixed);
		sql.append(KEY_SundayInact);
		sql.append(KEY_MondayInact);
		sql.append(KEY_TuesdayInact);
		sql.append(KEY_WednesdayInact);
		sql.append(KEY_ThursdayInact);
		sql.append(KEY_FridayInact);
		sql.append(KEY_SaturdayInact);
		sql.append(KEY_RemindOption);
		sql.append(KEY_RemindHours);
		sql.append(KEY_RemindMonthDay);
		sql.append(KEY_Sunday);
		sql.append(KEY_Monday);
		sql.append(KEY_Tuesday);
		sql.append(KEY_Wednesday);
		sql.append(KEY_Thursday);
		sql.append(KEY_Friday);
		sql.append(KEY_Saturday);
		sql.append(KEY_Warning1Above);
		sql.append(KEY_Warning1Below);
		sql.append(KEY_Warning2Above);
		sql.append(KEY_Warning2Below);
		sql.append("Notes");

		return sql;
	}
	//endregion

	//region SHORTCUTS
	private static void updateShortcuts(Context context, SQLiteDatabase db)
	{
		Cursor cursor = null;

		try
		{
			// ShortcutManager exists only from API 25 (N_MR1), so older devices skip shortcut work
			// entirely.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
				return;

			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			// The platform limit is passed as the row limit of the favourites query, so extra
			// favourites get no shortcut.
			int max = shortcutManager.getMaxShortcutCountPerActivity();

			cursor = fetchMetersFavorite(context, db, String.valueOf(max));

			if (cursor != null && cursor.moveToFirst())
			{
				int idColumn = cursor.getColumnIndex("_id");
				int nameColumn = cursor.getColumnIndex("Name");
				int numberColumn = cursor.getColumnIndex("Number");
				int typeColumn = cursor.getColumnIndex(KEY_MeterType);
				int ratesColumn = cursor.getColumnIndex(KEY_Rates);
				int rateVariable1Column = cursor.getColumnIndex(KEY_RateVariable1);
				int rateVariable2Column = cursor.getColumnIndex(KEY_RateVariable2);
				int rateVariable3Column = cursor.getColumnIndex(KEY_RateVariable3);
				int rateFixedColumn = cursor.getColumnIndex(KEY_RateFixed);
				int groupColumn = cursor.getColumnIndex("idGroup");
				int favoriteColumn = cursor.getColumnIndex(KEY_Favorite);
				int digitsVolumeColumn = cursor.getColumnIndex(KEY_DigitsVolume);
				int digitsDecimalColumn = cursor.getColumnIndex(KEY_DigitsDecimal);

				int mondayColumn = cursor.getColumnIndex(KEY_MondayInact);
				int tuesdayColumn = cursor.getColumnIndex(KEY_TuesdayInact);
				int wednesdayColumn = cursor.getColumnIndex(KEY_WednesdayInact);
				int thursdayColumn = cursor.getColumnIndex(KEY_ThursdayInact);
				int fridayColumn = cursor.getColumnIndex(KEY_FridayInact);
				int saturdayColumn = cursor.getColumnIndex(KEY_SaturdayInact);
				int sundayColumn = cursor.getColumnIndex(KEY_SundayInact);

				int warning1AboveColumn = cursor.getColumnIndex(KEY_Warning1Above);
				int warning1BelowColumn = cursor.getColumnIndex(KEY_Warning1Below);
				int warning2AboveColumn = cursor.getColumnIndex(KEY_Warning2Above);
				int warning2BelowColumn = cursor.getColumnIndex(KEY_Warning2Below);


				List<ShortcutInfo> list = new ArrayList<>();

				do
				{
					long id = cursor.getLong(idColumn);
					String name = cursor.getString(nameColumn);
					String number = cursor.getString(numberColumn);
					int type = cursor.getInt(typeColumn);
					// getLong returns 0 for a NULL idGroup, so ungrouped meters are passed as
					// group 0.
					Long groupId = cursor.getLong(groupColumn);
					int favorite = cursor.getInt(favoriteColumn);
					int rates = cursor.getInt(ratesColumn);
					float rateVariable1 = cursor.getFloat(rateVariable1Column);
					float rateVariable2 = cursor.getFloat(rateVariable2Column);
					float rateVariable3 = cursor.getFloat(rateVariable3Column);
					float rateFixed = cursor.getFloat(rateFixedColumn);
					int digitsVolume = cursor.getInt(digitsVolumeColumn);
					int digitsDecimal = cursor.getInt(digitsDecimalColumn);

					Week week = new Week(cursor.getInt(mondayColumn),
							cursor.getInt(tuesdayColumn),
							cursor.getInt(wednesdayColumn),
							cursor.getInt(thursdayColumn),
							cursor.getInt(fridayColumn),
							cursor.getInt(saturdayColumn),
							cursor.getInt(sundayColumn));

					int warning1Above = cursor.getInt(warning1AboveColumn);
					int warning1Below = cursor.getInt(warning1BelowColumn);
					int warning2Above = cursor.getInt(warning2AboveColumn);
					int warning2Below = cursor.getInt(warning2BelowColumn);

					ShortcutInfo info = getShortcut(context, id, name, number, type, groupId, favorite, rates,
							rateVariable1, rateVariable2, rateVariable3, rateFixed,
							digitsVolume, digitsDecimal,
							week,
							warning1Above, warning1Below, warning2Above, warning2Below);
					list.add(info);

				} while (cursor.moveToNext());

				// Sets every shortcut in one call, replacing all dynamic shortcuts published
				// earlier.
				shortcutManager.setDynamicShortcuts(list);
			}
		} catch (Exception ex)
		{
			Message.ShowError(ex, context);
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	/**
	 * Builds the shortcut for a single meter and hands it to the base-class addShortcut; does
	 * nothing below API 25.
	 */
	private void addShortcut(long id,
                             String name,
							 String number,
							 int meterType,
							 Long groupId,
							 int favorite,
							 int rates,
							 float rateVariable1,
							 float rateVariable2,
							 float rateVariable3,
							 float rateFixed,
							 int digitsVolume,
							 int digitsDecimal,
							 Week week,
							 int warning1Above,
							 int warning1Below,
							 int warning2Above,
							 int warning2Below)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
			return;

		ShortcutInfo info = getShortcut(mContext, id, name, number, meterType, groupId, favorite, rates,
				rateVariable1, rateVariable2, rateVariable3, rateFixed,
				digitsVolume, digitsDecimal,
				week,
				warning1Above, warning1Below, warning2Above, warning2Below);

		addShortcut(info);
	}

	/**
	 * Same as addShortcut but hands the ShortcutInfo to the base-class updateShortcut, which is
	 * matched by the meter id used as shortcut id.
	 */
	private void updateShortcut(long id,
                                String name,
								String number,
								int meterType,
								Long groupId,
								int favorite,
								int rates,
								float rateVariable1,
								float rateVariable2,
								float rateVariable3,
								float rateFixed,
								int digitsVolume, int digitsDecimal,
								Week week,
								int warning1Above, int warning1Below, int warning2Above, int warning2Below)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
			return;

		ShortcutInfo info = getShortcut(mContext, id, name, number, meterType, groupId, favorite, rates,
				rateVariable1, rateVariable2, rateVariable3, rateFixed,
				digitsVolume, digitsDecimal,
				week,
				warning1Above, warning1Below, warning2Above, warning2Below);

		updateShortcut(info);
	}

	/**
	 * The shortcut id is the meter id as text, which is how removeShortcut(meterId) and updates
	 * find it. Launching opens the consumption list and then the reading detail screen, carrying
	 * the meter's shortcut arguments under the "meters" extra.
	 */
	private static ShortcutInfo getShortcut(Context context, long id,
											String name,
											String number,
											int meterType,
											Long groupId,
											int favorite,
											int rates,
											float rateVariable1,
											float rateVariable2,
											float rateVariable3,
											float rateFixed,
											int digitsVolume, int digitsDecimal,
											Week week,
											int warning1Above, int warning1Below, int warning2Above, int warning2Below)
	{
		// A null group, as from values without idGroup, becomes 0 before the Hydrometer is built.
		if(groupId == null)
			groupId = 0L;

		Hydrometer entry = new Hydrometer(id, name, number, meterType, groupId, favorite, rates, rateVariable1, rateVariable2, rateVariable3, rateFixed, digitsVolume, digitsDecimal,
				week,
				warning1Above, warning1Below, warning2Above, warning2Below, false, true);

		Intent intent1 = new Intent(context, ConsumptionListActivity.class);
		intent1.setAction(Intent.ACTION_VIEW);
		intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		Intent intent2 = new Intent(context, ConsumptionDetailSave.class);
		intent2.setAction(Intent.ACTION_VIEW);
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent2.putExtra("meters", entry.getArgumentsShortCut());

		Intent[] intents = new Intent[2];
		intents[0] = intent1; //Here first intent will be intent of Base or main list activity
		intents[1] = intent2; //Here second intent is your actual activity intent

		// The meter name serves as both the short and the long label, with a fixed add icon.
		return new ShortcutInfo.Builder(context, String.valueOf(id))
				.setShortLabel(name)
				.setLongLabel(name)
				.setIcon(Icon.createWithResource(context, R.drawable.ic_add_accent_24px))
				.setIntents(intents)
				.build();
	}
	//endregion

	//region READING
	public boolean importReading(Data data, double reading, Double reading2, Double reading3, long meterId, String notes)
	{
		if(data.IsEmpty() || meterId == 0)
			return false;

		ContentValues values = GetValuesReading(data, reading, reading2, reading3, notes);
		StringBuilder sb = new StringBuilder();
		sb.append(getFiltroDateEqual(DATABASE_TABLE_READINGS));
		sb.append(" AND ");
		sb.append(KEY_IdHydrometer);
		sb.append("=? ");

		String whereClause = sb.toString();
		String[] arguments = addSelection(getSelectionDateEqual(data), String.valueOf(meterId));

		// Date arguments come before the meter id, matching the order of the placeholders in
		// whereClause.
		if(UpdateRecord(DATABASE_TABLE_READINGS, values, whereClause, arguments))
			return true;

		return createReading(meterId, values) != -1;
	}

	/**
	 * Uses the id of the current meter field, which must be set.
	 */
	public long createReading(ContentValues values)
	{
		return createReading(meter.getId(), values);
	}

	/**
	 * Writes the meter id into the caller's values before inserting, so the same object comes back
	 * changed.
	 */
	private long createReading(long meterId, ContentValues values)
	{
		values.put(KEY_IdHydrometer, meterId);
		return InsertRecord(DATABASE_TABLE_READINGS, values);
	}

	public boolean updateReading(long rowId, ContentValues values)
	{
		return UpdateRecord(DATABASE_TABLE_READINGS, values, rowId);
	}

	/**
	 * The date goes in through data.saveContentValues; reading2 and reading3 may be null and are
	 * then stored as NULL, and empty notes pass through GetNullableName.
	 */
	public ContentValues GetValuesReading(Data data, double reading, Double reading2, Double reading3, String notes)
	{
		ContentValues values = new ContentValues();

		data.saveContentValues(values);

		values.put(KEY_Reading, reading);
		values.put(KEY_Reading2, reading2);
		values.put(KEY_Reading3, reading3);

		values.put("Notes", GetNullableName(notes));

		return values;
	}

	/**
	 * Reads the id from the "_id" extra; a Bundle without it yields 0.
	 */
	public boolean deleteReading(Bundle extras)
	{
		return deleteReading(extras.getLong("_id"));
	}

	public boolean deleteReading(long rowId)
	{
		return DeleteRecord(DATABASE_TABLE_READINGS, rowId);
	}

	/**
	 * Option 4 builds twelve monthly cards for optionDates' year instead of running a query; every
	 * other option lists readings through fetchReadingList.
	 */
	public Cursor fetchReading(OptionDates optionDates, int readingSortBy, boolean order, boolean groupMeter, String limitReadings, boolean summary)
	{
		if(optionDates.mOption == 4)
		{
			List<ConsumptionCardData> list = new ArrayList<>();

			int year = optionDates.mData.Year;

			// Months are passed as 0 to 11, so month 11 of the previous year is the month before
			// the first one and seeds the first variation.
			Data dateInitial = new Data(year - 1, 11, 1);

			ConsumptionCardData cardPrev = getReadingCard(dateInitial, 1);
			ConsumptionCardData card;

			// A month with positive consumption gets a variation against the month before; one
			// with readings but no positive consumption is listed without it; a month with neither
			// is skipped but still becomes cardPrev.
			for (int month = 0; month <= 11; month++)
			{
				Data date = new Data(year, month, 1);

				card = getReadingCard(date, 1);

				// add only if show
				if (card.getConsumption() > 0)
				{
					card.CalculateVariation(cardPrev);
					list.add(card);
				} else if (card.readings > 0)
					list.add(card);

				cardPrev = card;
			}

			// Cards are built oldest first, so a false order reverses them into a new list.
			if (!order)
			{
				final List<ConsumptionCardData> list2 = new ArrayList<>();

				for (int i = list.size() - 1; i >= 0; i--)
					list2.add(list.get(i));

				list = list2;
			}

			return new ConsumptionCardCursor(list);
		}
		else
		{
			return fetchReadingList(optionDates, order, groupMeter, limitReadings, summary);
		}
	}

	/**
	 * Lists readings of the current meter or group within the period, each with the previous
	 * reading of the same meter joined beside it. Optional summary arms add header rows with
	 * GroupSort 0. If limitReadings is set, the limit and ordering go inside the subquery and no
	 * outer ORDER BY is added. Errors are shown and give null.
	 */
	private Cursor fetchReadingList(OptionDates dates, boolean order, boolean groupMeter, String limitReadings, boolean summary)
	{
		try
		{
			StringBuilder Selection = new StringBuilder();
			ArrayList<String> arguments = new ArrayList<>();

			// Starts from an empty builder, as addSelectionReading requires.
			addSelectionReading(Selection, arguments, dates, meter);

			OrderBuilder sql = new OrderBuilder("TablePrev", false);
			sql.appendDate();

			StringBuilder sqlLast = new StringBuilder();
			// Correlated subquery: the latest reading of the same meter dated before this one,
			// stored as IdPrev and then joined as TablePrev.
			sqlLast.append("(Select ").append("_id").append(" From ").append(DATABASE_TABLE_READINGS).append(" AS TablePrev Where ");
			sqlLast.append(getFiltroDateCompare("TablePrev", "", DATABASE_TABLE_READINGS, "", "<"));
			sqlLast.append("   And ");
			sqlLast.append("TablePrev").append(".").append(KEY_IdHydrometer).append("=").append(DATABASE_TABLE_READINGS).append(".").append(KEY_IdHydrometer);
			sqlLast.append(" Order by ");
			sqlLast.append(sql.toString());
			sqlLast.append(" Limit 1)");

			StringBuilder query = new StringBuilder();
			query.append(" SELECT ");

			query.append(DATABASE_TABLE_READINGS);
			query.append(".*");

			query.append(", TablePrev.");
			query.append(KEY_Reading);
			query.append(" AS ");
			query.append(KEY_ReadingPrev);

			query.append(", TablePrev.");
			query.append(KEY_Reading2);
			query.append(" AS ");
			query.append(KEY_ReadingPrev2);

			query.append(", TablePrev.");
			query.append(KEY_Reading3);
			query.append(" AS ");
			query.append(KEY_ReadingPrev3);

			query.append(", TablePrev.Day AS ");
			query.append(KEY_DayPrev);

			query.append(", TablePrev.Month AS MonthPrev");

			query.append(", TablePrev.Year AS YearPrev");

			// GroupSort: 0 = header row, 1 = regular row
			query.append(",  1 AS ");
            query.append(KEY_GroupSort);

			// IdPrev is added to the subquery's columns so the outer query can join on it.
			SqlBuilder sqlReading = GetColumnsReading();
			sqlReading.appendSql(sqlLast.toString(), KEY_IdPrev);

			// Headers per meter only make sense for a group, so groupMeter is cleared below when
			// the current meter is a single meter.
			boolean isGroup = meter.IsGroup();

			// Flatten if is Not Group
			groupMeter &= isGroup;

			SqlBuilder sqlMeter = new SqlBuilder(DATABASE_TABLE_METERS);

			if(isGroup)
			{
				sqlMeter.append("Name");
				sqlMeter.append(KEY_MeterType);
				sqlMeter.append(KEY_DigitsVolume);
				sqlMeter.append(KEY_DigitsDecimal);
				sqlMeter.append(KEY_Rates);
				sqlMeter.append(KEY_RateVariable1);
				sqlMeter.append(KEY_RateVariable2);
				sqlMeter.append(KEY_RateVariable3);
				sqlMeter.append(KEY_RateFixed);
				sqlMeter.append(KEY_MondayInact);
				sqlMeter.append(KEY_TuesdayInact);
				sqlMeter.append(KEY_WednesdayInact);
				sqlMeter.append(KEY_ThursdayInact);
				sqlMeter.append(KEY_FridayInact);
				sqlMeter.append(KEY_SaturdayInact);
				sqlMeter.append(KEY_SundayInact);

				query.append(", ");
				query.append(sqlMeter.toString());
			}

			query.append(" FROM ( ");
			query.append("SELECT ");
			query.append(sqlReading);
			query.append(" FROM ");
			query.append(DATABASE_TABLE_READINGS);
			query.append(" WHERE ");
			query.append(Selection);
			// The subquery orders by GetOrderReading(order) before LIMIT, so the limit keeps the
			// newest or the oldest readings depending on order.
			if (!sStrings.isEmpty(limitReadings))
			{
				query.append(" ORDER BY ");
				query.append(GetOrderReading(order));
				query.append(" LIMIT ");
				query.append(limitReadings);
			}
			query.append(" ) AS ");
			query.append(DATABASE_TABLE_READINGS);

			// Left join, so the first reading of a meter still appears, with NULL previous values.
			query.append(getLeftOuterJoin(DATABASE_TABLE_READINGS, DATABASE_TABLE_READINGS, "TablePrev", KEY_IdPrev, "_id"));

			// For groups, the inner join adds the sixteen meter columns each member's readings
			// need for display.
			if(isGroup)
			{
				query.append(getInnerJoin(DATABASE_TABLE_READINGS, DATABASE_TABLE_METERS, KEY_IdHydrometer, "_id"));
			}

			OrderBuilder sqlOrder = new OrderBuilder(DATABASE_TABLE_READINGS, order);

			// Adds one DISTINCT header row per Year and Month, and per meter when groupMeter is
			// set, with GroupSort 0. Each summary arm lists seventeen values before any meter
			// columns, which must equal the main select's columns up to GroupSort. Ordering by
			// Year, Month, optionally meter Name, then GroupSort and Day places each header among
			// its month's readings.
			if (summary && Local.showMonths(dates)) // add summary
			{
				query.append(" UNION ALL SELECT DISTINCT  0, ");

				if(groupMeter)
					query.append(KEY_IdHydrometer + " , ");
				else
					query.append("  Null, ");

				// The Year and Month come from the readings table, so headers exist only for
				// months that have matching readings.
				query.append("readings.Year,readings.Month,  0,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,  0 ");

				sqlOrder.append("Year");
				sqlOrder.append("Month");

				if(isGroup)
				{
					if(groupMeter)
					{
						query.append(", ");
						query.append(sqlMeter);

						sqlOrder.append(DATABASE_TABLE_METERS, "Name");
					}
					else
						query.append(", Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  , Null  "); // Meter
				}

				sqlOrder.append("", KEY_GroupSort, true);

				sqlOrder.append("Day");

				query.append(" FROM ");
				query.append(DATABASE_TABLE_READINGS);

				if(groupMeter)
					query.append(getInnerJoin(DATABASE_TABLE_READINGS, DATABASE_TABLE_METERS, KEY_IdHydrometer, "_id"));

				query.append(" WHERE ");
				query.append(Selection);
				// Selection is used again in this arm, so its arguments are repeated to bind the
				// second set of placeholders.
				DuplicateSelection(arguments);
			}
			else if (summary && groupMeter) // add summary
			{
				// Adds one header row per meter of the group, ordered by meter name, then
				// GroupSort, then date.
				query.append(" UNION ALL SELECT DISTINCT  0, ");
				query.append(KEY_IdHydrometer + ", ");
				query.append("  Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,   Null,  0, ");
				query.append(sqlMeter);

				sqlOrder.append(DATABASE_TABLE_METERS, "Name");
				sqlOrder.append("", KEY_GroupSort, true);
				sqlOrder.append("Year");
				sqlOrder.append("Month");
				sqlOrder.append("Day");

				query.append(" FROM ");
				query.append(DATABASE_TABLE_READINGS);
				query.append(getInnerJoin(DATABASE_TABLE_READINGS, DATABASE_TABLE_METERS, KEY_IdHydrometer, "_id"));

				query.append(" WHERE ");
				query.append(Selection);
				DuplicateSelection(arguments);
			}
			else
			{
				sqlOrder.append("Year");
				sqlOrder.append("Month");
				sqlOrder.append("Day");
			}

			// With a limit the order was already set inside the subquery, so the UNION gets no
			// outer ORDER BY.
			if (sStrings.isEmpty(limitReadings))
			{
				query.append(" ORDER BY ");
				query.append(sqlOrder);
			}

			return rawQuery(query.toString(), arguments);
		} catch (Exception ex)
		{
			Message.ShowError(ex, mContext);
			return null;
		}
	}

	/**
	 * True when the current meter has no other reading on dtReading; idReading is the reading
	 * being edited, or -1 for a new one. The date arguments go in before the meter ones because
	 * the date condition comes first in sb.
	 */
	public boolean isUniqueReading(Data dtReading, long idReading)
	{
		StringBuilder sb = getFiltroDateEqual(DATABASE_TABLE_READINGS);
		ArrayList<String> arguments = new ArrayList<>();
		addSelection(arguments, getSelectionDateEqual(dtReading));
		addSelectionMeter(sb, arguments);

		// Excluding the edited row lets a reading be saved again on its own date.
		if(idReading != -1)
		{
			sb.append(" AND ");
			sb.append("_id");
			sb.append("!=?");

			addSelection(arguments, String.valueOf(idReading));
		}

		return getQueryLong(DATABASE_TABLE_READINGS, "_id", sb.toString(), arguments, -1L) == -1L;
	}

	public Cursor fetchReading(long rowId)
	{
		return fetchRecord(DATABASE_TABLE_READINGS, GetColumnsReading().toArray1(), rowId);
	}

	/**
	 * Returns the earliest reading of the current meter on or after data, using the ascending
	 * reading order and a limit of one.
	 */
	public Cursor fetchReading(Data data)
	{
		StringBuilder sb = new StringBuilder();
		List<String> arguments = new ArrayList<>();

		sb.append(getFiltroDateGreaterEqual(DATABASE_TABLE_READINGS, ""));
		addSelection(arguments, getSelectionDateCompare(data));
		addSelectionMeter(sb, arguments);

		return fetchRecord(DATABASE_TABLE_READINGS, GetColumnsReading().toArray1(),
				sb.toString(), arguments, GetOrderReading(true).toString(), "1");
	}

	/**
	 * Returns the latest reading of the current meter strictly before data, skipping idReading
	 * unless it is -1; only the date and the three reading columns are selected.
	 */
	public Cursor fetchReadingLast(Data data, long idReading)
	{
		StringBuilder Selection = new StringBuilder();
		List<String> arguments = new ArrayList<String>();

		Selection.append(getFiltroDateSmaller(DATABASE_TABLE_READINGS));
		addSelection(arguments, getSelectionDateCompare(data));
		addSelectionMeter(Selection, arguments);

		if (idReading != -1)
		{
			Selection.append(" AND ");
			Selection.append("_id");
			Selection.append("!=?");
			arguments.add(String.valueOf(idReading));
		}

		SqlBuilder sql = new SqlBuilder(DATABASE_TABLE_READINGS);
		sql.appendTime();
		sql.append(KEY_Reading);
		sql.append(KEY_Reading2);
		sql.append(KEY_Reading3);

		return fetchRecord(DATABASE_TABLE_READINGS, sql.toArray1(),
				Selection.toString(), arguments, GetOrderReading(false).toString(), "1");
	}

	/**
	 * Column list shared by the reading queries; fetchReadingList's summary arms assume its width,
	 * so adding a column means extending their NULL lists.
	 */
	private SqlBuilder GetColumnsReading()
	{
		SqlBuilder sql = new SqlBuilder(DATABASE_TABLE_READINGS);

		sql.append("_id");
		sql.append(KEY_IdHydrometer);
		sql.appendTime();
		sql.append(KEY_Reading);
		sql.append(KEY_Reading2);
		sql.append(KEY_Reading3);
		sql.append("Notes");

		return sql;
	}

	/**
	 * order true gives the ascending date order that loadReadingCard and GetEntries2 expect; false
	 * gives the reverse, used to take the latest earlier reading.
	 */
	private String GetOrderReading(boolean order)
	{
		OrderBuilder sql = new OrderBuilder(DATABASE_TABLE_READINGS, order);
		sql.appendDate();
		return sql.toString();
	}
	//endregion

	//region CARD READING
	public ConsumptionCardData fetchReadingCard(OptionDates optionDates)
	{
		ConsumptionCardData card = getReadingCard(optionDates, true);

		OptionDates optionPrev = optionDates.copy();
		DateTime.MovePrevious(optionPrev);

		ConsumptionCardData cardPrev = getReadingCard(optionPrev);
		card.CalculateVariation(cardPrev);

		return card;
	}

	private ConsumptionCardData getReadingCard(Data dateTime, int optionDate)
	{
		return getReadingCard(new OptionDates(dateTime, optionDate), false);
	}

	public ConsumptionCardData getReadingCard(OptionDates optionDates)
	{
		return getReadingCard(optionDates, false);
	}

	/**
	 * For a single meter, fills the card directly through loadReadingCard. For a group, builds a
	 * sub-card for each enabled member of the same type and adds up consumptions, readings,
	 * daysTotal and cost, while daysActive counts each active date once across members. Errors are
	 * shown and the card keeps whatever was summed.
	 */
	private ConsumptionCardData getReadingCard(OptionDates optionDates, boolean withEntries)
	{
		ConsumptionCardData card = new ConsumptionCardData();
		card.optionDates = optionDates;
		card.meter = meter;
		card.daysActive = 0;
		card.daysTotal = 0;
		card.highConsumption = ConsumptionCardGraph.isGraphMonthly(optionDates);
		card.unitMeasure = meter.GetUnitMeasure(mContext);

		boolean whiteM3 = meter.UseM3(card.highConsumption, card.unitMeasure);

		// unitMeasure and whiteM3 come from the group meter and are applied to every member.
		if(meter.IsGroup())
		{
			if(withEntries)
				card.entries = new ArrayList<>();

			Cursor cursor = null;

			try
			{
				cursor = fetchMeters(meter);

				if(cursor != null && cursor.moveToFirst())
				{
					int idColumn = cursor.getColumnIndex("_id");
					int nameColumn = cursor.getColumnIndex("Name");
					int numberColumn = cursor.getColumnIndex("Number");
					int meterTypeColumn = cursor.getColumnIndex(KEY_MeterType);
					int ratesColumn = cursor.getColumnIndex(KEY_Rates);
					int rateVariable1Column = cursor.getColumnIndex(KEY_RateVariable1);
					int rateVariable2Column = cursor.getColumnIndex(KEY_RateVariable2);
					int rateVariable3Column = cursor.getColumnIndex(KEY_RateVariable3);
					int rateFixedColumn = cursor.getColumnIndex(KEY_RateFixed);
					int digitsVolumeColumn = cursor.getColumnIndex(KEY_DigitsVolume);
					int digitsDecimalColumn = cursor.getColumnIndex(KEY_DigitsDecimal);
					int mondayColumn = cursor.getColumnIndex(KEY_MondayInact);
					int tuesdayColumn = cursor.getColumnIndex(KEY_TuesdayInact);
					int wednesdayColumn = cursor.getColumnIndex(KEY_WednesdayInact);
					int thursdayColumn = cursor.getColumnIndex(KEY_ThursdayInact);
					int fridayColumn = cursor.getColumnIndex(KEY_FridayInact);
					int saturdayColumn = cursor.getColumnIndex(KEY_SaturdayInact);
					int sundayColumn = cursor.getColumnIndex(KEY_SundayInact);

					// Dates already counted as active, so overlapping member spans are not counted
					// twice. Example: two members both read from Jan 1 to Jan 10 add the nine
					// dates Jan 2 to Jan 10 once, giving daysActive 9, while daysTotal is the sum
					// of both members' totals.
					List<Data> listActive = new ArrayList<>();

					do
					{
						ConsumptionCardData cardSub;

						Hydrometer entry = new Hydrometer(cursor.getLong(idColumn),
								cursor.getString(nameColumn),
								cursor.getString(numberColumn),
								cursor.getInt(meterTypeColumn),
								cursor.getInt(ratesColumn),
								cursor.getFloat(rateVariable1Column),
								cursor.getFloat(rateVariable2Column),
								cursor.getFloat(rateVariable3Column),
								cursor.getFloat(rateFixedColumn),
								cursor.getInt(digitsVolumeColumn),
								cursor.getInt(digitsDecimalColumn),
								new Week(cursor.getInt(mondayColumn),
										cursor.getInt(tuesdayColumn),
										cursor.getInt(wednesdayColumn),
										cursor.getInt(thursdayColumn),
										cursor.getInt(fridayColumn),
										cursor.getInt(saturdayColumn),
										cursor.getInt(sundayColumn)));


						cardSub = new ConsumptionCardData();
						cardSub.optionDates = optionDates;
						cardSub.meter = entry;
						cardSub.unitMeasure = card.unitMeasure;
						cardSub.daysActive = 0;
						cardSub.daysTotal = 0;

						// Member cost is filled only when withEntries is true, because
						// loadReadingCard calls CalculateCost only then.
						loadReadingCard(cardSub, withEntries, whiteM3);

						card.consumption1 += cardSub.consumption1;
						card.consumption2 += cardSub.consumption2;
						card.consumption3 += cardSub.consumption3;
						card.readings += cardSub.readings;
						card.daysTotal += cardSub.daysTotal;
						card.cost += cardSub.cost;

						// Walks from the day after the start through the stop date, counting a day
						// only where the member's meter is active.
						if (cardSub.dateReadingStart != null)
						{
							Data date = cardSub.dateReadingStart.copy();
							Data dateFinish = cardSub.dateReadingStop.copy();
							while(dateFinish.isGreater(date))
							{
								date.addDays(1);
								if(cardSub.meter.isDateActive(date))
								{
									if(!containsDate(listActive, date))
									{
										card.daysActive++;
										listActive.add(date.copy());
									}
								}
							}
						}

						// Bars from different members with the same x are merged by adding their y
						// values.
						if(withEntries && cardSub.entries != null)
						{
							for (BarEntry subEntry : cardSub.entries)
							{
								BarEntry entry2 = FindEntry(card.entries, subEntry.getX());

								if (entry2 == null)
									card.entries.add(new BarEntry(subEntry.getX(), subEntry.getY()));
								else
									entry2.setY(entry2.getY() + subEntry.getY());
							}
						}

					} while(cursor.moveToNext());

					// The group average uses the summed consumption over the deduplicated active
					// days; it is computed only when the group has at least one member.
					card.CalculateAverage();
				}
			} catch (Exception ex)
			{
				Message.ShowError(ex, mContext);
			} finally
			{
				if(cursor != null)
					cursor.close();
			}
		}
		else
		{
			loadReadingCard(card, withEntries, whiteM3);
		}

		return card;
	}

	private static boolean containsDate(List<Data> listDate, Data date)
	{
		for(Data data : listDate)
		{
			if(data.equal(date))
				return true;
		}

		return false;
	}

	/**
	 * x values are whole month or day counts, so exact float comparison finds the matching bar.
	 */
	private BarEntry FindEntry(List<BarEntry> entries, float x)
	{
		for(BarEntry entry : entries)
		{
			if(entry.getX() == x)
				return entry;
		}

		return null;
	}

	/**
	 * The cursor holds, in ascending order, the readings inside the period plus at most one before
	 * dateFrom and one after dateTo. Consumption is the difference between the last and first rows
	 * minus the share of each outer interval lying outside the period, prorated by
	 * meter.countDays. The doubles are multiplied before dividing by the int day counts, so no
	 * integer division truncates the shares.
	 */
	private void loadReadingCard(ConsumptionCardData card, boolean withEntries, boolean whiteM3)
	{
		double consumption1Prev = 0.0, consumption2Prev = 0.0, consumption3Prev = 0.0;

		// readings outside the period
		int days = 0;

		Cursor cursor = null;

		try
		{
			// The period runs from dateFrom to the day before getDataNext's result, both
			// inclusive.
			Data dateFrom = DateTime.GetDataFrom(card.optionDates);

			Data dateTo = getDataNext(dateFrom, card.optionDates);
			dateTo.addDays(-1);

			// See fetchReadingListCard for the three groups of rows this returns.
			cursor = fetchReadingListCard(card.optionDates, dateFrom, dateTo, card.meter);

			if (cursor != null && cursor.moveToFirst())
			{
				int readingColumn = cursor.getColumnIndex(KEY_Reading);
				int reading2Column = cursor.getColumnIndex(KEY_Reading2);
				int reading3Column = cursor.getColumnIndex(KEY_Reading3);

				double readStart = cursor.getDouble(readingColumn);
				double read2Start = cursor.getDouble(reading2Column);
				double read3Start = cursor.getDouble(reading3Column);

				Data dateReading = new Data(cursor);

				Data dateStart;

				// Nota: cursor ascendente

				if (dateFrom.isGreater(dateReading)) // first row is before the period
				{
					// The outer row is not a reading of the period, so it is counted out of
					// card.readings; the period start becomes the day before dateFrom.
					days = 1;

					dateStart = dateFrom.copy();
					dateStart.addDays(-1);

					if (cursor.moveToNext())
					{
						double dbReadingNext1 = cursor.getDouble(readingColumn);
						double dbReadingNext2 = cursor.getDouble(reading2Column);
						double dbReadingNext3 = cursor.getDouble(reading3Column);
						Data dtReadingNext1 = new Data(cursor);

						Local.Consumptions cons1 = Local.GetConsumptionX(card.meter, dbReadingNext1, readStart, dbReadingNext2, read2Start, dbReadingNext3, read3Start);

						// Example: a reading of 100 on Jan 28 and the next of 160 on Feb 7 for a
						// February period give 3 days to Jan 31 out of 10, so 60 * 3 / 10 = 18 is
						// taken off the total.
						int daysNext1 = card.meter.countDays(dateReading, dateStart);
						int daysNext2 = card.meter.countDays(dateReading, dtReadingNext1);

						if (daysNext2 > 0 && daysNext1 > 0) // Not Equal
						{
							// The share is skipped when either count is 0, which also avoids
							// dividing by zero.
							consumption1Prev = (cons1.consumption1 * daysNext1 / daysNext2);
							consumption2Prev = (cons1.consumption2 * daysNext1 / daysNext2);
							consumption3Prev = (cons1.consumption3 * daysNext1 / daysNext2);
						}
					}
				}
				else
					dateStart = dateReading.copy();

				// The last row is either the closing reading inside the period or the first one
				// after dateTo.
				if (cursor.moveToLast())
				{
					double read = cursor.getDouble(readingColumn);
					double read2 = cursor.getDouble(reading2Column);
					double read3 = cursor.getDouble(reading3Column);
					dateReading = new Data(cursor);

					if (dateReading.isGreater(dateTo)) // last row is after the period
					{
						if (cursor.moveToPrevious())
						{
							double dbReadingPrev1 = cursor.getDouble(readingColumn);
							double dbReadingPrev2 = cursor.getDouble(reading2Column);
							double dbReadingPrev3 = cursor.getDouble(reading3Column);
							Data dtReadingPrev = new Data(cursor);

							Local.Consumptions cons1 = Local.GetConsumptionX(card.meter, read, dbReadingPrev1, read2, dbReadingPrev2, read3, dbReadingPrev3);

							// Example: a period ending Feb 28 with readings of 250 on Feb 23 and
							// 300 on Mar 5 gives 5 days after the end out of 10, so 50 * 5 / 10 =
							// 25 is taken off.
							int daysAfter = card.meter.countDays(dateTo, dateReading);
							int daysPrev = card.meter.countDays(dtReadingPrev, dateReading);

							if (daysPrev != 0)
							{
								consumption1Prev += (cons1.consumption1 * daysAfter / daysPrev);
								consumption2Prev += (cons1.consumption2 * daysAfter / daysPrev);
								consumption3Prev += (cons1.consumption3 * daysAfter / daysPrev);
							}
						}

						// The row after the period is counted out of readings, and the stop date
						// is clipped to dateTo.
						days++;
						dateReading = dateTo;
					}

					// The raw difference spans from the first row to the last, outer rows
					// included; subtracting the prorated shares leaves the period's consumption.
					Local.Consumptions cons2 = Local.GetConsumptionX(card.meter, read, readStart, read2, read2Start, read3, read3Start);

					card.consumption1 = cons2.consumption1 - consumption1Prev;
					card.consumption2 = cons2.consumption2 - consumption2Prev;
					card.consumption3 = cons2.consumption3 - consumption3Prev;

					// With a single reading, or equal start and stop dates, the date range and day
					// counts stay unset and the average is not computed.
					if(dateReading.isGreater(dateStart))
					{
						card.dateReadingStart = dateStart;
						card.dateReadingStop = dateReading;
						card.daysActive = card.meter.countDays(dateStart, dateReading);
						card.daysTotal = dateStart.countDays(dateReading);
					}
					card.CalculateAverage();
				}

				// Readings outside the period, counted in days, are excluded from the count shown
				// on the card.
				card.readings = cursor.getCount() - days;

				if(withEntries)
				{
					// Cost and chart bars are computed only for the card that shows entries.
					card.CalculateCost();
					card.entries = GetEntries2(card.optionDates, dateFrom, dateTo, cursor, card.meter, whiteM3);
				}
			}
		} catch (Exception ex)
		{
			Message.ShowError(ex, mContext);
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Selects three groups of ids for one meter: readings inside the period, the latest reading
	 * before dateFrom and the earliest after dateTo. The outer rows let loadReadingCard and
	 * GetEntries2 prorate consumption across the period edges. All rows come back in ascending
	 * date order.
	 */
	private Cursor fetchReadingListCard(OptionDates optionDates, Data dateFrom, Data dateTo, Hydrometer entry)
	{
		StringBuilder sbSelection = new StringBuilder();
		ArrayList<String> arguments = new ArrayList<>();

		addSelectionReading(sbSelection, arguments, optionDates, entry);

		StringBuilder sb = new StringBuilder();

		// The period filter and its arguments come first, matching the order in which the later
		// subqueries append theirs.
		sb.append("_id").append(" IN ( ");
		sb.append("SELECT ").append("_id").append(" FROM ").append(DATABASE_TABLE_READINGS);
		sb.append(" WHERE ").append(sbSelection).append(")");

		// The date argument is added before addSelectionMeter appends its " AND IdHydrometer=?"
		// and id, keeping bindings in placeholder order.
		sb.append(" OR ");

		sb.append("_id").append(" IN ( ");
		sb.append("SELECT ").append("_id").append(" FROM ").append(DATABASE_TABLE_READINGS);
		sb.append(" WHERE ");
		sb.append(getFiltroDateSmaller(DATABASE_TABLE_READINGS));
		addSelection(arguments, getSelectionDateCompare(dateFrom));
		addSelectionMeter(sb, arguments, entry);
		// Descending order with LIMIT 1 picks only the closest earlier reading.
		sb.append(" Order by ").append(GetOrderReading(false)).append(" Limit 1 ");
		sb.append(" ) ");

		sb.append(" OR ");

		sb.append("_id").append(" IN (");
		sb.append(" SELECT ").append("_id").append(" FROM ").append(DATABASE_TABLE_READINGS);
		sb.append(" WHERE ");
		sb.append(getFiltroDateGreater(DATABASE_TABLE_READINGS));
		addSelection(arguments, getSelectionDateCompare(dateTo));
		addSelectionMeter(sb, arguments, entry);
		// Ascending order with LIMIT 1 picks only the closest later reading.
		sb.append(" Order by ").append(GetOrderReading(true)).append(" Limit 1 ");
		sb.append(" ) ");

		SqlBuilder sql = GetColumnsReading();

		return query(DATABASE_TABLE_READINGS, sql.toArray1(), sb.toString(), arguments, null, null, GetOrderReading(true));
	}

    /**
     * Builds chart bars from the ascending cursor. For monthly graphs, each interval's consumption
     * is spread at a per-day rate and summed into month bars, with x the month offset from
     * dateStart. For daily graphs, it is split over the interval's active days, with x the day
     * offset from dateStart and 0 for inactive days. large divides every value by 1000.
     */
    private List<BarEntry> GetEntries2(OptionDates optionDates, Data dateStart, Data dateFinish, Cursor cursor, Hydrometer entry, boolean large)
    {
        List<BarEntry> listEntry = new ArrayList<>();

        try
        {
            if (!cursor.moveToFirst())
                return listEntry;

            int readColumn = cursor.getColumnIndex(KEY_Reading);
            int read2Column = cursor.getColumnIndex(KEY_Reading2);
            int read3Column = cursor.getColumnIndex(KEY_Reading3);
            int monthColumn = cursor.getColumnIndex("Month");
            int yearColumn = cursor.getColumnIndex("Year");
            int dayColumn = cursor.getColumnIndex("Day");

            boolean isGraphMonthly = ConsumptionCardGraph.isGraphMonthly(optionDates);

            Data dateFirst, dateLast;
            double readLast, readLast2, readLast3, read, read2, read3;

            // Monthly mode keeps the previous row in the Last variables and accumulates the open
            // month's total in subC.
            if(isGraphMonthly)
            {
                readLast = cursor.getDouble(readColumn);
                readLast2 = cursor.getDouble(read2Column);
                readLast3 = cursor.getDouble(read3Column);

                dateLast = new Data(cursor, yearColumn, monthColumn, dayColumn);

                double subC = 0;

                // Month only
                while (cursor.moveToNext())
                {
                    read = cursor.getDouble(readColumn);
                    read2 = cursor.getDouble(read2Column);
                    read3 = cursor.getDouble(read3Column);

                    Data dateCurrent = new Data(cursor, yearColumn, monthColumn, dayColumn);

                    // Consumption between the previous and the current reading, across all three
                    // readings.
                    double consC = Local.GetConsumptionX(entry, read, readLast, read2, readLast2, read3, readLast3).Total();

                    int countD = entry.countDays(dateLast, dateCurrent);

                    // Two readings on the same active-day count would divide by zero, so the
                    // interval is treated as one day.
                    if (countD == 0)
                        countD = 1;

                    double consDay = consC / countD;

                    // Add month one day later
                    if (!dateLast.equalMonthYear(dateCurrent))
                    {
                        // First day of the current reading's month, where distribution into
                        // earlier months stops.
                        Data month = new Data(cursor.getInt(yearColumn), cursor.getInt(monthColumn), 1);

                        // Count days until end month
                        int days = entry.countDaysUntilEndMonth(dateLast);

                        Data dateMotion = new Data(dateLast.Year, dateLast.Month, 1);

                        double consMonths = 0;

                        // Fills each month from dateLast's month up to the current one at days *
                        // consDay, emitting a bar once the total is positive and lies on or after
                        // dateStart. Afterwards subC is set to minus what was assigned, because
                        // consC added below includes it. Example: Jan 25 to Feb 4 with consumption
                        // 100 and a daily rate of 10; if countDaysUntilEndMonth gives 6 for Jan
                        // 25, January gets 60 and 40 is carried into February.
                        while(month.isGreater(dateMotion) && dateFinish.isGreater(dateMotion))
                        {
                            double consMonth = days * consDay;

                            subC += consMonth;
                            consMonths += consMonth;

                            if (subC > 0)
                            {
                                if(dateMotion.isGreaterOrEqual(dateStart))
                                {
                                    int cont = dateStart.countMonths(dateMotion);
                                    BarEntry barEntry = new BarEntry(cont, getXConsumption(subC, large));
                                    listEntry.add(barEntry);
                                }

                                subC = 0;
                            }

                            dateMotion.addMonths(1);

                            // Months after the first are filled through their last day, so one day
                            // is added to the count returned for the month start.
                            days = entry.countDaysUntilEndMonth(dateMotion) + 1;
                        }

                        // Consumption already assigned to the previous months
                        subC = -consMonths;
                    }

                    // Days outside the period
                    int count = 0;

                    // Days of the interval before dateStart or after dateFinish are removed at the
                    // daily rate so they add nothing to the bars.
                    if(dateStart.isGreater(dateCurrent))
                        count = entry.countDays(dateCurrent, dateStart);
                    else if (dateCurrent.isGreater(dateFinish))
                        count = entry.countDays(dateFinish, dateCurrent);

                    if (count > 0)
                        consC -= consDay * count;

                    subC += consC;

                    dateLast = dateCurrent;
                    readLast = read;
                    readLast2 = read2;
                    readLast3 = read3;
                }

                // Whatever remains for the final month becomes its bar, provided that month starts
                // no later than dateFinish.
                if (subC > 0)
                {
                    Data dtM = new Data(dateLast.Year,  dateLast.Month, 1);

                    if(dateFinish.isGreaterOrEqual(dtM))
                    {
                        int cont = dateStart.countMonths(dtM);

                        BarEntry barEntry = new BarEntry(cont, getXConsumption(subC, large));

                        listEntry.add(barEntry);
                    }
                }
            }
            else
            {
                // Daily mode starts from the first row and treats each later row as the end of one
                // interval.
                read = cursor.getDouble(readColumn);
                read2 = cursor.getDouble(read2Column);
                read3 = cursor.getDouble(read3Column);
                dateFirst = new Data(cursor, yearColumn, monthColumn, dayColumn);

                // Days only
                while (cursor.moveToNext())
                {
                    readLast = read;
                    readLast2 = read2;
                    readLast3 = read3;

                    read = cursor.getDouble(readColumn);
                    read2 = cursor.getDouble(read2Column);
                    read3 = cursor.getDouble(read3Column);
                    dateLast = new Data(cursor, yearColumn, monthColumn, dayColumn);

                    double Cons = Local.GetConsumptionX(entry, read, readLast, read2, readLast2, read3, readLast3).Total();

                    // contD counts calendar days, while contActive counts the days the meter's
                    // countDays accepts.
                    int contD = dateFirst.countDays(dateLast);
                    int contActive = entry.countDays(dateFirst, dateLast);

                    // Splits the interval's consumption evenly over its active days. Example:
                    // readings 10 on Mar 1 and 40 on Mar 4 with three active days give 10 per day.
                    if (contActive > 1) // split the reading among its active days
                        Cons /= contActive;

                    // An interval of several days gets one bar per day, starting from the day
                    // after the earlier reading.
                    if (contD > 1) // Calc 1 reading whith several days
                    {
                        // roll days
                        Data dt = dateFirst.copy();
                        dt.addDays(1);

                        // adjust first?
                        if (dateStart.isGreater(dt))
                        {
                            // An interval starting before the period begins its bars at dateStart,
                            // with the day count recomputed from there to the reading.
                            dt = dateStart.copy();
                            contD = dt.countDays(dateLast) + 1;
                        }
                        else if (dt.isGreater(dateFinish))
                        {
                            dt = dateFinish.copy();
                            contD = dateLast.countDays(dt);
                        }

                        // Bars stop at dateFinish even if the interval continues past the period.
                        for (int d = 1; d <= contD; d++)
                        {
                            double valC = entry.isDateActive(dt) ? Cons : 0;
                            listEntry.add(new BarEntry(dateStart.countDays(dt), getXConsumption(valC, large)));
                            dt.addDays(1);

                            if (dt.isGreater(dateFinish))
                                break;
                        }
                    }
                    else if (dateFinish.isGreaterOrEqual(dateLast))
                    {
                        // A one-day interval gives a single bar on the reading date, provided it
                        // is not after dateFinish.
                        double valC = entry.isDateActive(dateLast) ? Cons : 0;
                        listEntry.add(new BarEntry(dateStart.countDays(dateLast), getXConsumption(valC, large)));
                    }

                    dateFirst = dateLast;
                }
            }
        }
        catch (Exception ex)
        {
            Message.ShowError(ex, mContext);
        }

        return listEntry;
    }

	/**
	 * Days between a row's date and its previous reading, or 0 when DayPrev is NULL; it reads the
	 * DayPrev, MonthPrev and YearPrev aliases that fetchReadingList creates.
	 */
	public static int getDaysLast(Cursor cursor)
	{
		int days = 0;
		Data dt =  new Data(cursor);

		if(!cursor.isNull(cursor.getColumnIndex("Day".concat("Prev"))))
		{
			Data dtLast = new Data(cursor, "Prev");
			days = dtLast.countDays(dt);
		}

		return days;
	}

	/**
	 * getReadingCard passes the result of meter.UseM3 as large, so those cards show values divided
	 * by 1000.
	 */
	private float getXConsumption(double value, boolean large)
	{
		if (large)
			return (float) (value / 1000);
		else
			return (float) value;
	}
	//endregion

	public class ConsumptionCardData
	{
		/**
		 * The three consumption parts come from dblReading, dblReading2 and dblReading3;
		 * getConsumption is their sum.
		 */
		public double consumption1;
		public double consumption2;
		public double consumption3;
		public double cost;
		public Data dateReadingStart;
		public Data dateReadingStop;
		public int daysActive;
		public int daysTotal;
		public List<BarEntry> entries;
		public Hydrometer meter;
		public String name;
		public boolean nameVisible;
		public OptionDates optionDates;
		public int readings;
		public int unitMeasure;
		public boolean highConsumption = false;
		/**
		 * Stays null until CalculateAverage runs with a nonzero daysActive.
		 */
		public Double average = null;
		/**
		 * Stays null unless both this card and the previous one have an average and the previous
		 * one is not 0.
		 */
		public Double variation = null;

		ConsumptionCardData()
		{
		}

		/**
		 * Percentage change of this average over the previous one, rounded to one decimal.
		 * Example: averages 12 and 10 give (12 / 10 - 1) * 100 = 20.0.
		 */
		public void CalculateVariation(ConsumptionCardData cardPrev)
		{
			if (cardPrev.average != null && cardPrev.average != 0)
			{
				if (average != null)
					variation = Misc.Round((average / cardPrev.average - 1) * 100, 1);
			}
		}

		/**
		 * Consumption per active day, rounded to the meter's decimal digits when it takes decimal
		 * input, else to one decimal below average_low and to whole units above. Example: 250 over
		 * 7 days gives 35.7; 1000 over 7 gives 143.
		 */
		public void CalculateAverage()
		{
			if (daysActive != 0)
			{
				average = getConsumption() / daysActive;

				if (meter.useDecimalInput())
					average = Misc.Round(average, meter.getDigitsDecimal());
				else if (average < average_low)
					average = Misc.Round(average, 1);
				else
					average = Misc.Round(average, 0);
			}
		}

		/**
		 * Applies each variable rate to its consumption part divided by the unit from
		 * Local.GetDecimalLitersUnit, plus the fixed rate per total day. Example: rate 2 on a
		 * consumption of 300 with a unit of 100, and a fixed 0.5 over 30 days, give 6 + 15 = 21.
		 */
		public void CalculateCost()
		{
			if (meter.hasRate())
			{
				int decimalUnit = Local.GetDecimalLitersUnit(unitMeasure);

				cost = meter.getRateVariable1() * consumption1 / decimalUnit
						+ meter.getRateVariable2() * consumption2 / decimalUnit
						+ meter.getRateVariable3() * consumption3 / decimalUnit
						+ meter.getRateFixed() * daysTotal;
			}
		}

		/**
		 * Sum of the three reading parts, used for the average and for deciding whether a monthly
		 * card is shown.
		 */
		double getConsumption()
		{
			return consumption1 + consumption2 + consumption3;
		}
	}
}

package com.service.common.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.WrapBackupManager;
import com.service.common.drive.MyDrive;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract base for the app's database adapters. A subclass supplies the schema callbacks that
 * DatabaseHelper invokes (onCreate, onUpgradeStart, onUpgrade) and the abstract methods declared
 * near the end; the rest is shared plumbing that works on mContext and on the mDb handle set by
 * open.
 */
public abstract class DbAdapterBase implements Misc.DbAdapterBaseListener {

    /**
     * Integer codes for column value types; 0 to 4 have the same values as Android's
     * Cursor.FIELD_TYPE_NULL through FIELD_TYPE_BLOB, and -1, 8 and 9 add codes for undefined,
     * long and double.
     */
    public static final int FIELD_TYPE_UNDEFINED = -1;
    public static final int FIELD_TYPE_NULL = 0;
    public static final int FIELD_TYPE_INTEGER = 1;
    public static final int FIELD_TYPE_FLOAT = 2;
    public static final int FIELD_TYPE_STRING = 3;
    public static final int FIELD_TYPE_BLOB = 4;
    public static final int FIELD_TYPE_LONG = 8;
    public static final int FIELD_TYPE_DOUBLE = 9;

    /**
     * Column names shared with subclasses and spliced as literal SQL identifiers by the filter and
     * builder helpers. The date helpers append a caller-given suffix to KEY_Year, KEY_Month and
     * KEY_Day, so one table can carry several dates, e.g. suffix "2" addresses Year2, Month2 and
     * Day2.
     */
    public final static String KEY_Name = "Name";
    public final static String KEY_Caption = "Caption";
    public final static String KEY_Number = "Number";
    public final static String KEY_Hours = "Hours";
    public final static String KEY_Miliseconds = "Miliseconds";
    public final static String KEY_Year = "Year";
    public final static String KEY_Month = "Month";
    public final static String KEY_Day = "Day";
    public final static String KEY_Ini = "Ini";
    public final static String KEY_End = "End";
    public final static String KEY_City = "City";
    public final static String KEY_Street = "Street";
    /**
     * Bounding-box coordinate columns; SqlBuilder.appendPlace selects all four together with
     * Street and City.
     */
    public final static String KEY_NE_Latitude = "dbl_NE_Latitude";
    public final static String KEY_NE_Longitude = "dbl_NE_Longitude";
    public final static String KEY_SW_Latitude = "dbl_SW_Latitude";
    public final static String KEY_SW_Longitude = "dbl_SW_Longitude";
    /**
     * Row id column that every by-id helper filters on; Android's CursorAdapter also requires a
     * column with exactly this name in the cursors it binds.
     */
    public final static String KEY_ROWID = "_id";
    public final static String KEY_FullName = "FullName";
    public final static String KEY_FullName3 = "FullName3";
    public final static String KEY_FirstName = "FirstName";
    public final static String KEY_MiddleName = "MiddleName";
    public final static String KEY_LastName = "LastName";
    public final static String KEY_GroupDesc = "GroupDesc";
    public final static String KEY_Description = "Description";
    public final static String KEY_Disabled = "Disabled";

    /**
     * Written by updateThumbnailsUri as URI text, or NULL when the linked contact has no photo.
     */
    public final static String KEY_thumbnailUri = "thumbnailUri";
    /**
     * The IdContact column holds contact URI text: updateContactsUri writes it and
     * updateThumbnailsUri parses it back with Misc.getUri.
     */
    public final static String KEY_contactUri = "IdContact";

    /**
     * Email and PhoneMobile are the two columns updateContactsUri looks for when matching rows to
     * device contacts.
     */
    public final static String KEY_Email = "Email";
    public final static String KEY_PhoneHome = "PhoneHome";
    public final static String KEY_PhoneWork = "PhoneWork";
    public final static String KEY_PhoneMobile = "PhoneMobile";

    public final static String KEY_Hour = "Hour";
    public final static String KEY_Minutes = "Minutes";
    public final static String KEY_Seconds = "Seconds";

    public final static String KEY_Notes = "Notes";
    public final static String KEY_Header = "Header";

    /**
     * Preference keys; useLastNameFirst and sortAsNumber read the same keys through their literal
     * strings.
     */
    public final static String KEY_prefConfLastNameFirst = "prefConfLastNameFirst";
    public final static String KEY_prefConfSortAsNumber = "prefConfSortAsNumber";

    /**
     * mContext serves preferences, resources and messages; mDb is assigned by open and becomes
     * null only in dispose, and the query wrappers check it for null and for being open before
     * use.
     */
    protected final Context mContext;
    protected SQLiteDatabase mDb;

    /**
     * Sentinel ids: getIdTable and getIdValid return 0 when nothing matches and deleteGroup moves
     * data rows to group 0; isUnique treats NEW_ID as a record not yet saved; ITEM_NEW_ID tags
     * both the "all" and the "new" pseudo groups; ITEM_DISABLED_ID tags the disabled pseudo group.
     */
    public static final int NULL_ID = 0;
    public static final int NEW_ID = -1;
    public static final int ITEM_NEW_ID = -2;
    public static final int ITEM_DISABLED_ID = -3;
 
    /**
     * Group foreign-key column of data tables; xGetSqlGroups also reuses the name as the alias of
     * its constant sort column.
     */
    public static final String KEY_Group = "idGroup";


    /**
     * Schema of the two tables every database gets before the subclass schema; savePassword and
     * saveDataReset keep one password and salt row in each.
     */
    private static final String DATABASE_CREATE_SECURITY =
            "create table security(Password text not null, Salt text not null)";
    private static final String DATABASE_CREATE_DATARESET =
            "create table datareset(Password text not null, Salt text not null)";

    public final static String KEY_Salt = "Salt";
    public final static String KEY_Password = "Password";
    protected static final String DATABASE_TABLE_SECURITY = "security";
    protected static final String DATABASE_TABLE_DATARESET = "datareset";

    /**
     * Runs first inside DatabaseHelper.onCreate, so subclass creation code can rely on both tables
     * existing.
     */
    public static void CreateDatabaseBase(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_SECURITY);
        db.execSQL(DATABASE_CREATE_DATARESET);
    }

    /**
     * Errors are logged and swallowed, which lets UpdateTable call this for tmp whether or not a
     * leftover tmp table exists.
     */
    protected static void DropTable(SQLiteDatabase db, String Tabela) {
        try {
            db.execSQL("  DROP TABLE if exists " + Tabela);
        } catch (Exception e) {
            Message.LogError(e);
        }
    }

    /**
     * Looks the name up among table entries of sqlite_master with LIMIT 1; any returned row means
     * the table exists, and the cursor is closed in every path.
     */
    protected boolean TableExists(SQLiteDatabase db, String Tabela) {

        Cursor c = null;
        try {
            String[] columns = new String[] { "name" };
            c = db.query("sqlite_master", columns, "type=? AND name=?",
                    new String[] { "table", Tabela }, "", "", "", "1");
            if (c != null && c.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (c != null) c.close();
        }
    }
    /**
     * Answers from the declared SQL rather than a column list: Coluna is spliced into a LIKE
     * pattern matched against the CREATE statement text sqlite_master stores for the table, while
     * the table name is bound as an argument.
     */
    protected boolean ColumnExists(SQLiteDatabase db, String Tabela, String Coluna) {

        Cursor c = null;
        try {
            String[] columns = new String[] { "rootpage" };
            String where = "type=? AND name=? AND sql like '%" + Coluna + "%'";
            c = db.query("sqlite_master", columns, where,
                    new String[] { "table", Tabela }, "", "", "", "1");
            if (c != null && c.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Shortcut for rebuilds where the copied columns keep the same names in the new table.
     */
    protected void UpdateTable(SQLiteDatabase db, String Tabela, String oldCols, String newTableSyntax) {
        UpdateTable(db, Tabela, oldCols, oldCols, newTableSyntax );
    }
    /**
     * Rebuilds a table in place: a fresh tmp table gets the new definition, rows are copied with
     * oldCols mapped positionally onto newCols, then the old table is dropped and tmp renamed. The
     * copy must come before the drop or the data is lost. Example: oldCols "Name, Year" and
     * newCols "Caption, Year" move Name values into Caption. A failure after the first statement
     * throws to the caller and may leave tmp behind, which the next call drops first.
     */
    protected void UpdateTable(SQLiteDatabase db, String Tabela, String oldCols, String newCols, String newTableSyntax) {
        DropTable(db, "tmp");
        db.execSQL(" Create table tmp " + newTableSyntax);
        db.execSQL("INSERT INTO tmp (" + newCols + ")  SELECT " + oldCols + " FROM " + Tabela);
        db.execSQL("  DROP TABLE " + Tabela);
        db.execSQL(" ALTER TABLE tmp RENAME TO " + Tabela);
    }
    /**
     * Column-adding overloads default allowNull to true; each only chooses the SQL type text
     * handed to AddColumn.
     */
    protected void AddColumnInt(SQLiteDatabase db, String tabela, String coluna) {
        AddColumnInt (db, tabela, coluna, true);
    }
    /**
     * Example: AddColumnInt(db, "Task", "Hours", false) runs "ALTER TABLE Task ADD Hours integer
     * not null".
     */
    protected void AddColumnInt(SQLiteDatabase db, String tabela, String coluna, boolean allowNull) {
        AddColumn(db, tabela, coluna, "integer " + (allowNull ? "null" : "not null"));
    }
    protected void AddColumnDbl(SQLiteDatabase db, String tabela, String coluna) {
        AddColumnDbl (db, tabela, coluna, true);
    }
    protected void AddColumnDbl(SQLiteDatabase db, String tabela, String coluna, boolean allowNull) {
        AddColumn(db, tabela, coluna, "real " + (allowNull ? "null" : "not null"));
    }
    protected void AddColumnText(SQLiteDatabase db, String tabela, String coluna) {
        AddColumnText (db, tabela, coluna, true);
    }
    protected void AddColumnText(SQLiteDatabase db, String tabela, String coluna, boolean allowNull) {
        AddColumn(db, tabela, coluna, "text " + (allowNull ? "null" : "not null"));
    }
    /**
     * Adds a text column with SQLite's NOCASE collation, so comparisons and sorting on it ignore
     * ASCII letter case.
     */
    protected void AddColumnTextNoCase(SQLiteDatabase db, String tabela, String coluna) {
        AddColumnTextNoCase (db, tabela, coluna, true);
    }
    protected void AddColumnTextNoCase(SQLiteDatabase db, String tabela, String coluna, boolean allowNull) {
        AddColumn(db, tabela, coluna, "text collate nocase " + (allowNull ? "null" : "not null"));
    }
    /**
     * Shared ALTER TABLE statement; table, column and type are spliced in as given and SQL errors
     * reach the caller.
     */
    protected void AddColumn(SQLiteDatabase db, String tabela, String coluna, String type) {
        db.execSQL("ALTER TABLE " + tabela + " ADD " + coluna + " " +type);
    }

    
    /**
     * Helper of the current connection; open7 replaces it on each open, and close and dispose
     * release it.
     */
    private DatabaseHelper mDbHelper;


    /**
     * Backup state, set up only for writable adapters: backupManager exists when WrapBackupManager
     * is available, runnableBackup only when a local or online auto backup is enabled,
     * handlerBackup only when the adapter was built on the main thread, and backupAtClosing marks
     * a backup deferred to close or dispose because no handler exists.
     */
    private WrapBackupManager backupManager = null;
    private Runnable runnableBackup;
    private Handler handlerBackup = null;
    private MyDrive mDrive;
    private boolean autoBackupLocal = false;
    private boolean autoBackupOnline = false;
    private boolean backupAtClosing = false;

    /**
     * Fallback file name used by getDatabaseName when the database_name resource is empty.
     */
    public static final String DATABASE_NAME = "datas";

    /**
     * Kept as text because SQLiteDatabase.query takes its LIMIT as a String.
     */
    protected static final String LimitFavorites = "20";

    /**
     * SQLiteOpenHelper bound to one adapter; it forwards create and upgrade events to that
     * adapter's hooks and turns a downgrade into SQLiteDowngradeException.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

    	private final DbAdapterBase mDbAdapterBase;
        private final Context mContext;
    	private final int version;

        /**
         * update is the schema version; SQLiteOpenHelper compares it with the version stored in
         * the file when a database is first obtained and picks onCreate, onUpgrade or onDowngrade
         * accordingly.
         */
        DatabaseHelper(DbAdapterBase dbAdapterBase, String dbName, int update) {
            super(dbAdapterBase.mContext, dbName, null, update);
            mContext = dbAdapterBase.mContext;
            mDbAdapterBase = dbAdapterBase;
            version = update;
        }

        /**
         * Creates the base tables, then the subclass schema. A SQLException is only logged, so
         * SQLiteOpenHelper still records the new version even when part of the schema was not
         * created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        	try {
                CreateDatabaseBase(db);
	        	mDbAdapterBase.onCreate(db);
	        	
    		} catch (SQLException e) {
    			Message.LogError (e);
            }

        }

        /**
         * Upgrades one version at a time once the subclass agrees through onUpgradeStart. Example:
         * stored version 3 and requested 6 call onUpgrade(db, 4), (db, 5) and (db, 6) in order. A
         * failing step is shown to the user and the loop goes on with the next step.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (mDbAdapterBase.onUpgradeStart(db, oldVersion, newVersion)) {

                Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will ???");
                for (int i = oldVersion + 1; i <= newVersion; i++)
                    try {
                        mDbAdapterBase.onUpgrade(db, i);
                    } catch (Exception e) {
                        Message.ShowError(e, mContext);
                    }
            }

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Downgrades are not supported; open7 handles this exception
            throw new SQLiteDowngradeException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
        }
        
    }

    /**
     * Separate subtype so open7 can tell a downgrade from other SQLite failures; because it
     * extends SQLiteException, its catch clause must stay before the general one.
     */
    private static class SQLiteDowngradeException extends SQLiteException {
        public SQLiteDowngradeException(String error) {
            super(error);
        }
    }

    /**
     * Read-only adapters skip all backup setup. For writable ones the auto-backup preferences are
     * read once here, so a later preference change only affects adapters built afterwards; online
     * auto backup needs both the default-account flag and the auto flag.
     */
    public DbAdapterBase(Context context, boolean readOnly) {
        mContext = context;
        readonly = readOnly;
        if (!readOnly) {
            if (WrapBackupManager.IsAvailable()) {
                backupManager = WrapBackupManager.getWrapBackupManager(context);
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            autoBackupLocal = settings.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(R.bool.DefaultAutoBackupEnabled));
            autoBackupOnline = settings.getBoolean("prefDBOnlineAccountDefault", false) && settings.getBoolean("prefDBOnlineBackupAuto", false);
            if (autoBackupOnline) mDrive = new MyDrive(context);
            
            // The Handler is created only on the main thread, because new Handler() binds to the
            // calling thread's Looper and fails on a thread without one; adapters built elsewhere
            // fall back to running the backup at close.
            if(hasAutoBackup()) {
                if (Message.isMainThread()) {
                    handlerBackup = new Handler();
                }
                // Runs the local copy first and then the online upload, each only if its
                // preference was on at construction.
                runnableBackup = new Runnable() {
                    @Override
                    public void run() {
                        Log.w("Backup!", "Backup auto");
                        if (autoBackupLocal) BackupFile (mContext, true, false);
                        if (autoBackupOnline) mDrive.saveFileToDrive(true);
                    }
                };
            }
        }
    }

    /**
     * Called after changes made through the instance write helpers. It notifies the platform
     * backup wrapper, then debounces the auto backup: a pending run is cancelled and a new one
     * posted 2000 ms later, so writes at 0 s and 1.5 s lead to a single backup at 3.5 s. Without a
     * handler the backup is only flagged for close or dispose.
     */
    private void backupManagerDataChanged() {
        if (backupManager != null) backupManager.dataChanged();
        if(hasAutoBackup()) {
            if (handlerBackup != null) {
                handlerBackup.removeCallbacks(runnableBackup);
                handlerBackup.postDelayed(runnableBackup, 2000);
            } else {
                backupAtClosing = true;
            }
        }
    }
    /**
     * True when either auto-backup preference was on at construction.
     */
    private boolean hasAutoBackup() {
        return autoBackupLocal || autoBackupOnline;
    }

    /**
     * Chosen in the constructor; decides whether open7 asks for a readable or a writable database.
     */
    private boolean readonly;

    /**
     * Returns this so opening can be chained with a query; SQLite failures during opening are
     * handled inside open7 rather than thrown, so the result still has to be checked.
     */
    public DbAdapterBase open(int version) throws SQLException {
        return open7(version);
    }
    /**
     * Builds a new helper for the given version; getReadableDatabase or getWritableDatabase then
     * creates or upgrades the file as needed. Foreign keys are switched on for writable
     * connections only, since SQLite keeps that setting per connection and starts with it off.
     */
    private DbAdapterBase open7(int version) throws SQLException {
    	mDbHelper = new DatabaseHelper(this, getDatabaseName(mContext), version);

        try {
            if (readonly) mDb = mDbHelper.getReadableDatabase();
            else {
                mDb = mDbHelper.getWritableDatabase();
                mDb.execSQL("PRAGMA foreign_keys = ON");
            }
        } catch (SQLiteDowngradeException sqe ) {
            Message.ShowMessageLong(mContext, R.string.com_app_update_continue);
            Misc.openPlayStore(mContext);
            Activity activity = Message.getActivityFromContext(mContext, false);
            if (activity != null) {
                activity.finish();
            }

        } catch (SQLiteException sqe ) {
            Message.ShowError (sqe, mContext);
        }
        return this;
    }

    /**
     * Runs a deferred auto backup synchronously before closing, then closes the helper and with it
     * the database mDb points to; mDb keeps its reference, so isOpen then reports false and the
     * query wrappers return null.
     */
    public void close() {
        if (backupAtClosing) {
            backupAtClosing = false;
            runnableBackup.run();
        }
        if(mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }


    /**
     * Same as close, and also closes and clears mDb, so the adapter must be opened again before
     * any further use.
     */
    public void dispose() {
        if (backupAtClosing) {
            backupAtClosing = false;
            runnableBackup.run();
        }
        if(mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        if(mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Requires mDb to be set, i.e. a successful open and no dispose since.
     */
    public boolean isOpen() {
        return mDb.isOpen();
    }
    
    /**
     * Inserts into the adapter's own database.
     */
    protected long InsertRecord(String table, ContentValues initialValues) {

        return InsertRecord(mDb, table, initialValues);
    }
    /**
     * SQLiteDatabase.insert returns -1 on failure, so only a real insert schedules a backup; the
     * value returned is the new row id or -1.
     */
    protected long InsertRecord(SQLiteDatabase db, String table, ContentValues initialValues) {

        long newID = db.insert(table, null, initialValues);
        if (newID != -1) backupManagerDataChanged();
        return newID;
    }
    /**
     * By-id update of mDb through the instance path, which notifies the backup logic when a row
     * changed.
     */
    protected boolean UpdateRecord(String table, ContentValues values, long rowId) {

        return UpdateRecord(table, values, KEY_ROWID, rowId);
    }
    /**
     * The static overloads update the given db directly and never call backupManagerDataChanged,
     * so writes made through them, as in updateNamesTrimmed or updateThumbnailsUri, do not by
     * themselves schedule an auto backup.
     */
    protected static boolean UpdateRecord(SQLiteDatabase db, String table, ContentValues values, long rowId) {

        return UpdateRecord(db, table, values, KEY_ROWID, rowId);
    }
    /**
     * Builds "<key>=?" with Misc.GetArg(ID) as the only bound argument.
     */
    protected boolean UpdateRecord(String table, ContentValues values, String KEY_rowId, long ID) {

        return UpdateRecord(table, values, KEY_rowId + "=?", new String[]{Misc.GetArg(ID)});
    }
    protected static boolean UpdateRecord(SQLiteDatabase db, String table, ContentValues values, String KEY_rowId, long ID) {

        return UpdateRecord(db, table, values, KEY_rowId + "=?", new String[]{Misc.GetArg(ID)});
    }

    /**
     * A null list becomes a null array through toArray, which SQLite treats as no bound arguments.
     */
    protected boolean UpdateRecord(String update, ContentValues values, String where, List<String> whereArgs) {

        return UpdateRecord(update, values, where, toArray(whereArgs));
    }
    /**
     * Updates mDb and notifies the backup logic only when at least one row changed.
     */
    protected boolean UpdateRecord(String update, ContentValues values, String where, String... whereArgs) {

        boolean updated = UpdateRecord(mDb, update, values, where, whereArgs);
        if (updated) backupManagerDataChanged();
        return updated;
    }

    /**
     * True when db.update reports one or more affected rows; zero matches give false, not an
     * error.
     */
    protected static boolean UpdateRecord(SQLiteDatabase db, String update, ContentValues values, String where, String... whereArgs) {

        return (db.update(update, values, where , whereArgs) > 0);
    }


    /**
     * Deletes by _id; every delete overload ends in the String[] version, which notifies the
     * backup logic only when rows were removed.
     */
    protected boolean DeleteRecord(String table, long rowId) {

        return DeleteRecord(table, KEY_ROWID, rowId);
    }

    /**
     * A null where clause deletes every row; the result is false when the table was already empty.
     */
    protected boolean DeleteAllRecords(String table) {

        return DeleteRecord(table, (String)null, (String[])null);
    }

    protected boolean DeleteRecord(String table, String KEY_rowId, long id) {

        return DeleteRecord(table, KEY_rowId + "=?", new String[]{Misc.GetArg(id)});
    }
    /**
     * For a where clause without placeholders.
     */
    protected boolean DeleteRecord(String table, String where) {

        return DeleteRecord(table, where,  new String[]{});
    }
    protected boolean DeleteRecord(String table, String where, List<String> args) {

        return DeleteRecord(table, where,  toArray(args));
    }
    protected boolean DeleteRecord(String table, String where, String[] args) {

        boolean deleted = mDb.delete(table, where, args) > 0;
        if (deleted) backupManagerDataChanged();
        return deleted;
    }
    

    /**
     * Rebuilds the database file to reclaim free pages; it does not pass through
     * backupManagerDataChanged, and SQLite refuses to run it inside an open transaction.
     */
    public void VACUUM() {

        mDb.execSQL("VACUUM");
    }

    /**
     * Runs a statement with optional bound parameters. Success always notifies the backup logic,
     * even for statements that change nothing; any exception is logged and turned into false.
     */
    protected boolean ExecuteSql(String sql, Object[] parameters) {
        try {
            if (parameters == null)
                mDb.execSQL(sql);
            else
                mDb.execSQL(sql, parameters);

            backupManagerDataChanged();
            return true;
        } catch (Exception e) {
            Message.LogError (e);
            return false;
        }
    }

	/**
	 * The fetchRecord overloads return a cursor already moved to its first row, or an empty one;
	 * the caller owns the cursor and must close it.
	 */
	protected Cursor fetchRecord(String table, String[] columns, long rowId) throws SQLException {

        return fetchRecord(table, columns, KEY_ROWID, rowId);
    }

    /**
     * The id is converted to text because selection arguments are strings.
     */
    protected Cursor fetchRecord(String table, String[] columns, String KEY_rowId, long ID) throws SQLException {

        return fetchRecord(table, columns, KEY_rowId, String.valueOf(ID), null, null);
    }
    protected Cursor fetchRecord(String table, String[] columns, String KEY_rowId, long ID, String orderBy) throws SQLException {

        return fetchRecord(table, columns, KEY_rowId, String.valueOf(ID), orderBy, null);
    }

    /**
     * Single-key lookup: "<key>=?" bound to the id text.
     */
    private Cursor fetchRecord(String table, String[] columns, String KEY_rowId, String ID, String orderBy, String limit) throws SQLException {

        return fetchRecord(table, columns, KEY_rowId + "=?", new String[]{ID}, orderBy, limit);
    }
    protected Cursor fetchRecord(String table, String[] columns, String where, List<String> whereArgs, String orderBy, String limit) throws SQLException {

        return fetchRecord(table, columns, where, toArray(whereArgs), orderBy, limit);
    }
    protected Cursor fetchRecord(String table, String[] columns, String where, String[] whereArgs, String orderBy, String limit) throws SQLException {

        return fetchRecord(mDb, table, columns, where, whereArgs, orderBy , limit);
    }
    /**
     * moveToFirst lets callers read the first row at once; its result is ignored, so an empty
     * query returns an empty cursor rather than null.
     */
    protected Cursor fetchRecord(SQLiteDatabase db, String table, String[] columns, String where, String[] whereArgs, String orderBy, String limit) throws SQLException {

        Cursor mCursor= db.query(false, table, columns, where, whereArgs, null, null, orderBy, limit);
        if (mCursor != null) mCursor.moveToFirst();
        return mCursor;
    }
    protected Cursor fetchRecord(String table, StringBuilder where, long ID) throws SQLException {

        return fetchRecord (table, where, String.valueOf(ID));
    }

    /**
     * Appends " WHERE <table>._id=?" to the caller's builder, which must hold a full SELECT
     * without its own WHERE; the builder is changed in place, so reusing it appends a second
     * WHERE. Example: "SELECT * FROM Person" becomes "SELECT * FROM Person WHERE Person._id=?".
     */
    protected Cursor fetchRecord(String table, StringBuilder where, String ID) throws SQLException {

        where.append(" WHERE ");
        where.append(table);
        where.append(".");
        where.append(KEY_ROWID);
        where.append("=?");

        return fetchRecord(where.toString(), new String[]{ID});
    }
    protected Cursor fetchRecord(String sql, List<String> whereArgs) throws SQLException {

        return fetchRecord(sql, toArray(whereArgs));
    }
    /**
     * rawQuery returns null when mDb is missing or closed, which the null check guards against
     * here.
     */
    protected Cursor fetchRecord(String sql, String[] whereArgs) throws SQLException {

        Cursor mCursor = rawQuery(sql, whereArgs);

        if (mCursor != null) mCursor.moveToFirst();
        return mCursor;
    }

    /**
     * The ids are spliced into IN (...) as text, e.g. values "3,5,8"; no arguments are bound, so
     * values must already be valid SQL literals.
     */
    protected Cursor fetchRecordIn(String table, String[] columns, String KEY_rowId, String values, String order, String limit) throws SQLException {

        Cursor mCursor= query(false, table, columns, KEY_rowId +" In (" + values + ")", null, null, null, order, limit);
        if (mCursor != null) mCursor.moveToFirst();
        return mCursor;
    }
    /**
     * Returns the column values joined by ", " in the column's sort order, for rows whose _id is
     * in the comma list.
     */
    protected String getListItems(String table, String column, String values) {

        return getListItems(table, column, KEY_ROWID, values);
    }
    /**
     * The cursor is closed here after getListItems(Cursor) has read it.
     */
    protected  String getListItems(String table, String column, String KEY_rowId, String values) {

        Cursor cursor = null;
        try {

            cursor = fetchRecordIn(table, new String[]{column}, KEY_rowId , values, column, null);
            return getListItems(cursor);

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Runs sql without arguments and joins the first column of every row.
     */
    protected String getListItems(String sql) {

        return getListItems(sql, new ArrayList<String>());
    }
    protected String getListItems(String sql, List<String> args) {

        Cursor cursor = null;
        try {

            cursor = fetchRecord(sql, args);
            return getListItems(cursor);

        } finally {
            if (cursor != null) cursor.close();
        }
    }
    /**
     * Requires the cursor to sit on its first row, as fetchRecord leaves it; each value gets a ",
     * " prefix and the first two characters are cut at the end. Example: rows Ann and Bob build ",
     * Ann, Bob" and return "Ann, Bob"; no rows return "".
     */
    protected String getListItems(Cursor cursor) {

        StringBuilder result = new StringBuilder();
        if (cursor != null && cursor.isFirst())
            do {
                result.append(", ");
                result.append(cursor.getString(0));
            } while(cursor.moveToNext());

        if (result.length() == 0) return "";
        else return  result.toString().substring(2);
    }
    
    /**
     * Looks up the _id of a row whose Number equals value.
     */
    protected long getIdTable(String table, String value) throws SQLException {

        return getIdTable(table, KEY_Number, value);
    }
    protected long getIdTable(String table, String column, String value) throws SQLException {

        return getIdTable(table, column, value, null);
    }
    /**
     * A null value returns 0 without querying. filterSql is appended as raw SQL with AND, e.g.
     * column Name and filterSql "Disabled=0" give "Name = ? AND Disabled=0" with value bound.
     */
    protected long getIdTable(String table, String column, String value, String filterSql) throws SQLException {

        if (value != null) {
            String where = column.concat(" = ?");
            return getIdTable(table, filterSql != null ? where.concat(" AND ").concat(filterSql) : where, new String[]{value});
        }
        return 0;
    }

    protected long getIdTable(String table, String column, List<String> whereArgs) throws SQLException {

        return getIdTable(table, column, toArray(whereArgs));
    }
    /**
     * Takes the first matching _id with LIMIT 1 and closes the cursor; no match, or a closed
     * database, returns 0.
     */
    protected long getIdTable(String table, String where, String[] whereArgs) throws SQLException {

        return getQueryLong(query(false, table, new String[]{KEY_ROWID}, where, whereArgs, null, null, null, "1") );
    }

    /**
     * Matches against the full-name expression from GetSqlNomeCompleto, so the order of first and
     * last name follows the user preference.
     */
    public long getIdValid(String table, CharSequence value, long ID) throws SQLException {

        return getIdValid(table, GetSqlNomeCompleto(table), value, ID);
    }
    public long getIdValidName(String table, CharSequence value, long ID) throws SQLException {

        return getIdValid(table, KEY_Name, value, ID);
    }
    /**
     * An empty or null value returns NULL_ID without a query; otherwise the id of a row whose
     * column equals value, preferring row ID itself.
     */
    public long getIdValid(String table, String column, CharSequence value, long ID) throws SQLException {

        if (value != null && value.length() > 0) {
            return getQueryLong(queryValid(table, column, value, ID));
        } else {
            return NULL_ID;
        }
    }
    
    public Cursor queryValid(String table, String column, CharSequence valor, long ID) throws SQLException {

        return queryValid(table, new String[]{KEY_ROWID}, column, valor, ID);
    }
    /**
     * The ORDER BY puts the row whose _id equals ID first, so a record that still holds its own
     * value returns its own id. Example: rows 4 and 9 both named Ann with ID 9 return 9; with ID 0
     * either row may come back. ID is spliced into the ORDER BY as a number.
     */
    public Cursor queryValid(String table, String[] columns, String column, CharSequence valor, long ID) throws SQLException {

        String where = column + " = ?";
        String order = "Case When " + KEY_ROWID + "=" + String.valueOf(ID) + " Then 0 Else 1 End";
        return query(false, table, columns, where,
                new String[]{valor.toString()}, null, null, order, "1");
    }


    /**
     * The getQueryInt overloads read column 0 of the first row and close the cursor; the table
     * forms add a LIMIT only when one is given.
     */
    protected int getQueryInt(String sql, String[] whereArgs) {

        return getQueryInt(rawQuery(sql, whereArgs));
    }
    protected int getQueryInt(String sql, List<String> whereArgs) {

        return getQueryInt(sql, toArray(whereArgs));
    }


    protected int getQueryInt(String table, String column, long ID) {
    	return getQueryInt (table, column, ID, 0);
    }

    protected int getQueryInt(String table, String column, long ID, int DefaultValue) {

        return getQueryInt(table, column, KEY_ROWID + "=?", new String[]{String.valueOf(ID)}, DefaultValue);
    }
    
    protected int getQueryInt(String table, String column, String where, String[] whereArgs) {
        return getQueryInt(table, column, where, whereArgs, 0);
    }
    protected int getQueryInt(String table, String column, String where, List<String> whereArgs, int DefaultValue) {

        return getQueryInt(table, column, where, toArray(whereArgs), DefaultValue);
    }
    protected int getQueryInt(String table, String column, String where, String[] whereArgs, int DefaultValue) {

        return getQueryInt(table, column, where, whereArgs, null, null, DefaultValue);
    }
    protected int getQueryInt(String table, String column, String where, String[] whereArgs, String order, String limit) {

        return getQueryInt(table, column, where, whereArgs, order, limit, 0);
    }
    /**
     * Queries mDb and hands the cursor to getQueryInt(Cursor, int), which closes it.
     */
    protected int getQueryInt(String table, String column, String where, String[] whereArgs, String order, String limit, int DefaultValue) {
        Cursor cursor = null;

        cursor = query(false, table, new String[]{column}, where, whereArgs, null, null, order, limit);
        return getQueryInt(cursor, DefaultValue);

    }

    private int getQueryInt(Cursor mCursor) {
        return getQueryInt(mCursor, 0);
    }

    /**
     * Returns DefaultValue for a null or empty cursor, otherwise column 0 of the first row; the
     * cursor is closed in every path.
     */
    private int getQueryInt(Cursor mCursor, int DefaultValue) {

        try {
            if ((mCursor == null) || (!mCursor.moveToFirst())) {
                return DefaultValue;
            }
            return mCursor.getInt(0);

        } finally {
            if (mCursor != null) mCursor.close();
        }
    }
    
    /**
     * Long counterparts of getQueryInt; the table forms always add LIMIT 1.
     */
    protected long getQueryLong(String sql, List<String> whereArgs) {

        return getQueryLong(sql, toArray(whereArgs));
    }
    protected long getQueryLong(String sql, String[] whereArgs) {

        return getQueryLong(rawQuery(sql, whereArgs));
    }
    /**
     * Static form for callers that hold a SQLiteDatabase but no adapter instance.
     */
    public static long getQueryLong(SQLiteDatabase db, String sql, String[] whereArgs) {
        return getQueryLong(rawQuery(db, sql, whereArgs));
    }
    protected long getQueryLong(String table, String column, long ID) {
    	return getQueryLong (table, column, ID, 0);
    }
    protected long getQueryLong(String table, String column, long ID, long DefaultValue) {

        return getQueryLong(table, column, KEY_ROWID + "=?", new String[]{String.valueOf(ID)}, DefaultValue);
    }
    protected long getQueryLong(String table, String column, String where, String[] whereArgs) {
        return getQueryLong(table, column, where, whereArgs, 0);
    }
    protected long getQueryLong(String table, String column, String where, List<String> whereArgs) {
        return getQueryLong(table, column, where, whereArgs, 0);
    }
    protected long getQueryLong(String table, String column, String where, List<String> whereArgs, long DefaultValue) {
        return getQueryLong(table, column, where, toArray(whereArgs), DefaultValue);
    }
    protected long getQueryLong(String table, String column, String where, String[] whereArgs, long DefaultValue) {

        return getQueryLong(query(false, table, new String[]{column}, where, whereArgs, null, null, null, "1") , DefaultValue);
    }
    private static long getQueryLong(Cursor mCursor) {
        return getQueryLong(mCursor, 0);
    }

    /**
     * DefaultValue for a null or empty cursor, otherwise column 0 of the first row; the cursor is
     * always closed.
     */
    private static long getQueryLong(Cursor mCursor, long DefaultValue) {

        try {
            if ((mCursor == null) || (!mCursor.moveToFirst())) {
                return DefaultValue;
            }
            return mCursor.getLong(0);

        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * where is spliced in as text and whereArgs bind its placeholders. ORDER BY Disabled puts the
     * lowest Disabled value first, so a row with 0 wins over one with 1, and SQLite sorts NULL
     * before both; the table must have a Disabled column. No match returns 0.
     */
    protected long getRowId(String table, StringBuilder where, List<String> whereArgs) {
        return getQueryLong("Select " + KEY_ROWID + " From " + table +
                " Where " + where + " Order By Disabled Limit 1", whereArgs);
    }

    /**
     * Float counterparts; unlike the long forms these add no LIMIT, but only the first row is
     * read.
     */
    protected float getQueryFloat(String table, String column, long ID) {

        return getQueryFloat(table, column, KEY_ROWID + "=?", new String[]{String.valueOf(ID)});
    }

    protected float getQueryFloat(String table, String column, String where, String[] whereArgs) {
        return getQueryFloat(table, column, where, whereArgs, 0);
    }
    protected float getQueryFloat(String table, String column, String where, List<String> whereArgs, float DefaultValue) {

        return getQueryFloat(table, column, where, toArray(whereArgs), DefaultValue);
    }
    protected float getQueryFloat(String table, String column, String where, String[] whereArgs, float DefaultValue) {

        return getQueryFloat(query(false, table, new String[]{column}, where, whereArgs, null, null, null, null), DefaultValue);
    }
    protected float getQueryFloat(String table, String column, String where, String[] whereArgs, String order, float DefaultValue) {

        return getQueryFloat(query(false, table, new String[]{column}, where, whereArgs, null, null, order, null), DefaultValue);
    }

    /**
     * DefaultValue for a null or empty cursor; the cursor is always closed.
     */
    private float getQueryFloat(Cursor mCursor, float DefaultValue) {

        try {
            if ((mCursor == null) || (!mCursor.moveToFirst())) {
                return DefaultValue;
            }
            return mCursor.getFloat(0);

        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * The getQueryString overloads return null, not an empty string, when no row matches.
     */
    protected String getQueryString(String table, String column, long ID) {

        return getQueryString(table, column, KEY_ROWID + "=?", new String[]{String.valueOf(ID)});
    }

    /**
     * The trailing "" is the orderBy argument, not a default value.
     */
    protected String getQueryString(String table, String column, String where, String[] whereArgs) {

        return getQueryString(table, column, where, whereArgs, "");
    }
    protected static String getQueryString(SQLiteDatabase db, String table, String column, String where, String[] whereArgs) {
        return getQueryString(db, table, column, where, whereArgs, "");
    }
    protected String getQueryString(String table, String column, String where, String[] whereArgs, String orderBy) {

        return getQueryString(mDb, table, column, where, whereArgs, orderBy);
    }
    /**
     * Uses the static query wrapper with LIMIT 1, so a closed or missing db also yields null.
     */
    protected static String getQueryString(SQLiteDatabase db, String table, String column, String where, String[] whereArgs, String orderBy) {

        Cursor cursor = null;

        try {
            cursor = query(db, false, table, new String[]{column}, where, whereArgs, null, null, orderBy, "1");
            if ((cursor == null) || (!cursor.moveToFirst())) {
                return null;
            }
            return cursor.getString(0);

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    
    /**
     * The query and rawQuery wrappers return null instead of throwing when the database is missing
     * or closed, so callers must check the cursor for null.
     */
    public Cursor query(boolean distinct, String table, String[] columns,
            String where, String[] whereArgs, String groupBy, String having,
            String orderBy, String limit) {
        return query(mDb, distinct, table, columns, where, whereArgs, groupBy, having, orderBy, limit);
    }

    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns,
                               String where, String[] whereArgs, String groupBy, String having,
                               String orderBy, String limit) {
        if ((db != null) && db.isOpen()) {
            return db.query(distinct, table, columns, where, whereArgs, groupBy, having, orderBy, limit);
        } else {
            return null;
        }
    }

    /**
     * List forms convert arguments with toArray; a null list binds nothing.
     */
    public Cursor query(String table, String[] columns,
                        String where, List<String> whereArgs, String groupBy, String having,
                        String orderBy, String limit) {
        return query(table, columns, where, toArray(whereArgs), groupBy, having, orderBy, limit);
    }
    public Cursor query(String table, String[] columns,
                        String where, String[] whereArgs, String groupBy, String having,
                        String orderBy, String limit) {
        return query(mDb, table, columns, where, whereArgs, groupBy, having, orderBy, limit);
    }

    public static Cursor query(SQLiteDatabase db, String table, String[] columns,
                        String where, String[] whereArgs, String groupBy, String having,
                        String orderBy, String limit) {
        if ((db != null) && db.isOpen()) {
            return db.query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
        } else {
            return null;
        }
    }

    public Cursor query(String table, String[] columns,
                        String where, List<String> whereArgs, String groupBy, String having,
                        String orderBy) {
        return query(table, columns, where, toArray(whereArgs), groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns,
                        String where, String[] whereArgs, String groupBy, String having,
                        String orderBy) {
        return query(mDb, table, columns, where, whereArgs, groupBy, having, orderBy);
    }

    public static Cursor query(SQLiteDatabase db, String table, String[] columns,
                        String where, String[] whereArgs, String groupBy, String having,
                        String orderBy) {
        if ((db != null) && db.isOpen()) {
            return db.query(table, columns, where, whereArgs, groupBy, having, orderBy);
        } else {
            return null;
        }
    }


    /**
     * Runs sql without bound arguments.
     */
    public Cursor rawQuery (String sql) {

        return rawQuery (sql, (String[])null);
    }

    public Cursor rawQuery (String sql, List<String> whereArgs) {

        return rawQuery(sql, toArray(whereArgs));
    }

    public Cursor rawQuery (String sql, String[] whereArgs) {

        return rawQuery(mDb, sql, whereArgs);
    }

    public static Cursor rawQuery (SQLiteDatabase db, String sql, String[] whereArgs) {

        if ((db != null) && db.isOpen()) {
            return db.rawQuery(sql, whereArgs);
        } else {
            return null;
        }
    }
    /**
     * Builds "<column>=? AND NOT _id=?" so the record being edited does not clash with itself; for
     * NEW_ID the id part is left out. Example: column Number, value 12 and ID 5 bind ["12", "5"].
     * On a clash the field gets the com_Invalid error and focus, otherwise its error is cleared.
     */
    public boolean isUnique(String table, String column, EditText editText, int value, long ID) {


        boolean result = false;
        StringBuilder where  = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        where.append(column);
        where.append("=?");
        whereArgs.add(String.valueOf(value));
        if (ID != NEW_ID) {
            where.append(" AND NOT ");
            where.append(KEY_ROWID);
            where.append("=?");
            whereArgs.add(String.valueOf(ID));
        }
        if (getIdTable(table, where.toString(), whereArgs) == 0) {
            editText.setError(null);
            result = true;
        } else {
            editText.setError(mContext.getString(R.string.com_Invalid));
            editText.requestFocus();
        }
        return result;
    }
    /**
     * Same check with the field's raw text as value, untrimmed, so " 12" and "12" count as
     * different values.
     */
    public boolean isUnique(String table, String column, EditText editText, long ID) {


        boolean result = false;
        StringBuilder where  = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        where.append(column);
        where.append("=?");
        whereArgs.add(editText.getText().toString());
        if (ID != NEW_ID) {
            where.append(" AND NOT ");
            where.append(KEY_ROWID);
            where.append("=?");
            whereArgs.add(String.valueOf(ID));
        }
        if (getIdTable(table, where.toString(), whereArgs) == 0) {
            editText.setError(null);
            result = true;
        } else {
            editText.setError(mContext.getString(R.string.com_Invalid));
            editText.requestFocus();
        }
        return result;
    }

    /**
     * The compared date is the one DateTime.GetLastMonday returns for the field's date. column is
     * used as the date-column suffix, not as a column name: with "Ini" the filter tests YearIni,
     * MonthIni and DayIni.
     */
    public boolean isUniqueWeek(String table, EditTextDate editTextDate, String column, long ID) {


        boolean result = false;
        StringBuilder where = getFiltroDateEqual(table, column);
        List<String> whereArgs = new ArrayList<>();
        addSelection (whereArgs, getSelectionDateEqual (DateTime.GetLastMonday(editTextDate.GetDate())));


        if (ID != NEW_ID) {
            where.append(" AND NOT ");
            where.append(KEY_ROWID);
            where.append("=?");
            whereArgs.add(String.valueOf(ID));
        }
        if (getIdTable(table, where.toString(), whereArgs) == 0) {
            editTextDate.setError(null);
            result = true;
        } else {
            editTextDate.setError(mContext.getString(R.string.com_Invalid));
            editTextDate.requestFocus();
        }
        return result;
    }
    /**
     * Rejects a date already used by another row, matching Year, Month and Day without suffix; the
     * id exclusion works as in isUnique.
     */
    public boolean isUniqueDate(String table, EditTextDate editTextDate, long ID) {


        boolean result = false;
        StringBuilder where  = getFiltroDateEqual(table);
        List<String> whereArgs = new ArrayList<>();
        addSelection (whereArgs, getSelectionDateEqual (editTextDate.GetDate()));


        if (ID != NEW_ID) {
            where.append(" AND NOT ");
            where.append(KEY_ROWID);
            where.append("=?");
            whereArgs.add(String.valueOf(ID));
        }
        if (getIdTable(table, where.toString(), whereArgs) == 0) {
            editTextDate.setError(null);
            result = true;
        } else {
            editTextDate.setError(mContext.getString(R.string.com_Invalid));
            editTextDate.requestFocus();
        }
        return result;
    }

    /**
     * Returns a clause with one LIKE placeholder per column, so the caller binds one argument per
     * column, and none when the search text is empty. Example: columns Name and City build " Or
     * Name LIKE ? Or City LIKE ?", a closing parenthesis is added, substring(4) cuts the first "
     * Or ", and the result is " AND (Name LIKE ? Or City LIKE ?)". With no columns the result is
     * "".
     */
    protected  String getFilterSearchLike(String searchText, String... columnNames) {

        if (sStrings.isEmpty(searchText)) return "";

        StringBuilder filterAddWhere = new StringBuilder();

        for (String column:  columnNames) {
            filterAddWhere.append(" Or ");
            filterAddWhere.append(column);
            filterAddWhere.append(" LIKE ?");
        }
        if (filterAddWhere.length() > 0) {
            filterAddWhere.append(")");
            return " AND (".concat(filterAddWhere.substring(4));
        }
        return "";
    }
    /**
     * Searches the full-name expression with or without the middle name, as FullName3 selects.
     */
    protected String getFilterName(String table, String searchText, boolean FullName3) {
        return getFilterSearchColumns(searchText, FullName3 ? GetSqlFullName3(table) : GetSqlNomeCompleto(table));
    }

    /**
     * Exact-match filter on the lowered full name: GetValueTildeOptions turns letters into accent
     * classes and escapes quotes and wildcards, and the pattern has no *, so the whole name must
     * match. The value is inlined, so nothing is bound.
     */
    protected  StringBuilder getFilterNameEqual(String table, String searchText, boolean FullName3) {
        String column = FullName3 ? GetSqlFullName3(table) : GetSqlNomeCompleto(table);
        return new StringBuilder().append (" AND lower(").append (column).append(") GLOB '").append(GetValueTildeOptions(searchText)).append("' ");
    }
    /**
     * Matches first and last name separately; an empty search part requires that column to be
     * NULL. Values are inlined as GLOB patterns, so nothing is bound.
     */
    protected  StringBuilder getFilterNameEqual(String table,  String searchText, String searchText2) {

        StringBuilder filterWhere = new StringBuilder();

        if (sStrings.isEmpty(searchText)) {
            filterWhere.append(" AND ").append(table).append(".FirstName Is Null ");
        } else {
            filterWhere.append (" AND lower(").append (table).append(".FirstName) GLOB '").append(GetValueTildeOptions(searchText)).append("' ");
        }
        if (sStrings.isEmpty(searchText2)) {
            filterWhere.append(" AND ").append(table).append(".LastName Is Null ");
        } else {
            filterWhere.append (" AND lower(").append (table).append(".LastName) GLOB '").append(GetValueTildeOptions(searchText2)).append("' ");
        }
        
        return filterWhere;
    }

    /**
     * Searches the Name column of the given table.
     */
    protected String getFilterName(String table, String searchText) {
        return getFilterSearch(table, searchText, KEY_Name);
    }
    public String getFilterSearch(String table, String searchText, String column) {
        return getFilterSearchColumns(searchText, table.concat (".").concat(column));
    }
    /**
     * Prefixes each column with the table inside the caller's array itself, so that array must not
     * be passed again; an empty search returns before any change.
     */
    public String getFilterSearch(String table, String searchText, String... columns) {

        if (sStrings.isEmpty(searchText)) return "";
        for (int i = 0; i < columns.length; i++) {
            columns[i] = table.concat (".").concat(columns[i]);
        }
        return getFilterSearchColumns(searchText, columns);
    }

    /**
     * Builds an OR of lower(column) GLOB patterns, inlined so no arguments are bound, and returns
     * "" for an empty search. Text under 3 characters matches as a prefix; longer text is wrapped
     * in * and each space becomes " *", so other text may come between a space and the next word.
     * Text ending in a space gets no final *, so the last word must end the value. Example: "bo"
     * becomes "b[oóòöôõ]*" and column T.Name gives " AND ( lower(T.Name) GLOB 'b[oóòöôõ]*')".
     */
    public String getFilterSearchColumns(String searchText, String... columns) {

        StringBuilder filterWhere = new StringBuilder();
        if (!sStrings.isEmpty(searchText)) {
            String SearchValue = GetValueTildeOptions(searchText);

            List<String> values = new ArrayList<>();
            if (searchText.length() < 3) {
                values.add(SearchValue.concat("*"));
            } else if (searchText.endsWith(" ")){
                values.add("*".concat(SearchValue.replace (" ", " ".concat("*"))));
                values.add("*".concat(SearchValue.trim().replace (" ", " ".concat("*"))));
            } else {
                values.add("*".concat(SearchValue.replace (" ", " ".concat("*"))).concat("*"));
            }

            for (String columnName : columns) {
                for (String value : values) {
                    filterWhere.append (" Or lower(").append(columnName).append(") GLOB '").append(value).append("'");
                }
            }

            if (filterWhere.length() > 0) {
                filterWhere.delete(0, " Or".length());
                filterWhere.insert(0, " AND (").append(")");
            }

        }
        return filterWhere.toString();
    }

    /**
     * Turns text into a GLOB pattern for lowered values: it trims and lowercases, replaces each
     * letter or accented variant by a bracket class of all its variants so accents are ignored,
     * doubles single quotes for the SQL literal, and brackets * and ? so they match literally.
     * Example: "Zé" becomes "[zž][eéèëêě]". No later letter occurs inside a class inserted
     * earlier, so no class is rewritten twice. Null gives "".
     */
    private String GetValueTildeOptions(String Value) {
        if (Value == null) return ""; else
            return Value.trim().toLowerCase()
                    .replaceAll("[aáàäâãă]", "\\[aáàäâãă\\]")
                    .replaceAll("[eéèëêě]", "\\[eéèëêě\\]")
                    .replaceAll("[iíìïî]", "\\[iíìïî\\]")
                    .replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]")
                    .replaceAll("[uúùüûů]", "\\[uúùüûů\\]")
                    .replaceAll("[sšș]", "\\[sšș\\]")
                    .replaceAll("[zž]", "\\[zž\\]")
                    .replaceAll("[cč]", "\\[cč\\]")
                    .replaceAll("[yý]", "\\[yý\\]")
                    .replaceAll("[rř]", "\\[rř\\]")
                    .replaceAll("[nň]", "\\[nň\\]")
                    .replaceAll("[dď]", "\\[dď\\]")
                    .replaceAll("[tťț]", "\\[tťț\\]")
                    .replace("'", "''")
                    .replace("*", "[*]")
                    .replace("?", "[?]");
    }

    /**
     * Builds selection arguments with the group's arguments first and then each non-null
     * parameter, so the group condition must come before the search placeholders in the SQL; null
     * parameters are dropped rather than bound.
     */
    protected String[] xGetSelectionSearchName(String searchText, String... parameter) {
        return xGetSelectionSearchName(searchText, null, parameter);
    }
    protected String[] xGetSelectionSearchName(String searchText, Misc.GroupBase group, String... parameter) {
        List<String> selectionArgs = new ArrayList<>();

        if (group != null) group.loadSelection (selectionArgs);

        for (String value: parameter) {
            if (value != null) selectionArgs.add(value);
        }
        return toArray(selectionArgs);
    }


    /**
     * Null stays null, so the query gets no bound arguments; an empty list becomes an empty array.
     */
    protected static String[] toArray (List<String> list) {
        if (list == null) return null;
        String[] values = new String[list.size()];
        return list.toArray(values);
    }

    /**
     * Repeats the arguments for SQL that uses the same placeholders twice: ["a", "b"] becomes
     * ["a", "b", "a", "b"].
     */
    protected String[] DuplicateSelection(String[] values) {
        String[] result = new String[values.length * 2];
        for (int i =0; i < values.length; i++) {
            result[i] = values[i];
            result[i + values.length] = values[i];
        }
        return result;
    }

    public static String[] addSelection (String[] array, String... valuesToAdd) {
        return addSelections(array, valuesToAdd);
    }
    /**
     * Concatenates two argument arrays, e.g. ["x"] and ["y", "z"] give ["x", "y", "z"]. When
     * either is null the other is returned as the same object, not copied, and two nulls give
     * null.
     */
    public static String[] addSelections (String[] array, String[] valuesToAdd) {

        if (valuesToAdd == null) return array;
        if (array == null) return valuesToAdd;
        String[] newArray = new String[array.length + valuesToAdd.length];
        for (int i = 0; i < array.length; i++) {
            newArray[i] = array[i];
        }
        for (int i = 0; i < valuesToAdd.length; i++) {
            newArray[i + array.length] = valuesToAdd[i];
        }
        return newArray;
    }
    
    /**
     * Appends the values in order; a null varargs array adds nothing.
     */
    public void addSelection (List<String> list, String... valuesToAdd) {

        if (valuesToAdd != null) {
            for (String selectionValue : valuesToAdd) {
                list.add (selectionValue);
            }
        }
    }
    public void addSelection (List<String> list, List<String> valuesToAdd) {

        if (valuesToAdd != null) {
            list.addAll(valuesToAdd);
        }
    }

    /**
     * Appends the values twice in a row: ["a", "b"] adds a, b, a, b, matching SQL that repeats one
     * group of placeholders.
     */
    public void addDuplicateSelection (List<String> list, String... valuesToAdd) {

        if (valuesToAdd != null) {
            for (String selectionValue : valuesToAdd) {
                list.add (selectionValue);
            }
            for (String selectionValue : valuesToAdd) {
                list.add (selectionValue);
            }
        }
    }
    /**
     * The size is read before the loop so entries added during it are not copied again: [a, b]
     * becomes [a, b, a, b].
     */
    public void DuplicateSelection (List<String> list) {

        int count = list.size();
        for (int i = 0; i < count; i++){
            list.add(list.get(i));
        }
    }

    /**
     * Shallow copy into a new list, so later additions leave the original unchanged; null gives an
     * empty list.
     */
    public List<String> cloneSelection (List<String> list) {

        List<String> listNew = new ArrayList<>();
        if (list != null) {
            for (String selectionValue : list) {
                listNew.add (selectionValue);
            }
        }
        return listNew;
    }

    /**
     * Appends the group's arguments after parameter only when group is non-null and hasSelection
     * returns false; the new array has room for getArgumentsCount values, which loadSelection
     * writes from index parameter.length. Otherwise parameter is returned unchanged.
     */
    protected String[] GetSelectionGroups(Misc.GroupBase group, String... parameter) {

        if (group != null && !group.hasSelection()) {
            String[] selection = new String[parameter.length + group.getArgumentsCount()];
            for (int i = 0; i < parameter.length; i++) {
                selection[i] = parameter[i];
            }
            group.loadSelection(selection, parameter.length);
            return selection;
        }
        return parameter;
    }

    /**
     * Deletes the first four characters of text at least five long, on the premise that it starts
     * with " AND": " AND a=?" becomes " a=?". Text with any other start still loses four
     * characters.
     */
    protected StringBuilder RemoveFirstAnd(StringBuilder  where) {
        if (where != null && where.length() >= " AND ".length()) {
            where.delete(0, " AND".length());
        }
        return where;
    }
    protected String RemoveFirstAnd(String  where) {
        if (where != null && where.length() >= " AND ".length()) {
            where = where.substring(" AND".length());
        }
        return where;
    }

    /**
     * Turns a chain of " AND ..." conditions into a WHERE clause, e.g. " AND a=? AND b=?" becomes
     * " WHERE  a=? AND b=?"; an empty builder stays empty, so no WHERE is added.
     */
    protected void addWhereSelection(StringBuilder where) {

        if (where.length() > 0) {
            RemoveFirstAnd (where);
            where.insert(0, " WHERE ");
        }
    }


    /**
     * Join overloads without alias or extra pairs; all text is produced by getJoin.
     */
    protected static StringBuilder getLeftOuterJoin(String leftTable, String rightTable, String leftColumn, String rightColumn) {
        return getLeftOuterJoin(leftTable, rightTable, null, leftColumn, rightColumn);
    }

    protected static StringBuilder getLeftOuterJoin(String leftTable, String rightTable, String rightTableAlias, String leftColumn, String rightColumn, String... otherOnValues) {
        return getJoin("   LEFT OUTER JOIN ", leftTable, rightTable, rightTableAlias, leftColumn, rightColumn, otherOnValues);
    }

    protected static StringBuilder getInnerJoin(String leftTable, String rightTable, String leftColumn, String rightColumn) {
        return getInnerJoin(leftTable, rightTable, null, leftColumn, rightColumn);
    }
    protected static StringBuilder getInnerJoin(String leftTable, String rightTable, String rightTableAlias, String leftColumn, String rightColumn, String... otherOnValues) {
        return getJoin("   INNER JOIN ", leftTable, rightTable, rightTableAlias, leftColumn, rightColumn, otherOnValues);
    }

    /**
     * Produces "<join> right [AS alias] ON left.leftColumn=right.rightColumn" plus one AND per
     * pair in otherValues, read as left column then right column; with an alias the ON clause uses
     * the alias. Example: getLeftOuterJoin("P", "G", "idGroup", "_id") gives "   LEFT OUTER JOIN G
     * ON P.idGroup=G._id". An odd count of extra values throws ArrayIndexOutOfBoundsException.
     */
    private static StringBuilder getJoin(String joinType, String leftTable, String rightTable, String rightTableAlias, String leftColumn, String rightColumn, String... otherValues) {
        StringBuilder sql = new StringBuilder();
        sql.append(joinType);
        sql.append(rightTable);
        if (rightTableAlias != null) {
            sql.append(" AS ");
            sql.append(rightTableAlias);
            rightTable = rightTableAlias;
        }
        sql.append(" ON ");
        sql.append(leftTable);
        sql.append(".");
        sql.append(leftColumn);
        sql.append("=");
        sql.append(rightTable);
        sql.append(".");
        sql.append(rightColumn);

        for (int i = 0; i < otherValues.length; i += 2) {
            sql.append(" AND ");
            sql.append(leftTable);
            sql.append(".");
            sql.append(otherValues[i]);
            sql.append("=");
            sql.append(rightTable);
            sql.append(".");
            sql.append(otherValues[i + 1]);
        }

        return sql;
    }

    /**
     * SQL expression for the display name from two columns in the order the preference asks for;
     * each missing part becomes '' and Trim drops the spare space. Example with last name first:
     * LastName NULL and FirstName Ana evaluate to "Ana".
     */
    protected String GetSqlNomeCompleto(String nomeTabela)
    {
        return GetSqlNomeCompleto(mContext, nomeTabela);
    }
    protected static String GetSqlNomeCompleto(Context context, String nomeTabela)
    {
        String column1 = KEY_LastName;
        String column2 = KEY_FirstName;
        if (!useLastNameFirst(context)) {
            column2 = KEY_LastName;
            column1 = KEY_FirstName;
        }
        return "Trim(IfNull(".concat (nomeTabela).concat (".").concat (column1).concat (",'') || ' ' || ")
                +  "IfNull(".concat (nomeTabela).concat (".").concat (column2).concat (",''))");
    }

    protected String GetSqlFullName3(String tableName)
    {
        return GetSqlFullName3(mContext, tableName);
    }
    /**
     * Three-part name expression: with last name first it yields Last First Middle, otherwise
     * First Middle Last. The second and third parts are IfNull(' ' || column, ''), and since
     * concatenating NULL gives NULL in SQLite, a missing part drops its space too, so no double
     * spaces appear.
     */
    protected static String GetSqlFullName3(Context context, String tableName)
    {
        String column1 = KEY_LastName;
        String column2 = KEY_MiddleName;
        String column3 = KEY_FirstName;
        if (!useLastNameFirst(context)) {
            column2 = KEY_LastName;
            column1 = KEY_FirstName;
            column3 = KEY_MiddleName;
        }
        return new String("Trim(IfNull(").concat (tableName).concat (".").concat (column1).concat (",'') ")
        +  "||  IfNull(' ' || ".concat (tableName).concat (".").concat (column3).concat (", '') ")
        +  "||  IfNull(' ' || ".concat (tableName).concat (".").concat (column2).concat (", ''))");
    }

    protected boolean useLastNameFirst () {
        return useLastNameFirst(mContext);
    }

    /**
     * Reads prefConfLastNameFirst with the DefaultLastNameFirst resource as default; every name
     * expression and name order reads it anew, so a change applies to the next query built.
     */
    public static boolean useLastNameFirst (Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(R.bool.DefaultLastNameFirst));
    }

    /**
     * Stores blanks as NULL: text that sStrings.isEmpty reports empty becomes null, anything else
     * is trimmed.
     */
    protected String GetNullableName(String name) {
        if (sStrings.isEmpty(name))
            return null;
        else
            return name.trim();
    }

    /**
     * A null table returns the bare column, otherwise "table.column".
     */
    protected static String GetColumn(String table, String column){
        if (table == null)
            return column;
        else
            return table.concat (".").concat (column);
    }
    /**
     * Sort expression for Number: with sortAsNumber on, the value is left-padded with zeros to 7
     * characters, so "42" becomes "0000042" and sorts before "100" ("0000100"); longer values keep
     * only their last 7 characters. With the option off the column is compared as plain text.
     */
    public static String GetNumberStringColumn (Context context, String table) {
        if (sortAsNumber (context)) {
            return "substr('0000000' || ".concat (table).concat (".").concat (KEY_Number) + ", -7)" ;
        } else {
            return table.concat (".").concat (KEY_Number);
        }

    }
    /**
     * Pads a search argument the same way so it can be compared with GetNumberStringColumn's
     * expression: "0000000" + "42" is cut to its last 7 characters, "0000042".
     */
    public static String GetNumberStringArgument (Context context, String number) {
        if (sortAsNumber (context)) {
            String numberFill = "0000000".concat(number);
            return numberFill.substring(numberFill.length() - 7);
        } else {
            return number;
        }

    }

    /**
     * Leaves the cursor on the first row whose _id equals idSource; when none matches it moves
     * before the first row, so a following moveToNext starts at the top. An empty cursor is left
     * as it is.
     */
    public static void moveListToId(Cursor mCursor, long idSource) {
        if (mCursor.moveToFirst()) {
            int KEY_RowIdIndex = mCursor.getColumnIndex(KEY_ROWID);
            do {
                if (mCursor.getLong(KEY_RowIdIndex) == idSource) {
                    return;
                }
            } while (mCursor.moveToNext());
            mCursor.moveToPosition(-1);
        }
    }

    /**
     * Resource text escaped for use inside a single-quoted SQL literal.
     */
    public String getStringSql(int resourceId) {
        return getStringSql(mContext, resourceId);
    }
    public static String getStringSql(Context context, int resourceId) {
        return getStringSql(context.getString (resourceId));
    }
    /**
     * Doubles single quotes, e.g. It's becomes It''s; null stays null.
     */
    public static String getStringSql(String original) {
        if (original == null) return null; else 
            return original.replace("'", "''");
    }

    /**
     * Rewrites every row's FirstName and LastName, and MiddleName when isTwoNames, as trimmed text
     * or NULL through GetNullableName. Columns are requested as Table.column AS column so
     * getColumnIndex finds them by plain name. Updates use the static UpdateRecord on db and so
     * never call backupManagerDataChanged. An error ends the loop, is shown to the user, and
     * leaves earlier rows updated.
     */
    protected void updateNamesTrimmed(Context mContext, SQLiteDatabase db, String Table, boolean isTwoNames  ) {

        Cursor mCursor = null;
        try {

            SqlBuilder sql  = new SqlBuilder(Table);

            sql.append(KEY_ROWID);
            sql.append(KEY_FirstName);
            sql.append(KEY_LastName);
            if (isTwoNames) sql.append(KEY_MiddleName);


            mCursor = db.query(Table, sql.toArray1(), null, null, null, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                int indexRowId = mCursor.getColumnIndex(KEY_ROWID);
                int indexFirstName = mCursor.getColumnIndex(KEY_FirstName);
                int indexLastName = mCursor.getColumnIndex(KEY_LastName);
                int indexName = isTwoNames ? mCursor.getColumnIndex(KEY_MiddleName) : -1;
                do {
                    ContentValues values = new ContentValues();
                    values.put(KEY_FirstName , GetNullableName(mCursor.getString(indexFirstName)));
                    values.put(KEY_LastName , GetNullableName(mCursor.getString(indexLastName)));
                    if (isTwoNames) values.put(KEY_MiddleName , GetNullableName(mCursor.getString(indexName)));


                    UpdateRecord(db, Table, values, mCursor.getLong(indexRowId));
                } while (mCursor.moveToNext());
            }
        } catch (Exception exception) {
            Message.ShowError (exception, mContext);
        } finally {
            if (mCursor != null) mCursor.close();
        }

    }

    /**
     * Stores 0 as NULL; the return value tells whether a real value was put.
     */
    protected static boolean putNonZero (ContentValues values, String key, int value) {
        if (value == 0)
        {
            values.putNull(key);
            return false;
        } else {
            values.put(key, value);
            return true;
        }
    }
    /**
     * Stores empty text as NULL, as judged by sStrings.isEmpty; returns true only when the value
     * was put.
     */
    protected static boolean putNonEmpty (ContentValues values, String key, String value) {
        if (sStrings.isEmpty(value))
        {
            values.putNull(key);
            return false;
        } else {
            values.put(key, value);
            return true;
        }
    }


    /**
     * Date comparison filters over the Year, Month and Day columns; Greater and Smaller are
     * strict, the Equal forms include the same day.
     */
    protected static StringBuilder getFiltroDateGreater (String table) {
        return getFiltroDateGreater (table, "");
    }

    protected static StringBuilder getFiltroDateSmaller (String table) {
        return getFiltroDateSmaller (table, "");
    }

    protected static StringBuilder getFiltroDateGreater (String table, String suffix) {
        return getFiltroDateCompare (table, suffix, ">", false);
    }

    protected static StringBuilder getFiltroDateGreaterEqual (String table) {
        return getFiltroDateGreaterEqual (table, "");
    }

    protected static StringBuilder getFiltroDateGreaterEqual (String table, String suffix) {
        return getFiltroDateCompare (table, suffix, ">", true);
    }

    protected static StringBuilder getFiltroDateSmaller (String table, String suffix) {
        return getFiltroDateCompare (table, suffix, "<", false);
    }

    protected static StringBuilder getFiltroDateSmallerEqual (String table) {
        return getFiltroDateSmallerEqual (table, "");
    }

    protected static StringBuilder getFiltroDateSmallerEqual (String table, String suffix) {
        return getFiltroDateCompare (table, suffix, "<", true);
    }

    /**
     * Compares year, then month, then day, so split date columns order correctly. Example for
     * table T, no suffix, ">" with equal: " (T.Year>? Or (T.Year=? And T.Month>?) Or (T.Year=? And
     * T.Month=? And T.Day>=?))". The six placeholders take Year, Year, Month, Year, Month, Day,
     * the order getSelectionDateCompare returns; equal only adds "=" to the day test.
     */
    private static StringBuilder getFiltroDateCompare (String table, String suffix, String signal, boolean equal) {

        String Year = table.concat(".").concat(KEY_Year).concat(suffix);
        String Month = table.concat(".").concat(KEY_Month).concat(suffix);
        String Day = table.concat(".").concat(KEY_Day).concat(suffix);
        return new StringBuilder().append(" (")
                .append(Year).append(signal).append("? Or (")
                .append(Year).append("=? And ")
                .append(Month).append(signal).append("?) Or (")
                .append(Year).append("=? And ")
                .append(Month).append("=? And ")
                .append(Day).append(signal).append(equal ? "=" : "").append("?))");
    }

    /**
     * Same year-month-day comparison between two tables' date columns, without placeholders;
     * signal is applied to the year, month and day tests alike, so there is no separate inclusive
     * form.
     */
    protected static StringBuilder getFiltroDateCompare(String table, String suffix
                                                         , String table2, String suffix2
                                                         , String signal) {

        String Year = table.concat(".").concat(KEY_Year).concat(suffix);
        String Month = table.concat(".").concat(KEY_Month).concat(suffix);
        String Day = table.concat(".").concat(KEY_Day).concat(suffix);
        String Year2 = table2.concat(".").concat(KEY_Year).concat(suffix2);
        String Month2 = table2.concat(".").concat(KEY_Month).concat(suffix2);
        String Day2 = table2.concat(".").concat(KEY_Day).concat(suffix2);

        return new StringBuilder().append(" (")
                .append(Year).append(signal).append(Year2).append(" Or (")
                .append(Year).append("=").append(Year2).append(" And ")
                .append(Month).append(signal).append(Month2).append(") Or (")
                .append(Year).append("=").append(Year2).append(" And ")
                .append(Month).append("=").append(Month2).append(" And ")
                .append(Day).append(signal).append(Day2).append("))");
    }

    /**
     * Arguments in the order the compare filters expect: Year, Year, Month, Year, Month, Day.
     */
    protected static String[] getSelectionDateCompare (DateTime.Data date) {

        return new String[]{
                String.valueOf(date.Year),
                String.valueOf(date.Year),
                String.valueOf(date.Month),
                String.valueOf(date.Year),
                String.valueOf(date.Month),
                String.valueOf(date.Day)
        };
    }

    /**
     * Expression giving the date as epoch seconds via strftime('%s', 'YYYY-MM-DD'). A NULL year
     * becomes 1970 and a NULL day 1; the stored month has 1 added before formatting, so 0 becomes
     * "01", and a NULL month gives NULL+1, which IfNull turns into 1. substr('0' || x, -2, 2)
     * keeps the last two characters to pad single digits, e.g. 5 to "05".
     */
    protected static StringBuilder getColumnTime(String Table) {

        return new StringBuilder().append (" strftime('%s', ifNull(").append (Table).append(".").append(KEY_Year).append (",1970) || '-' || ")
                .append ("substr('0' || ifNull(").append(Table).append (".").append (KEY_Month).append ("+1, 1), -2, 2)  || '-' || ")
                .append ("substr('0' || ifNull(").append(Table).append (".").append (KEY_Day)
                .append    (",1), -2, 2)")
                .append (" ) ");
    }

    /**
     * Equality filter with three placeholders bound by getSelectionDateEqual as Year, Month, Day.
     * Unlike getFiltroMonthsBetween it has no leading " AND", so callers add it.
     */
    protected StringBuilder getFiltroDateEqual(String table) {
        return getFiltroDateEqual (table, "");
    }
    protected StringBuilder getFiltroDateEqual(String table, String suffix) {
        return new StringBuilder().append (" (")
                .append(table).append(".").append (KEY_Year).append (suffix).append("=? AND ")
                .append(table).append(".").append (KEY_Month).append (suffix).append("=? AND ")
                .append(table).append(".").append (KEY_Day).append (suffix).append("=?)");
    }
    protected static String[] getSelectionDateEqual(DateTime.Data date) {

        return new String[]{
                String.valueOf(date.Year),
                String.valueOf(date.Month),
                String.valueOf(date.Day)
        };
    }

    /**
     * Month-level comparison filters; their Year, Year and Month placeholders are bound by
     * getSelectionMonthCompare.
     */
    protected static StringBuilder getFiltroMonthGreater (String table) {
        return getFiltroMonthGreater (table, "");
    }
    protected static StringBuilder getFiltroMonthGreater(String table, String suffix) {
        return getFiltroMonthCompare (table, suffix, ">", false);
    }
    protected static StringBuilder getFiltroMonthGreaterEqual(String table) {
        return getFiltroMonthGreaterEqual (table, "");
    }
    protected static StringBuilder getFiltroMonthGreaterEqual(String table, String suffix) {
        return getFiltroMonthCompare (table, suffix, ">", true);
    }
    protected static StringBuilder getFiltroMonthSmaller (String table) {
        return getFiltroMonthSmaller (table, "");
    }
    protected static StringBuilder getFiltroMonthSmaller (String table, String suffix) {
        return getFiltroMonthCompare (table, suffix, "<", false);
    }
    protected static StringBuilder getFiltroMonthSmallerEqual (String table) {
        return getFiltroMonthSmallerEqual (table, "");
    }
    protected static StringBuilder getFiltroMonthSmallerEqual (String table, String suffix) {
        return getFiltroMonthCompare (table, suffix, "<", true);
    }

    /**
     * Example for ">" with equal: " (T.Year>? Or (T.Year=? And T.Month>=?))"; equal only affects
     * the month test.
     */
    private static StringBuilder getFiltroMonthCompare(String table, String suffix, String signal, boolean equal) {
        String Year = table.concat(".").concat(KEY_Year).concat(suffix);
        String Month = table.concat(".").concat(KEY_Month).concat(suffix);
        return new StringBuilder().append(" (")
                .append(Year).append(signal).append("? Or (")
                .append(Year).append("=? And ")
                .append(Month).append(signal).append(equal ? "=" : "").append("?))");
    }
    protected static String[] getSelectionMonthCompare (DateTime.Data date) {

        return new String[]{
                String.valueOf(date.Year),
                String.valueOf(date.Year),
                String.valueOf(date.Month)
        };
    }

    /**
     * Group cursor overloads, all ending in xGetSqlGroups. Spinner forms add the "new" pseudo row
     * and by default the "without" row; list forms add no pseudo rows.
     */
    public Cursor fetchGroupsSpinner(String table) throws SQLException {
        return fetchGroupsSpinner(table, true);
    }
    public Cursor fetchGroupsSpinner(String table, boolean useGroupWithout) throws SQLException {
        return fetchGroupsSpinner(table, useGroupWithout, "", "");
    }


    public Cursor fetchGroupsList(String table) throws SQLException {
        return fetchGroupsList(table, "", "");
    }

    public Cursor fetchGroupsSpinner(String table, String additionalColumns, String additionalValues) throws SQLException {

        return fetchGroupsSpinner (table, true, additionalColumns, additionalValues);
    }

    public Cursor fetchGroupsSpinner(String table, boolean useGroupWithout, String additionalColumns, String additionalValues) throws SQLException {

        return xfetchGroups (table,  false,true, useGroupWithout,  false, R.string.com_all , additionalColumns, additionalValues);
    }
    public Cursor fetchGroupsList(String table, String additionalColumns, String additionalValues) throws SQLException {

        return xfetchGroups (table,  false, false, false, false, R.string.com_all, additionalColumns, additionalValues);
    }


    private Cursor xfetchGroups(String table, boolean useGroupAll, boolean useGroupNew, boolean useGroupWithout, boolean useGroupDisabled, int resourceAll) throws SQLException {

        return xfetchGroups (table,  useGroupAll, useGroupNew, useGroupWithout, useGroupDisabled, resourceAll, "", "");
    }

    protected Cursor fetchGroupsSpinner(String table, int resourceAll, int resourceWithout, int resourceNew) throws SQLException {

        return fetchGroupsSpinner (table, true, resourceAll, resourceWithout, resourceNew, "", "");
    }

    protected Cursor fetchGroupsList(String table, int resourceAll, int resourceNew) throws SQLException {

        return fetchGroupsList (table, resourceAll, resourceNew,  resourceNew, "", "");
    }
    private Cursor xfetchGroups(String table, boolean useGroupAll, boolean useGroupNew, boolean useGroupWithout, boolean useGroupDisabled, int resourceAll, String additionalColumns, String additionalValues) throws SQLException {

        return xfetchGroups (table,  useGroupAll, useGroupNew, useGroupWithout, useGroupDisabled, resourceAll, R.string.com_Group_Without, R.string.com_Group_new, additionalColumns, additionalValues);
    }

    protected Cursor fetchGroupsSpinner(String table, int resourceAll, int resourceWithout, int resourceNew, String additionalColumns, String additionalValues) throws SQLException {

        return fetchGroupsSpinner (table, true, resourceAll, resourceWithout, resourceNew, additionalColumns, additionalValues);
    }

    protected Cursor fetchGroupsSpinner(String table, boolean useGroupWithout, int resourceAll, int resourceWithout, int resourceNew, String additionalColumns, String additionalValues) throws SQLException {

        // Sorting by idGroup first places the constant rows of xGetSqlGroups around the real
        // groups: 0 for "all", 1 for "without", 2 for every real group, 3 for "new", 4 for
        // "disabled"; ties sort by Name.
        return rawQuery(xGetSqlGroups(table, false, true, useGroupWithout, false, resourceAll, resourceWithout, resourceNew, additionalColumns, additionalValues)
                .concat(" ORDER BY ").concat(KEY_Group).concat(",").concat(KEY_Name),  new String[]{});
    }

    protected Cursor xfetchGroupsSpinner(String table, int resourceAll, int resourceWithout, int resourceNew, String additionalColumns, String additionalValues) throws SQLException {

        return rawQuery(xGetSqlGroups(table, false, true, false, false, resourceAll, resourceWithout, resourceNew, additionalColumns, additionalValues)
                .concat(" ORDER BY ").concat(KEY_Group).concat(",").concat(KEY_Name),  new String[]{});
    }
    protected Cursor fetchGroupsList(String table, int resourceAll, int resourceWithout, int resourceNew, String additionalColumns, String additionalValues) throws SQLException {

        return rawQuery(xGetSqlGroups(table, false, false, false, false, resourceAll, resourceWithout, resourceNew, additionalColumns, additionalValues)
                .concat(" ORDER BY ").concat(KEY_Group).concat(",").concat(KEY_Name),  new String[]{});

    }
    protected Cursor xfetchGroups(String table, boolean useGroupAll, boolean useGroupNew, boolean useGroupWithout, boolean useGroupDisabled, int resourceAll, int resourceWithout, int resourceNew, String additionalColumns, String additionalValues) throws SQLException {

        return rawQuery(xGetSqlGroups(table, useGroupAll, useGroupNew, useGroupWithout, useGroupDisabled, resourceAll, resourceWithout, resourceNew, additionalColumns, additionalValues)
                        .concat(" ORDER BY ").concat(KEY_Group).concat(",").concat(KEY_Name)
                , new String[]{});

    }
    /**
     * In-memory group list: "all" with ITEM_NEW_ID, optionally "without" with NULL_ID, the extra
     * groups in the order given, the table's groups sorted by Name, and finally the disabled
     * entry. Only the first table group and the disabled entry are built with true as third
     * constructor argument.
     */
    public List<Misc.GroupBase> fetchGroupsActionbar(String table, Misc.GroupBase... additionalGroups) throws SQLException {
        return fetchGroupsActionbar(table, true, additionalGroups);
    }
    public List<Misc.GroupBase> fetchGroupsActionbar(String table, boolean useGroupWithout, Misc.GroupBase... additionalGroups) throws SQLException {

        return fetchGroupsActionbar(table, useGroupWithout, R.string.com_Group_Without, additionalGroups);
    }
    public List<Misc.GroupBase> fetchGroupsActionbar(String table, boolean useGroupWithout, int resourceWithout, Misc.GroupBase... additionalGroups) throws SQLException {

        List<Misc.GroupBase> groups = new ArrayList<>();

        groups.add(new Misc.GroupBase(ITEM_NEW_ID, mContext.getString(R.string.com_all)));
        if (useGroupWithout) groups.add(new Misc.GroupBase(NULL_ID, mContext.getString(resourceWithout)));

        if (additionalGroups.length > 0) {
            for (  Misc.GroupBase group : additionalGroups
                    ) {
                groups.add(group);
            }

        }

        Cursor mCursor = null;
        try {
            // Empty where and limit strings select every row of the table.
            mCursor = fetchRecord (table, new String[] {KEY_ROWID, KEY_Name}, "", (String[])null, KEY_Name, "");
            if (mCursor != null && mCursor.moveToFirst()) {
                int KEY_RowIdIndex = mCursor.getColumnIndex(KEY_ROWID);
                int KEY_NameIndex = mCursor.getColumnIndex(KEY_Name);
                boolean isFirst = true;
                do {
                    groups.add(new Misc.GroupBase(mCursor.getLong(KEY_RowIdIndex), mCursor.getString(KEY_NameIndex), isFirst));
                    isFirst = false;
                } while (mCursor.moveToNext());
            }
        } finally {
            if (mCursor != null) mCursor.close();
        }


        groups.add(new Misc.GroupBase(ITEM_DISABLED_ID, mContext.getString(R.string.com_disabled), true));
        return groups;

    }
    /**
     * An empty column array makes SQLiteDatabase.query select all columns.
     */
    protected Cursor fetchGroup(String table, long rowId) throws SQLException {

        return fetchRecord(table, new String[]{},rowId);
    }


    protected String xGetSqlGroups(String table, boolean useGroupAll, boolean useGroupNew, boolean useGroupWithout, boolean useGroupDisabled) {
        return xGetSqlGroups(table, useGroupAll, useGroupNew, useGroupWithout, useGroupDisabled, R.string.com_all , R.string.com_Group_Without, R.string.com_Group_new, "", "");
    }

    /**
     * Builds a UNION ALL of the real group rows and up to four constant rows, each with _id, Name,
     * Caption and idGroup. additionalColumns follows idGroup for real rows and additionalValues
     * follows the constant for pseudo rows, so both must add the same number of columns with
     * leading commas, e.g. ", Color" and ", 0". Captions come from string resources escaped by
     * getStringSql; the "all" row uses com_all as Name and resourceAll as Caption, the others one
     * resource for both.
     */
    protected String xGetSqlGroups(String table, boolean useGroupAll, boolean useGroupNew, boolean useGroupWithout, boolean useGroupDisabled, int resourceAll, int resourceWithout, int resourceNew, String additionalColumns, String additionalValues) {


        StringBuilder sql = new StringBuilder ("SELECT ");
        sql.append(KEY_ROWID);
        sql.append(",");
        sql.append(KEY_Name);
        sql.append(",");
        sql.append(KEY_Name).append (" AS ").append(KEY_Caption);
        // The constant 2 is the sort key of real groups; the pseudo rows use 0, 1, 3 and 4.
        sql.append(", 2 AS ").append(KEY_Group);
        sql.append (additionalColumns);
        sql.append(" FROM ");
        sql.append(table);

        if (useGroupAll) {
            sql.append(" UNION ALL SELECT ").append(ITEM_NEW_ID).append(
                    ",  '").append(getStringSql(R.string.com_all)).append("'");
            sql.append(", '").append(getStringSql(resourceAll )).append("'");
            sql.append(", 0 ").append(additionalValues);
        }

        if (useGroupWithout) {
            sql.append(" UNION ALL SELECT ").append(NULL_ID).append(
                    ",  '").append(getStringSql(resourceWithout)).append("'");
            sql.append(", '").append(getStringSql(resourceWithout)).append("'");
            sql.append(", 1 ").append(additionalValues);
        }

        if (useGroupNew) {
            sql.append(" UNION ALL SELECT ").append(ITEM_NEW_ID).append(
                    ",  '").append(getStringSql(resourceNew)).append("'");
            sql.append(", '").append(getStringSql(resourceNew)).append("'");
            sql.append(", 3 ").append(additionalValues);
        }

        if (useGroupDisabled) {
            sql.append(" UNION ALL SELECT ").append(ITEM_DISABLED_ID).append(
                    ",  '").append(getStringSql(R.string.com_disabled)).append("'");
            sql.append(", '").append(getStringSql(R.string.com_disabled)).append("'");
            sql.append(", 4 ").append(additionalValues);
        }

        return sql.toString();

    }

    /**
     * Boxes the id of the group with that exact name; 0 when none matches or the name is null.
     */
    public Long getIdGroup(String table, String group) {
        return getIdTable(table, KEY_Name, group);
    }

    /**
     * Inserts a group with its name trimmed and returns the new _id or -1.
     */
    protected long createGroup(String table, String group) {
        return InsertRecord(table, GetValuesGroup (group));
    }
    protected boolean updateGroup(String table, long rowId, String group) {
        return UpdateRecord(table, GetValuesGroup (group), rowId);
    }

    /**
     * Moves every data row pointing to this group to group 0 before deleting the group row, so no
     * data row keeps the removed id. The execSQL step does not notify the backup logic; the
     * DeleteRecord step does when the group existed.
     */
    protected boolean deleteGroup(String table, String tableData, long KEY_rowId) {

        mDb.execSQL("UPDATE " + tableData.concat("   Set ").concat(KEY_Group).concat ("=0")
                .concat (" Where ").concat(KEY_Group).concat ("=").concat (String.valueOf(KEY_rowId)).concat (";"));

        return DeleteRecord(table, KEY_rowId);
    }

    /**
     * A null name stays null, anything else is trimmed.
     */
    private ContentValues GetValuesGroup(String group) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_Name, group == null ? group : group.trim());
        return initialValues;
    }
    public boolean updateRecordGroup (String table, String rowsId, long idGroup) {
        return updateRecordGroup (table, rowsId, idGroup, KEY_Group);
    }
    /**
     * rowsId is a comma-separated id list spliced into IN (...) together with idGroup; an empty
     * list does nothing and returns false. SQL errors are shown and also give false, and this
     * write does not call backupManagerDataChanged.
     */
    public boolean updateRecordGroup(String table, String rowsId, long idGroup, String colunaGroup) {

        try {

            if (rowsId.length() > 0) {
                mDb.execSQL("UPDATE " + table + " Set " + colunaGroup + "=" + idGroup + " Where " + KEY_ROWID + " IN (" + rowsId + ")");
                return true;
            }
        } catch (SQLException e) {
            Message.ShowError (e, mContext);
        }
        return false;
    }

    /**
     * The getFilterDate overloads pair with getArgumentsDate: for the same option and date, the
     * fragment's placeholders and the returned array must stay in step, so a change to one switch
     * needs the same change in the other. Fragments start with " AND" and are empty for an
     * unhandled option, where getArgumentsDate returns null.
     */
    public String getFilterDate(String tabela, DateTime.Data date, int option) {
        return getFilterDate(tabela, "", date, option);
    }
    public String getFilterDate(String tabela, String suffix, DateTime.Data date, int option) {
        return getFilterDate(tabela, suffix, new DateTime.OptionDates(date, option));
    }
    public String getFilterDate(String tabela, DateTime.OptionDates optionDate) {
        return getFilterDate(tabela, "", optionDate );
    }
    public String getFilterDate(String tabela, String suffix, DateTime.OptionDates optionDate) {


        StringBuilder where = new StringBuilder();

        switch (optionDate.mOption) {
            // Exact day: three placeholders.
            case 0:
                where.append(" AND ")
                        .append(getFiltroDateEqual(tabela, suffix));

                break;
            // Year and month: two placeholders.
            case 1:
                where.append(" AND ")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append("=?");

                break;

            // Span from two months before the date up to it; getFiltroMonthsBetween brings its own
            // " AND".
            case 2:

                where.append(getFiltroMonthsBetween(
                        tabela, suffix, -2, optionDate.mData));

                break;

            case 3:

                where.append(getFiltroMonthsBetween(
                        tabela, suffix, -5, optionDate.mData));

                break;

            case 4:
                where.append(" AND ")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=?");

                break;

            // Two placeholders: rows in the first year with Month 8 or above, or in the next year
            // with Month below 8; getArgumentsDate binds ServiceYear and ServiceYear + 1.
            case 5:
                where.append(" AND (")
                        .append("(")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append(">=8  ) OR (")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append("<8       ))");

                break;

            // Twelve placeholders: on or after the date and on or before the date six days later,
            // as bound by getArgumentsWeekly.
            case 6:

                where.append(" AND ")
                        .append(getFiltroWeek(tabela, suffix));

                break;

            case 8:

                where.append(getFiltroMonthsBetween(
                        tabela, suffix, -1, optionDate.mData));

                break;

            // Three placeholders bound as ServiceYear - 1, ServiceYear + 1 and ServiceYear: the
            // earlier year from Month 8, the later year below Month 8, and the whole middle year.
            case 9:
                where.append(" AND (")
                        .append("(")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append(">=8  ) OR (")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append("<8  ) OR (")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=?       ))");

                break;

            // From the date's month onward, with no upper bound.
            case 10:
            case 11:
                where.append(" AND ")
                        .append(getFiltroMonthGreaterEqual(tabela, suffix));

                break;

            // Each bound is added only when its date is set, six placeholders each, and
            // getArgumentsDate adds arguments under the same tests.
            case 101:
            case 102:
                // custom range: start and end dates are optional
                if (!optionDate.mData.IsEmpty()) {
                    where.append(" AND ")
                            .append(getFiltroDateGreaterEqual(tabela, suffix));
                }
                if (!optionDate.dateEnd.IsEmpty()) {
                    where.append(" AND ")
                            .append(getFiltroDateSmallerEqual(tabela, suffix));
                }
                break;
        }

        return where.toString();

    }
    
    /**
     * Twelve placeholders: six for the start bound, then six for the end bound.
     */
    private String getFiltroWeek(String tabela, String suffix) {

        return getFiltroDateGreaterEqual(tabela, suffix)
                .append (" AND ")
                .append (getFiltroDateSmallerEqual(tabela, suffix))
                .toString();

    }

    /**
     * The start is a copy of date shifted by monthsPositive through addMonths, so the caller's
     * date is unchanged; the end is date itself.
     */
    public String getFiltroMonthsBetween (String colunaTabela, String colunaSuffix, int monthsPositive, DateTime.Data date) {

        DateTime.Data dataInicial = date.copy();
        dataInicial.addMonths(monthsPositive);

        return getFiltroMonthsBetween(colunaTabela, colunaSuffix, dataInicial, date);

    }

    /**
     * Within one year: " AND Year=? AND Month>=? AND Month<=?" with three arguments. Across years:
     * (Year=start AND Month>=startMonth) OR Year>start, AND (Year=end AND Month<=endMonth) OR
     * Year<end, with six arguments in the order getArgumentsMonthsBetween returns. A null suffix
     * is treated as "".
     */
    private String getFiltroMonthsBetween (String colunaTabela, String colunaSuffix, DateTime.Data dataInicial, DateTime.Data dataFinal) {


        if (colunaSuffix == null) colunaSuffix = "";
        StringBuilder where = new StringBuilder();


        if (dataInicial.Year == dataFinal.Year) {
            where.append(" AND ");
            where.append(colunaTabela).append(".").append(KEY_Year).append(colunaSuffix).append("=? AND ")
                    .append(colunaTabela).append(".").append(KEY_Month).append(colunaSuffix).append(">=? AND ")
                    .append(colunaTabela).append(".").append(KEY_Month).append(colunaSuffix).append("<=?");
        } else {
            where.append(" AND (");
            where.append("(")
                    .append(colunaTabela).append(".").append(KEY_Year).append(colunaSuffix).append("=? AND ")
                    .append(colunaTabela).append(".").append(KEY_Month).append(colunaSuffix).append(">=?")
                    .append(") OR ").append(colunaTabela).append(".").append(KEY_Year).append(colunaSuffix).append(">?")
                    .append(")");
            where.append(" AND ");
            where.append("(")
                    .append("(")
                    .append(colunaTabela).append(".").append(KEY_Year).append(colunaSuffix).append("=? AND ")
                    .append(colunaTabela).append(".").append(KEY_Month).append(colunaSuffix).append("<=?")
                    .append(") OR ").append(colunaTabela).append(".").append(KEY_Year).append(colunaSuffix).append("<?")
                    .append(")");
        }


        return where.toString();
    }

    public String[] getArgumentsDate(DateTime.Data date, int option) {
        return getArgumentsDate(new DateTime.OptionDates(date, option));
    }

    /**
     * Returns arguments in the order getFilterDate's placeholders use for the same option; null
     * for options without a filter.
     */
    public String[] getArgumentsDate(DateTime.OptionDates optionDate) {
        switch (optionDate.mOption) {
            case 101:
            case 102:
                // For a custom range only the set bounds contribute, six values each, matching
                // getFilterDate.
                List<String> selectionArgs = new ArrayList<>();
                if (!optionDate.mData.IsEmpty()) {
                    addSelection(selectionArgs, getSelectionDateCompare(optionDate.mData));
                }
                if (!optionDate.dateEnd.IsEmpty()) {
                    addSelection(selectionArgs, getSelectionDateCompare(optionDate.dateEnd));
                }
                return toArray(selectionArgs);

            case 0:
                return getSelectionDateEqual(optionDate.mData);

            case 1:
                return new String[]{
                        Misc.GetArg(optionDate.mData.Year), Misc.GetArg(optionDate.mData.Month)
                };

            case 2:
                return getArgumentsMonthsBetween (-2, optionDate.mData );

            case 3:
                return getArgumentsMonthsBetween (-5, optionDate.mData );

            case 4:
                return new String[]{
                        Misc.GetArg(optionDate.mData.Year)
                };

            // ServiceYear comes from DateTime.Data; the two years bind the two Year placeholders
            // of the matching filter case.
            case 5:
                int year = optionDate.mData.ServiceYear();
                return new String[]{
                        Misc.GetArg(year), Misc.GetArg(year+ 1)
                };

            case 6:
                return getArgumentsWeekly(optionDate.mData);

            case 8:
                return getArgumentsMonthsBetween (-1, optionDate.mData );

            case 9:
                year = optionDate.mData.ServiceYear();
                return new String[]{
                        Misc.GetArg(year - 1), Misc.GetArg(year+1),
                        Misc.GetArg(year)
                };

            case 10:
            case 11:
                return getSelectionMonthCompare(optionDate.mData);

        }

        return null;
    }
    /**
     * The end of the span is a copy moved six days on with addDays, giving start and end compare
     * arguments, twelve values in all.
     */
    private String[] getArgumentsWeekly(DateTime.Data date) {

        DateTime.Data dataEnd = date.copy();
        dataEnd.addDays (6);
        
        return addSelections(getSelectionDateCompare(date), getSelectionDateCompare (dataEnd));
    }

    /**
     * Shifts a copy of date by monthsPositive, e.g. -2, leaving the caller's date unchanged.
     */
    public String[] getArgumentsMonthsBetween (int monthsPositive, DateTime.Data date ) {

        DateTime.Data dataInicial = date.copy();
        dataInicial.addMonths(monthsPositive);

        return getArgumentsMonthsBetween (dataInicial, date );
    }

    /**
     * Three arguments when both ends share a year, otherwise six, matching the two shapes of
     * getFiltroMonthsBetween.
     */
    private  String[] getArgumentsMonthsBetween (DateTime.Data dataInicial, DateTime.Data dataFinal) {


        if (dataInicial.Year == dataFinal.Year) {
            return new String[]{
                    Misc.GetArg(dataInicial.Year),
                    Misc.GetArg(dataInicial.Month),
                    Misc.GetArg(dataFinal.Month)
            };
        } else {
            return new String[]{
                    Misc.GetArg(dataInicial.Year),
                    Misc.GetArg(dataInicial.Month),
                    Misc.GetArg(dataInicial.Year),
                    Misc.GetArg(dataFinal.Year),
                    Misc.GetArg(dataFinal.Month),
                    Misc.GetArg(dataFinal.Year)
            };
        }
    }


    /**
     * Works like getFilterDate at month resolution: there is no exact-day or weekly case, and
     * custom ranges compare by month; it pairs with getArgumentsMonthYear in the same way.
     */
    public String getFilterMonthYear(String tabela, DateTime.Data date, int option) {
        return getFilterMonthYear(tabela, "", date, option);
    }
    public String getFilterMonthYear(String tabela, String suffix, DateTime.Data date, int option) {
        return getFilterMonthYear(tabela, suffix, new DateTime.OptionDates(date, option));
    }
    public String getFilterMonthYear(String tabela, DateTime.OptionDates optionDate) {
        return getFilterMonthYear(tabela, "", optionDate );
    }
    public String getFilterMonthYear(String tabela, String suffix, DateTime.OptionDates optionDate) {


        StringBuilder where = new StringBuilder();

        switch (optionDate.mOption) {
            case 1:
                where.append(" AND ")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append("=?");

                break;

            case 2:

                where.append(getFiltroMonthsBetween(
                        tabela, suffix, -2, optionDate.mData));

                break;

            case 3:

                where.append(getFiltroMonthsBetween(
                        tabela, suffix, -5, optionDate.mData));

                break;

            case 4:
                where.append(" AND ")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=?");

                break;

            case 5:
                where.append(" AND (")
                        .append("(")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append(">=8  ) OR (")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append("<8       ))");

                break;

            // Custom range by month: each set bound adds three placeholders.
            case 101:
            case 102:

                if (!optionDate.mData.IsEmpty()) {
                    where.append(" AND ")
                            .append(getFiltroMonthGreaterEqual(tabela, suffix));
                }
                if (!optionDate.dateEnd.IsEmpty()) {
                    where.append(" AND ")
                            .append(getFiltroMonthSmallerEqual(tabela, suffix));
                }
                break;

            case 8:

                where.append(getFiltroMonthsBetween(
                        tabela, suffix, -1, optionDate.mData));

                break;

            case 9:
                where.append(" AND (")
                        .append("(")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append(">=8  ) OR (")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=? AND ")
                        .append(tabela).append(".").append(KEY_Month).append(suffix).append("<8  ) OR (")
                        .append(tabela).append(".").append(KEY_Year).append(suffix).append("=?       ))");

                break;

            case 10:
            case 11:
                where.append(" AND ")
                        .append(getFiltroMonthGreaterEqual(tabela, suffix));

                break;
        }

        return where.toString();

    }

    public String[] getArgumentsMonthYear(DateTime.Data date, int option) {
        return getArgumentsMonthYear(new DateTime.OptionDates(date, option));
    }

    /**
     * Arguments for getFilterMonthYear with the same option; custom ranges add three values per
     * set bound, and unhandled options, exact day and weekly among them, give null.
     */
    public String[] getArgumentsMonthYear(DateTime.OptionDates optionDate) {
        switch (optionDate.mOption) {
            case 101:
            case 102:
                List<String> selectionArgs = new ArrayList<>();
                if (!optionDate.mData.IsEmpty()) {
                    addSelection(selectionArgs, getSelectionMonthCompare(optionDate.mData));
                }
                if (!optionDate.dateEnd.IsEmpty()) {
                    addSelection(selectionArgs, getSelectionMonthCompare(optionDate.dateEnd));
                }
                return toArray(selectionArgs);

            case 1:
                return new String[]{
                        Misc.GetArg(optionDate.mData.Year), Misc.GetArg(optionDate.mData.Month)
                };

            case 2:
                return getArgumentsMonthsBetween (-2, optionDate.mData );

            case 3:
                return getArgumentsMonthsBetween (-5, optionDate.mData );

            case 4:
                return new String[]{
                        Misc.GetArg(optionDate.mData.Year)
                };

            case 5:
                int year = optionDate.mData.ServiceYear();
                return new String[]{
                        Misc.GetArg(year), Misc.GetArg(year+ 1)
                };

            case 8:
                return getArgumentsMonthsBetween (-1, optionDate.mData );

            case 9:
                year = optionDate.mData.ServiceYear();
                return new String[]{
                        Misc.GetArg(year - 1), Misc.GetArg(year+1),
                        Misc.GetArg(year)
                };

            case 10:
            case 11:
                return getSelectionMonthCompare(optionDate.mData);

        }

        return null;
    }

    /**
     * Reads prefConfSortAsNumber, default false, which switches the zero padding in
     * GetNumberStringColumn and GetNumberStringArgument.
     */
    protected boolean sortAsNumber(){
        return sortAsNumber(mContext);
    }

    public static boolean sortAsNumber(Context context){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("prefConfSortAsNumber", false);
    }

    /**
     * Orders by Year, Month and Day with the given suffix and direction, e.g. table T, no suffix,
     * descending: "T.Year DESC,T.Month DESC,T.Day DESC".
     */
    public static String xGetOrderDate(String table, String suffix, boolean ordemAsc){

        OrderBuilder orderBuilder = new OrderBuilder(table, ordemAsc);
        orderBuilder.appendDate(suffix);
        return orderBuilder.toString();

    }

    /**
     * Deletes any stored row before inserting, so the security table keeps at most one pair
     * written here; values are stored as given. If the insert fails the table is left empty.
     */
    public void savePassword(String password, String saltString) {
        clearPassword();
        ContentValues initialValues;
        initialValues = new ContentValues();
        initialValues.put(KEY_Password, password);
        initialValues.put(KEY_Salt, saltString);
        InsertRecord(DATABASE_TABLE_SECURITY, initialValues);
    }
    public void clearPassword() {
        DeleteAllRecords(DATABASE_TABLE_SECURITY);
    }
    /**
     * Cursor on the stored row, if any, moved to first; the caller closes it.
     */
    public Cursor fetchPassword() throws SQLException {

        return fetchRecord(DATABASE_TABLE_SECURITY, new String[]{KEY_Password, KEY_Salt}, "", new String[]{} , "", "");
    }
    /**
     * Same one-row scheme as savePassword, for the datareset table.
     */
    public void saveDataReset(String password, String saltString) {
        clearDataReset();
        ContentValues initialValues;
        initialValues = new ContentValues();
        initialValues.put(KEY_Password, password);
        initialValues.put(KEY_Salt, saltString);
        InsertRecord(DATABASE_TABLE_DATARESET, initialValues);
    }
    public void clearDataReset() {
        DeleteAllRecords(DATABASE_TABLE_DATARESET);
    }
    public Cursor fetchDataReset() throws SQLException {

        return fetchRecord(DATABASE_TABLE_DATARESET, new String[]{KEY_Password, KEY_Salt}, "", new String[]{} , "", "");
    }

    /**
     * Empties every table sqlite_master lists with type 'table', the security and datareset tables
     * included, while keeping the tables. The lookup uses the single-key fetchRecord form,
     * "type=?" bound to "table", and each DeleteAllRecords that removes rows notifies the backup
     * logic.
     */
    public void DataReset() {

        Cursor mCursor = null;
        try {
            mCursor = fetchRecord("sqlite_master", new String[]{"name"}, "type", "table", "", "");
            if (mCursor != null && mCursor.isFirst()) {
                do {
                    DeleteAllRecords(mCursor.getString(0));
                } while (mCursor.moveToNext());
            }

        } finally {
            if (mCursor != null) mCursor.close();
        }

    }

    /**
     * Used by the auto-backup runnable; the destination comes from LocalBDPreference.GetBackupUri.
     */
    private static boolean BackupFile(Context mContext, boolean autoBackup, boolean showMessageBackupSaved) {
        return BackupFile(mContext, autoBackup, showMessageBackupSaved, LocalBDPreference.GetBackupUri(mContext));
    }
    /**
     * For a File destination the write-storage permission is checked first and false is returned
     * when Misc.xCheckPermissionWriteStorage returns false; URI destinations skip that check.
     */
    public static boolean BackupFile(Activity activity, int requestCode, boolean autoBackup, boolean showMessageBackupSaved) {

        LocalBDPreference.BackupResult backupUri = LocalBDPreference.GetBackupUri(activity);
        if (backupUri.backupFile != null) { // Only if a backup file is used

            if (!Misc.xCheckPermissionWriteStorage(activity, requestCode)) return false;

        }
        return BackupFile(activity, autoBackup, showMessageBackupSaved, backupUri);

    }
    /**
     * Wraps a plain File into a BackupResult.
     */
    public static boolean BackupFile(Context mContext, boolean autoBackup, boolean showMessageBackupSaved, File backupFile) {

        LocalBDPreference.BackupResult backupResult = new LocalBDPreference.BackupResult();
        backupResult.backupFile = backupFile;
        return BackupFile(mContext, autoBackup, showMessageBackupSaved, backupResult);
    }
    /**
     * Copies the database file to the destination; nothing is copied when MyApplication reports
     * the database empty, and that message shows only for manual backups. A File copy that fails
     * during an auto backup without write permission tells the user, and if ShowMessageShort
     * returns true the local auto-backup preference is switched off. A URI copy of a MediaStore
     * item on API 30 or later also updates its modified time. With no destination a can't-write
     * message shows. True only after a successful copy.
     */
    public static boolean BackupFile(Context mContext, boolean autoBackup, boolean showMessageBackupSaved, LocalBDPreference.BackupResult backupResult) {

        try {
            if (!IsEmpty(mContext)) {
                try {
                    File dataBaseFile = GetDataBaseFile (mContext);
                    if ( backupResult.backupFile != null) {

                        if (! IOFiles.CopyFile (dataBaseFile, backupResult.backupFile, mContext, !autoBackup)) {
                            if (autoBackup && !Misc.hasPermissionWriteStorage(mContext)) {
                                if (Message.ShowMessageShort(mContext, sStrings.getStringLineBreak(mContext, R.string.com_PrefDBLocalBackupAutoDisabled, R.string.com_PermissionDenied_2))) {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("prefDBLocalBackupAuto", false);
                                    editor.apply();
                                }
                            }

                            return false;
                        }

                    } else if (backupResult.backupUri != null) {

                        if (!IOFiles.CopyFile(dataBaseFile, backupResult.backupUri, mContext, !autoBackup)) {
                            return false;
                        }
                        if (backupResult.fromMediaStore && Build.VERSION.SDK_INT >= 30) {

                            ContentValues mediaContentValues = new ContentValues();
                            // DATE_MODIFIED is in seconds, hence the division of the millisecond
                            // clock by 1000.
                            mediaContentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                            mediaContentValues.put(MediaStore.MediaColumns.IS_FAVORITE, 0);
                            mContext.getContentResolver().update(backupResult.backupUri,
                                    mediaContentValues, null);
                        }

                    } else {
                        Message.ShowMessageLong(mContext, sStrings.getStringLineBreak(mContext.getString(R.string.com_CantWrite_2), backupResult.getPath()));
                        return false;
                    }

                    if (showMessageBackupSaved) {
                        Message.ShowMessageLong(mContext, sStrings.getStringLineBreak(mContext.getString(R.string.com_BackupSaved_2), backupResult.getPath()));
                    }

                    return true;

                } catch (Exception exception) {
                    Message.ShowError(exception, mContext);
                }

            } else {
                if (!autoBackup) {
                    Message.ShowMessageShort(mContext, R.string.com_PrefDBBackupSummaryEmpty_2);
                }
            }

        } catch (Exception exception) {
            Message.ShowError(exception, mContext);
        }
        return false;

    }

    /**
     * True when SELECT Count(*) returns 0; the table name is spliced into the SQL.
     */
    public boolean IsEmpty(String table) {

        return getQueryInt("SELECT Count(*) FROM " + table, (String[])null) == 0 ;

    }
    /**
     * Delegates to MyApplication; the application context must be a MyApplication or the cast
     * throws.
     */
    public static boolean IsEmpty(Context mContext) {
        return ((MyApplication)mContext.getApplicationContext()).IsEmpty (mContext);
    }
    /**
     * Path of the database file in the app's database directory, named by getDatabaseName.
     */
    public static File GetDataBaseFile(Context context) {
        return context.getDatabasePath(getDatabaseName(context));
    }
    /**
     * Uses the database_name string resource, or "datas" when that is empty.
     */
    private static String getDatabaseName(Context context) {
        String nome = context.getString (R.string.database_name);
        return sStrings.isEmpty(nome) ? DATABASE_NAME : nome;
    }


    /**
     * Passed through to MyApplication.onRestoreDataBase after the database file has been replaced.
     */
    public interface RestoreCallbacks {

        void onBackupRestored();
        void onThumbnailsUpdated();

    }

    /**
     * Order matters: the application's list-view adapter is closed before the file is overwritten,
     * then the copy runs, then the app is told. A missing backup file shows a not-found message
     * and returns false; a failed copy returns false without a message here.
     */
    public static boolean RestoreBDFile(Activity mContext, RestoreCallbacks callbacks, File backup) {

        try {
            if (backup.exists()) {
                onAplicationCloseDbAdapterListView (mContext);
                if (IOFiles.CopyFile(backup, GetDataBaseFile(mContext), mContext, true)) {

                    onAplicationRestore(mContext, callbacks);
                    return true;
                }

            } else {
                Message.ShowMessageLong(mContext, sStrings.getStringLineBreak(mContext.getString(R.string.com_BackupNotFound_2), backup.getAbsolutePath()));
            }

        } catch (Exception exception) {
            Message.ShowError(exception, mContext);
        }
        return false;
    }

    /**
     * Opens the URI through the content resolver and closes the stream in every path; a null URI
     * returns false.
     */
    public static boolean RestoreBDFile(Activity activity, RestoreCallbacks callbacks, Uri backup) {

        if (backup != null) {
            InputStream inputStream = null;
            try {
                inputStream = activity.getContentResolver().openInputStream(backup);
                return RestoreBDFile(activity, callbacks, inputStream);

            } catch (Exception exception) {
                Message.ShowError(exception, activity);
            } finally {
                IOFiles.closeQuietly(inputStream);
            }
        }
        return false;
    }
    /**
     * Same close, copy and notify order as the File form, reading from a stream the caller opened
     * and closes.
     */
    private static boolean RestoreBDFile(Activity activity, RestoreCallbacks callbacks, InputStream inputStream) {

        try {

            onAplicationCloseDbAdapterListView(activity);
            if (IOFiles.CopyFile(inputStream, GetDataBaseFile(activity), activity, true)) {

                onAplicationRestore (activity, callbacks);
                return true;
            }

        } catch (Exception exception) {
            Message.ShowError(exception, activity);
        }
        return false;
    }

    /**
     * Same sequence with the backup held in memory.
     */
    public static boolean RestoreBDFile(Activity mContext, RestoreCallbacks callbacks, ByteArrayOutputStream backup) {

        try {

            onAplicationCloseDbAdapterListView(mContext);
            if (IOFiles.CopyFile(backup, GetDataBaseFile(mContext), mContext, true)) {

                onAplicationRestore (mContext, callbacks);
                return true;
            }

        } catch (Exception exception) {
            Message.ShowError(exception, mContext);
        }
        return false;
    }

    private static  void onAplicationCloseDbAdapterListView(Activity activity) {
        ((MyApplication)activity.getApplicationContext()).closeDbAdapterListView();
    }

    /**
     * Shows the restored message, then hands control to MyApplication.onRestoreDataBase with the
     * callbacks.
     */
    private static  void onAplicationRestore(Activity activity, RestoreCallbacks callbacks) {
        Message.ShowMessageLong(activity, R.string.com_BackupRestored_2);
        ((MyApplication)activity.getApplicationContext()).onRestoreDataBase(activity, callbacks);

    }



    /**
     * Adds a dynamic shortcut while dynamic plus manifest shortcuts are below the per-activity
     * maximum; at the limit it calls onUpdateShortcuts instead of adding. A null shortcut is
     * ignored and errors are shown.
     */
    protected void addShortcut(ShortcutInfo shortcut) {
        if (shortcut != null) {
            try {
                ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                int shortcutsUsed = shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size();
                if (shortcutsUsed < shortcutManager.getMaxShortcutCountPerActivity()) {
                    shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
                } else {
                    onUpdateShortcuts();
                }
            } catch (Exception ex) {
                Message.ShowError (ex, mContext);
            }
        }
    }
    /**
     * Updates the existing shortcut with the same id; errors are shown.
     */
    protected void updateShortcut(ShortcutInfo shortcut) {
        if (shortcut != null) {
            try {
                ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                shortcutManager.updateShortcuts(Arrays.asList(shortcut));
            } catch (Exception ex) {
                Message.ShowError (ex, mContext);
            }
        }
    }
    /**
     * Shortcut ids are the record id as text. After removal, if the count still equals the
     * maximum, onUpdateShortcuts runs. Skipped below API 25, where ShortcutManager does not exist.
     */
    protected void removeShortcut(long id) {
        try {
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(id)));
                int shortcutsUsed = shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size();
                if (shortcutsUsed == shortcutManager.getMaxShortcutCountPerActivity()) {
                    onUpdateShortcuts();
                }
            }
        } catch (Exception ex) {
            Message.ShowError (ex, mContext);
        }
    }

    /**
     * ids is a comma-separated list such as "3,7", split into ["3", "7"]; onUpdateShortcuts runs
     * whenever the count after removal is at or below the maximum.
     */
    protected void removeShortcut(String ids) {
        try {
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                shortcutManager.removeDynamicShortcuts(Arrays.asList(ids.split(",")));
                int shortcutsUsed = shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size();
                if (shortcutsUsed <= shortcutManager.getMaxShortcutCountPerActivity()) {
                    onUpdateShortcuts();
                }
            }
        } catch (Exception ex) {
            Message.ShowError (ex, mContext);
        }
    }

    public static void reportShortcutUsed(Context context, long id) {
        reportShortcutUsed(context, String.valueOf(id));
    }
    /**
     * Reports use of a shortcut id on API 25 or later; errors are shown.
     */
    public static void reportShortcutUsed(Context context, String id) {
        try {
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.reportShortcutUsed(id);
            }
        } catch (Exception ex) {
            Message.ShowError (ex, context);
        }
    }

    /**
     * Gets an adapter from MyApplication, runs the subclass's onUpdateThumbnails and disposes the
     * adapter in every path; only SQLException is caught here.
     */
    public static void updateThumbnails(Context mContext) {

        DbAdapterBase mDbAdapterBase = null;
        try {
            mDbAdapterBase = ((MyApplication)mContext.getApplicationContext()).getDbAdapter(mContext, false);
            mDbAdapterBase.onUpdateThumbnails();
        } catch (SQLException exception) {
            Message.ShowError (exception, mContext);
        } finally {
            if (mDbAdapterBase != null) mDbAdapterBase.dispose();
        }
    }
    /**
     * Needs READ_CONTACTS, otherwise returns false without touching the table. It first fills
     * missing contact URIs, then stores for each linked row the photo URI
     * ButtonContact.getPhotoUri finds, or NULL. True when at least one row was processed; an error
     * is shown, ends the loop and leaves earlier rows updated. Writes use the static UpdateRecord
     * and never call backupManagerDataChanged.
     */
    protected boolean updateThumbnailsUri(Context mContext, SQLiteDatabase db, String table) {
        if (Misc.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            updateContactsUri(mContext, db, table);

            boolean hasActivity = false;
            Cursor mCursor = null;
            try {

                SqlBuilder sql  = new SqlBuilder(table);
                sql.append(KEY_ROWID);
                sql.append(KEY_contactUri);

                mCursor = db.query(table, sql.toArray1(), " Not " + KEY_contactUri + " Is null ", null, null, null, null);
                if (mCursor != null && mCursor.moveToFirst()) {
                    int indexRowId = mCursor.getColumnIndex(KEY_ROWID);
                    int indexcontactUri = mCursor.getColumnIndex(KEY_contactUri);
                    do {
                        ContentValues values = new ContentValues();

                        Uri contactUri = Misc.getUri(mCursor.getString(indexcontactUri));
                        Uri thumbnailUri = ButtonContact.getPhotoUri(mContext, contactUri);

                        if (thumbnailUri == null) {
                            values.put(KEY_thumbnailUri, (String) null);
                        } else {
                            values.put(KEY_thumbnailUri, thumbnailUri.toString());
                        }
                        UpdateRecord(db, table, values, mCursor.getLong(indexRowId));
                    } while (mCursor.moveToNext());
                    hasActivity = true;
                }
            } catch (Exception exception) {
                Message.ShowError(exception, mContext);
            } finally {
                if (mCursor != null) mCursor.close();
            }

            return hasActivity;
        }
        return false;
    }

    protected boolean updateContactsUri(Context mContext, SQLiteDatabase db, String table) {
        
        Cursor mCursor = null;
        try {

            boolean hasEmail = false;
            boolean hasPhoneMobile = false;
            
            // Procura se as colunas de email e telemovel existem
            mCursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    
                    do {
                        String columnName = mCursor.getString(1);
                        if (KEY_Email.equals(columnName)) {
                            hasEmail = true;
                        } else if (KEY_PhoneMobile.equals(columnName)) {
                            hasPhoneMobile = true;
                        }
                    } while (mCursor.moveToNext());
                } 
                // The first cursor is closed and cleared before the variable is reused, so the
                // finally block closes only the cursor still open.
                mCursor.close();
                mCursor = null;
            }
            
            if (hasEmail || hasPhoneMobile)
            {
                // Precorre os campos que precisam actualizar o id do contato
                StringBuilder where = new StringBuilder()
                        .append(KEY_contactUri).append(" Is null ");
                SqlBuilder sql  = new SqlBuilder(table);
                sql.append(KEY_ROWID);
                if (hasEmail)
                    sql.append(KEY_Email);
                if (hasPhoneMobile)
                    sql.append(KEY_PhoneMobile);

                mCursor = db.query(table, sql.toArray1(), where.toString(), null, null, null, null);
                if (mCursor != null && mCursor.moveToFirst()) {
                    int indexRowId = mCursor.getColumnIndex(KEY_ROWID);
                    int indexEmail = hasEmail ? mCursor.getColumnIndex(KEY_Email) : -1;
                    int indexPhoneMobile = hasPhoneMobile ? mCursor.getColumnIndex(KEY_PhoneMobile) : -1;
                    do {
                        // A missing column is passed as null, so the lookup uses whichever of
                        // email and mobile phone the table has.
                        String contaUri = ImportPreferenceBase.getContactUri(
                                mContext,
                                indexEmail != -1 ? mCursor.getString(indexEmail) : null,
                                indexPhoneMobile != -1 ? mCursor.getString(indexPhoneMobile) : null);

                        ContentValues values = new ContentValues();
                        if (contaUri == null) {
                            values.putNull(KEY_contactUri);
                        } else {
                            values.put(KEY_contactUri, contaUri);
                        }
                        UpdateRecord(db, table, values, mCursor.getLong(indexRowId));
                    } while (mCursor.moveToNext());
                    return true;
                }

            }
        } catch (Exception exception) {
            Message.ShowError(exception, mContext);
        } finally {
            if (mCursor != null) mCursor.close();
        }
        
        return false;
    }
    /**
     * True only when READ_CONTACTS is not granted and at least one row has a contact URI, meaning
     * linked photos cannot be read now; errors are shown and give false.
     */
    protected boolean shouldUpdateThumbnailsUri(Context mContext, SQLiteDatabase db, String table) {

        if (!Misc.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            Cursor mCursor = null;
            try {
                mCursor = db.query(table, new String[]{KEY_ROWID}, " Not " + KEY_contactUri + " Is null ",
                        null, null, null, null, "1");
                if (mCursor != null && mCursor.moveToFirst()) {
                    return true;
                }
            } catch (Exception exception) {
                Message.ShowError(exception, mContext);
            } finally {
                if (mCursor != null) mCursor.close();
            }
        }
        return false;
    }
    

    /**
     * Subclass hooks: updateThumbnails calls onUpdateThumbnails, and addShortcut and both
     * removeShortcut forms call onUpdateShortcuts when the shortcut count is at its limit.
     */
    public abstract boolean onUpdateThumbnails();
    public abstract boolean onShouldUpdateThumbnails();
    public abstract void onUpdateShortcuts();

    public abstract boolean IsEmpty() ;
    public abstract void onScheduleEvents(boolean ordemTarefasAsc);
    /**
     * Splits one full-name string on single spaces into first, middle and last parts following the
     * name-order preference; middleName is filled only when oneName is true.
     */
    public static class Names {
        public String firstName;
        public String middleName;
        public String lastName;

        public Names(Context mContext, String fullName) {
            this (mContext, fullName, false);
        }

        /**
         * A blank or null name still yields one empty part, because splitting "" returns [""], so
         * that part becomes "" rather than null; consecutive spaces produce empty parts that count
         * too, e.g. "A  B" has three parts.
         */
        public Names(Context mContext, String fullName, boolean oneName) {
            if (fullName == null) fullName = "";


            String SEPARADOR = " ";
            String[] names = fullName.trim().split(SEPARADOR);



            // Last name first. One part is the last name; two parts are last then first. With more
            // parts and oneName false, the first names.length / 2 parts form the last name and the
            // rest the first name: "A B C D" gives last "A B", first "C D". With oneName the first
            // part is the last name, the final part the first name, the ones between the middle
            // name: last "A", middle "B C", first "D".
            if (useLastNameFirst(mContext)) {
                switch (names.length) {
                    case 0:
                    case 1:
                        firstName = null;
                        lastName = names[0];
                        break;

                    case 2:
                        firstName = names[1];
                        lastName = names[0];
                        break;

                    default:
                        int ultimoFirstName;
                        if (oneName) { // Coloca apenas um nome na lista
                            ultimoFirstName = 1;
                        } else {
                            ultimoFirstName = names.length / 2; // indice ultimo do primeiro apelido
                        }

                        StringBuilder lastNameBuilder = new StringBuilder();
                        for (int i = 0; i <= ultimoFirstName - 1; i++){
                            lastNameBuilder.append(names[i]).append(SEPARADOR);
                        }
                        lastName = lastNameBuilder.toString().trim();

                        if (oneName) {
                            StringBuilder middleNameBuilder = new StringBuilder();
                            for (int i = 1; i <= names.length - 2; i++){
                                middleNameBuilder.append(names[i]).append(SEPARADOR);
                            }
                            middleName = middleNameBuilder.toString().trim();

                            ultimoFirstName = names.length - 1;
                        }

                        StringBuilder firstNameBuilder = new StringBuilder();
                        for (int i = ultimoFirstName; i <= names.length - 1; i++){
                            firstNameBuilder.append(names[i]).append(SEPARADOR);
                        }
                        firstName= firstNameBuilder.toString().trim();
                }

            } else {
                // Mirror image for first name first: "A B C D" gives first "A B" and last "C D",
                // and with oneName first "A", middle "B C", last "D"; five parts split two and
                // three.
                switch (names.length) {
                    case 0:
                    case 1:
                        firstName = names[0];
                        lastName = null;
                        break;

                    case 2:
                        firstName = names[0];
                        lastName = names[1];
                        break;

                    default:
                        int ultimoFirstName;
                        if (oneName) {
                            ultimoFirstName = 1;
                        } else {

                            ultimoFirstName = names.length / 2;
                        }

                        StringBuilder firstNameBuilder = new StringBuilder();
                        for (int i = 0; i <= ultimoFirstName - 1; i++){
                            firstNameBuilder.append(names[i]).append(SEPARADOR);
                        }
                        firstName = firstNameBuilder.toString().trim();

                        if (oneName) {
                            StringBuilder middleNameBuilder = new StringBuilder();
                            for (int i = 1; i <= names.length - 2; i++){
                                middleNameBuilder.append(names[i]).append(SEPARADOR);
                            }
                            middleName = middleNameBuilder.toString().trim();

                            ultimoFirstName = names.length - 1;
                        }

                        StringBuilder lastNameBuilder = new StringBuilder();
                        for (int i = ultimoFirstName; i <= names.length - 1; i++){
                            lastNameBuilder.append(names[i]).append(SEPARADOR);
                        }
                        lastName = lastNameBuilder.toString().trim();
                }
            }
        }

    }
    /**
     * Collects ORDER BY items for one default table and direction; each item renders its own text
     * and toString joins them with commas. The direction is captured when an item is added, so the
     * overloads taking OrderASC can mix directions.
     */
    public static class OrderBuilder{

        private String mTableName;
        private boolean sortASC;
        private List<OrderBuilderItem> items;
        private String Order;

        public OrderBuilder(String table, boolean OrderASC){

            mTableName = table;
            sortASC = OrderASC;
            // Order is "" for ascending and " DESC" for descending, appended after each column.
            Order = GetOrder(OrderASC);
            items = new ArrayList<>();
        }

        public boolean getSortASC() {
            return sortASC;
        }

        public void appendLastName(boolean include3Names) {
            items.add (new OrderBuilderItemName(mTableName, false, include3Names, Order));
        }

        public void appendFirstName(boolean include3Names) {
            items.add (new OrderBuilderItemName(mTableName, true, include3Names, Order));
        }

        /**
         * Name order follows the preference: last name first unless useLastNameFirst is off.
         */
        public void appendDefaultName(Context mContext, boolean include3Names) {
            appendDefaultName(mContext, mTableName, include3Names);
        }

        public void appendDefaultName(Context mContext, String nomeTabela, boolean include3Names) {
            items.add (new OrderBuilderItemName(nomeTabela, !useLastNameFirst(mContext), include3Names, Order));
        }

        public void appendDate(){

            appendDate("");
        }

        public void appendDate(String linkNameDate) {
            appendDate(mTableName, linkNameDate);
        }
        public void appendDate(String linkNameDate, boolean OrderASC) {
            appendDate(mTableName, linkNameDate, OrderASC);
        }
        /**
         * Date item with its own direction instead of the builder's.
         */
        public void appendDateSort(String linkNameDate, boolean OrderASC) {
            items.add (new OrderBuilderItemDate(mTableName, linkNameDate, GetOrder(OrderASC)));
        }
        /**
         * With NULL set, an Ifnull(Year, 9999) item comes first, so in ascending order rows
         * without a year follow those whose year is below 9999; then the normal Year, Month and
         * Day items.
         */
        public void appendDate(String table, String suffix, boolean NULL){

            if (NULL){
                StringBuilder column = new StringBuilder().append("Ifnull(");
                if (!sStrings.isEmpty(table)) column.append(table).append(".");

                appendSql (
                        column.append(KEY_Year).append(suffix).append(", 9999)")
                        .toString());
            }
            appendDate(table, suffix);
        }


        public void appendDate(String table, String linkNameDate){

            items.add (new OrderBuilderItemDate(table, linkNameDate, Order));
        }


        /**
         * Date items followed by the Hour column of the same table.
         */
        public void appendDateTime(String nomeTabela) {

            appendDateTime(nomeTabela, "");
        }
        public void appendDateTime(String nomeTabela, String linkNameDate) {

            appendDate(nomeTabela, linkNameDate);
            append(nomeTabela, KEY_Hour);
        }

        /**
         * Sorts by column, or by ColumnToReplace where column is NULL; both are raw SQL.
         */
        public void appendIfNull(String column, String ColumnToReplace) {

            appendSql("IfNull(" + column + ", " + ColumnToReplace + ")");
        }
        public void appendSql(String sql) {

            items.add (new OrderBuilderItemSql(sql, Order));
        }

        /**
         * Sorts Number zero-padded when the sortAsNumber preference is on, as built by
         * GetNumberStringColumn.
         */
        public void appendNumberString(Context context) {
            appendNumberString(context, mTableName);
        }

        public void appendNumberString(Context context, String table) {
            appendSql(GetNumberStringColumn (context, table));
        }


        /**
         * Text items use the LOCALIZED collation Android registers in its SQLite databases, so
         * sorting follows the device locale.
         */
        public void appendText(String column) {
            appendText(mTableName, column);
        }

        public void appendText(String column, boolean OrderASC) {

            appendText(mTableName, column, OrderASC);
        }

        public void appendText(String table, String column) {

            items.add (new OrderBuilderItem(table, column, Order, true));
        }

        public void appendText(String table, String column, boolean OrderASC) {

            items.add (new OrderBuilderItem(table, column, GetOrder(OrderASC), true));
        }

        public void append(String column) {

            append(mTableName, column);
        }

        public void append(String table, String column) {

            items.add (new OrderBuilderItem(table, column, Order));
        }
        public void append(String table, String column, boolean OrderASC) {

            items.add (new OrderBuilderItem(table, column, GetOrder(OrderASC)));
        }
        public void append(String column, boolean OrderASC) {

            items.add (new OrderBuilderItem(mTableName, column, GetOrder(OrderASC)));
        }

        /**
         * Joins items with "," and drops the leading comma; an empty builder gives "", which
         * SQLiteDatabase.query treats as no ORDER BY.
         */
        @Override
        public String toString() {

            StringBuilder result = new StringBuilder();
            for (OrderBuilderItem item: items) {

                result.append(",");
                result.append(item.toString());
            }

            if (result.length() == 0) return "";
            else
                return  result.substring(1);
        }
        /**
         * Renders only the item at position; an out-of-range position throws
         * IndexOutOfBoundsException.
         */
        public String toString(int position) {
            return items.get (position).toString();
        }

        private  static String GetOrder(boolean OrderASC) {
            String Order;
            if (OrderASC) {
                Order = "";
            } else {
                Order = " DESC";
            }
            return Order;
        }

        /**
         * Renders Year, Month and Day of one table with the suffix and direction, e.g. "T.Year
         * DESC,T.Month DESC,T.Day DESC".
         */
        private class OrderBuilderItemDate extends OrderBuilderItem {

            private String linkName;
            public OrderBuilderItemDate(String table, String linkName, String Order) {
                super(table, null, Order);
                if (linkName == null) {
                    this.linkName = "";
                } else {
                    this.linkName = linkName;
                }

            }
            @Override
            public String toString() {
                StringBuilder orderDateBuilder = new StringBuilder();
                orderDateBuilder.append (tableNameDot).append (KEY_Year).append (linkName).append (Order)
                        .append (",").append (tableNameDot).append (KEY_Month).append (linkName).append (Order)
                        .append (",").append (tableNameDot).append (KEY_Day).append (linkName).append (Order);

                return orderDateBuilder.toString();
            }
        }

        /**
         * Renders name columns with the LOCALIZED collation: First, [Middle,] Last when firstName
         * is set, otherwise Last, [Middle,] First.
         */
        private class OrderBuilderItemName extends OrderBuilderItem {

            private boolean firstName;
            private boolean middleName;

            public OrderBuilderItemName(String table, boolean firstName, boolean middleName, String Order) {
                super(table, null, Order);
                this.firstName = firstName;
                this.middleName = middleName;
            }
            @Override
            public String toString() {
                StringBuilder result = new StringBuilder();

                if (firstName) {
                    result.append(tableNameDot).append(KEY_FirstName).append(" COLLATE LOCALIZED ").append(Order).append(",");
                    if (middleName) {
                        result.append(tableNameDot).append(KEY_MiddleName).append(" COLLATE LOCALIZED ").append(Order).append(",");
                    }
                    result.append(tableNameDot).append(KEY_LastName).append(" COLLATE LOCALIZED ").append(Order);
                } else {
                    result.append(tableNameDot).append(KEY_LastName).append(" COLLATE LOCALIZED ").append(Order).append(",");
                    if (middleName) {
                        result.append(tableNameDot).append(KEY_MiddleName).append(" COLLATE LOCALIZED ").append(Order).append(",");
                    }
                    result.append(tableNameDot).append(KEY_FirstName).append(" COLLATE LOCALIZED ").append(Order);
                }

                return result.toString();
            }
        }
        /**
         * Raw SQL expression followed by the direction.
         */
        private class OrderBuilderItemSql extends OrderBuilderItem {

            private String sql;
            public OrderBuilderItemSql(String sql, String Order) {
                super(null, null, Order);
                this.sql = sql;
            }
            @Override
            public String toString() {
                return sql.concat (Order);
            }
        }

        /**
         * Base item "table.column" with optional LOCALIZED collation and the direction; an empty
         * or null table drops the prefix.
         */
        private class OrderBuilderItem {

            private String tableName;
            protected String tableNameDot;
            private String columnName;
            protected String Order;
            private boolean localized = false;


            public OrderBuilderItem(String table, String column, String Order) {

                tableName = table;
                if (sStrings.isEmpty(table))
                    tableNameDot = "";
                 else
                    tableNameDot = table.concat (".");
                columnName = column;
                this.Order = Order;
            }

            public OrderBuilderItem(String table, String column, String Order, boolean localized) {
                this (table, column, Order);
                this.localized = localized;
            }

            @Override
            public String toString() {

                StringBuilder result = new StringBuilder();
                result.append(tableNameDot);
                result.append(columnName);

                if (localized) {
                    result.append(" COLLATE LOCALIZED ");
                }
                result.append(Order);
                return result.toString();

            }
        }


    }
    /**
     * Builds select-column lists of "table.expression AS alias" items, either as one string for
     * raw SQL or as an array for SQLiteDatabase.query; aggregate and IfNull items carry their
     * table inside the expression.
     */
    public static class SqlBuilder{

        private String mTableName;
        private List<SqlBuilderItem> items;

        public SqlBuilder(){
            this(null);
        }
        public SqlBuilder(String table){

            mTableName = table;
            items = new ArrayList<>();
        }

        /**
         * The alias equals the column name, so cursors find it with getColumnIndex by the plain
         * name.
         */
        public void append(String column) {
            append(column, column);
        }

        public void append(String column, String alias) {

            append(mTableName, column, alias);
        }
        /**
         * Selects a constant number under an alias, e.g. appendValue(2, "idGroup") gives "2 AS
         * idGroup".
         */
        public void appendValue(int value, String alias) {

            append(null, String.valueOf(value), alias);
        }
        public void append(String table, String column, String alias) {

            items.add (new SqlBuilderItem(table, column, alias));
        }

        public void appendSum(String column) {
            appendSum(column, column);
        }

        public void appendSum(String column, String alias) {

            appendSum(mTableName, column, alias);
        }

        public void appendSum(String table, String column, String alias) {
            items.add (new SqlBuilderItem(null, "Sum(".concat (GetColumn(table, column)).concat (")"), alias));
        }


        public void appendCount(String column) {
            appendCount(column, column);
        }

        public void appendCount(String column, String alias) {

            appendCount(mTableName, column, alias);
        }

        /**
         * Counts distinct values, e.g. "Count(Distinct T.Name) AS Name".
         */
        public void appendCount(String table, String column, String alias) {
            items.add (new SqlBuilderItem(null, "Count(Distinct ".concat (GetColumn(table,
                    column)).concat (")"), alias));
        }

        public void appendMax(String column) {
            appendMax(column, column);
        }

        public void appendMax(String column, String alias) {

            appendMax(mTableName, column, alias);
        }

        public void appendMax(String table, String column, String alias) {
            items.add (new SqlBuilderItem(null, "Max(".concat (GetColumn(table, column)).concat (")"), alias));
        }


        /**
         * IfNull with the replacement taken as raw SQL and the column itself as alias.
         */
        public void appendIfNullValue(String column, String ColumnToReplace) {
            appendIfNull(mTableName, column, ColumnToReplace,
                    column);
        }

        public void appendIfNull(String column, String ColumnToReplace, String alias) {
            appendIfNull(mTableName, column, mTableName, ColumnToReplace, alias);
        }

        /**
         * IfNull where both columns may carry a table prefix, built with GetColumn.
         */
        public void appendIfNull(String table, String column, String tableToReplace, String ColumnToReplace, String alias) {
            items.add (new SqlBuilderItem(null,
                    "IfNull(".concat (GetColumn(table, column))
                            .concat (",").concat (GetColumn(tableToReplace, ColumnToReplace)).concat (")"), alias));
        }
        public void appendIfNull(String table, String column, String ColumnToReplace, String alias) {
            items.add (new SqlBuilderItem(null,
                    "IfNull(".concat (GetColumn(table, column)).concat (",").concat (ColumnToReplace).concat (")"), alias));
        }

        public void appendTime() {
            appendTime("");
        }

        public void appendTime(String colunaSuffix) {
            appendTime(mTableName, colunaSuffix);
        }

        public void appendTime(String colunaSuffix, boolean addIsNullYearEnd) {
            appendTime(mTableName, colunaSuffix, addIsNullYearEnd);
        }

        /**
         * With addIsNullYearEnd, first adds ifnull(table.Year<suffix>, 9999) under the alias
         * Year<suffix>_End, then the three date columns.
         */
        public void appendTime(String table, String colunaSuffix, boolean addIsNullYearEnd) {

            if (addIsNullYearEnd) {
                appendSql("ifnull(" + table + "." + KEY_Year.concat(colunaSuffix) + ", 9999)", KEY_Year.concat(colunaSuffix).concat("_").concat(KEY_End));
            }
            appendTime(table, colunaSuffix);
        }
        public void appendTime(String table, String colunaSuffix) {
            append(table, KEY_Year.concat(colunaSuffix), KEY_Year.concat(colunaSuffix));
            append(table, KEY_Month.concat(colunaSuffix), KEY_Month.concat(colunaSuffix));
            append(table, KEY_Day.concat(colunaSuffix), KEY_Day.concat(colunaSuffix));
        }

        /**
         * Selects NULL under the three date aliases, for queries that must expose those names
         * without having the columns.
         */
        public void appendTimeNull(String colunaSuffix) {
            appendNull(KEY_Year.concat(colunaSuffix));
            appendNull(KEY_Month.concat(colunaSuffix));
            appendNull(KEY_Day.concat(colunaSuffix));
        }

        /**
         * Street, City and the four bounding-box coordinates of the default table.
         */
        public void appendPlace() {

            append(KEY_Street);
            append(KEY_City);
            append (KEY_NE_Latitude);
            append (KEY_NE_Longitude);
            append (KEY_SW_Latitude);
            append (KEY_SW_Longitude);

        }

        public void appendSql(String sql, String alias) {

            items.add (new SqlBuilderItem(null, sql, alias));
        }


        public void appendSql(StringBuilder sql, String alias) {

            appendSql (sql.toString(), alias);
        }

        public void appendNull(String alias) {

            items.add (new SqlBuilderItem(null, "null", alias));
        }

        /**
         * Joins items with ", " and cuts the first character, leaving one leading space, e.g. "
         * T._id AS _id, T.Name AS Name". It needs at least one item: on an empty builder
         * substring(1) throws StringIndexOutOfBoundsException.
         */
        @Override
        public String toString() {

            StringBuilder result = new StringBuilder();
            for (SqlBuilderItem item: items) {

                result.append(", ");
                result.append(item.toString());
            }


            return result.substring(1);
        }
        /**
         * One array entry per item, as SQLiteDatabase.query expects for its columns.
         */
        public String[] toArray1() {
            List<String> list = new ArrayList<>();
            for (SqlBuilderItem item: items) {
                list.add(item.toString());
            }
            return toArray(list);
        }

        public class SqlBuilderItem {

            private String TableName;
            private String ColumnName;
            private String AliasName;

            public SqlBuilderItem(String TableName, String ColumnName, String AliasName) {
                this.TableName = TableName;
                this.ColumnName = ColumnName;
                this.AliasName = AliasName;

            }

            /**
             * Renders "[table.]column AS alias"; a null table leaves the expression unprefixed.
             */
            @Override
            public String toString() {

                StringBuilder result = new StringBuilder();
                if (TableName!= null) {
                    result.append(TableName);
                    result.append(".");
                }
                result.append(ColumnName);
                result.append(" AS ");
                result.append(AliasName);

                return result.substring(0);

            }
        }


    }

}

/*
 * Wraps one SQLite database for the app: it builds ten tables on a fresh install, moves older
 * files forward one version at a time in onUpgrade, and offers insert, update, delete and query
 * calls to the rest of the code. Every data method first calls ensureDatabase, which opens the
 * file through the overridden getReadableDatabase or getWritableDatabase. Both overrides store the
 * handle in the shared database field and reuse it while it stays open. Writes ask for a writable
 * handle and reads for a readable one, so a later write replaces a cached handle that is
 * read-only.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrevan.base.util.LogUtil;

public class CloudDbHelper extends SQLiteOpenHelper implements DbConstants 
{
	private static final String TAG = CloudDbHelper.class.getSimpleName();
	/**
	 * Handle cached by the getReadableDatabase and getWritableDatabase overrides. It is null until
	 * the first call, and after close it still points at the closed instance, which the isOpen
	 * checks then treat as absent.
	 */
	private SQLiteDatabase database;

	/**
	 * Uses the name and version from DbConstants; when the stored version is lower, the framework
	 * runs onUpgrade on the first open.
	 */
	public CloudDbHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Lets a caller pick another file and version, but the same onCreate and onUpgrade steps
	 * apply: a version above 12 ends in the drop-and-recreate branch of onUpgrade.
	 */
	public CloudDbHelper(Context context, String dbName, int version) {
		super(context, dbName, null, version);
	}

	/**
	 * Returns the number of rows removed; a null condition removes every row in the table, and
	 * args fill the ? placeholders in order.
	 */
	public int deleteRows(String tableName, String condition, String[] args)
	{
		ensureDatabase(true);
		return database.delete(tableName, condition, args);
	}

	/**
	 * Returns the new row ID, or -1 when the insert fails, for example on a duplicate INFOR_ID in
	 * INFORMATION. nullColHack names a column that gets NULL when cv is empty, since SQLite cannot
	 * insert a row with no values.
	 */
	public long insertRow(String tableName, String nullColHack, ContentValues cv)
	{
		ensureDatabase(true);
		return database.insert(tableName, nullColHack, cv);
	}

	/**
	 * Returns how many rows matched the condition and were changed; a null condition updates the
	 * whole table.
	 */
	public int updateRows(String tableName, ContentValues cv, String condition, String[] args)
	{
		ensureDatabase(true);
		return database.update(tableName, cv, condition, args);
	}

	/**
	 * The returned Cursor belongs to the caller, who must close it. A read only needs a readable
	 * handle, so an open cached handle is reused whatever its mode.
	 */
	public Cursor queryRaw(String sql, String[] args)
	{
		ensureDatabase(false);
		return database.rawQuery(sql, args);
	}
	
	/**
	 * Same ownership rule as queryRaw; a null groupBy, having or orderBy leaves that clause out.
	 */
	public Cursor queryRows(String table, String[] cols, String condition, String[] args, String groupBy, String having, String orderBy) 
	{
		ensureDatabase(false);
		return database.query(table, cols, condition, args, groupBy, having, orderBy);
	}
	
	/**
	 * Works in two passes. The first opens a handle when none is cached or the cached one was
	 * closed. The second covers a write that finds an open but read-only handle: for example,
	 * after a read opened the file read-only, insertRow skips the first pass and the second calls
	 * getWritableDatabase, which replaces the field. Both passes rely on the overrides below to
	 * store the handle in the field.
	 */
	private void ensureDatabase(boolean toWriteable)
	{
		if (database == null ||!database.isOpen())
		{
			if (toWriteable) 
			{
				getWritableDatabase();
			} else {
				getReadableDatabase();
			}
		}
		
		if (database != null)
		{
			if( toWriteable && database.isReadOnly())
			{
				getWritableDatabase();
			}
		}
	}

	/**
	 * Returns the cached handle whenever it is open, even a writable one. The method is
	 * synchronized so two threads cannot both open the file and overwrite the field.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (database != null && database.isOpen()) {
            return database;
        }
        database = super.getReadableDatabase();
        return database;
	}

	/**
	 * Unlike the readable variant, this does not reuse a cached read-only handle. The call falls
	 * through to super, which opens the file writable and may run onCreate or onUpgrade first.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;  // The database is already open for business.
        }        
        database = super.getWritableDatabase();
        return database;
	}

	/**
	 * Closes the helper's database. The field keeps the closed object, so the next data call
	 * reopens the file through ensureDatabase.
	 */
	@Override
	public synchronized void close() 
	{
		super.close();
	}

	/**
	 * Runs only for a file with no schema yet and builds every table at the latest layout. Each
	 * create method must therefore already hold every column that an upgrade step adds, or new
	 * installs and upgraded ones would differ.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		createUserTable(db);
		createMsgTable(db);
		createDeviceTable(db);
		createGroupTable(db);
		createMapTable(db);
		createCommonDataTable(db);
		createServerTable(db);
		createStepCountTable(db);
		createStepCountRebootTable(db);
		createInformationTable(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.logError(TAG, "onUpgrade:oldVersion=" + oldVersion + " newVersion=" + newVersion);
		// Each block upgrades one version and then sets oldVersion to the next one. The blocks
		// therefore run in sequence: a start at 5 applies 5→6, 6→7 and so on up to 12. Keep the
		// blocks in ascending order.
		// A USER table made by createUserTable at step 3 already has UID, which step 6 adds.
		boolean userTableHasUid = false;
		// A start below 2 matches no block, so oldVersion stays below newVersion and the final
		// block drops and rebuilds everything, losing the stored rows.
		if (oldVersion == 2) {
			createCommonDataTable(db);
			oldVersion = 3;
		}
		
		if (oldVersion == 3) {
			// The added column has no declared type and holds NULL on existing rows. The loop
			// below then sets it to 1 on each device row, matched by ID.
			db.execSQL("ALTER TABLE " + DbConstants.DEVICE_TABLE + " ADD COLUMN " + DbConstants.DEVICE_IS_SHOW_COL);
			
			String queryAllDevices = "select * from " + DbConstants.DEVICE_TABLE;
			Cursor c = db.rawQuery(queryAllDevices, null);
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex(DbConstants.DEVICE_ID_COL));
				ContentValues cv = new ContentValues();
				cv.put(DbConstants.DEVICE_IS_SHOW_COL, 1);
				db.update(DbConstants.DEVICE_TABLE, cv, DbConstants.DEVICE_ID_COL + "=?", new String[] {id});
			}
			c.close();
			createUserTable(db);
			userTableHasUid = true;
			oldVersion = 4;
		}
		
		if (oldVersion == 4) {
			createGroupTable(db);
			createMapTable(db);
			oldVersion = 5;
		}
		
		if (oldVersion == 5) {
			db.execSQL("ALTER TABLE " + DbConstants.DEVICE_TABLE + " ADD COLUMN " + DbConstants.DEVICE_ORDER_NO_COL);
			oldVersion = 6;
		}

		if (oldVersion == 6) {
			if (!userTableHasUid) {
				db.execSQL("ALTER TABLE " + DbConstants.USER_TABLE + " ADD COLUMN " + DbConstants.USER_UID_COL + " varchar(255)");
			}
			oldVersion = 7;
		}

		if (oldVersion == 7) {
			db.execSQL("ALTER TABLE " + DbConstants.DEVICE_TABLE + " ADD COLUMN " + DbConstants.DEVICE_LANPIN_COL + " varchar(50)");
			oldVersion = 8;
		}

		if (oldVersion == 8) {
			createServerTable(db);
			oldVersion = 9;
		}

		if (oldVersion == 9) {
			createStepCountTable(db);
			createStepCountRebootTable(db);
			createInformationTable(db);
			db.execSQL("ALTER TABLE " + DbConstants.MSG_TABLE + " ADD COLUMN " + DbConstants.MSG_IMAGE_COL + " varchar(100)");
			// createInformationTable already has INFOR_ORDER_NO, so step 10 to 11 is skipped.
			oldVersion = 11;
		}

		// Reached only when the stored version is exactly 10, because step 9 jumps straight to 11.
		if (oldVersion == 10) {
			LogUtil.logError(TAG, "upgradeVersion to 11");
			addInforOrderNoColumn(db);
			oldVersion = 11;
		}
		// Every path that starts at 2 to 11 ends here, so each of them gains DEVICE.MAC.
		if (oldVersion == 11) {
			LogUtil.logError(TAG, "upgradeVersion to 12");
			addMacColumn(db);
			oldVersion = 12;
		}
		
		// Any run that did not end on newVersion, such as a start below 2 or a target above 12,
		// loses all ten tables and gets a fresh schema. Every table is dropped first because the
		// create methods use plain create table, which fails on a table that already exists.
		if (oldVersion != newVersion) {
			db.execSQL("drop table if exists " + DbConstants.MSG_TABLE);
			db.execSQL("drop table if exists " + DbConstants.DEVICE_TABLE);
			db.execSQL("drop table if exists " + DbConstants.COMMON_DATA_TABLE);
			db.execSQL("drop table if exists " + DbConstants.USER_TABLE);
			db.execSQL("drop table if exists " + DbConstants.MAP_TABLE);
			db.execSQL("drop table if exists " + DbConstants.GROUP_TABLE);
			db.execSQL("drop table if exists " + DbConstants.SERVER_TABLE);
			db.execSQL("drop table if exists " + DbConstants.STEP_COUNT_TABLE);
			db.execSQL("drop table if exists " + DbConstants.STEP_COUNT_REBOOT_TABLE);
			db.execSQL("drop table if exists " + DbConstants.INFORMATION_TABLE);

			onCreate(db);
		}
	}

	/**
	 * Generic store: an autoincrement ID, a DATA_TYPE tag and fifteen text slots.
	 */
	protected void createCommonDataTable(SQLiteDatabase db)
	{
		String sql = "create table " + DbConstants.COMMON_DATA_TABLE + "("
		+ DbConstants.COMMON_ID_COL + " integer PRIMARY KEY autoincrement," 
		+ DbConstants.COMMON_DATA_TYPE_COL + " text,"
		+ DbConstants.COMMON_DATA1_COL + " text,"
		+ DbConstants.COMMON_DATA2_COL + " text,"
		+ DbConstants.COMMON_DATA3_COL + " text,"
		+ DbConstants.COMMON_DATA4_COL + " text,"
		+ DbConstants.COMMON_DATA5_COL + " text,"
		+ DbConstants.COMMON_DATA6_COL + " text,"
		+ DbConstants.COMMON_DATA7_COL + " text,"
		+ DbConstants.COMMON_DATA8_COL + " text,"
		+ DbConstants.COMMON_DATA9_COL + " text,"
		+ DbConstants.COMMON_DATA10_COL + " text,"
		+ DbConstants.COMMON_DATA11_COL + " text,"
		+ DbConstants.COMMON_DATA12_COL + " text,"
		+ DbConstants.COMMON_DATA13_COL + " text,"
		+ DbConstants.COMMON_DATA14_COL + " text,"
		+ DbConstants.COMMON_DATA15_COL + " text)";

		db.execSQL(sql);
	}

	/**
	 * USER has no primary key or unique column, so repeated inserts add duplicate rows.
	 */
	protected void createUserTable(SQLiteDatabase db)
	{
		String sql = "create table " + DbConstants.USER_TABLE + "("
			+ DbConstants.USER_NAME_COL + " varchar(16),"
			+ DbConstants.USER_UID_COL + " varchar(64),"
			+ DbConstants.USER_TELEPHONE_COL + " varchar(14),"
			+ DbConstants.USER_NICKNAME_COL + " varchar(16),"
			+ DbConstants.USER_PASSWORD_COL + " varchar(64),"
			+ DbConstants.USER_SUBSCRIBE_COL + " varchar(4),"
			+ DbConstants.USER_TYPE_COL + " varchar(4),"
			+ DbConstants.USER_EMAIL_COL + " varchar(64),"
			+ DbConstants.USER_EXT_PROP_COL + " varchar(255),"
			+ DbConstants.USER_AVATAR_COL + " varchar(255));";

		db.execSQL(sql);
	}

	protected void createMsgTable(SQLiteDatabase db)
	{
		String sql = "create table " + DbConstants.MSG_TABLE + "("
			+ DbConstants.MSG_ID_COL + " integer PRIMARY KEY autoincrement," 
			+ DbConstants.MSG_TITLE_COL + " varchar(100),"
			+ DbConstants.MSG_DESCRIPTION_COL + " varchar(100),"
			+ DbConstants.MSG_CONTENT_COL + " varchar(1000),"
			+ DbConstants.MSG_RECV_TIME_COL + " varchar(50),"			
			+ DbConstants.MSG_DEVICE_COL + " varchar(50),"
			+ DbConstants.MSG_TYPE_COL + " varchar(5),"
			+ DbConstants.MSG_LEVEL_COL + " varchar(5),"
			+ DbConstants.MSG_OFFICIAL_ID_COL + " varchar(50),"
			+ DbConstants.MSG_IS_READ_COL + " varchar(1),"
			+ DbConstants.MSG_IMAGE_COL + " varchar(100),"
			+ DbConstants.MSG_DUSER_COL + " varchar(64))";

		db.execSQL(sql);
	}

	/**
	 * DEVICE_ID_COL resolves without a prefix through the implemented DbConstants. ISSHOW is typed
	 * varchar(1) here, while the upgrade step adds it without a type.
	 */
	protected void createDeviceTable(SQLiteDatabase db)
	{
		String sql = "create table " + DbConstants.DEVICE_TABLE + "("
			+ DEVICE_ID_COL + " integer PRIMARY KEY autoincrement," 
			+ DbConstants.DEVICE_DID_COL + " varchar(100),"			
			+ DbConstants.DEVICE_PID_COL + " varchar(100),"
			+ DbConstants.DEVICE_DUSER_COL + " varchar(100),"
			+ DbConstants.DEVICE_MODEL_COL + " varchar(100),"
			+ DbConstants.DEVICE_NAME_COL + " varchar(100),"
			+ DbConstants.DEVICE_VERSION_COL + " varchar(20),"
			+ DbConstants.DEVICE_IS_DEFAULT_COL + " varchar(1),"
			+ DbConstants.DEVICE_NEW_COL + " varchar(1),"			
			+ DbConstants.DEVICE_IS_SHOW_COL + " varchar(1),"
			+ DbConstants.DEVICE_ORDER_NO_COL + " integer,"
			+ DbConstants.DEVICE_MAC_COL + " varchar(30),"
			+ DbConstants.DEVICE_LANPIN_COL + " varchar(50))";

		db.execSQL(sql);
	}
	
	protected void createGroupTable(SQLiteDatabase db)
	{
		String sql = "create table " + DbConstants.GROUP_TABLE + "("
			+ DbConstants.GROUP_TGID_COL + " integer PRIMARY KEY autoincrement," 
			+ DbConstants.GROUP_USER_COL + " varchar(100),"			
			+ DbConstants.GROUP_GID_COL + " varchar(100),"
			+ DbConstants.GROUP_NAME_COL + " varchar(100))";

		db.execSQL(sql);
	}

	protected void createMapTable(SQLiteDatabase db)
	{
		String sql = "create table " + DbConstants.MAP_TABLE + "("
			+ DbConstants.MAP_DEVICE_TID_COL + " integer PRIMARY KEY autoincrement," 
			+ DbConstants.MAP_USER_COL + " varchar(100),"			
			+ DbConstants.MAP_DEVICE_ID_COL + " varchar(100),"
			+ DbConstants.GROUP_ID_COL + " varchar(100))";

		db.execSQL(sql);
	}
	
	/**
	 * SERVER has no key, so each insert adds another row rather than replacing one.
	 */
	private void createServerTable(SQLiteDatabase db) {
		String sql = "create table " + DbConstants.SERVER_TABLE + "("
				+ DbConstants.SERVER_API_ADDR_COL + " varchar(200),"
				+ DbConstants.SERVER_LOGIN_ADDR_COL + " varchar(100),"
				+ DbConstants.SERVER_LOGIN_PORT_COL + " varchar(20))";
		db.execSQL(sql);
	}

	private void createStepCountTable(SQLiteDatabase db) {
		String sql = "create table " + DbConstants.STEP_COUNT_TABLE + "("
				+ DbConstants.STEP_DATE_COL + " varchar(20),"
				+ DbConstants.STEP_BEGIN_COL + " integer,"
				+ DbConstants.STEP_END_COL + " integer,"
				+ DbConstants.STEP_RESET_COL + " integer,"
				+ DbConstants.STEP_COUNT_STEP_COL + " integer)";
		db.execSQL(sql);
	}

	private void createStepCountRebootTable(SQLiteDatabase db) {
		String sql = "create table " + DbConstants.STEP_COUNT_REBOOT_TABLE + "("
				+ DbConstants.REBOOT_STEP_DATE_COL + " varchar(20),"
				+ DbConstants.REBOOT_STEP_COL + " integer)";
		db.execSQL(sql);
	}

	/**
	 * INFOR_ID is unique, so a second insert with the same ID fails.
	 */
	private void createInformationTable(SQLiteDatabase db) {
		LogUtil.logError(TAG, "createInformationTable");
		String sql = "create table " + DbConstants.INFORMATION_TABLE + "("
				+ DbConstants.INFO_ID_COL + " varchar(32) unique,"
				+ DbConstants.INFO_TITLE_COL + " varchar(50),"
				+ DbConstants.INFO_TIME_COL + " varchar(20),"
				+ DbConstants.INFO_URL_COL + " varchar(50),"
				+ DbConstants.INFO_FLAG_COL + " varchar(10),"
				+ DbConstants.INFO_SAVE_TIME_COL + " varchar(64),"
				+ DbConstants.INFO_RESOURCE_COL + " varchar(64),"
				+ DbConstants.INFO_ORDER_NO_COL + " integer)";
		db.execSQL(sql);
	}

	/**
	 * Called only by the step from 10 to 11.
	 */
	private void addInforOrderNoColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + DbConstants.INFORMATION_TABLE + " ADD COLUMN " + DbConstants.INFO_ORDER_NO_COL + " integer");
	}

	/**
	 * Called only by the step from 11 to 12.
	 */
	private void addMacColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + DbConstants.DEVICE_TABLE + " ADD COLUMN " + DbConstants.DEVICE_MAC_COL + " varchar(30)");
	}
}

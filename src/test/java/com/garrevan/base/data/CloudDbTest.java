/*
 * Tests CloudDbHelper and DBUtil on Robolectric's SQLite. The upgrade tests build an old database
 * file by hand, open it through CloudDbHelper at DB_VERSION and inspect the columns. The other
 * tests insert rows through the helper and read them back through DBUtil and MsgParser, using
 * unique user ids or a before value so that rows left by other tests do not matter.
 */
package com.garrevan.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.garrevan.base.domain.User;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.ToastUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The local database: its schema upgrades, unread message counts and today's steps. */
@RunWith(RobolectricTestRunner.class)
public class CloudDbTest implements DbConstants {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the column names from a query that returns no rows, so it works on empty tables.
     */
    private static List<String> columns(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("select * from " + table + " limit 0", null);
        try {
            return Arrays.asList(c.getColumnNames());
        } finally {
            c.close();
        }
    }

    /** The schema of version 2: the message and device tables only. */
    private SQLiteDatabase createVersion2(String name) {
        // Built with plain SQLite instead of the helper, so the helper later finds a version-2
        // file to upgrade. Device d1 is the row the upgrade must keep.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
        db.execSQL("create table MSG(ID integer PRIMARY KEY autoincrement, TITLE varchar(100),"
                + " DESCRIPTION varchar(100), CONTENT varchar(1000), RECV_TIME varchar(50), DEVICE varchar(50),"
                + " TYPE varchar(5), LEVEL varchar(5), OFFICIALID varchar(50), ISREAD varchar(1), DUSER varchar(64))");
        db.execSQL("create table DEVICE(ID integer PRIMARY KEY autoincrement, DID varchar(100), PID varchar(100),"
                + " DUSER varchar(100), MODEL varchar(100), NAME varchar(100), VERSION varchar(20),"
                + " ISDEFAULT varchar(1), NEW varchar(1))");
        db.execSQL("insert into DEVICE(DID, DUSER, NAME) values('d1', 'u1', 'Heater')");
        db.setVersion(2);
        return db;
    }

    @Test
    public void upgradeFromVersion2KeepsTheDataAndReachesTheCurrentSchema() {
        // Closed first so the helper opens the file itself and upgrades it from version 2.
        createVersion2("v2.db").close();

        SQLiteDatabase db = new CloudDbHelper(context, "v2.db", DB_VERSION).getWritableDatabase();

        assertEquals(DB_VERSION, db.getVersion());
        assertTrue(columns(db, USER_TABLE).contains(USER_UID_COL));
        assertTrue(columns(db, INFORMATION_TABLE).contains(INFO_ORDER_NO_COL));
        assertTrue(columns(db, MSG_TABLE).contains(MSG_IMAGE_COL));
        assertTrue(columns(db, DEVICE_TABLE).containsAll(Arrays.asList(DEVICE_IS_SHOW_COL, DEVICE_MAC_COL)));
        Cursor c = db.rawQuery("select NAME, ISSHOW from DEVICE where DID=?", new String[]{"d1"});
        assertTrue(c.moveToFirst());
        assertEquals("Heater", c.getString(0));
        // The old row reads 1 in the new ISSHOW column.
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void aVersionOutsideTheChainIsRebuiltEmpty() {
        SQLiteDatabase old = createVersion2("v1.db");
        // Version 1 lies outside the upgrade chain, so the file is expected back with the current
        // schema and no rows.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new CloudDbHelper(context, "v1.db", DB_VERSION).getWritableDatabase();

        assertTrue(columns(db, DEVICE_TABLE).contains(DEVICE_MAC_COL));
        Cursor c = db.rawQuery("select count(*) from DEVICE", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    private static void msg(CloudDbHelper helper, String type, String device, String uid, String read) {
        ContentValues cv = new ContentValues();
        cv.put(MSG_TYPE_COL, type);
        cv.put(MSG_DEVICE_COL, device);
        cv.put(MSG_DUSER_COL, uid);
        cv.put(MSG_IS_READ_COL, read);
        helper.insertRow(MSG_TABLE, null, cv);
    }

    @Test
    public void unreadCountsAreTheUsersUnreadMessagesOfTheType() {
        CloudDbHelper helper = new CloudDbHelper(context);
        // The nanoTime-based uid keeps rows from earlier tests out of these counts.
        String uid = "u" + System.nanoTime();
        // For d1 and typeDevice, read values "0" and null count as unread and "1" does not, which
        // gives 2. A null device also counts d2, which gives 3. The other uid and typeOfficial
        // rows never count.
        msg(helper, "typeDevice", "d1", uid, "0");
        msg(helper, "typeDevice", "d1", uid, null);
        msg(helper, "typeDevice", "d1", uid, "1");
        msg(helper, "typeDevice", "d2", uid, "0");
        msg(helper, "typeDevice", "d1", uid + "x", "0");
        msg(helper, "typeOfficial", null, uid, "0");

        assertEquals(2, DBUtil.getInstance().countUnreadMsg("d1", "typeDevice", uid));
        assertEquals(3, DBUtil.getInstance().countUnreadMsg(null, "typeDevice", uid));

        // MsgParser counts the signed-in user's messages once, until reset
        User user = new User();
        user.setUid(uid);
        // MsgParser counts the messages of the uid set here.
        ActivityHolder.user = user;
        MsgParser.reset();
        assertEquals(1, MsgParser.getUnreadCount("typeOfficial"));
        msg(helper, "typeOfficial", null, uid, "0");
        assertEquals(1, MsgParser.getUnreadCount("typeOfficial"));
        MsgParser.reset();
        assertEquals(2, MsgParser.getUnreadCount("typeOfficial"));
    }

    @Test
    public void todaysStepsAreTheSumOfTodaysRows() {
        CloudDbHelper helper = new CloudDbHelper(context);
        long now = System.currentTimeMillis();
        String today = ToastUtil.formatTime(now, DBUtil.STEP_DATE_FORMAT);
        String yesterday = ToastUtil.formatTime(now - 24L * 3600 * 1000, DBUtil.STEP_DATE_FORMAT);
        // Taken first because other rows dated today may already exist.
        int before = DBUtil.getInstance().getTodayStepCount();
        // Two rows for today (1200 + 300) and one for yesterday (5000), so the total must rise by
        // 1500, not 6500.
        for (Object[] row : new Object[][]{{today, 1200}, {today, 300}, {yesterday, 5000}}) {
            ContentValues cv = new ContentValues();
            cv.put(STEP_DATE_COL, (String) row[0]);
            cv.put(STEP_COUNT_STEP_COL, (Integer) row[1]);
            helper.insertRow(STEP_COUNT_TABLE, null, cv);
        }

        assertEquals(before + 1500, DBUtil.getInstance().getTodayStepCount());
        // Confirms the two dates differ; if they were equal, the yesterday row would be counted as
        // today's.
        assertFalse(today.equals(yesterday));
    }
}

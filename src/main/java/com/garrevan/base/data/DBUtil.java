package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrevan.base.domain.Device;

import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's reads and writes of its local database (CloudDbHelper, "cloudwindow.db").
 */
public class DBUtil implements DbConstants {
    /** Format of STEP_DATE. */
    public static final String STEP_DATE_FORMAT = "yyyy-MM-dd";

    private static DBUtil instance;
    private final Context context;
    private final CloudDbHelper helper;

    private DBUtil(Context context) {
        this.context = context;
        helper = new CloudDbHelper(context);
    }

    /** The one instance, on the database of the application context in ActivityHolder. */
    public static synchronized DBUtil getInstance() {
        // A changed application context gets a new instance with its own helper.
        if (instance == null || instance.context != ActivityHolder.appContext) {
            instance = new DBUtil(ActivityHolder.appContext);
        }
        return instance;
    }

    /**
     * The user's unread messages of a type; with a device id only that device's. A message is
     * unread until ISREAD is "1".
     */
    public int countUnreadMsg(String deviceId, String type, String uid) {
        // Unread means ISREAD is null or anything other than '1'.
        String sql = "select count(*) from " + MSG_TABLE + " where " + MSG_TYPE_COL + "=? and "
                + MSG_DUSER_COL + "=? and (" + MSG_IS_READ_COL + " is null or " + MSG_IS_READ_COL + "<>'1')";
        String[] args;
        // A null device id counts the unread messages of all the user's devices.
        if (deviceId != null) {
            sql += " and " + MSG_DEVICE_COL + "=?";
            args = new String[]{type, uid, deviceId};
        } else {
            args = new String[]{type, uid};
        }
        Cursor c = helper.queryRaw(sql, args);
        try {
            // count(*) always yields one row, so 0 is returned only when no message matches.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Steps counted today: the sum of today's STEP_COUNT rows. */
    public int getTodayStepCount() {
        String today = ToastUtil.formatTime(System.currentTimeMillis(), STEP_DATE_FORMAT);
        Cursor c = helper.queryRaw("select sum(" + STEP_COUNT_STEP_COL + ") from " + STEP_COUNT_TABLE
                + " where " + STEP_DATE_COL + "=?", new String[]{today});
        try {
            // sum() over no rows is NULL, which the cursor reads as 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Opens the database for the user's device list, creating or upgrading its tables. */
    public void prepareDeviceTable(String uid) {
        helper.getWritableDatabase();
    }

    /** The user's saved devices, in list order (ORDERNO). */
    public List<Device> queryDevices(String uid) {
        List<Device> devices = new ArrayList<>();
        // Only this uid's rows are returned, sorted by ORDERNO ascending.
        Cursor c = helper.queryRows(DEVICE_TABLE, null, DEVICE_DUSER_COL + "=?", new String[]{uid},
                null, null, DEVICE_ORDER_NO_COL);
        try {
            while (c.moveToNext()) {
                Device d = new Device();
                d.setDid(c.getString(c.getColumnIndexOrThrow(DEVICE_DID_COL)));
                d.setPid(c.getString(c.getColumnIndexOrThrow(DEVICE_PID_COL)));
                d.setDeviceType(c.getString(c.getColumnIndexOrThrow(DEVICE_MODEL_COL)));
                d.setName(c.getString(c.getColumnIndexOrThrow(DEVICE_NAME_COL)));
                d.setResVer(c.getString(c.getColumnIndexOrThrow(DEVICE_VERSION_COL)));
                // NEW is stored as "1" or "0". Any other value reads as false.
                d.setNew("1".equals(c.getString(c.getColumnIndexOrThrow(DEVICE_NEW_COL))));
                d.setOrder(c.getInt(c.getColumnIndexOrThrow(DEVICE_ORDER_NO_COL)));
                d.setMac(c.getString(c.getColumnIndexOrThrow(DEVICE_MAC_COL)));
                d.setLanPin(c.getString(c.getColumnIndexOrThrow(DEVICE_LANPIN_COL)));
                devices.add(d);
            }
        } finally {
            c.close();
        }
        return devices;
    }

    /** Saves a device of the user's list; its model code goes to MODEL. */
    public long insertDevice(Device device, String uid) {
        ContentValues cv = new ContentValues();
        cv.put(DEVICE_DID_COL, device.getDid());
        cv.put(DEVICE_PID_COL, device.getPid());
        cv.put(DEVICE_DUSER_COL, uid);
        cv.put(DEVICE_MODEL_COL, device.getDeviceType());
        cv.put(DEVICE_NAME_COL, device.getName());
        cv.put(DEVICE_VERSION_COL, device.getResVer());
        cv.put(DEVICE_NEW_COL, device.isNew() ? "1" : "0");
        // Every inserted device starts as shown.
        cv.put(DEVICE_IS_SHOW_COL, "1");
        cv.put(DEVICE_ORDER_NO_COL, device.getOrder());
        cv.put(DEVICE_MAC_COL, device.getMac());
        cv.put(DEVICE_LANPIN_COL, device.getLanPin());
        return helper.insertRow(DEVICE_TABLE, null, cv);
    }

    /** Changes the given columns of the user's device did. */
    public int updateDevice(String did, ContentValues values, String uid) {
        // Scoped to the uid, so another account's row with the same did is left alone.
        return helper.updateRows(DEVICE_TABLE, values, DEVICE_DID_COL + "=? and " + DEVICE_DUSER_COL + "=?",
                new String[]{did, uid});
    }

    public int deleteDevice(String did, String uid) {
        // Returns the number of rows deleted, 0 when the user has no such device.
        return helper.deleteRows(DEVICE_TABLE, DEVICE_DID_COL + "=? and " + DEVICE_DUSER_COL + "=?",
                new String[]{did, uid});
    }
}

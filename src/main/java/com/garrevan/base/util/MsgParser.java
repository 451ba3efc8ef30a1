package com.garrevan.base.util;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Msg;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads pushed notices and keeps the unread counts per message type ("typeOfficial",
 * "typeDevice"), counted from the database once and kept until reset().
 */
public class MsgParser {
    private static final Map<String, Integer> unreadCounts = new HashMap<>();

    /**
     * A notice is JSON: {"officialId": ..., "deviceId": ..., "type": ...}. Null when the text is
     * not such JSON.
     */
    public static Msg parse(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(payload);
            // Missing fields become null instead of failing the parse.
            return new Msg(json.optString("officialId", null), json.optString("deviceId", null),
                    json.optString("type", null));
        } catch (JSONException e) {
            LogUtil.logError("MsgParser", "parse: " + e.getMessage());
            return null;
        }
    }

    /** Unread messages of the type for the logged-in user; 0 when nobody is logged in. */
    public static synchronized int getUnreadCount(String type) {
        // The cache is not keyed by user, so reset() is needed when the user changes.
        Integer count = unreadCounts.get(type);
        if (count == null) {
            if (ActivityHolder.user == null) {
                // Returns 0 without caching it, so a call after login still counts from the
                // database.
                return 0;
            }
            // Counted from the database only on the first call for each type.
            count = DBUtil.getInstance().countUnreadMsg(null, type, ActivityHolder.user.getUid());
            unreadCounts.put(type, count);
        }
        return count;
    }

    /** Forgets the counts, so the next call counts again. */
    public static synchronized void reset() {
        unreadCounts.clear();
    }
}

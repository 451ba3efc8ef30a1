package com.garrevan.garrevan.adapter;

import android.content.ContentValues;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.data.CloudDbHelper;
import com.garrevan.base.data.DbConstants;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.request.FormApiRequest;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;
import com.ixritec.ralvitra.bean.export.Group;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.bean.export.WXAccessTokenInfo;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.export.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's calls to the HTTP API (account, devices, groups, catalogue, versions, news). Each call
 * is sent asynchronously through HttpHelper/HttpManager (signed with the account's api key unless
 * noted) and its result is broadcast as a MessageHub code the screens handle.
 * The server answers JSON {"code":0,"data":…} on success and {"code":n,"msg":…} otherwise.
 */
public class DeviceBindApi {
    private static final String TAG = "DeviceBindApi";

    /** The app's storage folder name (AppConfig.BASE_DIR), told at start; only logged. */
    public static void setBasePath(String path) {
        // Nothing is stored; the path is only written to the log.
        LogUtil.logInfo(TAG, "base path " + path);
    }

    /** A JSON call; the failure code (if any) is posted with the error text. */
    private abstract static class Call extends ApiRequest {
        private final int failCode;

        Call(String method, String url, JSONObject body, int failCode) {
            // A null body sends no body at all.
            super(method, url, body == null ? null : body.toString());
            this.failCode = failCode;
        }

        @Override
        public void onSuccess(String body) throws JSONException {
            JSONObject json = parse(body);
            if (json == null) {
                onError(ToastUtil.getString(R.string.http_bad_response));
            } else if (json.optInt("code", -1) == 0) {
                try {
                    ok(json);
                } catch (JSONException e) {
                    onError(ToastUtil.getString(R.string.http_bad_response));
                }
            } else {
                failed(json);
            }
        }

        /** The server answered with code 0. */
        abstract void ok(JSONObject json) throws JSONException;

        /** The server refused the call. */
        void failed(JSONObject json) {
            // The server's msg is used, falling back on the generic text when it has none.
            onError(json.optString("msg", ToastUtil.getString(R.string.http_bad_response)));
        }

        @Override
        public void onError(String msg) {
            LogUtil.logWarn(TAG, getUrl() + " failed: " + msg);
            // A failure code of 0 means the failure is only logged.
            if (failCode != 0) {
                MessageHub.sendMsg(failCode, msg);
            }
        }

        @Override
        public void onNetworkError() {
            // Unreachable-server errors go out under the same failure code, with their own text.
            onError(ToastUtil.getString(R.string.tip_server_unconnect));
        }
    }

    private static JSONObject parse(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String enc(String value) {
        try {
            // null is sent as an empty value. UTF-8 is always supported on Java, so the catch is
            // not reached.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject body(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // pairs alternate key, value and must be even in number. A null value leaves its key
            // out of the body, so optional fields such as extra or uid vanish when null.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static void send(ApiRequest request) {
        HttpHelper.sendRequest(request);
    }

    // ---- account ----

    /**
     * Logs in with a WeChat authorisation code: the server trades it for the account it belongs to.
     * Posts 1041 (WXAccessTokenInfo with the WeChat avatar) and 1003 (the user, now the current
     * one); 1004 with the reason on failure. Not signed: there is no account yet.
     */
    public static void loginByWechat(String appId, String code) {
        Map<String, String> form = new HashMap<>();
        // Null appId or code is sent as an empty field.
        form.put("appId", appId == null ? "" : appId);
        form.put("code", code == null ? "" : code);
        FormApiRequest request = new FormApiRequest(ServerConfig.USER_URL + "/wechatLogin", form) {
            @Override
            public void onSuccess(String body) throws JSONException {
                JSONObject json = parse(body);
                // This request is a FormApiRequest, not a Call, so it does its own code check. A
                // refusal posts the server's msg, which may be "".
                if (json == null || json.optInt("code", -1) != 0) {
                    onError(json == null ? ToastUtil.getString(R.string.http_bad_response) : json.optString("msg"));
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    onError(ToastUtil.getString(R.string.http_bad_response));
                    return;
                }
                User user = new User();
                user.setType(Constant.USER_LOGIN_TYPE.WEIXIN);
                user.setLoginName(data.optString("loginName", null));
                user.setOpenId(data.optString("openId", null));
                // For WeChat accounts uid and openId both take the openId field; the token is kept
                // as the password.
                user.setUid(data.optString("openId", null));
                user.setAPIkey(data.optString("apiKey", null));
                user.setPassword(data.optString("token", null));
                readProfile(user, data);
                // Saved before 1041 and 1003 are posted, so their handlers already find the
                // account stored.
                AccountHolder.saveUser(user);
                MessageHub.sendMsg(1041, new WXAccessTokenInfo(data.optString("headimgurl", null)));
                MessageHub.sendMsg(1003, user);
            }

            @Override
            public void onError(String msg) {
                LogUtil.logWarn(TAG, "wechat login failed: " + msg);
                MessageHub.sendMsg(1004, msg);
            }

            @Override
            public void onNetworkError() {
                onError(ToastUtil.getString(R.string.tip_server_unconnect));
            }
        };
        // Not signed: there is no api key before login.
        request.setSign(false);
        send(request);
    }

    private static void readProfile(User user, JSONObject data) {
        user.setNickname(data.optString("nickname", null));
        user.setAvatar(data.optString("avatar", null));
        user.setTelephone(data.optString("telephone", null));
        user.setEmail(data.optString("email", null));
    }

    /**
     * Fetches the signed-in account and its devices and groups. The profile is written into the
     * current user, which is posted with 1003; the device list as requestDeviceList does. 1004
     * with the reason on failure.
     */
    public static void syncDevices() {
        send(new Call("GET", ServerConfig.USER_URL + "/sync", null, 1004) {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONObject data = json.getJSONObject("data");
                // Needs a signed-in user. The profile is written into AccountHolder.user, which is
                // not replaced.
                User user = AccountHolder.user;
                readProfile(user, data.getJSONObject("user"));
                MessageHub.sendMsg(1003, user);
                // 1003 is posted before the device list is applied; 2003 follows from
                // applyDeviceList.
                applyDeviceList(data);
            }
        });
    }

    /** Uploads a new avatar (base64 image). Posts 9025 with its URL; a failure is only logged. */
    public static void uploadImage(String fileName, String base64Image) {
        send(new Call("POST", ServerConfig.USER_URL + "/avatar", body("fileName", fileName, "image", base64Image), 0) {
            @Override
            void ok(JSONObject json) throws JSONException {
                String url = json.getJSONObject("data").getString("avatar");
                // The current user gets the new URL before 9025 is posted.
                AccountHolder.user.setAvatar(url);
                MessageHub.sendMsg(9025, url);
            }
        });
    }

    /** Downloads an avatar image into the "Avatar" folder; posts 1031 with the file name. */
    public static void downloadAvatar(String url) {
        ApiRequest request = new ApiRequest("GET", url, null) {
            @Override
            public void onSuccess(String body) throws JSONException {
                JSONObject json = parse(body);
                // A reply without fileName counts as a failed download and is logged together with
                // the body.
                if (json == null || !json.has("fileName")) {
                    onError(body);
                    return;
                }
                MessageHub.sendMsg(1031, json.getString("fileName"));
            }

            @Override
            public void onError(String msg) {
                LogUtil.logWarn(TAG, "avatar download failed: " + msg);
            }

            @Override
            public void onNetworkError() {
                onError("network");
            }
        };
        request.setSign(false);
        request.setSaveTo("Avatar", 0, true);
        send(request);
    }

    // ---- device list and device info ----

    /**
     * Loads the account's devices and groups into DeviceManager and GroupManager. Posts 2003 once
     * both are in; 2040 with the reason on failure.
     */
    public static void requestDeviceList() {
        send(new Call("GET", ServerConfig.DEVICE_URL + "/list", null, 2040) {
            @Override
            void ok(JSONObject json) throws JSONException {
                applyDeviceList(json.getJSONObject("data"));
            }
        });
    }

    private static void applyDeviceList(JSONObject data) throws JSONException {
        // "devices" is required; without it the call fails with its failure code. "groups" is
        // optional, and a missing array gives an empty list.
        JSONArray ja = data.getJSONArray("devices");
        List<Device> devices = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            devices.add(new Device(ja.getJSONObject(i)));
        }
        // Devices are applied before groups are parsed. A malformed group then throws after the
        // devices are synced; 2003 is not posted, and the failure code is posted instead.
        DeviceManager.getInstance().syncDevices(devices);
        JSONArray jg = data.optJSONArray("groups");
        List<DeviceGroup> groups = new ArrayList<>();
        for (int i = 0; jg != null && i < jg.length(); i++) {
            JSONObject jo = jg.getJSONObject(i);
            // A group needs an "id"; a missing name becomes "".
            DeviceGroup group = new DeviceGroup(jo.getInt("id"), jo.optString("name"));
            JSONArray dids = jo.optJSONArray("dids");
            for (int j = 0; dids != null && j < dids.length(); j++) {
                group.getDeviceIds().add(dids.getString(j));
            }
            groups.add(group);
        }
        GroupManager.getInstance().setGroups(groups);
        MessageHub.sendMsg(2003);
    }

    /** Refreshes one device's record (name, resource version, order) from the server; posts 2030 (did). */
    public static void syncDeviceInfo(final String did) {
        // Failure code 0: a failed refresh is only logged and 2030 is not posted.
        send(new Call("GET", ServerConfig.DEVICE_URL + "/info?did=" + enc(did), null, 0) {
            @Override
            void ok(JSONObject json) throws JSONException {
                DeviceManager.getInstance().updateDevice(new Device(json.getJSONObject("data")));
                MessageHub.sendMsg(2030, did);
            }
        });
    }

    /** The users of a device (host first); posts 2056 (List&lt;User&gt;) or 2057 with the reason. */
    public static void getDeviceUsers(String did) {
        send(new Call("GET", ServerConfig.DEVICE_URL + "/users?did=" + enc(did), null, 2057) {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONArray ja = json.getJSONArray("data");
                List<User> users = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    User user = new User();
                    user.setUid(jo.optString("uid", null));
                    user.setNickname(jo.optString("nickname", null));
                    // A missing host flag reads as 0.
                    user.setHost(jo.optInt("host"));
                    users.add(user);
                }
                MessageHub.sendMsg(2056, users);
            }
        });
    }

    /** Renames a device; posts 2011 (the local device) or 2012 with the reason. */
    public static void renameDevice(final String did, String name) {
        send(new Call("PUT", ServerConfig.DEVICE_URL + "/name", body("did", did, "name", name), 2012) {
            @Override
            void ok(JSONObject json) throws JSONException {
                DeviceManager.getInstance().updateDevice(new Device(json.getJSONObject("data")));
                // Posts the device as DeviceManager holds it after the update. This is null if the
                // did is not in DeviceManager.
                MessageHub.sendMsg(2011, DeviceManager.getInstance().findDevice(did));
            }
        });
    }

    /** Saves the order of the devices ({"devices":[{did,order}]}); posts 3028 or 3029 with the reason. */
    public static void sortDevices(JSONObject order) {
        send(new Call("PUT", ServerConfig.DEVICE_URL + "/sort", order, 3029) {
            @Override
            void ok(JSONObject json) {
                MessageHub.sendMsg(3028);
            }
        });
    }

    // ---- unbind ----

    /** Removes the device from this account; posts 3003 (did) or 3004 with the reason. */
    public static void deleteDevice(com.garrevan.base.domain.Device device) {
        // DELETE with a JSON body; results are the same as for unbindDevice.
        sendUnbind(device.getDid(), body("did", device.getDid()), "DELETE", "/bind");
    }

    /**
     * Leaves a device the other way: with HOST_UNBIND the host hands the device to user uid and
     * leaves it. Posts 3003 (did) or 3004 with the reason.
     */
    public static void unbindDevice(String did, EnumData.UnbindType type, String uid) {
        // A null uid is left out of the body.
        sendUnbind(did, body("did", did, "type", type.getType(), "uid", uid), "POST", "/unbind");
    }

    private static void sendUnbind(final String did, JSONObject body, String method, String path) {
        send(new Call(method, ServerConfig.DEVICE_URL + path, body, 3004) {
            @Override
            void ok(JSONObject json) {
                // The device is removed locally only once the server confirms.
                DeviceManager.getInstance().removeDevice(did);
                MessageHub.sendMsg(3003, did);
            }
        });
    }

    // ---- groups ----

    /** Replaces the members of a group; posts 2043 (group id) or 2044 with the reason. */
    public static void updateGroup(final Group group) {
        JSONArray dids = new JSONArray(group.getDids());
        send(new Call("PUT", ServerConfig.DEVICE_URL + "/group", body("id", group.getId(), "dids", dids), 2044) {
            @Override
            void ok(JSONObject json) {
                // Only a group GroupManager knows is updated; 2043 is posted either way.
                DeviceGroup local = GroupManager.getInstance().getGroup(group.getId());
                if (local != null) {
                    local.getDeviceIds().clear();
                    local.getDeviceIds().addAll(group.getDids());
                }
                MessageHub.sendMsg(2043, group.getId());
            }
        });
    }

    // ---- adding devices ----

    /**
     * Binds a device found by provisioning. key proves the device is at hand: the device's key, or
     * its signature of ts. Posts 3022 and reloads the device list; on refusal 3015 with the server's
     * JSON (code 20069 carries "bindLimit"), 3015 with a text on other failures, 3018 when the
     * server can't be reached.
     */
    public static void addDevice(String did, String model, String key, String ts, String extra,
                                 String lat, String lon) {
        // Null fields (extra, lat, lon, ...) are left out of the body.
        JSONObject body = body("did", did, "model", model, "key", key, "ts", ts, "extra", extra,
                "lat", lat, "lon", lon);
        send(new Call("POST", ServerConfig.DEVICE_URL + "/add", body, 3015) {
            @Override
            void ok(JSONObject json) {
                // 3022 comes before the list reload; 2003 follows only if the reload succeeds.
                MessageHub.sendMsg(3022, null);
                requestDeviceList();
            }

            @Override
            void failed(JSONObject json) {
                // A refusal posts the whole JSON, while other failures post a text under the same
                // 3015, so its handler must check the object type.
                MessageHub.sendMsg(3015, json);
            }

            @Override
            public void onNetworkError() {
                // Replaces the usual text-bearing 3015 with 3018.
                MessageHub.sendMsg(3018);
            }
        });
    }

    /**
     * Clears every binding of a device the caller holds (key/ts as for addDevice). Posts 9027 (did)
     * or 9028 with the reason.
     */
    public static void resetDevice(final String did, String key, String ts) {
        send(new Call("POST", ServerConfig.DEVICE_URL + "/reset", body("did", did, "key", key, "ts", ts), 9028) {
            @Override
            void ok(JSONObject json) {
                // The device is dropped locally only after the server confirms the reset.
                DeviceManager.getInstance().removeDevice(did);
                MessageHub.sendMsg(9027, did);
            }
        });
    }

    /** Binds a device by its serial number (scan code). Results as for bindDevice. */
    public static void bindBySn(String sn) {
        sendBind("/bindBySn", body("sn", sn));
    }

    /** Joins a device another user shared (scan code). Results as for bindDevice. */
    public static void bindByShareCode(String shareCode) {
        sendBind("/bindByShare", body("shareCode", shareCode));
    }

    /**
     * Binds a device from its QR code: sign is the device key's signature of ts. Posts 3014 (did)
     * and reloads the device list; 10038 (server JSON) when the device is not connected, 3032
     * (server JSON) on any other refusal, 3015 with a text on failure, 3018 when the server can't
     * be reached.
     */
    public static void bindDevice(String did, String model, String sign, String ts, String extra) {
        sendBind("/bind", body("did", did, "model", model, "key", sign, "ts", ts, "extra", extra));
    }

    private static void sendBind(String path, JSONObject body) {
        send(new Call("POST", ServerConfig.DEVICE_URL + path, body, 3015) {
            @Override
            void ok(JSONObject json) throws JSONException {
                // The did comes from the reply's data and is "" when missing; a missing data
                // object fails the call with 3015.
                MessageHub.sendMsg(3014, json.getJSONObject("data").optString("did"));
                requestDeviceList();
            }

            @Override
            void failed(JSONObject json) {
                // Only code 10038 gets its own message; every other refusal goes out as 3032 with
                // the JSON.
                MessageHub.sendMsg(json.optInt("code") == 10038 ? 10038 : 3032, json);
            }

            @Override
            public void onNetworkError() {
                MessageHub.sendMsg(3018);
            }
        });
    }

    /**
     * Asks which model and PIN a device that reports a third-party model is configured as; posts
     * 2095 (DeviceModelMapInfo) or 2096 with the reason.
     */
    public static void requestModelMap(String thirdModel) {
        send(new Call("GET", ServerConfig.DEVICE_URL + "/modelMap?model=" + enc(thirdModel), null, 2096) {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONObject data = json.getJSONObject("data");
                // Both model and modelPin are required; a reply missing either posts 2096.
                MessageHub.sendMsg(2095, new DeviceModelMapInfo(data.getString("model"), data.getString("modelPin")));
            }
        });
    }

    // ---- app data ----

    /**
     * Downloads the product catalogue zip of tid into Constant.cloudWindowDir and loads it through
     * ProductCatalog (which posts 2099); then posts 2017, or 2018 with the reason. Not signed.
     */
    public static void downloadProducts(final String tid) {
        // onSuccess is overridden because a finished download answers with fileName instead of the
        // usual code/data JSON. Any other body goes through the normal code check.
        ApiRequest request = new Call("GET", ServerConfig.APP_URL + "/products?tid=" + enc(tid), null, 2018) {
            @Override
            public void onSuccess(String body) throws JSONException {
                JSONObject json = parse(body);
                if (json != null && json.has("fileName")) {
                    // 2017 is posted only after this catalogue call returns.
                    ProductCatalog.getInstance().selectProduct(tid, true);
                    MessageHub.sendMsg(2017);
                } else {
                    super.onSuccess(body);
                }
            }

            @Override
            void ok(JSONObject json) {
                // code 0 without a file: nothing was downloaded
                onError(ToastUtil.getString(R.string.http_bad_response));
            }
        };
        request.setSign(false);
        request.setSaveTo("", 0, false);
        send(request);
    }

    /**
     * The newest app version of a channel (code, mandatory flag, download URL), kept in
     * ActivityHolder.appVersion; posts 9000, or 9029 with the reason. Not signed.
     */
    public static void requestAppVersion(String channel) {
        ApiRequest request = new Call("GET", ServerConfig.APP_URL + "/version?channel=" + enc(channel), null, 9029) {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONObject data = json.getJSONObject("data");
                // versionCode is required; a missing force flag reads as 0.
                AppVersion version = new AppVersion(data.getInt("versionCode"), data.optInt("force"));
                version.setUrl(data.optString("url", null));
                // Stored before 9000 is posted, so handlers read it from
                // ActivityHolder.appVersion.
                ActivityHolder.appVersion = version;
                MessageHub.sendMsg(9000);
            }
        };
        request.setSign(false);
        send(request);
    }

    /**
     * Fetches the newest count news items of a channel into the local INFORMATION table (a newer
     * copy of an item replaces the stored one). A failure is only logged. Not signed.
     */
    public static void requestLatestNews(String channel, int count) {
        ApiRequest request = new Call("GET", ServerConfig.INFO_URL + "/latest?channel=" + enc(channel) + "&count=" + count, null, 0) {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONArray ja = json.getJSONArray("data");
                // Needs ActivityHolder.appContext to be set.
                CloudDbHelper db = new CloudDbHelper(ActivityHolder.appContext);
                // One timestamp, in milliseconds as text, marks the whole batch.
                String now = String.valueOf(System.currentTimeMillis());
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    cv.put(DbConstants.INFO_ID_COL, jo.getString("id"));
                    cv.put(DbConstants.INFO_TITLE_COL, jo.optString("title"));
                    cv.put(DbConstants.INFO_TIME_COL, jo.optString("time"));
                    cv.put(DbConstants.INFO_URL_COL, jo.optString("url"));
                    cv.put(DbConstants.INFO_RESOURCE_COL, jo.optString("resource"));
                    cv.put(DbConstants.INFO_ORDER_NO_COL, jo.optInt("orderNo"));
                    cv.put(DbConstants.INFO_SAVE_TIME_COL, now);
                    // The update by id is tried first, and the row is inserted only when none
                    // matched. The flag is written as "0" only for new items, so an existing item
                    // keeps its flag.
                    if (db.updateRows(DbConstants.INFORMATION_TABLE, cv, DbConstants.INFO_ID_COL + "=?",
                            new String[]{jo.getString("id")}) == 0) {
                        cv.put(DbConstants.INFO_FLAG_COL, "0");
                        db.insertRow(DbConstants.INFORMATION_TABLE, null, cv);
                    }
                }
                db.close();
            }
        };
        request.setSign(false);
        send(request);
    }
}

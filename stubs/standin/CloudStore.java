// Stand-in for the vendor's IoT cloud data (used by CloudServer): the accounts and devices of the
// stand-in HTTP API (ApiServerStore, shared with ApiServer), plus what only the cloud link knows:
// login by account name and password, the attributes of each stand-in heater (dvid -> value:
// 101 power 0/1, 102 target temperature, 103 room temperature) and listeners told of every change
// so the server can push it to the logged-in clients, and of what a device sends its users: firmware
// upgrade progress, an info report, a fault, a notice. Own code, all in memory.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudStore {

    public static final int UNKNOWN_ACCOUNT = 10011;
    public static final int WRONG_PASSWORD = 10012;

    /** Told of changes; the server pushes them to the clients of the device's users. */
    public interface Listener {
        void onStatus(String did, JSONObject attrs);

        void onOnline(String did, boolean online);

        void onUnbound(String uid, String did);

        void onUpgrade(String did, int status);

        void onInfoReport(String did, String product, String key, int result);

        void onFault(String did);

        void onNotice(String did, String type);
    }

    public final ApiServerStore api;
    private final Map<String, String> uidByLoginName = new HashMap<>();
    private final Map<String, JSONObject> attrs = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public CloudStore(ApiServerStore api) {
        this.api = api;
    }

    public synchronized void addListener(Listener l) {
        listeners.add(l);
    }

    public synchronized ApiServerStore.Account addAccount(String loginName, String password) {
        ApiServerStore.Account a = api.addAccount(loginName, password);
        uidByLoginName.put(loginName, a.uid);
        return a;
    }

    /** A heater of model ApiServerCatalog.HEATER_MODEL, online, with uid as its host; power off, 20 degrees set. */
    public synchronized ApiServerStore.Device addHeater(String uid, String did, String name) {
        return addHeater(uid, did, name, ApiServerCatalog.HEATER_MODEL);
    }

    /** A heater of the catalogue's model, online, with uid as its host; power off, 20 degrees set. */
    public synchronized ApiServerStore.Device addHeater(String uid, String did, String name, String model) {
        ApiServerStore.Device d = api.addDevice(did, model, "key-" + did, name, null);
        api.setOnline(did, true);
        api.bind(uid, did, true);
        JSONObject a = new JSONObject();
        try {
            a.put("101", 0).put("102", 20).put("103", 18);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        attrs.put(did, a);
        return d;
    }

    /** The account for loginName/password; refused with UNKNOWN_ACCOUNT or WRONG_PASSWORD. */
    public synchronized ApiServerStore.Account login(String loginName, String password) throws ApiServerStore.Refused {
        ApiServerStore.Account a = api.account(uidByLoginName.get(loginName));
        if (a == null) {
            throw refused(UNKNOWN_ACCOUNT, "unknown account");
        }
        if (password == null || !password.equals(a.password)) {
            throw refused(WRONG_PASSWORD, "wrong password");
        }
        return a;
    }

    public synchronized JSONObject status(String did) {
        JSONObject a = attrs.get(did);
        try {
            return a == null ? new JSONObject() : new JSONObject(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the given attributes of the device and tells the listeners its new status. */
    public JSONObject apply(String did, JSONObject values) throws JSONException {
        JSONObject now;
        List<Listener> ls;
        synchronized (this) {
            JSONObject a = attrs.get(did);
            if (a == null) {
                a = new JSONObject();
                attrs.put(did, a);
            }
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                a.put(k, values.get(k));
            }
            now = status(did);
            ls = new ArrayList<>(listeners);
        }
        for (Listener l : ls) {
            l.onStatus(did, now);
        }
        return now;
    }

    public void setOnline(String did, boolean online) {
        List<Listener> ls;
        synchronized (this) {
            api.setOnline(did, online);
            ls = new ArrayList<>(listeners);
        }
        for (Listener l : ls) {
            l.onOnline(did, online);
        }
    }

    public void unbind(String uid, String did) throws ApiServerStore.Refused {
        List<Listener> ls;
        synchronized (this) {
            api.unbind(uid, did);
            ls = new ArrayList<>(listeners);
        }
        for (Listener l : ls) {
            l.onUnbound(uid, did);
        }
    }

    /** The device's firmware upgrade reached status (4 or 8 failed, 7 done, others under way). */
    public void upgrade(String did, int status) {
        for (Listener l : listeners()) {
            l.onUpgrade(did, status);
        }
    }

    /** The device reports its model and key with the result of its check. */
    public void reportInfo(String did, int result) {
        ApiServerStore.Device d = api.device(did);
        for (Listener l : listeners()) {
            l.onInfoReport(did, d.model, d.deviceKey, result);
        }
    }

    /** The device reports a fault. */
    public void fault(String did) {
        for (Listener l : listeners()) {
            l.onFault(did);
        }
    }

    /** The device sends its users a notice of the type ("typeDevice" ...). */
    public void sendNotice(String did, String type) {
        for (Listener l : listeners()) {
            l.onNotice(did, type);
        }
    }

    private synchronized List<Listener> listeners() {
        return new ArrayList<>(listeners);
    }

    /** A one-time session token for the data server. */
    public synchronized String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static ApiServerStore.Refused refused(int code, String msg) {
        return new ApiServerStore.Refused(code, msg);
    }
}

// Stand-in data of the app's HTTP API server (see ApiServer): accounts, devices, who is bound to
// which device (host or shared user), device groups, share codes, serial numbers, WeChat login
// codes, model maps, SIM cards, app versions, news and uploaded images. It replaces the vendor's
// cloud database; everything is held in memory and changed only through these methods.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServerStore {

    /** An account. uid is the openId the app sends; apiKey signs its requests. */
    public static class Account {
        public final String uid;
        public final String loginName;
        public final String apiKey;
        public String password;
        public String nickname;
        public String avatar;
        /** Head image of the WeChat account the account is tied to, if any. */
        public String wechatHeadImgUrl;

        Account(String uid, String loginName, String apiKey, String password) {
            this.uid = uid;
            this.loginName = loginName;
            this.apiKey = apiKey;
            this.password = password;
        }
    }

    /** A device the cloud knows; deviceKey is its secret, sent in its QR code or over BLE. */
    public static class Device {
        public final String did;
        public final String model;
        public final String deviceKey;
        public String name;
        public String resVer = "1";
        public boolean online;

        Device(String did, String model, String deviceKey, String name) {
            this.did = did;
            this.model = model;
            this.deviceKey = deviceKey;
            this.name = name;
        }
    }

    /** One user's tie to a device. */
    public static class Binding {
        public final String uid;
        public final String did;
        public boolean host;
        public int order;

        Binding(String uid, String did, boolean host) {
            this.uid = uid;
            this.did = did;
            this.host = host;
        }
    }

    public static class Group {
        public final int id;
        public final String uid;
        public String name;
        public final List<String> dids = new ArrayList<>();

        Group(int id, String uid, String name) {
            this.id = id;
            this.uid = uid;
            this.name = name;
        }
    }

    /** A refusal, with the code and text the server answers. */
    public static class Refused extends Exception {
        public final int code;
        public final Map<String, Object> extra = new LinkedHashMap<>();

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static final int UNKNOWN_DEVICE = 20001;
    public static final int NOT_BOUND = 20002;
    public static final int MODEL_MISMATCH = 20003;
    public static final int KEY_ERROR = 20004;
    public static final int UNKNOWN_MODEL = 20005;
    public static final int BOUND_BY_OTHER = 20069;
    public static final int HOST_MUST_TRANSFER = 20070;
    public static final int NOT_HOST = 20071;
    public static final int UNKNOWN_GROUP = 20072;
    public static final int DEVICE_NOT_CONNECTED = 10038;
    public static final int ILLEGAL_CODE = 10076;
    public static final int BAD_WECHAT_CODE = 10010;
    public static final int NO_SIM_CARD = 20073;
    /** A device has one host; others join through a share code. */
    public static final int BIND_LIMIT = 1;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Binding> bindings = new ArrayList<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<String, String> serialNumbers = new HashMap<>();
    private final Map<String, String> shareCodes = new HashMap<>();
    private final Map<String, String> wechatCodes = new HashMap<>();
    private final Map<String, String[]> modelMaps = new HashMap<>();
    private final Map<String, int[]> versions = new HashMap<>();
    private final Map<String, String> versionUrls = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> news = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String[]> simCards = new HashMap<>();
    private int nextGroupId = 1;

    // ---- setting up ----

    public synchronized Account addAccount(String loginName, String password) {
        Account a = new Account(UUID.randomUUID().toString().replace("-", ""), loginName,
                UUID.randomUUID().toString().replace("-", ""), password);
        a.nickname = loginName;
        accounts.put(a.uid, a);
        return a;
    }

    public synchronized Device addDevice(String did, String model, String deviceKey, String name, String sn) {
        Device d = new Device(did, model, deviceKey, name);
        devices.put(did, d);
        if (sn != null) {
            serialNumbers.put(sn, did);
        }
        return d;
    }

    public synchronized void setOnline(String did, boolean online) {
        devices.get(did).online = online;
    }

    /** Binds uid to did directly (host or shared), as an earlier bind would have. */
    public synchronized void bind(String uid, String did, boolean host) {
        Binding b = new Binding(uid, did, host);
        b.order = bindingsOf(uid).size() + 1;
        bindings.add(b);
    }

    public synchronized Group addGroup(String uid, String name) {
        Group g = new Group(nextGroupId++, uid, name);
        groups.put(g.id, g);
        return g;
    }

    /** A one-time code a WeChat authorisation of this account would give. */
    public synchronized String issueWechatCode(String uid) {
        String code = UUID.randomUUID().toString().replace("-", "");
        wechatCodes.put(code, uid);
        return code;
    }

    /** The host of did hands out a code another account can join the device with. */
    public synchronized String issueShareCode(String hostUid, String did) throws Refused {
        Binding b = binding(hostUid, did);
        if (b == null || !b.host) {
            throw new Refused(NOT_HOST, "only the host can share the device");
        }
        String code = "SH" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
        shareCodes.put(code, did);
        return code;
    }

    /** The SIM card in a cellular device. */
    public synchronized void addSimCard(String did, String imei, String ccid, String expireDate) {
        simCards.put(did, new String[]{imei, ccid, expireDate});
    }

    public synchronized void addModelMap(String thirdModel, String model, String modelPin) {
        modelMaps.put(thirdModel, new String[]{model, modelPin});
    }

    public synchronized void setVersion(String channel, int versionCode, int force, String url) {
        versions.put(channel, new int[]{versionCode, force});
        versionUrls.put(channel, url);
    }

    public synchronized void addNews(String channel, String id, String title, String url, long time) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("title", title);
        item.put("url", url);
        item.put("time", String.valueOf(time));
        List<Map<String, Object>> list = news.get(channel);
        if (list == null) {
            list = new ArrayList<>();
            news.put(channel, list);
        }
        list.add(0, item);
    }

    // ---- queries ----

    public synchronized Account account(String uid) {
        return uid == null ? null : accounts.get(uid);
    }

    public synchronized Device device(String did) {
        return devices.get(did);
    }

    public synchronized Binding binding(String uid, String did) {
        for (Binding b : bindings) {
            if (b.uid.equals(uid) && b.did.equals(did)) {
                return b;
            }
        }
        return null;
    }

    /** uid's bindings, highest order first. */
    public synchronized List<Binding> bindingsOf(String uid) {
        List<Binding> res = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.uid.equals(uid)) {
                res.add(b);
            }
        }
        res.sort((x, y) -> y.order - x.order);
        return res;
    }

    /** The bindings of a device, host first. */
    public synchronized List<Binding> usersOf(String did) {
        List<Binding> res = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.did.equals(did)) {
                res.add(b.host ? 0 : res.size(), b);
            }
        }
        return res;
    }

    public synchronized List<Group> groupsOf(String uid) {
        List<Group> res = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.uid.equals(uid)) {
                res.add(g);
            }
        }
        return res;
    }

    public synchronized int[] version(String channel) {
        return versions.get(channel);
    }

    public synchronized String versionUrl(String channel) {
        return versionUrls.get(channel);
    }

    /** The newest count items of a channel. */
    public synchronized List<Map<String, Object>> latestNews(String channel, int count) {
        List<Map<String, Object>> list = news.get(channel);
        if (list == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
    }

    public synchronized byte[] image(String name) {
        return images.get(name);
    }

    // ---- what the API does ----

    public synchronized Account wechatLogin(String code) throws Refused {
        String uid = code == null ? null : wechatCodes.remove(code);
        if (uid == null) {
            throw new Refused(BAD_WECHAT_CODE, "invalid WeChat code");
        }
        return accounts.get(uid);
    }

    public synchronized String saveAvatar(String uid, String fileName, byte[] image) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String name = uid + "_" + (images.size() + 1) + (dot < 0 ? ".png" : fileName.substring(dot));
        images.put(name, image);
        return name;
    }

    private Binding requireBinding(String uid, String did) throws Refused {
        Binding b = binding(uid, did);
        if (b == null) {
            throw new Refused(NOT_BOUND, "the device is not bound to this account");
        }
        return b;
    }

    public synchronized Device rename(String uid, String did, String name) throws Refused {
        requireBinding(uid, did);
        Device d = devices.get(did);
        d.name = name;
        return d;
    }

    /** Sets uid's order of each listed device. */
    public synchronized void sort(String uid, Map<String, Integer> order) throws Refused {
        for (String did : order.keySet()) {
            requireBinding(uid, did);
        }
        for (Map.Entry<String, Integer> e : order.entrySet()) {
            binding(uid, e.getKey()).order = e.getValue();
        }
    }

    /** uid leaves did; a host with other users must hand the device over first. */
    public synchronized void unbind(String uid, String did) throws Refused {
        Binding b = requireBinding(uid, did);
        if (b.host && usersOf(did).size() > 1) {
            throw new Refused(HOST_MUST_TRANSFER, "hand the device to another user first");
        }
        remove(b);
    }

    /** The host hands did to user toUid and leaves it. */
    public synchronized void transferHost(String uid, String did, String toUid) throws Refused {
        Binding b = requireBinding(uid, did);
        if (!b.host) {
            throw new Refused(NOT_HOST, "only the host can hand the device over");
        }
        Binding to = binding(toUid, did);
        if (to == null) {
            throw new Refused(NOT_BOUND, "that user does not use the device");
        }
        to.host = true;
        remove(b);
    }

    private void remove(Binding b) {
        bindings.remove(b);
        for (Group g : groups.values()) {
            if (g.uid.equals(b.uid)) {
                g.dids.remove(b.did);
            }
        }
    }

    public synchronized void setGroupMembers(String uid, int groupId, List<String> dids) throws Refused {
        Group g = groups.get(groupId);
        if (g == null || !g.uid.equals(uid)) {
            throw new Refused(UNKNOWN_GROUP, "no such group");
        }
        for (String did : dids) {
            requireBinding(uid, did);
        }
        g.dids.clear();
        g.dids.addAll(dids);
    }

    /**
     * key proves the device is at hand: the device key itself (read over BLE) or its HMAC-SHA1
     * signature of ts (from the QR code), as hex.
     */
    private Device checkDevice(String did, String model, String key, String ts) throws Refused {
        Device d = devices.get(did);
        if (d == null) {
            throw new Refused(UNKNOWN_DEVICE, "unknown device");
        }
        if (model != null && !model.isEmpty() && !model.equalsIgnoreCase(d.model)) {
            throw new Refused(MODEL_MISMATCH, "the device is another model");
        }
        if (key == null || !(key.equals(d.deviceKey) || key.equalsIgnoreCase(hmacSha1(d.deviceKey, ts)))) {
            throw new Refused(KEY_ERROR, "device key error");
        }
        return d;
    }

    /** Makes uid the host of a device nobody else holds. */
    private void bindAsHost(String uid, Device d) throws Refused {
        if (binding(uid, d.did) != null) {
            return;
        }
        List<Binding> users = usersOf(d.did);
        if (users.size() >= BIND_LIMIT) {
            Refused r = new Refused(BOUND_BY_OTHER, "the device is bound to another account");
            r.extra.put("bindLimit", String.valueOf(BIND_LIMIT));
            r.extra.put("did", d.did);
            throw r;
        }
        bind(uid, d.did, true);
    }

    /** A device just provisioned by the app. */
    public synchronized void addProvisioned(String uid, String did, String model, String key, String ts) throws Refused {
        bindAsHost(uid, checkDevice(did, model, key, ts));
    }

    /** A device from its QR code: it must be on the network already. */
    public synchronized void bindScanned(String uid, String did, String model, String key, String ts) throws Refused {
        Device d = checkDevice(did, model, key, ts);
        requireOnline(d);
        bindAsHost(uid, d);
    }

    public synchronized String bindBySn(String uid, String sn) throws Refused {
        String did = sn == null ? null : serialNumbers.get(sn);
        if (did == null) {
            throw new Refused(ILLEGAL_CODE, "illegal code");
        }
        Device d = devices.get(did);
        requireOnline(d);
        bindAsHost(uid, d);
        return did;
    }

    public synchronized String bindByShareCode(String uid, String code) throws Refused {
        String did = code == null ? null : shareCodes.get(code);
        if (did == null) {
            throw new Refused(ILLEGAL_CODE, "illegal code");
        }
        if (binding(uid, did) == null) {
            bind(uid, did, false);
        }
        return did;
    }

    private void requireOnline(Device d) throws Refused {
        if (!d.online) {
            Refused r = new Refused(DEVICE_NOT_CONNECTED, "the device is not connected");
            r.extra.put("did", d.did);
            throw r;
        }
    }

    /** Whoever holds the device clears all its users. */
    public synchronized void reset(String did, String key, String ts) throws Refused {
        checkDevice(did, null, key, ts);
        for (Binding b : usersOf(did)) {
            remove(b);
        }
    }

    /** {imei, ccid, expireDate} of the SIM card in did; refused with NO_SIM_CARD when it has none. */
    public synchronized String[] simCard(String did) throws Refused {
        String[] card = simCards.get(did);
        if (card == null) {
            throw new Refused(NO_SIM_CARD, "no SIM card");
        }
        return card;
    }

    public synchronized String[] modelMap(String thirdModel) throws Refused {
        String[] m = thirdModel == null ? null : modelMaps.get(thirdModel);
        if (m == null) {
            throw new Refused(UNKNOWN_MODEL, "unknown model");
        }
        return m;
    }

    /** HMAC-SHA1 of ts under key, lower-case hex. */
    public static String hmacSha1(String key, String ts) {
        if (key == null || ts == null) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(ts.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

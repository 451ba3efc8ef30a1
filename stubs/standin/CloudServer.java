// Stand-in for the vendor's IoT cloud (login server and data server) that the cloud client
// (com.ixritec.ralvitra.core.MessageManager) connects to. Own code, a plain server on this machine:
// the login server checks account and password against a CloudStore and names the data server;
// the data server starts the session, sends the account's device list, answers status queries,
// applies commands to a stand-in heater's attributes and pushes the new status (and online
// changes, and what a device sends: upgrade progress, info reports, faults, notices) to every
// logged-in client of the device's users. A new login of an account ends that
// account's older sessions with a kick-out naming the new login's client type; dropSessions cuts them.
// Frames as the client writes them: body length (2 bytes), sequence number (2), type (2), JSON.
// Point the client at it with ServerConfig.NLS_HOST/NLS_PORT = "127.0.0.1"/getLoginPort()
// (or system property ralvitra.cloud = "127.0.0.1:" + getLoginPort()).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudServer implements CloudStore.Listener {

    static final int TYPE_HEARTBEAT = 0;
    static final int TYPE_LOGIN = 1;
    static final int TYPE_CONNECT = 2;
    static final int TYPE_DEVICES = 3;
    static final int TYPE_REQUEST = 4;
    static final int TYPE_PUSH = 5;
    static final int TYPE_KICKOUT = 6;

    static final int BAD_TOKEN = 10013;
    static final int NOT_LOGGED_IN = 10014;
    static final int UNKNOWN_CMD = 10015;

    private final CloudStore store;
    private final ServerSocket loginSocket;
    private final ServerSocket dataSocket;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Client type (1 Android, 2 iOS ...) of the login that got the token. */
    private final Map<String, Integer> tokenClients = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    /** One client connection; uid is set once its data session is authorised. */
    private class Session {
        final Socket socket;
        final OutputStream out;
        int seq = (int) (Math.random() * 10000);
        volatile String uid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int type, JSONObject json) {
            try {
                byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
                seq = (seq + 1) & 0xFFFF;
                ByteBuffer b = ByteBuffer.allocate(6 + body.length);
                b.putShort((short) body.length).putShort((short) seq).putShort((short) type).put(body);
                out.write(b.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public CloudServer(CloudStore store) throws IOException {
        this.store = store;
        InetAddress local = InetAddress.getLoopbackAddress();
        this.loginSocket = new ServerSocket(0, 50, local);
        this.dataSocket = new ServerSocket(0, 50, local);
        store.addListener(this);
        accept(loginSocket, true);
        accept(dataSocket, false);
    }

    public String getHost() {
        return loginSocket.getInetAddress().getHostAddress();
    }

    public int getLoginPort() {
        return loginSocket.getLocalPort();
    }

    /** Number of authorised data sessions of uid. */
    public int sessionCount(String uid) {
        int n = 0;
        for (Session s : sessions) {
            if (uid.equals(s.uid)) {
                n++;
            }
        }
        return n;
    }

    /** Cuts uid's connections without a word, as a broken network would. */
    public void dropSessions(String uid) {
        for (Session s : sessions) {
            if (uid.equals(s.uid)) {
                s.close();
            }
        }
    }

    public void stop() {
        running = false;
        try {
            loginSocket.close();
            dataSocket.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    private void accept(final ServerSocket server, final boolean login) {
        Thread t = new Thread("CloudServer-" + (login ? "login" : "data")) {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket socket = server.accept();
                        final Session session = new Session(socket);
                        sessions.add(session);
                        Thread reader = new Thread("CloudServer-session") {
                            @Override
                            public void run() {
                                serve(session, login);
                            }
                        };
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void serve(Session session, boolean login) {
        try {
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            while (running) {
                int length = in.readUnsignedShort();
                in.readUnsignedShort();
                int type = in.readUnsignedShort();
                byte[] body = new byte[length];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (login) {
                    onLogin(session, type, json);
                } else {
                    onData(session, type, json);
                }
            }
        } catch (IOException | JSONException e) {
            // connection closed or garbage: the session ends
        }
        session.close();
    }

    private void onLogin(Session session, int type, JSONObject json) throws JSONException {
        if (type != TYPE_LOGIN) {
            return;
        }
        try {
            ApiServerStore.Account a = store.login(json.optString("loginName"), json.optString("password"));
            String token = store.newToken();
            tokens.put(token, a.uid);
            tokenClients.put(token, json.optInt("clientType"));
            session.send(TYPE_LOGIN, new JSONObject().put("code", 0).put("loginName", a.loginName)
                    .put("uid", a.uid).put("openId", a.uid).put("apiKey", a.apiKey).put("token", token)
                    .put("host", dataSocket.getInetAddress().getHostAddress()).put("port", dataSocket.getLocalPort()));
        } catch (ApiServerStore.Refused r) {
            session.send(TYPE_LOGIN, new JSONObject().put("code", r.code).put("msg", r.getMessage()));
        }
    }

    private void onData(Session session, int type, JSONObject json) throws JSONException {
        if (type == TYPE_HEARTBEAT) {
            session.send(TYPE_HEARTBEAT, new JSONObject());
            return;
        }
        if (type == TYPE_CONNECT) {
            String token = json.optString("token");
            String uid = tokens.remove(token);
            Integer clientType = tokenClients.remove(token);
            if (uid == null || !uid.equals(json.optString("openId"))) {
                session.send(TYPE_CONNECT, new JSONObject().put("code", BAD_TOKEN).put("msg", "invalid session token"));
                return;
            }
            // the account logged in elsewhere: its older sessions are kicked out
            for (Session s : sessions) {
                if (uid.equals(s.uid)) {
                    s.send(TYPE_KICKOUT, new JSONObject().put("clientType", clientType));
                    s.close();
                }
            }
            session.uid = uid;
            session.send(TYPE_CONNECT, new JSONObject().put("code", 0).put("offline", 0));
            session.send(TYPE_DEVICES, deviceList(uid));
            return;
        }
        String uid = session.uid;
        if (uid == null) {
            session.send(type, new JSONObject().put("code", NOT_LOGGED_IN).put("msgId", json.optInt("msgId")));
            return;
        }
        if (type == TYPE_DEVICES) {
            session.send(TYPE_DEVICES, deviceList(uid));
        } else if (type == TYPE_REQUEST) {
            session.send(TYPE_REQUEST, request(uid, json));
        }
    }

    /** Answers a device request (query, set) of user uid. */
    private JSONObject request(String uid, JSONObject json) throws JSONException {
        String cmd = json.optString("cmd");
        String did = json.optString("to");
        JSONObject reply = new JSONObject().put("cmd", cmd).put("msgId", json.optInt("msgId")).put("from", did);
        ApiServerStore.Device device = store.api.device(did);
        if (store.api.binding(uid, did) == null || device == null) {
            return reply.put("code", ApiServerStore.NOT_BOUND).put("msg", "the device is not bound to this account");
        }
        if (!device.online) {
            return reply.put("code", ApiServerStore.DEVICE_NOT_CONNECTED).put("msg", "the device is not connected");
        }
        if ("query".equals(cmd)) {
            return reply.put("code", 0).put("wan", 1).put("as", store.status(did));
        }
        if ("set".equals(cmd)) {
            JSONObject as = json.optJSONObject("as");
            if (as == null) {
                return reply.put("code", UNKNOWN_CMD).put("msg", "nothing to set");
            }
            store.apply(did, as);
            return reply.put("code", 0);
        }
        return reply.put("code", UNKNOWN_CMD).put("msg", "unknown command " + cmd);
    }

    private JSONObject deviceList(String uid) throws JSONException {
        JSONArray devices = new JSONArray();
        for (ApiServerStore.Binding b : store.api.bindingsOf(uid)) {
            ApiServerStore.Device d = store.api.device(b.did);
            devices.put(new JSONObject().put("did", d.did).put("pid", d.did).put("name", d.name).put("model", d.model)
                    .put("resVer", d.resVer).put("order", b.order).put("online", d.online)
                    .put("shared", !b.host));
        }
        return new JSONObject().put("devices", devices);
    }

    private void pushToUsers(String did, JSONObject message) {
        List<String> uids = new ArrayList<>();
        for (ApiServerStore.Binding b : store.api.usersOf(did)) {
            uids.add(b.uid);
        }
        for (Session s : sessions) {
            if (s.uid != null && uids.contains(s.uid)) {
                s.send(TYPE_PUSH, message);
            }
        }
    }

    @Override
    public void onStatus(String did, JSONObject attrs) {
        try {
            pushToUsers(did, new JSONObject().put("cmd", "post").put("from", did).put("wan", 1).put("as", attrs));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOnline(String did, boolean online) {
        try {
            pushToUsers(did, new JSONObject().put("cmd", "online").put("from", did).put("online", online));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // what a device sends its users (CloudStore's upgrade, reportInfo, fault, sendNotice), pushed as its status is

    @Override
    public void onUpgrade(String did, int status) {
        try {
            pushToUsers(did, new JSONObject().put("cmd", "upgrade").put("from", did).put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onInfoReport(String did, String product, String key, int result) {
        try {
            pushToUsers(did, new JSONObject().put("cmd", "info").put("from", did).put("product", product)
                    .put("key", key).put("result", result));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onFault(String did) {
        try {
            pushToUsers(did, new JSONObject().put("cmd", "fault").put("from", did));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onNotice(String did, String type) {
        try {
            pushToUsers(did, new JSONObject().put("cmd", "notice").put("from", did)
                    .put("notice", new JSONObject().put("deviceId", did).put("type", type)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUnbound(String uid, String did) {
        for (Session s : sessions) {
            if (uid.equals(s.uid)) {
                try {
                    s.send(TYPE_PUSH, new JSONObject().put("cmd", "unbind").put("from", did));
                    s.send(TYPE_DEVICES, deviceList(uid));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

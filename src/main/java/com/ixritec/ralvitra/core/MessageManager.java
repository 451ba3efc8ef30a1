/*
 * Runs a single worker thread whose tick, about every intervalMs, drains the queued actions, reads
 * the socket, checks the receive timeout or sends a heartbeat, retries or expires pending
 * requests, and starts a scheduled re-login. The public operations queue Runnables, or only read
 * volatile fields, so the socket is read and written from tick. A session moves through IDLE,
 * LOGIN (login server), CONNECTING (data server opened, connect reply awaited) and CONNECTED. The
 * states map, the pending requests and AppState.user are shared with the caller threads; frames
 * from the data server update states and DeviceManager and are forwarded to clients through
 * MessageHandler.
 */
package com.ixritec.ralvitra.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.Endpoint;
import com.garrevan.base.domain.SocketSession;
import com.ixritec.ralvitra.bean.DeviceState;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.DeviceManager;
import com.ixritec.ralvitra.manager.message.device.DeviceQueryMessage;
import com.ixritec.ralvitra.manager.request.CloudRequest;
import com.ixritec.ralvitra.service.MessageHandler;
import com.ixritec.ralvitra.service.PeriodicThread;
import com.ixritec.ralvitra.socket.result.ConnectResult;
import com.ixritec.ralvitra.socket.result.LoginResult;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The cloud connection, run on its own thread inside CloudService.
 * <p>
 * Login: a session to the login server (Server.loginAddr:loginPort, else ServerConfig.NLS_HOST:
 * NLS_PORT) sends the account; its reply names the data server, to which a second session is
 * opened and authorised with the open id and token. The data server then sends the device list
 * and pushes device messages; requests to devices (CloudRequest) are answered by msgId.
 * <p>
 * Frames: length of the JSON body (2 bytes), 16-bit sequence number (2), type (2), UTF-8 JSON
 * body. A heartbeat goes out every few seconds, since a session with nothing received for 15 s
 * counts as lost; a lost session is logged in again after RECONNECT_DELAY_MS.
 * Results reach the clients as events: 10001 results, 10000 device messages, 10002 link down,
 * 10004 kick-out, 9004 login started, others as app event codes.
 */
public class MessageManager extends PeriodicThread {

    private static final String TAG = "MessageManager";

    /**
     * Values carried in header bytes 4-5 of each frame; each is taken from the matching
     * SocketSession constant.
     */
    public static final int TYPE_HEARTBEAT = SocketSession.TYPE_0;
    public static final int TYPE_LOGIN = SocketSession.TYPE_1;
    public static final int TYPE_CONNECT = SocketSession.TYPE_2;
    public static final int TYPE_DEVICES = SocketSession.TYPE_3;
    public static final int TYPE_REQUEST = SocketSession.TYPE_4;
    public static final int TYPE_PUSH = SocketSession.TYPE_5;
    public static final int TYPE_KICKOUT = SocketSession.TYPE_6;

    /**
     * Length, sequence and type, two bytes each, precede the JSON body.
     */
    public static final int HEADER_SIZE = 6;
    /**
     * Sent as autoLogin and carried into the results; only this mode makes loginFailed schedule
     * another attempt.
     */
    public static final int LOGIN_MODE_AUTO = 10002;
    /**
     * Wait before a scheduled re-login after an unreachable server or a lost link; runInForeground
     * cuts it short.
     */
    public static final long RECONNECT_DELAY_MS = 3000;
    /**
     * Idle send gap after which tick sends a heartbeat: 5 s in the foreground, 10 s in the
     * background.
     */
    private static final long HEARTBEAT_FRONT_MS = 5000;
    private static final long HEARTBEAT_BACK_MS = 10000;
    /**
     * The connect blocks the thread for up to this long, so queued actions and reads wait
     * meanwhile.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /**
     * IDLE: no session wanted; LOGIN: talking to the login server; CONNECTING: data server opened,
     * connect reply awaited; CONNECTED: authorised on the data server.
     */
    private static final int IDLE = 0;
    private static final int LOGIN = 1;
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 3;

    /** extra values sent with the session start (put/removed through the binder) */
    public static final Map<String, String> customHeaders = new ConcurrentHashMap<String, String>();

    private static MessageManager instance;

    /**
     * Filled from any thread and emptied in order at the start of each tick.
     */
    private final ConcurrentLinkedQueue<Runnable> actions = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Keyed by msgId; an entry leaves on its reply, on its last timeout, or when close fails every
     * request.
     */
    private final Map<Integer, CloudRequest> pending = new ConcurrentHashMap<Integer, CloudRequest>();
    /**
     * Keyed by did; rebuilt at each device list, and "online" pushes add entries for dids not yet
     * seen.
     */
    private final Map<String, DeviceState> states = new ConcurrentHashMap<String, DeviceState>();

    /**
     * Volatile because caller threads read it through isLoggedIn and isLoggingIn.
     */
    private volatile int state = IDLE;
    private volatile boolean stopped = false;
    private volatile boolean background = false;
    /**
     * The open socket, first to the login server and then to the data server; null when there is
     * none.
     */
    private SocketSession session;
    private int loginMode;
    /**
     * Updated after each completed frame write; the heartbeat gap is measured from it.
     */
    private long lastSendTime;
    /**
     * 0 means no re-login scheduled; otherwise the wall-clock time in ms at which tick starts one.
     */
    private volatile long reconnectAt = 0;
    /**
     * Starts at 1 and is not reset by close, so ids keep rising across re-logins.
     */
    private int nextMsgId = 1;

    private MessageManager() {
        super();
        setName("MessageManager");
        // A daemon thread does not keep the process alive.
        setDaemon(true);
        intervalMs = 100;
    }

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /** A new manager thread; the previous one has ended (a Thread runs once). */
    public static synchronized void reset() {
        // The old thread is stopped; the new instance is created but not started here.
        if (instance != null) {
            instance.stopRunning();
        }
        instance = new MessageManager();
    }

    // ---- operations (called from the binder; the work runs on this thread) ----

    public void login(final User user, final int mode) {
        // User and state are set at once, before the action runs, so isLoggingIn reports true
        // right away.
        AppState.user = user;
        state = LOGIN;
        actions.add(new Runnable() {
            @Override
            public void run() {
                startLogin(mode);
            }
        });
    }

    public void reconnect() {
        actions.add(new Runnable() {
            @Override
            public void run() {
                // Closes even a working session, failing every pending request, and logs in again
                // only when the user can log in.
                close();
                if (AppState.user != null && AppState.user.canLogin()) {
                    startLogin(LOGIN_MODE_AUTO);
                }
            }
        });
    }

    public void disconnect() {
        actions.add(new Runnable() {
            @Override
            public void run() {
                // Cancels any scheduled re-login; 10002 is posted only if the session was
                // CONNECTED, so stopping a login in progress posts nothing.
                reconnectAt = 0;
                boolean wasUp = state == CONNECTED;
                close();
                state = IDLE;
                if (wasUp) {
                    MessageHandler.postEvent(10002);
                }
            }
        });
    }

    /**
     * Also true while the login server session is open, unlike isLoggedIn; reads the field once
     * since the thread may null it.
     */
    public boolean isConnected() {
        SocketSession s = session;
        return s != null && s.isConnected();
    }

    public boolean isLoggedIn() {
        return state == CONNECTED;
    }

    public boolean isLoggingIn() {
        return state == LOGIN || state == CONNECTING;
    }

    /** "host:port" of the login server */
    public void setServerUrl(String url) {
        if (url != null && url.matches("[^:]*:\\d{1,9}")) {
            Server.loginAddr = url.split(":")[0];
            Server.loginPort = Integer.parseInt(url.split(":")[1]);
        }
    }

    public void runInForeground() {
        background = false;
        // back in front: a lost session is logged in again at once
        if (reconnectAt > 0) {
            // Moves a scheduled re-login to now, so the next tick starts it if the state is IDLE.
            reconnectAt = System.currentTimeMillis();
        }
    }

    public void runInBackground() {
        background = true;
    }

    public void setStopped(boolean stop) {
        stopped = stop;
        // tick and linkLost check this flag before re-login; clearing it does not log in by
        // itself.
        if (stop) {
            disconnect();
        }
    }

    public DeviceState getDeviceState(String did) {
        return did == null ? null : states.get(did);
    }

    public void queryDeviceValue(final String did, String dvid, final int retryCount, boolean lanOnly) {
        actions.add(new Runnable() {
            @Override
            public void run() {
                // The query goes through sendRequest, so it fails at once when not connected;
                // retryCount becomes the request's send count.
                DeviceQueryMessage query = new DeviceQueryMessage(did);
                query.setSendCount(retryCount);
                sendRequest(query);
            }
        });
    }

    /** Asks the data server for the device list again. */
    public void startSync() {
        actions.add(new Runnable() {
            @Override
            public void run() {
                // Dropped when not CONNECTED; the reply is handled by onDeviceList.
                if (state == CONNECTED) {
                    send(TYPE_DEVICES, new JSONObject());
                }
            }
        });
    }

    public boolean isLocalLoggedIn() {
        // True when any known device has its LAN flag set.
        for (DeviceState s : states.values()) {
            if (s.isLanOn()) {
                return true;
            }
        }
        return false;
    }

    public void logoutLocal() {
        for (DeviceState s : states.values()) {
            s.setLanOn(false);
        }
    }

    /** Sends a message (JSON with cmd/to) as it is; a reply, if any, is not waited for. */
    public void sendMessage(final String message) {
        actions.add(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dropped when not CONNECTED; no msgId is given, so a reply finds no pending
                    // request and is ignored.
                    if (state == CONNECTED) {
                        send(TYPE_REQUEST, new JSONObject(message));
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "not a JSON message: " + message);
                }
            }
        });
    }

    public void logout() {
        // The password is cleared before saving, so the stored account keeps an empty password;
        // AppState.user must not be null here.
        AppState.user.setPassword("");
        savePreferences();
        disconnect();
    }

    /** Sends a request now and keeps it until its reply (same msgId) or its last timeout. */
    public void sendRequest(final CloudRequest request) {
        // Called off this thread, the request is queued and sent again from tick.
        if (Thread.currentThread() != this) {
            actions.add(new Runnable() {
                @Override
                public void run() {
                    sendRequest(request);
                }
            });
            return;
        }
        // Fails at once instead of waiting for a login; a request without a recipient is never
        // sent.
        if (state != CONNECTED || request.getTo() == null) {
            request.fail();
            return;
        }
        // Registered before the write: if the write fails, send calls linkLost, whose close fails
        // and drops this request too.
        request.setMsgId(nextMsgId++);
        pending.put(request.getMsgId(), request);
        try {
            send(TYPE_REQUEST, request.toJson());
            request.markSent();
        } catch (JSONException e) {
            // A request whose JSON cannot be built is removed and failed at once.
            pending.remove(request.getMsgId());
            request.fail();
        }
    }

    // ---- the thread ----

    @Override
    protected void tick() throws InterruptedException {
        Runnable action;
        // All actions queued so far run before any reading, so a login or disconnect takes effect
        // within this tick.
        while ((action = actions.poll()) != null) {
            action.run();
        }
        if (session != null) {
            // The channel is non-blocking, so this returns when no more data is waiting.
            receive();
        }
        // Timeout and heartbeat apply only while a login or session is in progress, not in IDLE.
        if (session != null && state != IDLE) {
            if (session.isReceiveTimeout()) {
                Logger.error(TAG, "nothing received for 15 s, session lost");
                linkLost();
            } else if (System.currentTimeMillis() - lastSendTime > (background ? HEARTBEAT_BACK_MS : HEARTBEAT_FRONT_MS)) {
                send(TYPE_HEARTBEAT, new JSONObject());
            }
        }
        // Runs even without a session; after a close, pending is empty.
        checkRequests();
        // reconnectAt is cleared before the attempt, so each schedule gives one try; further tries
        // come from loginFailed or linkLost.
        if (state == IDLE && reconnectAt > 0 && System.currentTimeMillis() >= reconnectAt) {
            reconnectAt = 0;
            if (!stopped && AppState.user != null && AppState.user.canLogin()) {
                startLogin(LOGIN_MODE_AUTO);
            }
        }
    }

    private void startLogin(int mode) {
        close();
        loginMode = mode;
        state = LOGIN;
        MessageHandler.postEvent(9004);
        // Host and port use the same test, so a set login address is never paired with the default
        // port.
        String host = Server.loginAddr != null ? Server.loginAddr : ServerConfig.NLS_HOST;
        int port = Server.loginAddr != null ? Server.loginPort : ServerConfig.NLS_PORT;
        Endpoint endpoint = new Endpoint(SocketSession.LOGIN_SERVER_NAME, host, port, false);
        // open blocks up to CONNECT_TIMEOUT_MS; on failure the session is null.
        if (!open(endpoint)) {
            loginFailed(-1, "login server unreachable");
            return;
        }
        User user = AppState.user;
        try {
            JSONObject json = new JSONObject();
            json.put("loginName", user.getLoginName());
            json.put("password", user.getPassword());
            json.put("type", user.getType().getType());
            json.put("clientType", EnumData.ClientType.ANDROID.getType());
            // The mode tells the server whether this is an automatic login.
            json.put("autoLogin", mode);
            send(TYPE_LOGIN, json);
        } catch (JSONException e) {
            loginFailed(-1, e.getMessage());
        }
    }

    private boolean open(Endpoint endpoint) {
        try {
            SocketChannel channel = SocketChannel.open();
            // Connects in blocking mode with a timeout, then switches to non-blocking for the
            // reads in tick.
            channel.socket().connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), CONNECT_TIMEOUT_MS);
            channel.configureBlocking(false);
            session = new SocketSession(endpoint.getName(), channel, endpoint.isSecure());
            // The receive timeout is counted from the connect, not from the first frame.
            session.setConnected(true);
            session.setLastActiveTime(System.currentTimeMillis());
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "connect " + endpoint.getHost() + ":" + endpoint.getPort() + " failed: " + e.getMessage());
            session = null;
            return false;
        }
    }

    private void loginFailed(int code, String msg) {
        close();
        state = IDLE;
        // The failed LoginResult carries the server's code, or -1 for local errors, and the mode
        // of this login.
        MessageHandler.postResult(new LoginResult(code, 1010, msg, null, null, null, null, null, loginMode));
        // an automatic re-login keeps trying; a refused account (code > 0) does not
        if (loginMode == LOGIN_MODE_AUTO && code < 0) {
            reconnectAt = System.currentTimeMillis() + RECONNECT_DELAY_MS;
        }
    }

    private void close() {
        SocketSession s = session;
        // Cleared first, so the parseFrames loop and isConnected stop seeing this socket before it
        // closes.
        session = null;
        if (s != null) {
            s.setConnected(false);
            s.setAuthorized(false);
            try {
                s.getChannel().close();
            } catch (IOException e) {
                Logger.error(TAG, "close: " + e.getMessage());
            }
        }
        // Every close fails all pending requests, including the close at the start of a new login.
        for (CloudRequest request : pending.values()) {
            request.fail();
        }
        pending.clear();
    }

    /** The session broke (closed by the server, read error or receive timeout). */
    private void linkLost() {
        // A loss during LOGIN is treated as a failed login; otherwise only a session that was
        // CONNECTING or CONNECTED schedules a re-login.
        boolean wasUp = state == CONNECTED || state == CONNECTING;
        int lostState = state;
        close();
        state = IDLE;
        if (lostState == LOGIN) {
            loginFailed(-1, "login server closed the connection");
            return;
        }
        // Entries stay but all read offline until the next device list or push.
        for (DeviceState s : states.values()) {
            s.setOnline(false);
        }
        MessageHandler.postEvent(10002);
        if (wasUp && !stopped && AppState.user != null && AppState.user.canLogin()) {
            reconnectAt = System.currentTimeMillis() + RECONNECT_DELAY_MS;
        }
    }

    /**
     * Without a session the frame is silently dropped.
     */
    private void send(int type, JSONObject json) {
        SocketSession s = session;
        if (s == null) {
            return;
        }
        try {
            byte[] body = json.toString().getBytes("UTF-8");
            ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + body.length);
            // ByteBuffer writes big-endian, matching how parseFrames decodes the header.
            buffer.putShort((short) body.length);
            // The cast keeps the low 16 bits of the sequence number.
            buffer.putShort((short) s.nextSendSeq());
            buffer.putShort((short) type);
            buffer.put(body);
            buffer.flip();
            // A non-blocking write may take only part of the buffer, so the rest is written in
            // further calls.
            while (buffer.hasRemaining()) {
                s.getChannel().write(buffer);
            }
            lastSendTime = System.currentTimeMillis();
        } catch (IOException e) {
            Logger.error(TAG, "send failed: " + e.getMessage());
            // A failed write counts as a lost link.
            linkLost();
        }
    }

    private void receive() {
        SocketSession s = session;
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        try {
            int n;
            // read gives 0 when nothing more is waiting and -1 once the server has closed the
            // stream.
            while ((n = s.getChannel().read(buffer)) > 0) {
                buffer.flip();
                while (buffer.hasRemaining()) {
                    s.addToBuffer(buffer.get());
                }
                buffer.clear();
                s.setLastActiveTime(System.currentTimeMillis());
            }
            if (n < 0) {
                Logger.info(TAG, "server closed the session");
                // Frames that arrived before the close are handled first; the check follows
                // because handling a frame may already have replaced the session.
                parseFrames(s);
                if (session == s) {
                    linkLost();
                }
                return;
            }
        } catch (IOException e) {
            Logger.error(TAG, "read failed: " + e.getMessage());
            linkLost();
            return;
        }
        parseFrames(s);
    }

    private void parseFrames(SocketSession s) {
        // The buffer keeps bytes across reads, so a partial frame waits here until the rest
        // arrives.
        List<Byte> data = s.getBuffer();
        // Stops when a handled frame replaced the session, such as the login reply opening the
        // data server, so leftover bytes of the old socket are not parsed.
        while (session == s && data.size() >= HEADER_SIZE) {
            // Bytes 0x01 0x2C give a body length of 300.
            int length = ((data.get(0) & 0xFF) << 8) | (data.get(1) & 0xFF);
            if (data.size() < HEADER_SIZE + length) {
                return;
            }
            int seq = ((data.get(2) & 0xFF) << 8) | (data.get(3) & 0xFF);
            int type = ((data.get(4) & 0xFF) << 8) | (data.get(5) & 0xFF);
            byte[] body = new byte[length];
            for (int i = 0; i < length; i++) {
                body[i] = data.get(HEADER_SIZE + i);
            }
            // The frame is removed before the sequence check, so a dropped frame is consumed too.
            data.subList(0, HEADER_SIZE + length).clear();
            if (!s.acceptRecvSeq(seq)) {
                Logger.error(TAG, "frame out of sequence dropped: " + seq);
                continue;
            }
            try {
                String text = new String(body, "UTF-8");
                // An empty body becomes an empty object; a parse or handling error is logged and
                // only that frame is skipped.
                handleFrame(s, type, text.length() == 0 ? new JSONObject() : new JSONObject(text));
            } catch (Exception e) {
                Logger.error(TAG, "bad frame type " + type + ": " + e.getMessage());
            }
        }
    }

    private void handleFrame(SocketSession s, int type, JSONObject json) throws JSONException {
        int code = json.optInt("code", 0);
        // On the login server only the login reply counts; other frame types are ignored.
        if (s.isLoginServer()) {
            if (type != TYPE_LOGIN) {
                return;
            }
            if (code != 0) {
                loginFailed(code, json.optString("msg"));
                return;
            }
            User user = AppState.user;
            user.setUid(json.optString("uid", null));
            // The result is posted before apiKey and openId are stored on the user, using the
            // values from the reply.
            MessageHandler.postResult(new LoginResult(0, 1007, null, json.optString("loginName"),
                    user.getPassword(), json.optString("apiKey"), json.optString("openId"), user.getType(), loginMode));
            user.setAPIkey(json.optString("apiKey"));
            user.setOpenId(json.optString("openId"));
            savePreferences();
            // The login server socket is closed before the data server is opened with the host and
            // port from the reply.
            close();
            state = CONNECTING;
            Endpoint endpoint = new Endpoint(SocketSession.SERVER_NAME, json.getString("host"), json.getInt("port"), false);
            if (!open(endpoint)) {
                loginFailed(-1, "data server unreachable");
                return;
            }
            JSONObject connect = new JSONObject();
            connect.put("openId", json.optString("openId"));
            connect.put("token", json.optString("token"));
            // customHeaders is copied at this moment.
            connect.put("headers", new JSONObject(customHeaders));
            send(TYPE_CONNECT, connect);
            return;
        }
        switch (type) {
            case TYPE_CONNECT:
                // A refused connect leaves the state IDLE and schedules no re-login.
                if (code != 0) {
                    close();
                    state = IDLE;
                    MessageHandler.postResult(new ConnectResult(code, 1010, json.optString("msg"), loginMode, 0));
                    return;
                }
                state = CONNECTED;
                session.setAuthorized(true);
                // The reply's "offline" value, 0 when absent, is passed to clients with the
                // result.
                MessageHandler.postResult(new ConnectResult(0, 1007, null, loginMode, json.optInt("offline", 0)));
                break;
            case TYPE_DEVICES:
                // The reply must hold a "devices" array, else JSONException ends this frame.
                onDeviceList(json.getJSONArray("devices"));
                break;
            case TYPE_REQUEST:
                // The reply is matched by msgId and removed; an id with no pending request, such
                // as a late reply after the last timeout, is ignored.
                CloudRequest request = pending.remove(json.optInt("msgId", -1));
                if (request != null) {
                    request.handleReply(json);
                }
                break;
            case TYPE_PUSH:
                // Only "online" pushes change the state map; every push is forwarded to clients as
                // raw JSON.
                if ("online".equals(json.optString("cmd"))) {
                    deviceState(json.optString("from")).setOnline(json.optBoolean("online"));
                }
                MessageHandler.postEvent(10000, json.toString());
                break;
            case TYPE_KICKOUT:
                Logger.info(TAG, "kicked out by client type " + json.optInt("clientType"));
                close();
                state = IDLE;
                // A kick-out cancels any scheduled re-login, so the manager stays IDLE until told
                // to log in.
                reconnectAt = 0;
                MessageHandler.postEvent(10004, String.valueOf(json.optInt("clientType")));
                break;
            default:
                break;
        }
    }

    private void onDeviceList(JSONArray array) throws JSONException {
        List<Device> devices = new ArrayList<Device>();
        // Cleared first, so devices missing from the new list lose their entries and
        // getDeviceState returns null for them.
        states.clear();
        for (int i = 0; i < array.length(); i++) {
            Device device = new Device(array.getJSONObject(i));
            devices.add(device);
            deviceState(device.getDid()).setOnline(device.isOnline());
        }
        // DeviceManager gets the parsed devices; clients get the raw array wrapped with cmd
        // "devices".
        DeviceManager.getInstance().setDevices(devices);
        JSONObject message = new JSONObject();
        message.put("cmd", "devices");
        message.put("devices", array);
        MessageHandler.postEvent(10000, message.toString());
    }

    private DeviceState deviceState(String did) {
        DeviceState s = states.get(did);
        if (s == null) {
            s = new DeviceState();
            states.put(did, s);
        }
        return s;
    }

    private void checkRequests() {
        // Iterating a ConcurrentHashMap allows removal through the iterator while caller threads
        // add entries.
        Iterator<Map.Entry<Integer, CloudRequest>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            CloudRequest request = it.next().getValue();
            // timeout() runs at each expiry, also before a resend; the request is resent only
            // while CONNECTED and when it uses resend, otherwise it is dropped.
            if (request.isExpired()) {
                request.timeout();
                if (request.useResend() && state == CONNECTED) {
                    try {
                        send(TYPE_REQUEST, request.toJson());
                        request.markSent();
                    } catch (JSONException e) {
                        // If the JSON cannot be built again, the request is dropped from pending.
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        }
    }

    /** Keeps the account so the service can log in again after a restart (CloudService reads it). */
    private void savePreferences() {
        Context context = AppState.context;
        // Without a context nothing is saved.
        if (context == null) {
            return;
        }
        // apply writes in the background; the keys hold login name, password and user type.
        SharedPreferences.Editor edit = context.getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE).edit();
        edit.putString("username", AppState.user.getLoginName());
        edit.putString("userPassword", AppState.user.getPassword());
        edit.putInt("userType", AppState.user.getType().getType());
        edit.apply();
    }
}

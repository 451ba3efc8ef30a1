/*
 * Long-running Android service that owns the cloud messaging connection. onCreate puts it in the
 * foreground, restores the user and login server from the "ralvitra_sp_service_file" preferences,
 * and starts or resumes the MessageManager thread. Binding returns a CloudInterface stub whose
 * methods mostly forward to MessageManager, MessageSender, AppState.user or those preferences.
 * Messages posted on EventBus reach onReceiveMessage and are fanned out by dispatchToClients to
 * every registered CloudCallback, or become a broadcast when no client is registered.
 * JobHandleService is started on bind and stopped on destroy or exit.
 */
package com.ixritec.ralvitra.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.ixritec.ralvitra.R;
import com.ixritec.ralvitra.core.MessageManager;
import com.ixritec.ralvitra.core.MessageSender;
import com.ixritec.ralvitra.bean.DeviceState;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.Server;
import com.ixritec.ralvitra.util.export.Constant;
import com.zlx.processmonitor.Watcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 运行云服务的主类
 */
public class CloudService extends Service {

    private final static String TAG = CloudService.class.getSimpleName();
    /**
     * Used both as the foreground notification id and, as the string "-1001", as the channel id;
     * CloudInnerService posts under the same id.
     */
    private static final int NOTIFICATION_ID = -1001;
    /**
     * Set in onCreate and cleared at the start of onDestroy, so it is null whenever the service is
     * not alive.
     */
    public static CloudService instance;
    private CloudHandler handler = new CloudHandler();
    private final RemoteCallbackList<CloudCallback> callbacks = new RemoteCallbackList<CloudCallback>();
    /**
     * onCreate sets this before loading preferences so the first onStartCommand skips a second
     * load; onStartCommand then clears it, so every later start command reloads the preferences.
     */
    private boolean configLoaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "Service create...");

        // Called before anything else in onCreate, so a service started with
        // startForegroundService reaches startForeground promptly.
        startForegroundNotification();

        Logger.debug(TAG, "onCreate handler address : " + handler + "," + this);
        handler.addMsgHandler(handler);
        EventBus.getDefault().register(this);
        // AppState.context must be set before any client binds, because several binder methods
        // open preferences through it.
        instance = this;
        AppState.context = getApplicationContext();
        configLoaded = true;
        loadPreferences();
        // Because MessageManager is a process-wide singleton, its thread can outlive a destroyed
        // service. A live thread is only told to resume, while a dead one is reset and started.
        if (!MessageManager.getInstance().isAlive()) {
            MessageManager.reset();
            MessageManager.getInstance().start();
            Logger.info(TAG, "Start message manager thread.");
        } else {
            Logger.info(TAG, "Restart message manager thread.");
            MessageManager.getInstance().resumeRunning();
        }
    }

    private void startForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            Logger.error(TAG, "startForeground notificationManager null");
            return;
        }
        Notification notification;
        // From API 26 a notification needs a channel, so one is created with id "-1001" before
        // building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), getString(R.string.foreground_service),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this, String.valueOf(NOTIFICATION_ID)).build();
        } else {
            notification = new Notification();
        }

        // From API 18 on, CloudInnerService is started as well; it posts a notification with the
        // same id and then stops itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            startService(new Intent(this, CloudInnerService.class));
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent bindIntent) {
        Logger.info(TAG, "service binded...");

        // A NameNotFoundException from the watcher is printed and ignored, so binding still
        // succeeds.
        try {
            //监控保活进程
            new Watcher(this).startWatch();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //启动JobHandleService
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Intent intent = new Intent(this, JobHandleService.class);
            startService(intent);
        }

        refreshLoginState();

        return binder;
    }

    /**
     * beginBroadcast returns the number of registered callbacks. Only when it is zero are the
     * login name and password reloaded from preferences into AppState.user.
     */
    private void refreshLoginState() {
        // refresh UI login state if no callback available
        int clientPresent = callbacks.beginBroadcast();
        if (clientPresent == 0) {
            SharedPreferences prefs = getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE);
            final String loginName = prefs.getString("username", null);
            final String password = prefs.getString("userPassword", null);
            AppState.user.setLoginName(loginName);
            AppState.user.setPassword(password);
        }
        callbacks.finishBroadcast();
    }

    private void loadPreferences() {

        SharedPreferences prefs = getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE);

        String username = prefs.getString("username", null);
        String password = prefs.getString("userPassword", null);

        // The stored int is converted by USER_LOGIN_TYPE.valueOf; 1 is used when nothing is
        // stored.
        int type = prefs.getInt("userType", 1);

        AppState.user.setUsername(username);
        AppState.user.setType(Constant.USER_LOGIN_TYPE.valueOf(type));

        boolean autoLogin = prefs.getBoolean("autoLogin", true);

        // autoLogin defaults to true. When false, the password is blanked both in memory and in
        // the preference file, and apply() writes asynchronously.
        if (autoLogin) {
            AppState.user.setPassword(password);
        } else {
            // don't store the secret
            AppState.user.setPassword("");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("userPassword", "");
            edit.apply();
        }
        String srv = prefs.getString("loginAddr", null);
        // Only host:port with a 1–9 digit port is accepted, so parseInt cannot overflow int. For
        // example, "host:8080" sets loginAddr "host" and loginPort 8080, and ":80" gives an empty
        // host. Anything else leaves the Server values unchanged.
        if (srv != null && srv.matches("[^:]*:\\d{1,9}")) {

            Server.loginAddr = srv.split(":")[0];
            Server.loginPort = Integer.parseInt(srv.split(":")[1]);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "Received start did " + startId + ": " + intent + ",flags:" + flags);
        if (!configLoaded) {
            loadPreferences();
        }
        configLoaded = false;
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and reloads the preferences.
        return Service.START_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Logger.error(TAG, "~MEMORY LOW~");
        System.gc();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "================Service destroyed==================");
        // Unregistering from EventBus stops new dispatches before the connection is closed and
        // kill() drops every registered callback.
        instance = null;
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopForeground(true);

        MessageManager.getInstance().disconnect();
        MessageManager.getInstance().stopRunning();

        callbacks.kill();

        //移除消息监听
        handler.removeMsgHandler(handler);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Intent intent = new Intent(CloudService.this, JobHandleService.class);
            stopService(intent);
        }
    }

    /**
     * @Subscribe mode available in EventBus3.0 ThreadMode.POSTING, //(默认, 在哪个线程
     *            都运行) 发布者运行在哪个线程, onEvent 就运行在哪个线程 ThreadMode.MAIN //运行在 UI 线程 ThreadMode.BACKGROUND // 但
     *            publisher 运行在 主线程 的话, 它就会新开一个线程来运行 ThreadMode.ASYNC //永远在新线程工作, 都是异步
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onReceiveMessage(Message msg) {
        Logger.debug(TAG, "event bus onReceiveMessage : " + msg.what);
        dispatchToClients(msg);
    }

    class CloudHandler extends MessageHandler {
        @Override
        public void dispatchMessage(Message msg) {
            Logger.info(TAG, "dispatchMessage");
        }
    }

    private final CloudInterface.CloudInterfaceStub binder = new CloudInterface.CloudInterfaceStub() {

        @Override
        public void setLoginAddress(String srv) throws RemoteException {
            Context ctx = AppState.context;
            SharedPreferences prefs = ctx.getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("loginAddr", srv);
            edit.commit();
        }

        @Override
        public void sendDeviceMessage(String did) throws RemoteException {
            MessageSender.getInstance().send(did);
        }

        @Override
        public boolean isConnected() {
            return MessageManager.getInstance().isConnected();
        }

        @Override
        public void disconnect() {
            // Clearing customHeaders here also drops the token set by setToken, so it must be set
            // again before reconnecting.
            MessageManager.getInstance().disconnect();
            MessageManager.customHeaders.clear();
        }

        @Override
        public void reconnect() {
            MessageManager.getInstance().reconnect();
        }

        @Override
        public void setServerUrl(String url) {
            MessageManager.getInstance().setServerUrl(url);
        }

        @Override
        public void runInForeground() {
            MessageManager.getInstance().runInForeground();
        }

        @Override
        public User getUser() {
            return AppState.user;
        }

        @Override
        public void exit() {

            //关闭JobHandleService
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                Intent intent = new Intent(CloudService.this, JobHandleService.class);
                stopService(intent);
            }

            disconnect();
            System.exit(0);

        }

        @Override
        public void runInBackground() {
            MessageManager.getInstance().runInBackground();

        }

        @Override
        public boolean isLoggedIn() {
            return MessageManager.getInstance().isLoggedIn();
        }

        @Override
        public boolean isLoggingIn() {
            return MessageManager.getInstance().isLoggingIn();
        }

        @Override
        public int getDeviceOnlineState(String did) {
            // A null state counts as offline and returns 0.
            DeviceState state = MessageManager.getInstance().getDeviceState(did);

            // 2: online in LAN, 1: online remotely, 0: offline
            if (state != null && state.isOnline()) {
                return (state.isLanOn()) ? 2 : 1;
            } else
                return 0;
        }

        @Override
        public void login(User user, int autoLogin) {
            // 登录
            MessageManager.getInstance().login(user, autoLogin);
        }

        @Override
        public void setStopped(boolean stop) {
            MessageManager.getInstance().setStopped(stop);
        }

        @Override
        public void reportEvent(String event, String parameter) {
        }

        @Override
        public void removeCustomHeader(String key) {
            MessageManager.customHeaders.remove(key);
        }

        @Override
        public void setPassword(String password) {
            AppState.user.setPassword(password);
            SharedPreferences prefs = AppState.context.getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("userPassword", password);
            edit.commit();
        }

        @Override
        public void queryDeviceValue(String did, String dvid, int retryCount) {
            MessageManager.getInstance().queryDeviceValue(did, dvid, retryCount, false);
        }

        @Override
        public void putCustomHeader(String key, String value) {
            MessageManager.customHeaders.put(key, value);
        }

        @Override
        public void registerCallback(CloudCallback callback) {
            if (callback != null)
                callbacks.register(callback);
        }

        @Override
        public void unregisterCallback(CloudCallback callback) {
            if (callback != null)
                callbacks.unregister(callback);
        }

        @Override
        public void startSync() {
            MessageManager.getInstance().startSync();
        }

        @Override
        public boolean isLocalLoggedIn() {
            return MessageManager.getInstance().isLocalLoggedIn();
        }

        @Override
        public void logoutLocal() {
            MessageManager.getInstance().logoutLocal();
        }

        @Override
        public void suspend() {
            MessageManager.getInstance().runInBackground();
        }

        @Override
        public void sendMessage(String message) {
            MessageManager.getInstance().sendMessage(message);
        }

        @Override
        public void sendCommand(String command) {
            // Same path as sendMessage: the command string is sent unchanged.
            MessageManager.getInstance().sendMessage(command);
        }

        @Override
        public void subscribe(String did) {
            // JSONObject.quote escapes the did, so for did abc this sends
            // {"cmd":"subscribe","to":"abc"}.
            MessageManager.getInstance().sendMessage("{\"cmd\":\"subscribe\",\"to\":" + org.json.JSONObject.quote(did) + "}");
        }

        @Override
        public void logout(String token) {
            // The token argument is not used; the manager logs out on its own.
            MessageManager.getInstance().logout();
        }

        @Override
        public void sendRequest(String uri, String body) {
            // Both uri and body are quoted as JSON strings, so a body of {"a":1} is sent as the
            // string "{\"a\":1}", not as a nested object.
            MessageManager.getInstance().sendMessage("{\"cmd\":\"request\",\"uri\":" + org.json.JSONObject.quote(uri)
                    + ",\"body\":" + org.json.JSONObject.quote(body) + "}");
        }

        @Override
        public void sendData(String did, String data) throws RemoteException {
            // When put rejects the data as non-JSON, the error is logged and nothing is sent;
            // otherwise the queued data for did is sent through sendDeviceMessage.
            try {
                MessageSender.getInstance().put(did, data);
            } catch (org.json.JSONException e) {
                Logger.error(TAG, "command is not JSON: " + data);
                return;
            }
            sendDeviceMessage(did);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Enabling maps to setStopped(false) and disabling to setStopped(true).
            MessageManager.getInstance().setStopped(!enabled);
        }

        @Override
        public void setToken(String token) {
            MessageManager.customHeaders.put("token", token);
        }

    };

    /**
     * 发送消息给Client
     * @param m
     */
    private void dispatchToClients(Message m) {

        Logger.info(TAG, "sendMsgToMain");

        int n = callbacks.beginBroadcast();
        Logger.info(TAG, "sendMsgToMain n:" + n);

        if (n == 0) {
            // send broadcast
            if (m.what == 10004) {
                Intent intent = new Intent();
                intent.setAction("com.ralvitra.sdk.msgKickout");
                intent.putExtra("msgKickoutFrom", (String) m.obj);
                sendBroadcast(intent);
            }
        } else {
            for (int i = 0; i < n; i++) {
                try {
                    if (m.what == 10001) {
                        callbacks.getBroadcastItem(i).onMessage(m);
                    } else if (m.what == 10000) {
                        if (m.obj == null) {
                            Logger.error(TAG, "消息体为空，中止向UI进程发送");
                        } else {
                            callbacks.getBroadcastItem(i).onDeviceMessage((String) m.obj);
                        }
                    } else {
                        callbacks.getBroadcastItem(i).onEvent(m.what, (String) m.obj);

                    }
                } catch (Exception e) {
                    Logger.info(TAG, "sendMsgToMain Exception:" + e.getMessage());
                    e.printStackTrace();

                    // A dead client is unregistered. getRegisteredCallbackCount exists from API
                    // 17, which the > JELLY_BEAN check guarantees, and when no client is left the
                    // manager switches to background running.
                    if (e instanceof DeadObjectException) {
                        Logger.info(TAG, "DeadObjectException" + callbacks.getBroadcastItem(i));

                        // 删除当前Client
                        callbacks.unregister(callbacks.getBroadcastItem(i));

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && callbacks.getRegisteredCallbackCount() == 0) {
                            Logger.info(TAG, "CallbackDied runInBackGroud");
                            MessageManager.getInstance().runInBackground();
                        }
                    }

                }

            }
            callbacks.finishBroadcast();
        }
    }

    public void sendMessageDirect(Message msg) {
        Logger.debug(TAG, "sendMsgToMainDirect : " + msg.what + ", " + msg.obj);
    }

    public void registerMessageHandler() {
        Logger.debug(TAG, "addMsgHandler handler : " + handler);
        // Adds the same handler that onCreate already added.
        handler.addMsgHandler(handler);
    }

    /**
     * 内部服务
     */
    public static class CloudInnerService extends Service {

        @Override
        public IBinder onBind(Intent bindIntent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            Log.d(TAG, "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            Logger.debug(TAG, "InnerService -> onDestroy");
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            Logger.debug(TAG, "InnerService -> onStartCommand");
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null == notificationManager) {
                Logger.error(TAG, "onStartCommand notificationManager null");
            } else {
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), getString(R.string.foreground_service),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(mChannel);
                    notification = new Notification.Builder(this, String.valueOf(NOTIFICATION_ID)).build();
                } else {
                    notification = new Notification();
                }
                startForeground(NOTIFICATION_ID, notification);
            }

            this.stopSelf();

            return super.onStartCommand(intent, flags, startId);
        }
    }
}

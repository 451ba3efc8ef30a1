/*
 * Connects the app to CloudService through a bound binder interface and forwards login, messaging,
 * device and lifecycle calls to it, reporting the results back through MsgListenerManager and
 * AppState. Calling init, or many calls made while unbound, starts and binds the service.
 * onServiceConnected then stores the proxy, registers messageCallback, resumes or starts the
 * current user's login and runs a sync requested earlier. Most forwarding methods return a default
 * (false, 0, null or nothing) while the proxy is null, and most bind again on a
 * DeadObjectException. Shared state is the remoteService proxy, the isBound flag, the pendingSync
 * flag and the one-shot initCallback.
 */
package com.ixritec.ralvitra.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.ServerTime;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.core.MessageManager;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.manager.DeviceManager;
import com.ixritec.ralvitra.manager.MsgListenerManager;
import com.ixritec.ralvitra.manager.DeviceMessageManager;
import com.ixritec.ralvitra.manager.message.device.DeviceBroadcastMessage;
import com.ixritec.ralvitra.socket.result.BroadcastResult;
import com.ixritec.ralvitra.socket.result.ConnectResult;
import com.ixritec.ralvitra.socket.result.LocalLoginResult;
import com.ixritec.ralvitra.socket.result.LoginResult;
import com.ixritec.ralvitra.socket.result.Result;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.SignUtil;

import org.json.JSONException;

/**
 * Each instance holds one binding. The Context given here must be non-null, or bindCloudService
 * and disconnect do nothing.
 */
public class CloudServiceClient {
    private static final String logTag = "CloudServiceClient";
    private Context context;
    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected and disconnect.
     * While it is null, forwarding methods drop the call or return their default.
     */
    private CloudInterface remoteService;
    /**
     * One-shot callback that is answered by the first server-time result after a connection and
     * then nulled, so later reconnections never call it again.
     */
    private RalvitraSDK.IInitCallback initCallback;
    /**
     * Set to true in bindCloudService and in onServiceConnected. It keeps disconnect from
     * unbinding a connection that was never bound, which Android rejects with an
     * IllegalArgumentException.
     */
    private boolean isBound;
    /**
     * Boolean, so several requestSync calls made while unbound collapse into one sync after
     * connecting.
     */
    private boolean pendingSync = false;

    public CloudServiceClient(Context context) {
        this.context = context;
    }

    /**
     * Asks the service to start its sync. When the LAN side is logged in, it also asks
     * DeviceMessageManager to sync each device that is currently online. isLocalLoggedIn handles
     * its own remote failures by returning false, and in that case no device is synced.
     */
    private void syncOnlineDevices() {
        try {
            this.remoteService.startSync();
            if (isLocalLoggedIn()) {
                for (Device device : DeviceManager.getInstance().getDevices()) {
                    if (device.isOnline()) {
                        DeviceMessageManager.getInstance().syncDevice(device.getDid());
                    }
                }
            }
        } catch (RemoteException e) {
            Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
            e.printStackTrace();
            // A DeadObjectException means the service's process is gone, so binding again restarts
            // it. Any other RemoteException is only logged.
            if (e instanceof DeadObjectException) {
                bindCloudService();
            }
        }
    }

    /**
     * While unbound, this starts a bind and reports false, so callers see "not logged in" until
     * onServiceConnected has run. A failed remote call also yields false.
     */
    public boolean isBackendLoggedIn() {
        if (this.remoteService == null) {
            bindCloudService();
            return false;
        }
        try {
            return this.remoteService.isLoggedIn();
        } catch (RemoteException e) {
            Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                bindCloudService();
            }
            return false;
        }
    }

    /**
     * Unlike isBackendLoggedIn, this does not start a bind when unbound. It just reports false.
     */
    public boolean isLocalLoggedIn() {
        if (this.remoteService != null) {
            try {
                return this.remoteService.isLocalLoggedIn();
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
        return false;
    }

    public void logoutLocal() {
        if (this.remoteService != null) {
            try {
                this.remoteService.logoutLocal();
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * With a proxy the sync runs at once. Otherwise nothing is bound here, so the deferred sync
     * runs only after some other call has triggered a connection.
     */
    public void requestSync() {
        if (this.remoteService != null) {
            syncOnlineDevices();
        } else {
            // run once the service is connected
            this.pendingSync = true;
        }
    }

    /**
     * The callback is unregistered before disconnect so that the service stops calling into this
     * client. A remote failure here is only printed and does not stop the unbinding. Unbinding
     * before stopService lets Android destroy the service, which it keeps alive while any client
     * is still bound.
     */
    public void disconnect() {
        if (this.isBound && this.context != null) {
            if (this.remoteService != null) {
                try {
                    this.remoteService.unregisterCallback(this.messageCallback);
                    this.remoteService.disconnect();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            this.context.unbindService(this.serviceConnection);
            this.context.stopService(new Intent(this.context, CloudService.class));
            this.isBound = false;
            // Android does not call onServiceDisconnected after an explicit unbind, so the proxy
            // has to be cleared here.
            this.remoteService = null;
        }
    }

    public void suspend() {
        if (this.remoteService != null) {
            try {
                this.remoteService.suspend();
            } catch (RemoteException e) {
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * A null or empty message is ignored entirely. While unbound, the message is dropped rather
     * than queued, and only a bind is started.
     */
    public void sendMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (this.remoteService != null) {
                try {
                    Logger.info(logTag, "待发送消息：" + message);
                    this.remoteService.sendMessage(message);
                } catch (RemoteException e) {
                    Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                    e.printStackTrace();
                    if (e instanceof DeadObjectException) {
                        AppState.cloudClient.bindCloudService();
                    }
                }
            } else {
                bindCloudService();
            }
        }
    }

    /**
     * Behaves like isBackendLoggedIn: an unbound client binds and answers false, and so does a
     * failed remote call.
     */
    public boolean isLoginInProgress() {
        if (this.remoteService == null) {
            bindCloudService();
            return false;
        }
        try {
            return this.remoteService.isLoggingIn();
        } catch (RemoteException e) {
            Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                bindCloudService();
            }
            return false;
        }
    }

    /**
     * Returns 0 when unbound or when the call fails, which callers cannot tell apart from a state
     * of 0 reported by the service.
     */
    public int getStatus(String deviceId) {
        if (this.remoteService != null) {
            try {
                return this.remoteService.getDeviceOnlineState(deviceId);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
        return 0;
    }

    /**
     * The callback is answered later from onServiceConnected, by the outcome of the server-time
     * request, not by the bind itself.
     */
    public void init(RalvitraSDK.IInitCallback callback) {
        this.initCallback = callback;
        bindCloudService();
    }

    /**
     * Each call starts the service and binds again, even when already bound. On Android O and
     * later, a background start must use startForegroundService, and Android then requires the
     * service to call startForeground promptly.
     */
    public void bindCloudService() {
        if (this.context != null) {
            // The brand string is compared case-insensitively against the three values exactly as
            // listed.
            String brand = Build.BRAND;
            // on these brands the running service is stopped before it is started again
            if (brand.equalsIgnoreCase("htc") || brand.equalsIgnoreCase("motorola") || brand.equalsIgnoreCase("T607F")) {
                Logger.info(logTag, "bindService stopService");
                this.context.stopService(new Intent(this.context, CloudService.class));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.context.startForegroundService(new Intent(this.context, CloudService.class));
            } else {
                this.context.startService(new Intent(this.context, CloudService.class));
            }

            // BIND_AUTO_CREATE creates the service if it is not running. The same
            // serviceConnection field is reused for every bind, and onServiceConnected arrives
            // asynchronously.
            context.bindService(new Intent(context, CloudService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
            // bound from here on, so that disconnect() unbinds a binding still pending as well
            this.isBound = true;
        }
    }

    public void sendCommand(String command) {
        if (this.remoteService != null) {
            try {
                this.remoteService.sendCommand(command);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Failures are only logged. Unlike most calls here, a dead service is not rebound.
     */
    public void subscribe(String deviceId) {
        if (this.remoteService != null) {
            try {
                this.remoteService.subscribe(deviceId);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the running service to reconnect. While unbound it does nothing and does not bind.
     */
    public void connect() {
        if (this.remoteService != null) {
            try {
                this.remoteService.reconnect();
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Forwards the token to the service's logout; nothing happens while unbound.
     */
    public void logout(String token) {
        if (this.remoteService != null) {
            try {
                this.remoteService.logout(token);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Returns null when unbound or when the remote call fails.
     */
    public User getCurrentUser() {
        if (this.remoteService != null) {
            try {
                return this.remoteService.getUser();
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
        return null;
    }

    public void sendRequest(String uri, String body) {
        if (this.remoteService != null) {
            try {
                this.remoteService.sendRequest(uri, body);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Does nothing while unbound, unlike login, which binds. A login already running is left
     * alone, and its outcome arrives later as a ConnectResult. When the backend is already logged
     * in, it marks the cloud as connected and reports result 1007 with the auto flag false. If the
     * two checks fail remotely they return false, so the login is attempted anyway.
     */
    public void loginWithUser(User user, int loginMode) {
        if (this.remoteService != null) {
            if (isLoginInProgress() || isBackendLoggedIn()) {
                if (isBackendLoggedIn()) {
                    AppState.cloudConnected = true;
                    MsgListenerManager.getInstance().notifyResult(1007, false, "");
                    return;
                }
                return;
            }

            try {
                this.remoteService.login(user, loginMode);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    public void sendData(String deviceId, String data) {
        if (this.remoteService != null) {
            try {
                this.remoteService.sendData(deviceId, data);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Forwards the flag to the service; a dead service triggers a bind.
     */
    public void setEnabled(boolean enabled) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setEnabled(enabled);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Failures are only logged, with no rebind.
     */
    public void setToken(String token) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setToken(token);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /** Logs the user in now when bound; otherwise binding logs the current user in on connect. */
    public void login(User user) {
        // The user argument is not kept when unbound. On connection the login uses
        // AppState.currentUser, and only if canLogin() allows it. Login mode 0 is passed here,
        // while the connection path uses LOGIN_MODE_AUTO.
        if (this.remoteService != null) {
            loginWithUser(user, 0);
        } else {
            bindCloudService();
        }
    }

    // The app's names for the service's operations (RalvitraSDK.getMessageManager()).

    public boolean isServerConnected() {
        // The null check short-circuits before isBackendLoggedIn, so this query never starts a
        // bind.
        return this.remoteService != null && isBackendLoggedIn();
    }

    /**
     * As with isServerConnected, the null check keeps isLoginInProgress from binding when unbound.
     */
    public boolean isConnectingServer() {
        return this.remoteService != null && isLoginInProgress();
    }

    /**
     * disconnect itself leaves AppState.cloudConnected untouched, so the flag is cleared here.
     */
    public void disconnectAllConnections() {
        AppState.cloudConnected = false;
        disconnect();
    }

    /**
     * Failures are only logged; a dead service is not rebound, and nothing happens while unbound.
     */
    public void queryDeviceStatus(String deviceId) {
        if (this.remoteService != null) {
            try {
                this.remoteService.queryDeviceValue(deviceId, null, 1);
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
            }
        }
    }

    /**
     * Sends one query per device that is online and skips offline devices. While unbound, each
     * query is a no-op.
     */
    public void queryAllDevStatus() {
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.isOnline()) {
                queryDeviceStatus(device.getDid());
            }
        }
    }

    /** inBackground: the app has gone to the background (true) or come back (false). */
    public void recordRunningStatus(boolean inBackground) {
        if (inBackground) {
            runInBackground();
        } else {
            runInFront();
        }
    }

    /**
     * Tells the service the app is in the foreground; failures are only logged.
     */
    public void runInFront() {
        if (this.remoteService != null) {
            try {
                this.remoteService.runInForeground();
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
            }
        }
    }

    /**
     * Counterpart of runInFront for the background state, with the same logging-only failure
     * handling.
     */
    public void runInBackground() {
        if (this.remoteService != null) {
            try {
                this.remoteService.runInBackground();
            } catch (RemoteException e) {
                Logger.error(logTag, "消息进程未启动，error=" + e.getMessage());
            }
        }
    }

    /**
     * Public so that bindCloudService and disconnect, and any other holder, use the same
     * connection object, which unbindService requires.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.info(CloudServiceClient.logTag, "================Service connected.================");

            Logger.info("Service Connected", "pid:" + Process.myPid());

            // A server-time request is issued on every connection, including reconnections, but
            // only the first answer reaches initCallback.
            RalvitraSDK.getRequestManager().getServerTime(new HttpCallback<ServerTime>() {
                @Override
                public void onSuccess(ServerTime serverTime) {
                    Logger.debug(logTag, "获取服务器时间成功");
                    if (serverTime != null) {
                        // offset of the server clock from the local clock
                        AppState.serverTimeOffset = serverTime.getTs() - System.currentTimeMillis();
                        if (initCallback != null) {
                            initCallback.onSuccess();
                            initCallback = null;
                        }
                    } else {
                        // A null body is turned into a failure with a JSON error text, so
                        // initCallback still gets an answer.
                        onFailed("{\"code\":\"-1002\",\"msg\":\"获取服务器时间失败\"}");
                    }
                }

                @Override
                public void onFailed(String responses) {
                    Logger.log("获取服务器时间出错：" + responses);
                    if (initCallback != null) {
                        initCallback.onFailed(responses);
                        initCallback = null;
                    }
                }
            });

            // asInterface wraps the binder in the typed proxy that every forwarding method uses.
            remoteService = CloudInterface.CloudInterfaceStub.asInterface(iBinder);
            try {
                // Set again here because a connection can also follow a rebind after the service
                // died.
                isBound = true;
                // The callback is registered before the login steps below, so results from the
                // login they may start reach messageCallback.
                remoteService.registerCallback(messageCallback);
                // A login in progress adopts the service's user and dispatches 9004. An existing
                // backend login marks the cloud as connected and reports 1007 with the auto flag
                // true. Otherwise an automatic login is started.
                if (AppState.currentUser.canLogin()) {
                    if (isLoginInProgress()) {
                        AppState.currentUser = getCurrentUser();
                        MsgListenerManager.getInstance().dispatchWithCode(MsgListenerManager.MsgType.OTHER, 9004, "");
                    } else if (isBackendLoggedIn()) {
                        Logger.info(logTag, "用户后台已登录");
                        AppState.cloudConnected = true;
                        AppState.currentUser = getCurrentUser();
                        MsgListenerManager.getInstance().notifyResult(1007, true, "");
                        Logger.info(logTag, "长连接服务器登录成功！");
                    } else {
                        loginWithUser(AppState.currentUser, MessageManager.LOGIN_MODE_AUTO);
                    }
                }

                // Runs the sync that requestSync deferred while unbound. The flag is cleared
                // first, so each request produces one sync.
                if (pendingSync) {
                    pendingSync = false;
                    syncOnlineDevices();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.error(logTag, "================Service disconnected.================");
            // isBound stays true, so disconnect still unbinds. Because the binding was made with
            // BIND_AUTO_CREATE, Android calls onServiceConnected again once the service restarts.
            remoteService = null;
        }
    };

    /**
     * Receives the service's results, events and device messages, and turns them into AppState
     * updates and listener dispatches.
     */
    private CloudCallback messageCallback = new CloudCallback.Stub() {
        @Override
        public void onMessage(Message msg) {
            Logger.info(logTag, "handleResult : " + msg.what);
            Bundle data = msg.getData();
            // Without the app's class loader, the Bundle cannot unmarshal the app's own Parcelable
            // result classes.
            data.setClassLoader(getClass().getClassLoader());
            Object obj = data.getParcelable("message");
            // The plain Result test comes last, so the specific result types are matched first.
            // Only a leftover Result with code 10006 is logged.
            if (obj instanceof LoginResult) {
                LoginResult loginResult = (LoginResult) obj;
                // On success, the credentials returned by the service are copied into the current
                // user. A failure has already been reported inside checkResult.
                if (checkResult(loginResult)) {
                    Logger.info(logTag, "登录服务器登录成功！");
                    AppState.currentUser.setLoginName(loginResult.getLoginName());
                    AppState.currentUser.setPassword(loginResult.getPassword());
                    AppState.currentUser.setAPIkey(loginResult.getApiKey());
                    AppState.currentUser.setOpenId(loginResult.getOpenId());
                    AppState.currentUser.setType(loginResult.getType());
                }
            } else if (obj instanceof ConnectResult) {
                ConnectResult connResult = (ConnectResult) obj;
                if (checkResult(connResult)) {
                    AppState.cloudConnected = true;
                    AppState.currentUser = getCurrentUser();
                    // The auto flag is true only when the connection came from an automatic login.
                    MsgListenerManager.getInstance().notifyResult(1007, connResult.getLoginMode() == MessageManager.LOGIN_MODE_AUTO, "");
                    // Event 9019 carries whether offline messages are waiting, which is true only
                    // when getOfflineFlag() equals 1.
                    MsgListenerManager.getInstance().dispatchWithCode(MsgListenerManager.MsgType.OTHER, 9019, Boolean.valueOf(connResult.getOfflineFlag() == 1));
                    Logger.info(logTag, "长连接服务器登录成功！,是否有离线消息:" + (connResult.getOfflineFlag() == 1));
                }
            } else if (obj instanceof BroadcastResult) {
                BroadcastResult broadcastResult = (BroadcastResult) obj;
                // a device that answered on the LAN: to the app under the result's own code
                MsgListenerManager.getInstance().dispatchWithCode(MsgListenerManager.MsgType.OTHER, broadcastResult.getMessageType(),
                        new DeviceBroadcastMessage(broadcastResult.getDeviceId(), broadcastResult.getAddress(), broadcastResult.getPort(), broadcastResult.getVersion()));
                DeviceManager.getInstance().getDevice(broadcastResult.getDeviceId());
            } else if (obj instanceof LocalLoginResult) {
                LocalLoginResult localLoginResult = (LocalLoginResult) obj;
                // The device may be unknown locally, in which case only the flag update is
                // skipped. LANONLINE is dispatched either way.
                Device device = DeviceManager.getInstance().getDevice(localLoginResult.getDeviceId());
                if (device != null) {
                    device.setIsOld(localLoginResult.getIsOld());
                }
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.LANONLINE, localLoginResult.getDeviceId());
                Logger.info(logTag, "LocalLoginResult deviceId:" + localLoginResult.getDeviceId() + ",device:" + device);
            } else if (obj instanceof Result && ((Result) obj).getCode() == 10006) {
                Logger.info(logTag, "ChannelMessage timeout...");
            }
        }

        // Returns true only for code 0. Any other code is reported to listeners and yields false,
        // but a message of type 0 with a non-zero code is dropped without any report. Example:
        // type 1009 with code 9992 dispatches KICKOUT with IOS, while type 1009 with code 5 and no
        // data reports 1009 with false and the text "5".
        private boolean checkResult(Result message) {
            int code = message.getCode();
            boolean auto = false;
            if (code == 0) {
                return true;
            }

            // For type 1009, codes 9991 to 9995 become a KICKOUT event naming the other client;
            // any other code is passed on as result 1009 with the server's text (or the code as text).
            if (message.getMessageType() != 0) {
                // 1009: kicked out; codes 9991-9995 name the other client
                if (message.getMessageType() == 1009) {
                    EnumData.ClientType clientType = null;
                    switch (code) {
                        case 9991:
                            clientType = EnumData.ClientType.ANDROID;
                            break;
                        case 9992:
                            clientType = EnumData.ClientType.IOS;
                            break;
                        case 9993:
                            clientType = EnumData.ClientType.WINDOW;
                            break;
                        case 9994:
                            clientType = EnumData.ClientType.WEB;
                            break;
                        case 9995:
                            clientType = EnumData.ClientType.WEIXIN;
                            break;
                        default:
                            break;
                    }
                    if (clientType != null) {
                        MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.KICKOUT, clientType);
                    } else {
                        MsgListenerManager.getInstance().notifyResult(1009, false, message.getData() != null ? message.getData() : String.valueOf(code));
                    }
                } else {
                    // The auto flag is derived only for LoginResult and ConnectResult. Example: a
                    // ConnectResult of type 1007, code 3, mode LOGIN_MODE_AUTO and no data gives
                    // notifyResult(1007, true, 3).
                    if (message instanceof LoginResult) {
                        if (((LoginResult) message).getLoginMode() == MessageManager.LOGIN_MODE_AUTO) {
                            auto = true;
                        }
                    } else if (message instanceof ConnectResult) {
                        if (((ConnectResult) message).getLoginMode() == MessageManager.LOGIN_MODE_AUTO) {
                            auto = true;
                        }
                    }
                    if (message.getData() != null) {
                        MsgListenerManager.getInstance().notifyResult(message.getMessageType(), auto, message.getData());
                    } else {
                        // Here the code travels as an Integer, while the 1009 branch passes it as
                        // text.
                        MsgListenerManager.getInstance().notifyResult(message.getMessageType(), auto, Integer.valueOf(message.getCode()));
                    }
                }
            }

            return false;
        }

        @Override
        public void onEvent(int type, String content) {
            // 10002 marks the whole cloud link as down, 10003 a single device leaving the LAN, and
            // 10004 a kickout whose content is a numeric client type, 2061 a device's queried status
            // (DeviceMessageManager.onStatus); 10005 is ignored and every other type is forwarded
            // as OTHER.
            if (type == 10002) {
                // The flag is cleared before the dispatch, so listeners that read AppState already
                // see the cloud as offline.
                AppState.cloudConnected = false;
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.WANALLOFFLINE, null);
            } else if (type == 10003) {
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.LANOFFLINE, content);
            } else if (type == 10004) {
                Logger.info(logTag, "登录类型：" + content);
                // Non-numeric content is rejected here, so Integer.valueOf below cannot throw a
                // NumberFormatException.
                if (!SignUtil.isNumeric(content)) {
                    Logger.info(logTag, "登录类型错误：无此登录类型。");
                    return;
                }
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.KICKOUT,
                        EnumData.ClientType.valueOf(Integer.valueOf(content)));
            } else if (type == 2061) {
                DeviceMessageManager.getInstance().onStatus(content);
            } else if (type != 10005) {
                Logger.info(logTag, "收到消息进程普通消息：" + type + "\t\tcontent:" + content);
                MsgListenerManager.getInstance().dispatchWithCode(MsgListenerManager.MsgType.OTHER, type, content);
            }
        }

        @Override
        public void onDeviceMessage(String content) {
            try {
                DeviceMessageManager.getInstance().handleMessage(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}

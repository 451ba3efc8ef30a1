package com.ixritec.ralvitra.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ixritec.ralvitra.bean.export.User;

/**
 * Binder interface of CloudService (one name per operation; CloudServiceClient calls these).
 * CloudService runs in the app's own process (see the manifest), so the binder the client gets is
 * always the service's local stub and no cross-process proxy is needed.
 */
public interface CloudInterface extends IInterface {

    abstract class CloudInterfaceStub extends Binder implements CloudInterface {
        private static final String DESCRIPTOR = "com.ixritec.ralvitra.service.CloudInterface";

        public CloudInterfaceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CloudInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof CloudInterface) {
                return (CloudInterface) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void setLoginAddress(String srv) throws RemoteException;

    void sendDeviceMessage(String did) throws RemoteException;

    boolean isConnected() throws RemoteException;

    void disconnect() throws RemoteException;

    void reconnect() throws RemoteException;

    void setServerUrl(String url) throws RemoteException;

    void runInForeground() throws RemoteException;

    User getUser() throws RemoteException;

    void exit() throws RemoteException;

    void runInBackground() throws RemoteException;

    boolean isLoggedIn() throws RemoteException;

    boolean isLoggingIn() throws RemoteException;

    int getDeviceOnlineState(String did) throws RemoteException;

    void login(User user, int autoLogin) throws RemoteException;

    void setStopped(boolean stop) throws RemoteException;

    void reportEvent(String event, String parameter) throws RemoteException;

    void removeCustomHeader(String key) throws RemoteException;

    void setPassword(String password) throws RemoteException;

    void queryDeviceValue(String did, String dvid, int retryCount) throws RemoteException;

    void putCustomHeader(String key, String value) throws RemoteException;

    void registerCallback(CloudCallback callback) throws RemoteException;

    void unregisterCallback(CloudCallback callback) throws RemoteException;

    void startSync() throws RemoteException;

    boolean isLocalLoggedIn() throws RemoteException;

    void logoutLocal() throws RemoteException;

    void suspend() throws RemoteException;

    void sendMessage(String message) throws RemoteException;

    void sendCommand(String command) throws RemoteException;

    void subscribe(String did) throws RemoteException;

    void logout(String token) throws RemoteException;

    void sendRequest(String uri, String body) throws RemoteException;

    void sendData(String did, String data) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setToken(String token) throws RemoteException;
}

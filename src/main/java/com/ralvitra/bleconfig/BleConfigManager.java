/*
 * Finds Bluetooth LE devices by advertised name prefix and provisions them with Wi-Fi credentials
 * over GATT, through one shared manager. Each newly seen address goes to the listeners. During a
 * configuration run, a device whose name and model match is connected, its MTU raised, its
 * services discovered, its characteristics resolved by UUIDs from BleConfigSession and its
 * notifications enabled. Notifications go to that session, which answers through writeData, and
 * queued writes are issued one per onCharacteristicWrite callback under SEND_DATA_LOCK.
 * Disconnects and GATT errors lead to a reconnect, a rescan or a delayed restart, chosen by
 * mNeedReConnect, mNeedConfigDevice and mConnectingDevice.
 */
package com.ralvitra.bleconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Only instance() hands out the manager. Its state lives in fields that the scan, GATT, broadcast
 * and executor callbacks below read and change from their own threads; only the write queue and
 * some GATT resets take a lock.
 */
public class BleConfigManager {

    static final String TAG = "BleConfigManager";

    /**
     * Name prefix that configFoundDevice requires of a found device before connecting. startConfig
     * and justFoundDevice fill it, falling back to Constant.BLE_DEVICE_FIX_PRE for empty input. A
     * disconnect after a finished configuration sets it to null, which stops further automatic
     * connections.
     */
    String mCurrentFindingDeviceName;
    /**
     * Prefixes the scan callbacks test with startsWith; the first match is passed to FoundDevice.
     * When null, every device with a non-empty name is reported. Only justFoundDevice(String[])
     * sets it, and any stopScanLeDevice call that stops scanning resets it to null.
     */
    String[] mCurrentFindingDeviceNameArray;
    /**
     * True while a match found by scanning should be connected automatically. justFoundDevice and
     * the connect paths set it false; on API levels below 23 the scan callback drops every result
     * while it is false.
     */
    boolean mNeedConfigDevice;
    /**
     * Model wanted by configFoundDevice, compared case-insensitively with the found device's
     * model; an empty value accepts any model. mDeviceOldModel is a second accepted value and may
     * be null.
     */
    String mDeviceModel;
    String mDeviceOldModel;

    /**
     * Null when the hardware has no Bluetooth adapter; isSupportBle and isBleEnable report that
     * case.
     */
    BluetoothAdapter mBtAdapter;

    private boolean mIsScanning;

    /**
     * Used to list the system's GATT-connected devices before a new connection is opened; set only
     * when an adapter exists.
     */
    private BluetoothManager mBluetoothManager;

    /**
     * Used on API 23 and above. The adapter returns null for it while Bluetooth is off, so
     * startScanLeDevice asks for it again before scanning.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private BluetoothLeScanner mLeScanner;

    /**
     * Scan callback for API levels below 23; startScanLeDevice and stopScanLeDevice pick one of
     * these two callbacks by the same version check.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    @RequiresApi(api = Build.VERSION_CODES.M)
    private ScanCallback mScanCallback;

    private List<ScanFilter> scanFilterList;
    /**
     * Built once by buildScanSettings and reused for every later scan.
     */
    private ScanSettings scanSettings;

    /**
     * Current GATT client. Each connect path replaces it, while disconnects and most error
     * branches close it and set it to null. It is written from the caller, the GATT callback, the
     * executor and a sleeping thread, and GATT_LOCK is held around several of the resets.
     */
    BluetoothGatt mBluetoothGatt;

    /**
     * Device the run is bound to. reConnectDevice reconnects by its address and does nothing when
     * it is null, so the GATT_FAILURE branch falls back to reStartConfig in that case.
     */
    BluetoothDevice mCurrentConnDevice;

    /**
     * Kept so that reConnectDevice and reStartConfig can hand the same credentials to the session
     * again after it was reset.
     */
    private String mSSID;
    private String mPassword;

    /**
     * True from the start of a connection until STATE_CONNECTED arrives. While set,
     * configFoundDevice ignores further matches, so repeated advertisements cannot open a second
     * connection.
     */
    boolean mConnectingDevice;

    /**
     * Copy-on-write, so listeners can be added or removed while a callback thread is iterating;
     * each loop sees the list as it was when the loop started.
     */
    List<ConfigStatusListener> mConfigStatusListenerList =
            new CopyOnWriteArrayList<>();

    /**
     * MAC addresses already reported in the current search. With CALLBACK_TYPE_ALL_MATCHES every
     * advertisement arrives again, so this list keeps onFoundDevice and configFoundDevice to one
     * call per address. It lasts until startConfig, justFoundDevice, reStartConfig or a
     * mid-configuration disconnect clears it.
     */
    List<String> mFoundDeviceList = new ArrayList<>();

    /**
     * Characteristics resolved from the session's UUIDs in handleServicesDiscovered; each stays
     * null if the device does not offer it. mReceiveLogCharacteristic carries what
     * sendReceiveModelLogData writes.
     */
    BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    BluetoothGattCharacteristic mReceiveLogCharacteristic;

    /**
     * Usable bytes per write: 20 until onMtuChanged stores the granted MTU minus 3. getMtuSize
     * exposes it.
     */
    int mMtuSize = 20;

    /**
     * Writes waiting to be issued, head first, shared by the configuration and log
     * characteristics. The sending paths hold SEND_DATA_LOCK while they touch it.
     */
    List<byte[]> mSendDataList = new ArrayList<>();
    /**
     * Zero-length array used only as a monitor for the send queue; GATT_LOCK below plays the same
     * role for resets of mBluetoothGatt.
     */
    final byte[] SEND_DATA_LOCK = new byte[0];

    final byte[] GATT_LOCK = new byte[0];

    private ScheduledThreadPoolExecutor mRunScheduled;

    /**
     * Session that supplies the service and characteristic UUIDs, receives notification data,
     * parses Wi-Fi MACs from scan records and is asked to retry when a write cannot be issued. It
     * is created last in the constructor.
     */
    BleConfigSession mBleProtocolImpl;
    /**
     * Passed to the session with the credentials by every setConfigInfo call.
     */
    private boolean mNeedThirdDeviceModel = false;

    /**
     * Decides what a disconnect means: when true, the disconnect branch reports success or
     * recovers; when false, it only reports CONNECTION_CLOSED_NOT_CONFIG. startConfig, both
     * connect paths, reConnectDevice, reStartConfig and a CONFIG_SUCCESS status set it; stopConfig
     * and onReceiveDeviceInfo clear it. While it is false, a location-setting change starts a scan
     * on API 23 and above.
     */
    boolean mNeedReConnect = false;

    /**
     * Single-thread scheduler for delayed reconnects and restarts, created on demand by
     * getScheduledExecutorService. A successful connection shuts it down, which cancels any
     * restart still pending.
     */
    private ScheduledExecutorService mScheduledExecutorService = null;

    /**
     * Set by requestReceiveModelLog; while false, sendReceiveModelLogData queues and writes
     * nothing.
     */
    private boolean needRequestReceiveModelLog = false;

    @SuppressLint("NewApi")
    private List<ScanFilter> buildScanFilters() {
        if (scanFilterList == null) {
            scanFilterList = new ArrayList<>();

            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setDeviceName(mCurrentFindingDeviceName);
            scanFilterList.add(builder.build());

        }

        return scanFilterList;
    }

    /**
     * Builds the settings once and caches them. It uses low-latency scanning and, on API 23 and
     * above, reports every advertisement of a match with aggressive matching, so a device is seen
     * as early as possible. mBtAdapter must be non-null here.
     */
    @SuppressLint("NewApi")
    private ScanSettings buildScanSettings() {
        if (scanSettings == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }

            // A report delay of 0 asks for each result at once instead of batched results; it is
            // only set when the controller supports offloaded batching.
            if (mBtAdapter.isOffloadedScanBatchingSupported()) {
                builder.setReportDelay(0);
            }

            scanSettings = builder.build();
        }

        return scanSettings;
    }

    /**
     * Opens a direct GATT connection to the device after tearing down the held client; results
     * arrive in mGattCallback. Both callers, connectDevice() and reConnectDevice, set
     * mConnectingDevice and stop scanning first. A null device does nothing.
     */
    final void connectDevice(BluetoothDevice connDevice) {

        if (connDevice == null) {
            return;
        }

        // Teardown runs only when a client is held and the BluetoothManager exists. The old link
        // is disconnected only if the system still lists this same address as GATT-connected; the
        // cache is refreshed and the client closed either way.
        if (mBluetoothGatt != null) {
            if (mBluetoothManager != null) {
                List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(
                        BluetoothGatt.GATT
                );

                if (devices != null) {
                    for (BluetoothDevice device : devices) {
                        Logger.debug(TAG, "connectDevice 当前还在连接的设备: " + device.getAddress());
                        if (device.getAddress().equals(connDevice.getAddress())) {
                            mBluetoothGatt.disconnect();
                        }
                    }
                }
                // The cache refresh must come before close, because refreshDeviceCache works on
                // the held client; it makes the next discovery read the services from the device
                // again.
                Logger.debug(TAG, "connectDevice refreshDeviceCache : " + refreshDeviceCache());
                mBluetoothGatt.close();

                synchronized (GATT_LOCK) {
                    mBluetoothGatt = null;
                }

            }
        }

        // On API 23 and above, TRANSPORT_LE forces the LE link for dual-mode devices. autoConnect
        // false means one direct attempt rather than a background wait for the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = connDevice.connectGatt(AppContextHolder.appContext,
                    false,
                    mGattCallback,
                    BluetoothDevice.TRANSPORT_LE
            );
        } else {
            mBluetoothGatt = connDevice.connectGatt(AppContextHolder.appContext,
                    false,
                    mGattCallback
            );
        }
    }

    /**
     * Appends the batch to the queue and issues the head item; the rest go out one per
     * onCharacteristicWrite callback. The head leaves the queue before the write is tried, and a
     * refused write asks the session to retry the configuration. Example: with an empty queue and
     * batch [A, B, C], A is written and [B, C] wait.
     */
    private void doSendData(List<byte[]> dataList) {

        synchronized (SEND_DATA_LOCK) {
            mSendDataList.addAll(dataList);

            if (!mSendDataList.isEmpty()) {
                byte[] sendData = mSendDataList.get(0);
                mWriteCharacteristic.setValue(sendData);
                // List.remove(Object) compares arrays by identity, so exactly this array is
                // removed even if one with equal content is queued behind it.
                mSendDataList.remove(sendData);
                boolean sendResult = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                Logger.debug(TAG, "doSendData sendResult: " + sendResult);

                if (!sendResult) {
                    mBleProtocolImpl.retryConfig();
                }
            }
        }
    }

    /**
     * Enables or disables notifications in two steps and returns whether both were started. It
     * returns false when the client or characteristic is null, when local registration fails, or
     * when no descriptor was written. True only means the descriptor write was queued; the
     * device's answer is not awaited here.
     */
    final boolean enableNotification(boolean enable, BluetoothGattCharacteristic ch) {
        if (mBluetoothGatt == null || ch == null) {
            return false;
        }
        // First, call setCharacteristicNotification to enable notification.
        if (!mBluetoothGatt.setCharacteristicNotification(ch, enable)) {
            return false;
        }
        // Then, write the Client Characteristic Configuration Descriptor (CCCD).
        for (BluetoothGattDescriptor dp : ch.getDescriptors()) {
            // Only the first non-null descriptor is written, and only when the characteristic
            // declares PROPERTY_NOTIFY. A characteristic without that property gets no descriptor
            // write, and the method returns false.
            if (dp != null && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                boolean ret = mBluetoothGatt.writeDescriptor(dp);
                Logger.debug(TAG, "enableNotification ret : " + ret);
                return ret;
            }
        }
        return false;
    }

    /**
     * Single callback object shared by every connectGatt call. Its methods run on a Bluetooth
     * binder thread, not on the caller's thread.
     */
    final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Logger.debug(TAG, "onConnectionStateChange -- newState: " + newState + ", status: " + status +
                    ", mNeedReConnect: " + mNeedReConnect);
            if (BluetoothGatt.GATT_SUCCESS == status) {
                if (newState == BluetoothProfile.STATE_CONNECTED) { // 已经连接上
                    // The link is up, so scanning stops to keep further scan results from starting
                    // another connection.
                    stopScanLeDevice(true);
                    Logger.debug(TAG, "-----onConnectionStateChange CONN_DEVICE_SUCCESS : " + gatt);
                    // Adopts the callback's client only when the field was cleared in the
                    // meantime, so an existing reference is kept.
                    if (mBluetoothGatt == null) {
                        mBluetoothGatt = gatt;
                    }
                    mConnectingDevice = false;
                    mReConnectCount = 0;
                    // On API 21 and above, a 512-byte MTU is requested first and onMtuChanged then
                    // starts service discovery; older versions discover at once. Either way,
                    // characteristics are only resolved after discovery.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Logger.debug(TAG, "-----onConnectionStateChange requestMtu : " + gatt.requestMtu(512));
                    } else {
                        gatt.discoverServices();
                    }
                    // A connection means no delayed reconnect or restart is needed. Shutting the
                    // executor down drops pending tasks, and getScheduledExecutorService creates a
                    // new one when it is next required.
                    if ((mScheduledExecutorService != null) && !mScheduledExecutorService.isShutdown()) {
                        mScheduledExecutorService.shutdownNow();
                        mScheduledExecutorService = null;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {// 断开连接

                    // The client is closed and cleared under GATT_LOCK before any decision, so
                    // later paths start from a null client.
                    synchronized (GATT_LOCK) {

                        Logger.debug(TAG, "-----onConnectionStateChange DISCONN_DEVICE" +
                                ", mBluetoothGatt : " + mBluetoothGatt +
                                ", Thread : " + Thread.currentThread().getName() +
                                ", mNeedReConnect : " + mNeedReConnect
                        );

                        if (mBluetoothGatt != null) {
                            Logger.debug(TAG, "close bluegatt: " + mBluetoothGatt);
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }

                        // 需要重新连接配置
                        if (mNeedReConnect) {
                            // The session reports the configuration as complete, so the disconnect
                            // is the expected end: automatic connecting stops and listeners get
                            // CONNECTION_CLOSED_CONFIG_SUCCESS.
                            if (mBleProtocolImpl.isConfigEnd()) {
                                mCurrentFindingDeviceName = null;// 当前找设备的名称
                                mNeedConfigDevice = false;
                                sendConfigStatus(
                                        BleNetConfig.ConfigMessage.CONNECTION_CLOSED_CONFIG_SUCCESS);
                            } else {
                                // Configuration was interrupted. The found list is cleared so the
                                // same device can be matched again, queued writes are dropped and
                                // the target is forgotten, so recovery goes through scanning
                                // instead of reconnecting by address.
                                mFoundDeviceList.clear();
                                mSendDataList.clear();
                                mCurrentConnDevice = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startConfigDevice();
                                    sendConfigStatus(BleNetConfig.ConfigMessage.CONNECTION_CLOSED_CONFIGED);
                                } else {
                                    // Below API 26 the scan stays off, and
                                    // mReconnectDeviceRunnable runs reStartConfig after 30000 ms,
                                    // that is 30 s.
                                    stopScanLeDevice(true);
                                    mReConnectCount = 0;
                                    getScheduledExecutorService().schedule(mReconnectDeviceRunnable,
                                            30000L, TimeUnit.MILLISECONDS);
                                    sendConfigStatus(BleNetConfig.ConfigMessage.CONNECTION_CLOSED_RECONNECTING);
                                }
                            }

                        } else {
                            sendConfigStatus(BleNetConfig.ConfigMessage.CONNECTION_CLOSED_NOT_CONFIG);
                        }
                    }
                    return;
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    Logger.debug(TAG, "-----onConnectionStateChange CONNECTING");
                }
            } else {
                // This status is only logged; nothing is closed or retried in this branch.
                if (status == 8) { // 连接超时
                    Logger.debug(TAG, "-----onConnectionStateChange SUPERVISION_TIMEOUT");

                } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    Logger.debug(TAG, "onConnectionStateChange GATT_INSUFFICIENT_AUTHENTICATION");
                    // The teardown runs on the executor thread, and a reconnect to
                    // mCurrentConnDevice follows 2 s later; below API 19 nothing happens in this
                    // branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getScheduledExecutorService().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (mBluetoothGatt != null) {
                                    mBluetoothGatt.disconnect();
                                    mBluetoothGatt.close();
                                    mBluetoothGatt = null;
                                }

                                getScheduledExecutorService().schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        mReConnectCount = 0;
                                        reConnectDevice();
                                    }
                                }, 2000L, TimeUnit.MILLISECONDS);
                            }
                        });
                    }

                } else if (status == BluetoothGatt.GATT_FAILURE) {
                    // 清除当前蓝牙
                    Logger.debug(TAG, "-----onConnectionStateChange GATT_ERROR");
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }

                    // With a known target it reconnects by address after 2 s; without one it
                    // restarts the whole search on the executor thread.
                    if (mCurrentConnDevice != null) {
                        mReConnectCount = 0;
                        getScheduledExecutorService().schedule(new Runnable() {
                            @Override
                            public void run() {
                                mReConnectCount = 0;
                                reConnectDevice();
                            }
                        }, 2000L, TimeUnit.MILLISECONDS);
                    } else {
                        getScheduledExecutorService().execute(new Runnable() {
                            @Override
                            public void run() {
                                reStartConfig();
                            }
                        });
                    }

                } else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                    Logger.debug(TAG, "-----onConnectionStateChange status : GATT_CONNECTION_CONGESTED");
                    // The client is closed, and a reconnect to the same address starts at once on
                    // this callback thread.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    mReConnectCount = 0;
                    reConnectDevice();
                } else {// 其他错误
                    Logger.debug(TAG, "-----onConnectionStateChange 其他错误");
                    // For any other status, the cache is refreshed before close because the
                    // refresh needs the live client; then the search restarts from scanning.
                    if (mBluetoothGatt != null) {
                        refreshDeviceCache();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    reStartConfig();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.debug(TAG, "onServicesDiscovered: " + status + " " + mBluetoothGatt + ", " + gatt);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleServicesDiscovered();
            } else if (status == 133) {
                if (mBluetoothGatt == null) {
                    gatt.close();
                } else {
                    if (!mBluetoothGatt.equals(gatt)) {
                        if (gatt != null) gatt.close();
                    } else {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                }
                startScanLeDevice();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Logger.debug(TAG, "onCharacteristicWrite : " + status);
            if (BluetoothGatt.GATT_SUCCESS != status) {
                Logger.debug(TAG, "发送数据出错");
            }

            synchronized (SEND_DATA_LOCK) {
                if (!mSendDataList.isEmpty()) {
                    byte[] sendData = mSendDataList.get(0);

                    boolean writeResult;
                    if (characteristic.getUuid().toString().equals(
                            mWriteCharacteristic.getUuid().toString())) {
                        mWriteCharacteristic.setValue(sendData);
                        writeResult = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);

                    } else {
                        mReceiveLogCharacteristic.setValue(sendData);
                        writeResult = mBluetoothGatt.writeCharacteristic(mReceiveLogCharacteristic);
                    }

                    if (!writeResult) {
                        Logger.error(TAG, "onCharacteristicWrite 发送失败, 重新发送");
                        mBleProtocolImpl.retryConfig();
                    } else {
                        mSendDataList.remove(sendData);
                        Logger.debug(TAG, "-------发送数据 剩余: " + mSendDataList.size());
                    }


                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt blueGatt,
                                            BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            byte[] data = characteristic.getValue();
            mBleProtocolImpl.onDataReceived(uuid, data);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (BluetoothGatt.GATT_SUCCESS != status) {
                reConnectDevice();
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Logger.debug(TAG, "onMtuChanged: " + mtu + " status: " + status);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mMtuSize = mtu - 3;
                }
                gatt.discoverServices();
            }
        }
    };

    /**
     * Runs after discovery; a null client does nothing. Each missing characteristic is only
     * logged, and the outcome rests on enabling notifications: failure, including a missing notify
     * characteristic, reconnects by address, while success tells listeners CONN_DEVICE_SUCCESS. A
     * missing service reports CONFIG_FAIL. The session's UUID strings must be valid UUID text,
     * since UUID.fromString throws otherwise.
     */
    final void handleServicesDiscovered() {
        if (mBluetoothGatt == null) {
            return;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(
                UUID.fromString(mBleProtocolImpl.getServiceUuid()));

        if (gattService != null) {
            // 获取发送数据characteristic
            mWriteCharacteristic = gattService.getCharacteristic(
                    UUID.fromString(mBleProtocolImpl.getWriteUuid()));
            if (mWriteCharacteristic == null) {
                Logger.debug(TAG, "未发现WriteCharacteristic");
            }

            // 获取接收模块日志characteristic
            mReceiveLogCharacteristic = gattService.getCharacteristic(
                    UUID.fromString(mBleProtocolImpl.getReadUuid()));
            if (mReceiveLogCharacteristic == null) {
                Logger.debug(TAG, "未发现模块日志接收特征值");
            }

            // 获取通知characteristic
            mNotifyCharacteristic = gattService
                    .getCharacteristic(UUID.fromString(
                            mBleProtocolImpl.getNotifyUuid()));
            if (mNotifyCharacteristic == null) {
                Logger.debug(TAG, "未发现NotifyCharacteristic");
            }
            boolean ret = enableNotification(
                    true, mNotifyCharacteristic);
            Logger.debug(TAG, "enableNotification : " + ret);

            if (!ret) {
                reConnectDevice();
            } else {
                // Listeners are told directly rather than through sendConfigStatus, which only
                // differs from this for CONFIG_SUCCESS.
                for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                    if (configStatusListener != null) {
                        configStatusListener.onConfig(BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS);
                    }
                }
            }

        } else {
            Logger.debug(TAG, "未发现服务");
            sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
        }
    }

    /**
     * Holder class: the manager is built on the first instance() call and the JVM makes that
     * initialisation thread-safe. The constructor reads AppContextHolder.appContext, so that must be set
     * before instance() is first called.
     */
    private static class SingleDeviceManager {

        private static BleConfigManager manager = new BleConfigManager();
    }

    public static BleConfigManager instance() {
        return SingleDeviceManager.manager;
    }

    /**
     * Reconnects to the address of mCurrentConnDevice; nothing happens without an adapter or a
     * target. The flags make scan results ignore matches and make a later disconnect recover. The
     * credentials are handed to the session again, queued writes are dropped, and scanning stops
     * before the connection is opened.
     */
    final void reConnectDevice() {

        Logger.debug(TAG, "reConnectDevice");
        if (mBtAdapter == null) {
            Logger.info(TAG, "mBtAdapter null");
            return;
        }

        if (mCurrentConnDevice == null) {
            Logger.info(TAG, "mCurrentConnDevice null");
            return;
        }

        // getRemoteDevice builds a fresh device object for the stored address rather than reusing
        // the scanned one.
        BluetoothDevice connDevice = mBtAdapter.getRemoteDevice(mCurrentConnDevice.getAddress());
        if (connDevice == null) {
            Logger.info(TAG, "======蓝牙设备没有找到，不能连接");
            return;
        }
        mNeedConfigDevice = false;
        mConnectingDevice = true;
        mNeedReConnect = true;

        mBleProtocolImpl.setConfigInfo(mSSID, mPassword, mDeviceModel, mNeedThirdDeviceModel);
        mSendDataList.clear();
        stopScanLeDevice(true);
        connectDevice(connDevice);
    }

    int mReConnectCount = 0;
    /**
     * Runs on the executor 30 s after a mid-configuration disconnect below API 26; it counts the
     * attempt and restarts the search.
     */
    Runnable mReconnectDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            ++mReConnectCount;
            reStartConfig();
        }
    };

    /**
     * Restarts the search from scratch. Scanning stops, and the held client is asked to disconnect
     * when Bluetooth is on. The session is reset and given the credentials again, the flags return
     * to automatic configuration with reconnection, the found and send lists are cleared, and a
     * new scan starts. The client is not closed here; the disconnect callback closes it.
     */
    void reStartConfig() {
        stopScanLeDevice(true);
        synchronized (GATT_LOCK) {
            if (mBtAdapter != null) {
                if (mBtAdapter.isEnabled()) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                    }
                }
            }
        }

        mBleProtocolImpl.reset();
        mNeedConfigDevice = true;
        mNeedReConnect = true;
        mFoundDeviceList.clear();
        mSendDataList.clear();
        mConnectingDevice = false;
        mBleProtocolImpl.setConfigInfo(mSSID, mPassword, mDeviceModel, mNeedThirdDeviceModel);
        startScanLeDevice();
    }

    /**
     * Forwards adapter power changes: STATE_OFF and STATE_ON reach the listeners as BLE_OFF and
     * BLE_ON. The turning-on and turning-off states, and a missing extra (read as 0), are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // 用户关闭蓝牙
                        Logger.debug(TAG, "linker ============ ble disable");
                        onBleDisable();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.debug(TAG, "linker ============ ble enable");
                        onBleEnable();

                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Built with a null Handler, so onChange runs directly on the notifying thread. When a
     * location provider turns on at API 23 or above and no run is waiting to reconnect, it starts
     * a scan.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLocationServiceOpen()) {
                    if (!mNeedReConnect) {
                        startScanLeDevice();
                    }
                }
            }
        }
    };

    /**
     * Notifies a snapshot copy of the listener list with BLE_OFF; scanning and the GATT client are
     * left as they are.
     */
    final void onBleDisable() {
        List<ConfigStatusListener> cs = new ArrayList<>(mConfigStatusListenerList);
        for (ConfigStatusListener configStatusListener : cs) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(BleNetConfig.ConfigMessage.BLE_OFF);
            }
        }
    }

    /**
     * Same as onBleDisable but with BLE_ON; no scan is restarted here.
     */
    final void onBleEnable() {

        List<ConfigStatusListener> cs = new ArrayList<>(mConfigStatusListenerList);
        for (ConfigStatusListener configStatusListener : cs) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(BleNetConfig.ConfigMessage.BLE_ON);
            }
        }
    }

    /**
     * Runs once, when instance() is first called, and needs AppContextHolder.appContext to be set.
     * Without an adapter it only registers the receiver and observer and builds the session,
     * leaving the scanner, callbacks, LocationManager and BluetoothManager null. The session is
     * created after the scan callbacks that call it are built, but before any scan can start.
     */
    private BleConfigManager() {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Logger.debug(TAG, "mBtAdapter null");
        } else {
            mLocationManager = (LocationManager) AppContextHolder.appContext
                    .getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            mBluetoothManager = (BluetoothManager) AppContextHolder.appContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);

            if (!mBtAdapter.isEnabled()) {
                Logger.debug(TAG, "mBtAdapter ble disable");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mLeScanner = mBtAdapter.getBluetoothLeScanner();
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        Logger.debug(TAG, "onScanResult callback");
                        final String deviceName = result.getDevice().getName();
                        if (TextUtils.isEmpty(deviceName)) {
                            Logger.debug(TAG, "retry scan not found");
                            // Each nameless advertisement schedules its own restart, so several
                            // can queue on the single executor thread.
                            getScheduledExecutorService().schedule(new Runnable() {
                                @Override
                                public void run() {
                                    stopScanLeDevice(true);
                                    startScanLeDevice();
                                }
                            }, 500L, TimeUnit.MILLISECONDS);

                        } else {

                            // This callback reports even while mNeedConfigDevice is false;
                            // configFoundDevice applies that flag itself. With a null prefix
                            // array, every named device is reported with a null prefix.
                            if (mCurrentFindingDeviceNameArray != null) {
                                for (String name : mCurrentFindingDeviceNameArray) {
                                    if (deviceName.startsWith(name)) {
                                        Logger.debug(TAG, "retry scan found: " + deviceName);
                                        final int rssi = result.getRssi();
                                        final String mac = result.getDevice().getAddress();
                                        if (!mFoundDeviceList.contains(mac)) {
                                            mFoundDeviceList.add(mac);
                                            FoundDevice foundDevice = new FoundDevice(deviceName, mac, rssi, true, name);
                                            foundDevice.setWifiMac(mBleProtocolImpl.getWifiMac(result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, mac));
                                            for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                                if (configStatusListener != null) {
                                                    configStatusListener.onFoundDevice(foundDevice);
                                                }
                                            }
                                            configFoundDevice(result.getDevice(), foundDevice);
                                        }
                                        return;
                                    }
                                }
                            } else {
                                Logger.debug(TAG, "retry scan found: " + deviceName);
                                final int rssi = result.getRssi();
                                final String mac = result.getDevice().getAddress();
                                if (!mFoundDeviceList.contains(mac)) {
                                    mFoundDeviceList.add(mac);
                                    FoundDevice foundDevice = new FoundDevice(deviceName, mac, rssi, true, null);
                                    foundDevice.setWifiMac(mBleProtocolImpl.getWifiMac(result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, mac));
                                    for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                        if (configStatusListener != null) {
                                            configStatusListener.onFoundDevice(foundDevice);
                                        }
                                    }
                                    configFoundDevice(result.getDevice(), foundDevice);
                                }
                            }
                        }
                    }
                };
            } else {
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                        if (device == null) {
                            return;
                        }

                        String deviceName = device.getName();
                        if (TextUtils.isEmpty(deviceName)) {
                            return;
                        }

                        if (!mNeedConfigDevice) {
                            return;
                        }

                        if (mCurrentFindingDeviceNameArray != null) {
                            for (String name : mCurrentFindingDeviceNameArray) {
                                if (deviceName.startsWith(name)) {
                                    String mac = device.getAddress();

                                    Logger.debug(TAG, "----- onLeScan: " + deviceName + ", "
                                            + rssi + ", " + mac + ", "
                                            + scanRecord.length + ", rssi : " + rssi);

                                    if (!mFoundDeviceList.contains(mac)) {
                                        mFoundDeviceList.add(mac);

                                        FoundDevice foundDevice = new FoundDevice(deviceName, mac, rssi, true, name);
                                        foundDevice.setWifiMac(mBleProtocolImpl.getWifiMac(scanRecord, mac));
                                        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                            if (configStatusListener != null) {
                                                configStatusListener.onFoundDevice(foundDevice);
                                            }
                                        }
                                        configFoundDevice(device, foundDevice);

                                        // Returns only after a new address; an address already
                                        // seen lets the loop try the remaining prefixes.
                                        return;
                                    }

                                }
                            }
                        } else {
                            String mac = device.getAddress();

                            Logger.debug(TAG, "linker ----- onLeScan: " + deviceName +
                                    ", " + rssi + ", " + mac + ", "
                                    + scanRecord.length + ", rssi : " + rssi);

                            if (!mFoundDeviceList.contains(mac)) {
                                mFoundDeviceList.add(mac);

                                FoundDevice foundDevice = new FoundDevice(deviceName, mac, rssi, true, null);
                                foundDevice.setWifiMac(mBleProtocolImpl.getWifiMac(scanRecord, mac));
                                for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                    if (configStatusListener != null) {
                                        configStatusListener.onFoundDevice(foundDevice);
                                    }
                                }
                                configFoundDevice(device, foundDevice);
                            }
                        }
                    }
                };
            }
        }

        // Registered on the application context, so the registration is tied to the process rather
        // than a screen; release unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        AppContextHolder.appContext.getApplicationContext().registerReceiver(mReceiver, filter);

        // Changes to the allowed location providers trigger mGpsMonitor; false means changes under
        // descendant URIs are not reported.
        AppContextHolder.appContext.getApplicationContext()
                .getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false,
                mGpsMonitor
        );

        mBleProtocolImpl = new BleConfigSession();
    }

    /**
     * True when both coarse and fine location are granted, and always true below API 23. Apps
     * targeting below 23 are checked through PermissionChecker, which also consults the app-op,
     * because the plain check reports install-time grants as granted for them. A failed package
     * lookup leaves targetSdkVersion at 0 and so takes that path. Example: an API 30 device
     * running an app that targets 22 is decided by PermissionChecker.
     */
    public boolean selfBlePermissionGranted() {
        boolean ret = false;

        int targetSdkVersion = 0;
        try {
            final PackageInfo info = AppContextHolder.appContext
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(
                            AppContextHolder.appContext.getApplicationContext().getPackageName(),
                            0
                    );
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                ret = (AppContextHolder.appContext.getApplicationContext().checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (AppContextHolder.appContext.getApplicationContext().checkSelfPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            } else {
                ret = (PermissionChecker.checkSelfPermission(
                        AppContextHolder.appContext.getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) &&
                        (PermissionChecker.checkSelfPermission(
                                AppContextHolder.appContext.getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED);
            }
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Set only in the constructor, and only when an adapter exists.
     */
    LocationManager mLocationManager;

    /**
     * 获取系统位置服务开关状态
     */
    public boolean isLocationServiceOpen() {
        // Below API 23 the answer is true without asking. Otherwise either the GPS or the network
        // provider counts, and without a LocationManager the answer is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (mLocationManager == null) {
            return false;
        }
        boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = mLocationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }

    public boolean isBleEnable() {
        if (mBtAdapter != null) {
            return mBtAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Only checks that an adapter exists; LE support itself is not checked.
     */
    public boolean isSupportBle() {
        return mBtAdapter != null;
    }

    /**
     * enable() only starts the switch-on and returns at once. True means the request was accepted;
     * the actual STATE_ON reaches listeners through mReceiver as BLE_ON.
     */
    public boolean openBle() {
        if (mBtAdapter == null) {
            Logger.debug(TAG, "不支持蓝牙");
            return false;
        }

        if (mBtAdapter.isEnabled()) {
            Logger.debug(TAG, "已经打开蓝牙了");
            return true;
        }

        boolean ret = mBtAdapter.enable();
        Logger.info(TAG, "已经打开蓝牙了" + ret);
        return ret;
    }

    /**
     * Broadcasts a status to every listener. CONFIG_SUCCESS also sets mNeedReConnect, so the
     * device's later disconnect goes to the branch that checks isConfigEnd.
     */
    void sendConfigStatus(BleNetConfig.ConfigMessage configMessage) {
        if (configMessage == BleNetConfig.ConfigMessage.CONFIG_SUCCESS) {
            mNeedReConnect = true;
        }

        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(configMessage);
            }
        }
    }

    /**
     * Unregisters the receiver and observer and stops the executor; the manager itself stays the
     * singleton. Call it once: unregistering a receiver that is no longer registered throws
     * IllegalArgumentException.
     */
    public void release() {
        AppContextHolder.appContext.getApplicationContext().unregisterReceiver(mReceiver);
        AppContextHolder.appContext.getApplicationContext()
                .getContentResolver().unregisterContentObserver(mGpsMonitor);

        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdownNow();
        }
    }

    /**
     * Returns the single-thread scheduler, creating a new one when none exists or the last was
     * shut down, so tasks run one at a time on one thread.
     */
    final ScheduledExecutorService getScheduledExecutorService(){
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        return mScheduledExecutorService;
    }

    /**
     * Begins a configuration run. Automatic connection and reconnection are turned on, an empty
     * name falls back to Constant.BLE_DEVICE_FIX_PRE, and the model and credentials are stored.
     * Earlier results, queued writes and the target are cleared, the session gets the new
     * settings, and scanning starts. The prefix array is left as it is; when it is null, every
     * named device is reported and configFoundDevice filters by the name.
     */
    public void startConfig(String deviceName, String deviceModel, String deviceOldModel, String ssid, String passwd, boolean needThirdDeviceModel) {

        mNeedConfigDevice = true;
        mNeedReConnect = true;

        if (TextUtils.isEmpty(deviceName)) {
            mCurrentFindingDeviceName = Constant.BLE_DEVICE_FIX_PRE;
        } else {
            mCurrentFindingDeviceName = deviceName;
        }
        mDeviceModel = deviceModel;
        mDeviceOldModel = deviceOldModel;
        mSSID = ssid;
        mPassword = passwd;

        mFoundDeviceList.clear();
        mSendDataList.clear();
        mConnectingDevice = false;
        mCurrentConnDevice = null;
        mReConnectCount = 0;
        mNeedThirdDeviceModel = needThirdDeviceModel;
        mBleProtocolImpl.setConfigInfo(ssid, passwd, deviceModel, mNeedThirdDeviceModel);

        startScanLeDevice();
    }

    /**
     * Ignores a listener already present, compared with equals; null entries can be added and are
     * skipped when notifying.
     */
    public void addConfigStatusListener(ConfigStatusListener configStatusListener) {

        if (!mConfigStatusListenerList.contains(configStatusListener)) {
            mConfigStatusListenerList.add(configStatusListener);
        }
    }

    public void removeConfigStatusListener(ConfigStatusListener configStatusListener) {
        mConfigStatusListenerList.remove(configStatusListener);
    }

    /**
     * Ends the run. Reconnection is turned off, so any disconnect callback that still arrives only
     * reports CONNECTION_CLOSED_NOT_CONFIG. The target is forgotten and scanning stops; with
     * Bluetooth on, the client is disconnected, its cache refreshed and the client closed under
     * GATT_LOCK. Finally the session is reset.
     */
    public void stopConfig() {
        mNeedReConnect = false;
        mCurrentConnDevice = null;
        mReConnectCount = 0;
        stopScanLeDevice(true);
        synchronized (GATT_LOCK) {
            if (mBtAdapter != null) {
                if (mBtAdapter.isEnabled()) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                        refreshDeviceCache();
                        mBluetoothGatt.close();
                    }
                }
            }
        }
        mBleProtocolImpl.reset();
    }

    private void startSendSchedule() {
        Logger.debug(TAG, "startSendSchedule : ");
    }

    /**
     * Connects to a device the caller picked, outside automatic matching. Its name and models
     * become the current ones, the credentials go to the session, and reconnection is turned on.
     * If a client is held and the system lists any GATT-connected device, that client is
     * disconnected, refreshed and closed, and the new connection waits 1 s on a separate thread;
     * otherwise it opens at once. A null foundDevice does nothing, and a null remote device
     * reports CONFIG_FAIL.
     */
    public void connectDevice(final FoundDevice foundDevice, String ssid, String passwd, boolean needThirdDeviceModel) {

        if (foundDevice != null) {
            BluetoothDevice connDevice = mBtAdapter.getRemoteDevice(foundDevice.getDeviceMac());
            Logger.debug(TAG, "connectDevice connDevice: " + connDevice);

            if (connDevice == null) {
                Logger.info(TAG, "======蓝牙设备没有找到，不能连接");
                sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
            } else {
                stopScanLeDevice(true);
                mNeedConfigDevice = false;
                mConnectingDevice = true;
                mCurrentConnDevice = connDevice;
                mCurrentFindingDeviceName = foundDevice.getDeviceName();
                mDeviceModel = foundDevice.getDeviceModel();
                mDeviceOldModel = foundDevice.getDeviceOldModel();
                mSSID = ssid;
                mPassword = passwd;
                mSendDataList.clear();
                mNeedThirdDeviceModel = needThirdDeviceModel;
                mBleProtocolImpl.setConfigInfo(ssid, passwd, mDeviceModel, mNeedThirdDeviceModel);

                mNeedReConnect = true;

                boolean isConnected = false;
                if (mBluetoothGatt != null) {
                    if (mBluetoothManager != null) {
                        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(
                                BluetoothGatt.GATT
                        );

                        if (devices != null) {
                            // Any connected device counts, whatever its address; the loop stops
                            // after the first.
                            for (BluetoothDevice device : devices) {
                                isConnected = true;
                                Logger.debug(TAG, "connectDevice 当前还在连接的设备: " + device.getAddress());
                                mBluetoothGatt.disconnect();
                                break;
                            }
                        }

                        Logger.debug(TAG, "connectDevice refreshDeviceCache : " + refreshDeviceCache());
                        mBluetoothGatt.close();

                        synchronized (GATT_LOCK) {
                            mBluetoothGatt = null;
                        }

                    }
                }

                if (isConnected) {
                    // 先等待旧连接断开，再发起新连接
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mBluetoothGatt = mCurrentConnDevice.connectGatt(AppContextHolder.appContext,
                                        false,
                                        mGattCallback,
                                        BluetoothDevice.TRANSPORT_LE
                                );
                            } else {
                                mBluetoothGatt = mCurrentConnDevice.connectGatt(
                                        AppContextHolder.appContext,
                                        false,
                                        mGattCallback
                                );
                            }
                        }
                    });
                    thread.start();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = mCurrentConnDevice.connectGatt(AppContextHolder.appContext,
                                false,
                                mGattCallback,
                                BluetoothDevice.TRANSPORT_LE
                        );
                    } else {
                        mBluetoothGatt = mCurrentConnDevice.connectGatt(
                                AppContextHolder.appContext,
                                false,
                                mGattCallback
                        );
                    }
                }
            }

        }
    }

    /**
     * Forwards the third-party model string to each listener.
     */
    void getDeviceModelInfoByThirdModel(String deviceThirdModel) {
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                Logger.debug(TAG, "getDeviceModelInfoByThirdModel------");
                configStatusListener.onReceiveThirdModel(deviceThirdModel);
            }
        }
    }

    public void requestReceiveModelLog(boolean request) {
        needRequestReceiveModelLog = request;
    }

    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        mBleProtocolImpl.sendDeviceModelInfo(deviceModelInfo);
    }

    public void sendDeviceSearchInfo(SearchRequest searchRequest) {
        mBleProtocolImpl.sendSearchRequest(searchRequest);
    }

    /**
     * Writes module log data only when requestReceiveModelLog(true) was called; otherwise it
     * returns true and sends nothing. It shares the queue with writeData: with nothing pending,
     * the data goes out at once on mReceiveLogCharacteristic and leaves the queue; with something
     * pending, it waits and true is returned. A missing client or characteristic, or a refused
     * write, empties the queue and returns false. Example: with queue [A], log data L makes [A,
     * L], and L is written when A completes, on whichever characteristic A used.
     */
    boolean sendReceiveModelLogData(byte[] sendData) {
        Logger.debug(TAG, "sendReceiveModelLogData 是否申请接收日志: " + needRequestReceiveModelLog);
        boolean ret = true;

        if (needRequestReceiveModelLog) {
            synchronized (SEND_DATA_LOCK) {
                mSendDataList.add(sendData);
                if (mSendDataList.size() == 1) {
                    ret = false;
                    if (mBluetoothGatt != null) {
                        if (mReceiveLogCharacteristic != null) {
                            mReceiveLogCharacteristic.setValue(sendData);
                            ret = mBluetoothGatt.writeCharacteristic(mReceiveLogCharacteristic);
                            mSendDataList.remove(sendData);
                            Logger.debug(TAG, "sendReceiveModelLogData : " + HexUtil.toHexString(sendData));
                        }
                    }

                    Logger.debug(TAG, "sendReceiveModelLogData writeData : " + ret);

                    if (!ret) {
                        mSendDataList.clear();
                    }
                } else {
                    Logger.debug(TAG, "放入代发列表中 : " + HexUtil.toHexString(sendData));
                }
            }
        }

        return ret;
    }

    /**
     * Sends one configuration packet. Returns true when it was written or queued behind a pending
     * write, and false when no client or write characteristic exists or the write was refused; in
     * the false cases the queue is emptied.
     */
    boolean writeData(byte[] sendData) {

        synchronized (SEND_DATA_LOCK) {
            mSendDataList.add(sendData);
            // mSendDataList holds the writes not yet issued (as in doSendData). A size of 1 after
            // adding means nothing was pending, so this item is written at once and leaves the
            // list; otherwise it waits and onCharacteristicWrite sends it when the earlier write
            // completes.
            if (mSendDataList.size() == 1) {
                if (mBluetoothGatt != null) {
                    if (mWriteCharacteristic != null) {
                        mWriteCharacteristic.setValue(sendData);
                        boolean ret = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                        mSendDataList.remove(sendData);
                        Logger.debug(TAG, "writeData writeCharacteristic: " + ret);
                        if (!ret) {
                            mSendDataList.clear();
                        }
                        return ret;
                    }
                }

                // Reached without a client or characteristic. Clearing matters here: an item left
                // behind would make every later call see a size above 1 and only queue, with no
                // write in flight to drain the queue.
                Logger.debug(TAG, "writeData : " + false);
                mSendDataList.clear();
                return false;

            } else {
                Logger.debug(TAG, "放入代发列表中 : " + HexUtil.toHexString(sendData));
            }
        }
        return true;
    }

    /**
     * Sends a batch through doSendData; without a client or write characteristic the batch is
     * dropped silently.
     */
    void writeData(List<byte[]> dataList) {
        if (mBluetoothGatt != null) {
            if (mWriteCharacteristic != null) {
                doSendData(dataList);
            }
        }
    }

    /**
     * Payload bytes per write after MTU negotiation; 20 until onMtuChanged reports success.
     */
    public int getMtuSize() {
        return mMtuSize;
    }

    /**
     * Scans only to report devices: automatic connection is off and the prefix array is null, so
     * on API 23 and above every named device reaches onFoundDevice. The name, or
     * Constant.BLE_DEVICE_FIX_PRE for empty input, is stored for configFoundDevice.
     */
    public void justFoundDevice(String name) {
        mNeedConfigDevice = false;
        if (TextUtils.isEmpty(name)) {
            mCurrentFindingDeviceName = Constant.BLE_DEVICE_FIX_PRE;
        } else {
            mCurrentFindingDeviceName = name;
        }
        mCurrentFindingDeviceNameArray = null;
        mFoundDeviceList.clear();

        startScanLeDevice();
    }

    /**
     * Scans only to report devices whose names start with one of the prefixes; the first element
     * becomes the current name. Example: {"AB", "XY"} stores "AB" and reports "XY-01" with prefix
     * "XY". Null stores the fixed prefix and reports every named device; an empty array keeps the
     * previous name and matches nothing.
     */
    public void justFoundDevice(String[] names) {
        mNeedConfigDevice = false;
        if (names == null) {
            mCurrentFindingDeviceName = Constant.BLE_DEVICE_FIX_PRE;
        } else if (names.length > 0) {
            mCurrentFindingDeviceName = names[0];
        }
        mCurrentFindingDeviceNameArray = names;
        mFoundDeviceList.clear();

        startScanLeDevice();
    }

    /**
     * Used after a mid-configuration disconnect on API 26 and above. The caller has already
     * cleared the target and the found list, so the device must be seen again before
     * configFoundDevice reconnects.
     */
    private void startConfigDevice() {
        // 重新查找待配置的设备，找到后在扫描回调中连接
        mNeedConfigDevice = true;
        mConnectingDevice = false;
        startScanLeDevice();
    }

    /**
     * 配网查找中扫描到名称前缀和型号（或旧型号）都匹配的设备时，连接它并开始配网
     */
    private void configFoundDevice(BluetoothDevice device, FoundDevice foundDevice) {
        if (mNeedConfigDevice && !mConnectingDevice && mCurrentFindingDeviceName != null
                && foundDevice.getDeviceName().startsWith(mCurrentFindingDeviceName)
                && (TextUtils.isEmpty(mDeviceModel)
                || mDeviceModel.equalsIgnoreCase(foundDevice.getDeviceModel())
                || (mDeviceOldModel != null && mDeviceOldModel.equalsIgnoreCase(foundDevice.getDeviceModel())))) {
            mCurrentConnDevice = device;
            connectDevice();
        }
    }

    /**
     * Starts a scan only while the adapter is on; otherwise nothing is reported. On API 23 and
     * above no filters are passed, so every advertisement reaches mScanCallback and name matching
     * happens there; exceptions from the scanner are logged and swallowed. Older versions use
     * startLeScan with the legacy callback. mBtAdapter must be non-null here.
     */
    private void startScanLeDevice() {

        if (mBtAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Logger.debug(TAG, "startScanLeDevice ");
                    if (mLeScanner == null) {
                        mLeScanner = mBtAdapter.getBluetoothLeScanner();
                    }

                    if (mLeScanner != null) {
                        mLeScanner.startScan(null, buildScanSettings(), mScanCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "startScanLeDevice e : " + e.getMessage());
                }
            } else {
                mBtAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Stops scanning when forced or when automatic configuration is off; internal callers always
     * force it. The prefix array is reset to null in either case, even with the adapter off, so
     * any stop ends a justFoundDevice filter.
     */
    public void stopScanLeDevice(boolean needStop) {
        if (needStop || !mNeedConfigDevice) {
            if (mBtAdapter.isEnabled()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mLeScanner != null) {
                        mLeScanner.stopScan(mScanCallback);
                        Logger.debug(TAG, "stopScanLeDevice");
                    }
                } else {
                    Logger.debug(TAG, "stopScanLeDevice old");
                    mBtAdapter.stopLeScan(mLeScanCallback);
                }
            }
            mCurrentFindingDeviceNameArray = null;
        }
    }

    /**
     * Connects to mCurrentConnDevice after turning automatic matching off and stopping the scan.
     * If mCurrentConnDevice is null, the flags still change and the inner call returns without
     * connecting.
     */
    public void connectDevice() {
        // 连接当前选中的设备（mCurrentConnDevice）
        mNeedConfigDevice = false;
        mConnectingDevice = true;
        stopScanLeDevice(true);
        connectDevice(mCurrentConnDevice);
    }

    /**
     * Asks the session for a query, turns reconnection off so a later disconnect only reports
     * CONNECTION_CLOSED_NOT_CONFIG, and passes the response to the listeners.
     */
    void onReceiveDeviceInfo(DeviceSearchRspInfo rsp) {
        mBleProtocolImpl.sendQuery();
        mNeedReConnect = false;
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onReceiveDeviceInfo(rsp);
            }
        }
    }

    /**
     * Calls the hidden no-argument refresh method of the held client by reflection and returns its
     * result. It returns false without a client, and when lookup or invocation fails, for example
     * if the platform blocks the hidden method.
     */
    final boolean refreshDeviceCache() {
        if (mBluetoothGatt != null) {

            final BluetoothGatt gatt = mBluetoothGatt;
            try {
                // 通过反射调用隐藏的 refresh 方法清除 GATT 缓存
                Method refresh = gatt.getClass().getMethod("refresh",
                        new Class[0]
                );
                if (refresh != null) {
                    return ((Boolean) refresh.invoke(
                            gatt,
                            new Object[0]
                    )).booleanValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "refreshDeviceCache error : " + e.getMessage());
            }
            return false;
        }
        return false;
    }

    /**
     * Receives status, discovery and device data. Calls come from the GATT callback thread, the
     * scan callback, the executor thread or the thread calling this class, so implementations must
     * not assume a particular thread.
     */
    public interface ConfigStatusListener {

        /**
         * Status changes, including BLE_ON, BLE_OFF, CONN_DEVICE_SUCCESS, CONFIG_FAIL and the
         * connection-closed variants.
         */
        void onConfig(BleNetConfig.ConfigMessage configMessage);

        /**
         * Called once per MAC address per search, before any automatic connection to that device.
         */
        void onFoundDevice(FoundDevice foundDevice);

        /**
         * Called from onReceiveDeviceInfo after reconnection has been turned off and the session
         * asked to send its query.
         */
        void onReceiveDeviceInfo(DeviceSearchRspInfo info);

        void onReceiveThirdModel(String deviceThirdModel);
    }
}

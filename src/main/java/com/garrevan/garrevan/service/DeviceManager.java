/*
 * Keeps the process-wide, in-memory list of the current user's devices, mirrors it into the
 * per-user database through DBUtil, and registers each device with DeviceTypeManager. At startup
 * loadLocalDevices fills the list from the database. Server data then arrives either as a full
 * list through syncDevices, which inserts, updates and deletes rows and replaces the list in
 * server order, or one device at a time through updateDevice. The devices list is guarded by
 * synchronizing on the list object itself, while the pending and listener lists take no lock.
 * Several methods read AccountHolder.user, so a user must be set before they are called.
 */
package com.garrevan.garrevan.service;

import android.content.ContentValues;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtil;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.manager.DeviceTypeManager;
import com.garrevan.view.manager.DeviceViewCache;
import com.garrevan.view.resource.ResourceChecker;
import com.garrevan.garrevan.adapter.DeviceAdapter;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.logic.DeviceChecker;
import com.garrevan.garrevan.logic.DeviceConverter;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {
    private static final String TAG = "DeviceManager";
    /**
     * Final because every synchronized block locks on this object; reassigning it would leave
     * threads locking different objects.
     */
    private final List<Device> devices;
    /**
     * Devices registered through addPendingDevice; findDevice falls back to them and
     * clearPendingDevices empties them, with no lock taken on this list.
     */
    private List<Device> pendingDevices;
    private List<DeviceListener> listeners;

    /**
     * Initialization-on-demand holder: INSTANCE is created when getInstance first touches
     * SingletonHolder, and class loading makes that creation happen once.
     */
    private static class SingletonHolder {
        private static DeviceManager INSTANCE = new DeviceManager();
    }

    public static DeviceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DeviceManager() {
        listeners = new ArrayList<>();
        this.devices = new ArrayList<>();
        this.pendingDevices = new ArrayList<>();
    }

    /**
     * Copies the elements into the existing list rather than replacing the reference, so the lock
     * object stays the same; listeners are not notified here.
     */
    public void setDevices(ArrayList<Device> devices) {
        synchronized (this.devices) {
            this.devices.clear();
            this.devices.addAll(devices);
        }
    }

    public boolean isEmpty() {
        synchronized (this.devices) {
            return this.devices.size() == 0;
        }
    }

    public void addListener(DeviceListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Calls every listener synchronously on the caller's thread, in registration order.
     */
    public void notifyListeners() {
        for (DeviceListener deviceListener : listeners) {
            deviceListener.onChanged();
        }
    }

    /**
     * Exact, case-sensitive match; returns a new list, empty when nothing matches.
     */
    public ArrayList<Device> getDevicesByName(String name) {
        ArrayList<Device> res = new ArrayList<Device>();
        synchronized (this.devices) {
            for (Device device : this.devices) {
                if (device.getName().equals(name)) {
                    res.add(device);
                }
            }
        }
        return res;
    }

    /**
     * For each incoming device, finds the local match by did, updates or inserts its database row,
     * copies the incoming fields onto the in-memory Device and collects it in items. Afterwards
     * rows whose did is missing from the input are deleted and the list is replaced by items, so
     * list order follows input order. An empty input deletes every stored row and empties the
     * list.
     */
    public void syncDevices(List<com.ixritec.ralvitra.bean.export.Device> devices) {
        List<Device> items = new ArrayList<Device>();

        for (com.ixritec.ralvitra.bean.export.Device device : devices) {
            // The lock is taken once per incoming device, so other threads can interleave between
            // devices.
            synchronized (this.devices) {
                Device item = this.findDevice(device.getDid());
                if (item != null) {
                    ContentValues values = new ContentValues();
                    // Every matched device gets NEW cleared in the database, whether or not
                    // anything else changed.
                    values.put("NEW", "0");
                    // Name and version only count as changed when the stored value is non-null;
                    // for example a stored null name with incoming "Lamp" and equal version and
                    // order takes the else branch, writing only NEW and leaving nameChanged unset,
                    // though the in-memory name still becomes "Lamp" below.
                    if ((item.getName() != null && !item.getName().equals(device.getName())) ||
                            (item.getResVer() != null && !item.getResVer().equals(device.getResVer())) ||
                            item.getOrder() != device.getOrder()) {
                        values.put("NAME", device.getName());
                        values.put("VERSION", device.getResVer());
                        values.put("ORDERNO", device.getOrder());
                        DBUtil.getInstance().updateDevice(item.getDid(), values, AccountHolder.user.getUid());
                        if (!Objects.equals(item.getName(), device.getName())) {
                            item.setNameChanged(true);
                        }
                    } else {
                        DBUtil.getInstance().updateDevice(item.getDid(), values, AccountHolder.user.getUid());
                    }
                    // The in-memory fields are overwritten whichever database branch ran.
                    item.setName(device.getName());
                    item.setLanPin(device.getLanPin());
                    item.setResVer(device.getResVer());
                    item.setPid(device.getPid());
                    item.setOrder(device.getOrder());
                    item.setNew(false);
                    item.setOld(device.isOld());
                    // 设置是否局域网在线
                    item.setLanOnline(device.isLanOnline());
                    if (device.isOnline()) {
                        // 更新在线状态
                        DeviceAdapter.updateOnlineState(device.getDid(), true, false);
                    } else {
                        // 更新离线状态
                        DeviceAdapter.updateOfflineState(item, true);
                    }
                } else {
                    // An unknown did gets a fresh Device filled by DeviceConverter, a database row
                    // and a place in the list; a status query goes out only when sharing is off
                    // and the device is online or LAN-online.
                    item = new Device();
                    DeviceConverter.copyTo(device, item);
                    DBUtil.getInstance().insertDevice(item, AccountHolder.user.getUid());
                    this.devices.add(item);
                    if (!AppConfig.shareEnabled) {
                        if (device.isOnline() || device.isLanOnline()) {
                            RalvitraSDK.getMessageManager().queryDeviceStatus(device.getDid());
                        }
                    }
                }
                // Both matched and new devices are registered, and items keeps the input order for
                // the final list.
                DeviceTypeManager.getInstance().addDevice(item);
                items.add(item);
            }
        }

        synchronized (this.devices) {
            // Devices added above carry the input's did, so only entries absent from the input
            // lose their database row here.
            for (Device device: this.devices) {
                boolean hasDevice = false;
                for (com.ixritec.ralvitra.bean.export.Device queryDevice : devices) {
                    if (queryDevice.getDid().equals(device.getDid())) {
                        hasDevice = true;
                        break;
                    }
                }
                if (!hasDevice) {
                    DBUtil.getInstance().deleteDevice(device.getDid(), AccountHolder.user.getUid());
                }
            }

            // A pending device found by findDevice above ends up in items, so it joins the main
            // list from here on.
            this.devices.clear();
            this.devices.addAll(items);
        }

        // Refresh runs once, after every device has been added.
        DeviceTypeManager.getInstance().refresh();

        // When ActivityHolder.needRefresh is set, every device's state is pushed again with the
        // second argument false, and the flag is reset so this happens once per request.
        if (ActivityHolder.needRefresh) {
            for (Device item : this.devices) {
                // 更新需离线状态
                if (!item.isOnline()) {
                    DeviceAdapter.updateOfflineState(item, false);
                } else {
                    DeviceAdapter.updateOnlineState(item.getDid(), false, false);
                }
            }

            ActivityHolder.needRefresh = false;
        }
    }

    /**
     * Shallow copy taken under the lock: callers may iterate it freely, but the Device objects are
     * shared with the manager; the cast holds because the constructor creates an ArrayList.
     */
    public ArrayList<Device> snapshotDevices() {
        synchronized (devices) {
            return (ArrayList<Device>) ((ArrayList<Device>) this.devices).clone();
        }
    }

    /**
     * The main list is matched ignoring case and the pending list exactly; the first hit wins, and
     * a null did returns null.
     */
    public Device findDevice(String did) {
        if (did == null) {
            return null;
        }

        Device res = null;
        synchronized (this.devices) {
            for (Device device : this.devices) {
                if (device.getDid().equalsIgnoreCase(did)) {
                    res = device;
                    break;
                }
            }
        }

        if (res == null) {
            for (Device device : this.pendingDevices) {
                if (device.getDid().equals(did)) {
                    res = device;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Copies only the fields listed here; online state and other status are left for
     * loadLocalDevices to set.
     */
    private Device copyDevice(Device from) {
        final Device to = new Device();
        to.setDid(from.getDid());
        to.setName(from.getName());
        to.setFirm(from.getFirm());
        to.setProduct(from.getProduct());
        to.setModel(from.getModel());
        to.setDeviceType(from.getDeviceType());
        to.setNew(from.isNew());
        to.setExtra(from.getExtra());
        to.setPid(from.getPid());
        to.setResVer(from.getResVer());
        to.setOrder(from.getOrder());
        to.setLanPin(from.getLanPin());
        to.setMac(from.getMac());
        return to;
    }

    public void addPendingDevice(Device device) {
        this.pendingDevices.add(device);
    }

    /**
     * Looks only in the pending list with an exact match; a null did matches nothing and returns
     * null.
     */
    public Device findPendingDevice(String did) {
        for (Device device : this.pendingDevices) {
            if (device.getDid().equals(did)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Removing inside the loop is followed at once by break, so the iterator never advances over
     * the modified list, which would throw ConcurrentModificationException.
     */
    public void removeDevice(String did) {
        if (did == null) {
            return;
        }

        synchronized (this.devices) {
            boolean isGrouped = false;
            for (Device item : this.devices) {
                if (item.getDid().equals(did)) {
                    isGrouped = item.isGroup();
                    this.devices.remove(item);
                    break;
                }
            }

            // When the removed device is a group, devices marked as members whose pid equals the
            // group's did go too; the database is not touched.
            if (isGrouped) {
                List<Device> items = new ArrayList<>();
                for (Device item : this.devices) {
                    if (item.isGroupMember() && item.getPid().equals(did)) {
                        items.add(item);
                    }
                }
                this.devices.removeAll(items);
            }
        }
    }

    /**
     * Evicts each device's cached view, notifying listeners after each eviction and again after
     * clearing, then clears DeviceTypeManager; pending devices and the database are left as they
     * are.
     */
    public void clearDevices() {
        synchronized (this.devices) {
            for (Device device : this.devices) {
                DeviceViewCache.remove(device);
                notifyListeners();
            }
            this.devices.clear();
            notifyListeners();

            DeviceTypeManager.getInstance().clear();
        }
    }

    public void clearPendingDevices() {
        for (Device device : this.pendingDevices) {
            DeviceViewCache.remove(device);
        }
        this.pendingDevices.clear();
    }

    /**
     * Single-device form of the sync step: compares with Objects.equals, so null against non-null
     * counts as a change, also writes MAC when present, copies every field through
     * DeviceConverter, and queries status for a new device only when it is online. It never
     * deletes or reorders.
     */
    public void updateDevice(com.ixritec.ralvitra.bean.export.Device device) {
        synchronized (this.devices) {
            Device item = this.findDevice(device.getDid());
            if (item != null) {
                ContentValues values = new ContentValues();
                values.put("NEW", "0");
                if (Objects.equals(item.getName(), device.getName()) && Objects.equals(item.getResVer(), device.getResVer()) && item.getOrder() == device.getOrder()) {
                    DBUtil.getInstance().updateDevice(item.getDid(), values, AccountHolder.user.getUid());
                } else {
                    values.put("NAME", device.getName());
                    values.put("VERSION", device.getResVer());
                    values.put("ORDERNO", device.getOrder());
                    if (device.getMac() != null) {
                        values.put("MAC", device.getMac());
                    }
                    DBUtil.getInstance().updateDevice(item.getDid(), values, AccountHolder.user.getUid());
                    if (!Objects.equals(item.getName(), device.getName())) {
                        item.setNameChanged(true);
                    }
                }
                DeviceConverter.copyTo(device, item);
                if (device.isOnline()) {
                    // 更新在线状态
                    DeviceAdapter.updateOnlineState(device.getDid(), true, false);
                } else {
                    // 更新离线状态
                    DeviceAdapter.updateOfflineState(item, true);
                }
            } else {
                item = new Device();
                DeviceConverter.copyTo(device, item);
                DBUtil.getInstance().insertDevice(item, AccountHolder.user.getUid());
                this.devices.add(item);
                if (!AppConfig.shareEnabled && device.isOnline()) {
                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getDid());
                }
            }
            DeviceTypeManager.getInstance().addDevice(item);
        }
    }

    /**
     * A null name returns false, and devices whose name is null never match.
     */
    public boolean hasDeviceNamed(String name) {
        if (name == null) {
            return false;
        }
        for (Device device : this.devices){
            if (name.equals(device.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps around: the first device (index 0) or one not in the list (index -1) yields the last,
     * e.g. with three devices index 0 returns index 2. The list must not be empty.
     */
    public Device getPreviousDevice(Device device) {
        synchronized (this.devices) {
            int index = this.devices.indexOf(device);
            if (index > 0) {
                return this.devices.get(index - 1);
            } else {
                return this.devices.get(this.devices.size() - 1);
            }
        }
    }

    /**
     * Wraps around: the last device yields index 0, and a device not in the list (index -1) also
     * gives index 0.
     */
    public Device getNextDevice(Device device) {
        synchronized (this.devices) {
            int index = this.devices.indexOf(device);
            if (index < this.devices.size() - 1) {
                return this.devices.get(index + 1);
            } else {
                return this.devices.get(0);
            }
        }
    }

    /**
     * Online here is decided by DeviceChecker per did, not by each Device's own flag.
     */
    public boolean hasOnlineDevice() {
        synchronized (this.devices) {
            for (Device dev : this.devices) {
                if (DeviceChecker.isOnline(dev.getDid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Arrays.sort on objects is stable, so devices with equal order keep their current relative
     * order. Listeners see the list empty, then sorted.
     */
    public void sortDevices() {
        Device[] sorted = new Device[devices.size()];
        devices.toArray(sorted);
        // highest order first
        Arrays.sort(sorted, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                // Larger order sorts first, e.g. orders 3, 7, 5 become 7, 5, 3.
                if (device1.getOrder() > device2.getOrder()) {
                    return -1;
                } else if (device1.getOrder() < device2.getOrder()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        synchronized (this.devices) {
            this.devices.clear();
            notifyListeners();
            Collections.addAll(this.devices, sorted);
            notifyListeners();
        }
    }

    /**
     * Rebuilds the list from the database: each row is copied, online devices get an initial
     * status, catalog fields are filled, and a device is kept only if its type is already known or
     * its resources exist. Listeners are notified after the clear and after each row.
     */
    public void loadLocalDevices() {
        LogUtil.logError(TAG, "初始化本地设备列表");
        DBUtil.getInstance().prepareDeviceTable(AccountHolder.user.getUid());
        final List<Device> localDevices = DBUtil.getInstance().queryDevices(AccountHolder.user.getUid());
        synchronized (this.devices) {
            this.devices.clear();
            notifyListeners();
            for (Device item : localDevices) {
                final Device localDevice = copyDevice(item);
                // Devices DeviceChecker reports online are marked online and given a built post
                // message with keys "as", "from" and "cmd"; the attribute entries are passed as
                // they stand.
                if (DeviceChecker.isOnline(localDevice.getDid())) {
                    localDevice.setOnline(true);
                    final JSONObject json = new JSONObject();
                    final JSONObject attributes = new JSONObject();
                    try {
                        attributes.put("101", 0);
                        attributes.put("102", -1);
                        json.put("as", attributes);
                        json.put("from", localDevice.getDid());
                        json.put("cmd", "post");
                        localDevice.updateStatus(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Firm, product and model are overwritten from the catalog entry for the device
                // type code, when one exists.
                Category category = ProductCatalog.getInstance().findByCode(localDevice.getDeviceType());
                if (category != null) {
                    localDevice.setFirm(category.getFirm());
                    localDevice.setProduct(category.getProduct());
                    localDevice.setModel(category.getModel());
                }
                // For an unknown type the device is kept only if its resources exist, and a Normal
                // DeviceType is registered so later devices of that type take the else branch.
                // Dropped devices stay in the database.
                if (DeviceTypeManager.getInstance().findDeviceType(localDevice.getDeviceType()) == null) {
                    if (ResourceChecker.exists(localDevice.getResPath(), localDevice.getFolder(), localDevice.getDeviceType())) {
                        this.devices.add(localDevice);
                        final DeviceType deviceType = new DeviceType(localDevice.getDeviceType(), localDevice.getResVer(), localDevice.getFolder(), DeviceType.Status.Normal, false);
                        deviceType.setFolder(localDevice.getFolder());
                        DeviceTypeManager.getInstance().addDeviceType(deviceType);
                    }
                } else {
                    this.devices.add(localDevice);
                }
                notifyListeners();
            }
        }
        // Called after the lock is released, passing the live list.
        IRDeviceGlobal.updateDevices(this.devices);
    }

    public interface DeviceListener {
        void onChanged();
    }
}

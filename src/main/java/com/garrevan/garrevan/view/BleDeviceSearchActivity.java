/*
 * Scans for nearby Bluetooth LE provisioning modules and lists the recognized ones in a
 * three-column grid, so the user can pick one and go on to Wi-Fi setup. processLogic builds the
 * adapter, the rotation animation and a BleNetConfig tied to configListener, and starts loading
 * the product catalog on another thread. It then gates scanning on location permission (API 23+),
 * the location service and Bluetooth; each missing piece leads to a dialog, the settings screen or
 * finish(). startScan restarts discovery and posts stopSearchTask to end it after 60 seconds.
 * Found devices reach the grid through onFindDevice, and a tap cancels the timeout, stops
 * discovery and launches the config intent.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigListener;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code sent with the location-settings intent; onActivityResult compares against it to
     * re-check location and Bluetooth when the user returns.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 100;
    private Animation rotateAnimation;
    private CategoryScanBleDeviceAdapter adapter;

    /**
     * Single list shared with the adapter: startScan, BLE_OFF and onFindDevice mutate it in place
     * and hand the same object back, and the listener touches it only inside runOnUiThread.
     */
    private List<CategoryScanBleDeviceBean> devices = new ArrayList<>();
    /**
     * The same instance posts and removes stopSearchTask, so removeCallbacks cancels exactly the
     * pending timeout.
     */
    private Handler handler = new Handler();
    /**
     * volatile so the UI-thread callbacks see the list written by the catalog loader thread.
     */
    private volatile List<Category> categories;

    private ImageView searchImage;
    private BleNetConfig bleNetConfig;
    private View tipLayout;
    private View cannotFindView;
    private RecyclerView recyclerView;
    /**
     * Kept as a field so a newer dialog can dismiss the older one and onDestroy can dismiss
     * whichever is showing.
     */
    private Dialog openBleDialog;

    @Override
    protected void findViewById() {
        super.findViewById();
        tipLayout = findViewById(R.id.ble_scan_tip_layout);
        recyclerView = findViewById(R.id.rv_search);
        titleView.setText(R.string.find_nearby_ble_device);
        searchImage = findViewById(R.id.img_ble_search);
        cannotFindView = findViewById(R.id.tv_ble_search_can_not);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Message codes 3014 and 3022 both close the activity; any other code is ignored.
        switch (msg.what) {
            case 3014:
                finish();
                break;
            case 3022:
                finish();
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_device_search);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the choice rests on re-reading the location service state.
        // Unlike checkLocationAndScan, a still-disabled service ends the activity with a toast
        // instead of asking again.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (BleConfigManager.instance().isLocationServiceOpen()) {
                if (!BleConfigManager.instance().isBleEnable()) {
                    showOpenBleDialog();
                } else {
                    startScan();
                }
            } else {
                ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(),
                        R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only one view has this listener; it opens WebViewActivity with the help URL and the
            // screen title as extras.
            case R.id.tv_ble_search_can_not:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
                intent.putExtra("title", getString(R.string.find_nearby_ble_device));
                startActivity(intent);
                break;
        }
    }

    /**
     * Cancels the pending stop task, dismisses the open-Bluetooth dialog and stops discovery, so no
     * callbacks, timers or windows outlive this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(stopSearchTask);
        if (openBleDialog != null && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        if (rotateAnimation != null) {
            // 停止旋转
            rotateAnimation.cancel();
            searchImage.clearAnimation();
        }
        if (bleNetConfig != null) {
            // bleNetConfig is null if the activity is destroyed before processLogic created it.
            bleNetConfig.stopFindDevice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.REQUEST_LOCATION:
                // An empty grantResults array (interrupted request) counts as denial; only the
                // first result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationAndScan();
                } else {
                    ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(), R.string
                            .tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        adapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, devices);
        // Three items per row; SpaceItemDecoration adds the vertical gap.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The lambda parameter shadows the field, so the item is read from the activity's
                // adapter and passes the category and the config type chosen in onFindDevice.
                openWifiConfig(BleDeviceSearchActivity.this.adapter.getItem(position).getCategory(),
                        BleDeviceSearchActivity.this.adapter.getItem(position).getTypeForConfig());
            }
        });

        // 加载动画
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        // Overrides the duration from the animation resource; the linear interpolator keeps the
        // speed constant across repeats.
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        bleNetConfig = new BleNetConfig(ActivityHolder.appContext, configListener);
        bleNetConfig.enableLog(false, true, 7);
        bleNetConfig.setLogPath(ActivityHolder.appContext, Constant.logDir);

        // The catalog loads on a separate thread into a volatile field. Device callbacks that
        // arrive before it finishes see it still null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                categories = ProductCatalog.getInstance().getAllCategories();
            }
        }).start();

        // Below API 23 there are no runtime permissions and the location-service check is skipped
        // too, going straight to the Bluetooth check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                PermissionUtil.requestLocationPermission(this);
            } else {
                checkLocationAndScan();
            }
        } else {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startScan();
            }
        }
    }

    @Override
    protected void setListener() {
        cannotFindView.setOnClickListener(this);
    }

    private void showOpenBleDialog() {
        // The search animation stops while Bluetooth is off; startScan restarts it once the
        // listener reports BLE_ON.
        searchImage.clearAnimation();
        if (openBleDialog != null && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        // A fresh dialog is built on each call after the previous one is dismissed, so at most one
        // is shown; touches outside it don't close it.
        openBleDialog = new Dialog(this, R.style.all_dialog);
        openBleDialog.setCanceledOnTouchOutside(false);
        openBleDialog.setContentView(R.layout.dialog_open_ble);
        openBleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only asks for Bluetooth to be turned on; scanning resumes when configListener
                // receives BLE_ON, not here.
                BleConfigManager.instance().openBle();
                openBleDialog.dismiss();
            }
        });
        openBleDialog.show();
    }

    private void startScan() {
        // The grid stays hidden behind the tip until onFindDevice adds the first device.
        recyclerView.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        devices.clear();
        // Hands the adapter the same list object so the activity and adapter keep sharing it.
        adapter.setNewInstance(devices);
        // Any running discovery is stopped first, so each call starts discovery anew with the
        // "MTLINK" argument.
        bleNetConfig.stopFindDevice();
        bleNetConfig.justFindDevice("MTLINK");
        // Removing then posting resets the timeout: a scan restarted 40 s into a previous one runs
        // until 100 s, not 60 s.
        handler.removeCallbacks(stopSearchTask);
        handler.postDelayed(stopSearchTask, 60000);
        searchImage.startAnimation(rotateAnimation);
    }

    /**
     * 检测定位服务和蓝牙是否开启，开启后开始扫描
     */
    private void checkLocationAndScan() {
        if (BleConfigManager.instance().isLocationServiceOpen()) {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startScan();
            }
        } else {
            // Location is off: a non-cancelable dialog either finishes with a toast or opens
            // location settings for a result handled in onActivityResult.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(),
                                    R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ActivityHolder.currentActivity is cast to Activity in
                            // openLocationSettings, and the result returns to that activity's
                            // onActivityResult.
                            openLocationSettings(ActivityHolder.currentActivity);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    private ConfigListener configListener = new ConfigListener() {
        @Override
        public void onConfig(final BleNetConfig.ConfigMessage configMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BLE_OFF empties the grid and stops the animation but leaves the timeout
                    // posted; BLE_ON runs a full startScan, clearing the list again and re-arming
                    // the timeout.
                    if (configMessage == BleNetConfig.ConfigMessage.BLE_OFF) {
                        devices.clear();
                        adapter.setList(devices);
                        searchImage.clearAnimation();
                    } else if (configMessage == BleNetConfig.ConfigMessage.BLE_ON) {
                        startScan();
                    }
                }
            });

        }

        @Override
        public void onFindDevice(final FoundDevice device) {
            LogUtil.logDebug("BleDeviceSearchActivity", "onFindDevice : " + device.getDeviceName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeated advertisements from a module already listed are dropped by
                    // comparing MACs ignoring case.
                    for (CategoryScanBleDeviceBean listed : devices) {
                        if (device.getDeviceMac().equalsIgnoreCase(listed.getDeviceMac())) {
                            return;
                        }
                    }
                    Category category = null;   // 主分类
                    Category parentCategory = null; // 父分类
                    // Takes the first category whose model id matches the advertised model,
                    // ignoring case. Categories with a null model id are skipped. Until the
                    // background load has filled categories (null also when the catalog is
                    // empty) there is nothing to match against.
                    if (categories == null) {
                        return;
                    }
                    for (Category tmp : categories) {
                        if (tmp.getModelId() != null && tmp.getModelId().equalsIgnoreCase(device.getDeviceModel())) {
                            category = tmp;
                            parentCategory = tmp;
                            // For this model the parent becomes the grandparent if one exists,
                            // else the parent, else null; e.g. for A→B→C matched at C it is A, and
                            // with no parent the device is dropped below. For every other model
                            // parentCategory equals category, so the check below only rejects
                            // unmatched devices.
                            if ("yhsqgg".equalsIgnoreCase(device.getDeviceModel())) {
                                parentCategory = tmp.getParent() != null
                                        ? (tmp.getParent().getParent() != null
                                        ? tmp.getParent().getParent() : tmp.getParent()) : null;
                            }
                            break;
                        }
                    }
                    if (category == null || parentCategory == null) {
                        return;
                    }

                    CategoryScanBleDeviceBean bean = new CategoryScanBleDeviceBean(category,
                            device.getDeviceMac(), device.getWifiMac()); // Ble 配网模块WIFI的MAC地址
                    // 根据配网模块的蓝牙广播名称来判断是否是非标准品类
                    if ("MTLINK".equalsIgnoreCase(device.getDeviceName())
                            || "MTLINK_yhsqgg".equalsIgnoreCase(device.getDeviceName())) {
                        // Advertised names "MTLINK" or "MTLINK_yhsqgg" in any case get the fixed
                        // config type "700"; other names take the matched category's type.
                        bean.setTypeForConfig("700");
                    } else {
                        bean.setTypeForConfig(category.getType());
                    }
                    bean.setParentCategory(parentCategory);
                    devices.add(bean);
                    // The first added device switches the screen from the tip to the grid.
                    adapter.setList(devices);
                    recyclerView.setVisibility(View.VISIBLE);
                    tipLayout.setVisibility(View.GONE);
                }
            });
        }

        // Not used by this screen; the method is empty.
        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {

        }

        // Not used by this screen; the method is empty.
        @Override
        public void onReceiveThirdModel(String model) {

        }
    };


    private Runnable stopSearchTask = new Runnable() {
        @Override
        public void run() {
            // Fires 60 s after the latest startScan; the devices found stay in the grid.
            searchImage.clearAnimation();
            bleNetConfig.stopFindDevice();
        }
    };

    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    private void openWifiConfig(Category category, String deviceAddType) {
        // Discovery is stopped explicitly below, so the pending timeout is dropped first.
        handler.removeCallbacks(stopSearchTask);

        Intent intent = ActionIntents.createActionIntent("app_config_set_wifi");
        // Passes the matched model id and the chosen config type, along with the fixed oper_type
        // and deviceConfigFrom values, to the Wi-Fi config screen.
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceAddType", deviceAddType);
        intent.putExtra("deviceConfigFrom", 2);
        startActivity(intent);
        // Discovery stops after the intent is sent; in this class only startScan starts it again.
        bleNetConfig.stopFindDevice();
    }

    /**
     * 设置RecyclerView item之间的间距
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set: 30 dp converted to pixels, with the other sides left
            // at zero.
            outRect.bottom = ToastUtil.dpToPx(ActivityHolder.appContext, 30);
        }
    }
}

/*
 * Lets the user choose a device category to add: found Bluetooth LE devices appear in a horizontal
 * strip and in a rescan grid, a search box filters leaf categories by name, and a list shows the
 * published top-level categories. onCreate binds the views and listeners, then processLogic builds
 * the adapters, loads leaf categories on a background thread, joins the message hub and runs the
 * permission, location and Bluetooth checks that lead to startBleScan. Found devices reach the
 * config listener, are matched to a leaf category by model and appended to scannedDevices, which
 * both device adapters share. Taps go to openConfigPage or openCategory, which start the next
 * screen by action intent, and back first closes any open search or rescan overlay.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigListener;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.view.adapter.CategoryListAdapter2;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.garrevan.garrevan.view.adapter.CategorySearchResultAdapter;
import com.garrevan.garrevan.view.adapter.CustomRecyclerLinearDecoration;
import com.garrevan.garrevan.widget.NestedScrollingParentLayout;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements View.OnClickListener so that one onClick handles every clickable view that
 * setListener registers with this.
 */
public class CategoryListActivity2 extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = CategoryListActivity2.class.getSimpleName();
    /**
     * Extra key under which openCategory passes the category name to the add-guide screen.
     */
    public static final String DEVICE_MODEL_NAME_KEY = "device_model_name";
    /**
     * Request code used when openLocationSettings starts the system location screen and checked in
     * onActivityResult. It is separate from PermissionUtil.REQUEST_LOCATION, which
     * onRequestPermissionsResult checks.
     */
    public static final int REQUEST_LOCATION = 100;
    private RecyclerView bleDeviceRecyclerView, searchResultRecyclerView, categoryRecyclerView, rescanRecyclerView;
    private View backImg, refreshImg, scanImg, searchRootLayout, bleSearchRootLayout, bleCanNotScanLayout, scanNoDeviceReason,
            reBleSearchView, bleRootLayout, categoryShowRootLayout, bleRescanLayout, bleRescanTipLayout, bleResearchCanNot,
            topRescanRootLayout, categorySearchLayout, bleScanTipLayout, topRootLayout;
    private ClearEditText searchEditText;
    private ImageView bleSearchImg, bleResearchImg;
    private ListView listView;
    private CategoryScanBleDeviceAdapter bleDeviceAdapter, rescanDeviceAdapter;
    private CategorySearchResultAdapter searchResultAdapter;

    private BaseAdapter listAdapter;
    private CategoryListAdapter2 categoryAdapter;
    /**
     * One list backs both device adapters: both are built over it and are handed it again after
     * each change. It is only changed inside UI-thread code such as the runOnUiThread bodies,
     * startBleScan and initData.
     */
    private List<CategoryScanBleDeviceBean> scannedDevices = new ArrayList<>();
    /**
     * volatile because the background thread in processLogic and handleRefreshResult write it
     * while UI-thread callbacks read it. It stays null until the first load ends, and readers
     * check for that.
     */
    private volatile List<Category> allCategories;
    /**
     * Rebuilt by the search text watcher on every edit, and emptied when closeOverlay closes the
     * search overlay.
     */
    private List<Category> searchResults = new ArrayList<>();
    private Dialog bleOpenDialog;

    protected JSONArray categoryJson = new JSONArray();
    /**
     * Read from the launching intent in processLogic and passed on by openCategory. openConfigPage
     * always sends 4 instead of this value.
     */
    protected int operType;
    protected int deviceConfigType;
    protected String pendingDeviceName = null;
    /**
     * Created at field initialisation on the thread that builds the activity. It runs
     * scanTimeoutTask, which touches views.
     */
    private Handler handler = new Handler();
    private Animation rotateAnimation;
    private BleNetConfig bleNetConfig;
    private ImmersionBar immersionBar;
    private GridLayoutManager gridLayoutManager;
    private NestedScrollingParentLayout nestedScrollLayout;
    /**
     * Last visibility the scroll listener gave the refresh icon. closeOverlay uses it to put the
     * icon back after the search overlay hid it.
     */
    private int refreshVisibility;

    /**
     * The nested layout calls onShow or onHide as the Bluetooth header scrolls out of or back into
     * view. Each call records its choice in refreshVisibility before it changes the icon.
     */
    private NestedScrollingParentLayout.ScrollListener scrollListener = new NestedScrollingParentLayout.ScrollListener() {
        @Override
        public void onShow() {
            refreshVisibility = View.VISIBLE;
            refreshImg.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHide() {
            refreshVisibility = View.GONE;
            refreshImg.setVisibility(View.GONE);
        }
    };

    // 扫描超时后停止搜索
    private Runnable scanTimeoutTask = new Runnable() {
        // Stops the search and the spinner. The "can not scan" panel replaces the search panel
        // only when nothing was found, so a list with entries stays on screen after the timeout.
        @Override
        public void run() {
            bleNetConfig.stopFindDevice();
            bleSearchImg.clearAnimation();
            if (scannedDevices.isEmpty()) {
                bleSearchRootLayout.setVisibility(View.GONE);
                bleCanNotScanLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Every message from the hub is passed to handleMsg and marked handled by returning true.
     * processLogic registers it with addSelf and onDestroy removes it.
     */
    private MessageHub messageHandler = new MessageHub(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            handleMsg(msg);
            return true;
        }
    });
    /**
     * Callbacks that change views or scannedDevices post their work with runOnUiThread, so the
     * list and views are only touched on the UI thread.
     */
    private ConfigListener bleConfigListener = new ConfigListener() {
        @Override
        public void onFindDevice(final FoundDevice device) {
            LogUtil.logDebug(TAG, "onFindDevice : " + device.getDeviceName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A device whose MAC equals, ignoring case, one already in the list is
                    // dropped, so repeated reports of one device show a single entry.
                    for (CategoryScanBleDeviceBean bleDeviceBean : scannedDevices) {
                        if (device.getDeviceMac() == null || device.getDeviceMac().equalsIgnoreCase(bleDeviceBean.getDeviceMac())) {
                            return;
                        }
                    }

                    Category leafCategory = null, parentCategory = null;
                    // Until the background load has filled allCategories there is nothing to match.
                    if (allCategories == null) {
                        return;
                    }
                    // The first category whose modelId or oldModel equals the device model,
                    // ignoring case, is taken; the break after the first match ends the search.
                    for (Category category : allCategories) {
                        if ((category.getModelId() == null || !category.getModelId().equalsIgnoreCase(device.getDeviceModel())) && (category.getOldModel() == null || !category.getOldModel().equalsIgnoreCase(device.getDeviceModel()))) {
                            continue;
                        }

                        // For model "yhsqgg" the matched category is the leaf and the parent is
                        // its grandparent if one exists, otherwise its parent. If the match has no
                        // parent, parentCategory stays null and the device is dropped below. For
                        // every other model, both roles take the matched category.
                        if ("yhsqgg".equalsIgnoreCase(device.getDeviceModel())) {
                            leafCategory = category;
                            if (category.getParent() != null) {
                                if (category.getParent().getParent() != null) {
                                    parentCategory = category.getParent().getParent();
                                } else {
                                    parentCategory = category.getParent();
                                }
                            }
                        } else {
                            leafCategory = category;
                            parentCategory = category;
                        }
                        break;
                    }
                    // A device with no matching category, or without a parent for the case above,
                    // is never listed.
                    if (leafCategory == null || parentCategory == null) {
                        return;
                    }
                    CategoryScanBleDeviceBean scanBleDeviceBean = new CategoryScanBleDeviceBean(leafCategory, device.getDeviceMac(), device.getWifiMac());
                    // Devices named "MTLINK" or "MTLINK_yhsqgg" get config type "700", and all
                    // others take the leaf's type. A tap later passes this value to openConfigPage
                    // as deviceAddType.
                    if ("MTLINK".equalsIgnoreCase(device.getDeviceName())||"MTLINK_yhsqgg".equalsIgnoreCase(device.getDeviceName())) {
                        scanBleDeviceBean.setTypeForConfig("700");
                    } else {
                        scanBleDeviceBean.setTypeForConfig(leafCategory.getType());
                    }

                    // The first accepted device swaps the "can not scan" panel for the device
                    // strip.
                    bleSearchRootLayout.setVisibility(View.VISIBLE);
                    bleCanNotScanLayout.setVisibility(View.GONE);
                    scanBleDeviceBean.setParentCategory(parentCategory);
                    scannedDevices.add(scanBleDeviceBean);
                    bleDeviceAdapter.setList(scannedDevices);
                    rescanDeviceAdapter.setList(scannedDevices);
                    // While the rescan page is open, its grid replaces the waiting tip as soon as
                    // a device is added.
                    if (bleRescanLayout.isShown()) {
                        rescanRecyclerView.setVisibility(View.VISIBLE);
                        bleRescanTipLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onConfig(final BleNetConfig.ConfigMessage configMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When Bluetooth turns off, the list empties, the panels swap and the spinner
                    // stops. When it turns on, which can follow openBle in showBleOpenDialog, a
                    // fresh scan starts. Other messages are ignored.
                    if (configMessage == BleNetConfig.ConfigMessage.BLE_OFF) {
                        scannedDevices.clear();
                        bleDeviceAdapter.setList(scannedDevices);
                        rescanDeviceAdapter.setList(scannedDevices);
                        bleSearchRootLayout.setVisibility(View.GONE);
                        bleCanNotScanLayout.setVisibility(View.VISIBLE);
                        bleSearchImg.clearAnimation();

                    } else if (configMessage == BleNetConfig.ConfigMessage.BLE_ON) {
                        startBleScan();
                    }
                }
            });
        }

        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceInfo) {
        }

        @Override
        public void onReceiveThirdModel(String model) {
        }
    };

    /**
     * Each edit rebuilds searchResults from the categories whose name contains the typed text,
     * case-sensitive. Empty text matches every named category because contains("") is true. While
     * allCategories is still null the list is cleared but the adapter is not updated.
     */
    private SimpleTextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchResults.clear();
            if (null != allCategories) {
                for (Category category : allCategories) {
                    if (category.getName() != null && category.getName().contains(s)) {
                        searchResults.add(category);
                    }
                }
                searchResultAdapter.setList(searchResults);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before setListener and processLogic use them. An exception from
        // processLogic is logged and swallowed, so the activity stays open even when setup stops
        // partway.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list2);
        // Set here and again in onResume. BleNetConfig, toasts, the location-settings call and
        // BottomSpaceDecoration all read this holder.
        ActivityHolder.currentActivity = this;
        initImmersionBar();
        findViewById();
        setListener();
        try {
            processLogic();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logMessage(TAG, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    private void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
        // Dark status-bar text, with the library's keyboard handling turned on.
        immersionBar.statusBarDarkFont(true).keyboardEnable(true, 51).init();
    }

    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topRootLayout);
        // Defaults are 4 and 1 when the launching intent lacks these extras.
        operType = getIntent().getIntExtra("oper_type", 4);
        deviceConfigType = getIntent().getIntExtra("deviceConfigType", 1);
        // The Bluetooth header is the collapsible top view, and the category list and its
        // container are the views whose scrolling drives it.
        nestedScrollLayout.setTopView(bleRootLayout);
        nestedScrollLayout.setScrollableViews(categoryRecyclerView, categoryShowRootLayout, null);
        nestedScrollLayout.setScrollListener(scrollListener);
        refreshVisibility = View.GONE;
        refreshImg.setVisibility(View.GONE);
        // Two adapters with different item layouts present the same scannedDevices list, one as
        // the horizontal strip and one as the rescan grid.
        bleDeviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, scannedDevices);
        rescanDeviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, scannedDevices);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bleDeviceRecyclerView.setLayoutManager(linearLayoutManager);
        bleDeviceRecyclerView.setAdapter(bleDeviceAdapter);
        bleDeviceRecyclerView.addItemDecoration(new CustomRecyclerLinearDecoration(getResources().getDimensionPixelOffset(R.dimen.category_scan_device_item_space)));

        // Starts with no data. The text watcher fills it.
        searchResultAdapter = new CategorySearchResultAdapter(null);
        searchResultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchResultRecyclerView.setAdapter(searchResultAdapter);
        searchResultAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int position) {
                LogUtil.logDebug(TAG, "点击搜索到的 ：" + searchResultAdapter.getItem(position).getName());
                openConfigPage(searchResultAdapter.getItem(position), searchResultAdapter.getItem(position).getType(), false);
            }
        });
        // The rescan grid has three columns, and each item gets the 30 dp bottom gap from
        // BottomSpaceDecoration.
        gridLayoutManager = new GridLayoutManager(this, 3);
        rescanRecyclerView.setLayoutManager(gridLayoutManager);
        rescanRecyclerView.addItemDecoration(new BottomSpaceDecoration());
        rescanRecyclerView.setAdapter(rescanDeviceAdapter);

        // The leaf categories load off the main thread into a volatile field. Until the load
        // finishes, allCategories is unset and the scan and search callbacks have no categories to
        // match.
        new Thread(new Runnable() {
            @Override
            public void run() {
                allCategories = ProductCatalog.getInstance().getLeafCategories();
            }
        }).start();

        // Registration lets handleMsg receive the download and finish codes. onDestroy removes it.
        messageHandler.addSelf(messageHandler);

        // One endless 2 s linear rotation is shared by the strip's search icon and the rescan page
        // icon.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(2000L);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        //扫描蓝牙
        //初始化BleNetConfig
        bleNetConfig = new BleNetConfig(ActivityHolder.currentActivity, bleConfigListener);
        //是否打开控制台日志/是否打开SD卡日志/日志级别
        bleNetConfig.enableLog(false, true, 7);
        //日志目录
        bleNetConfig.setLogPath(ActivityHolder.currentActivity, Constant.logDir);
        // On API 23 and later, the permission is checked first and a request ends in
        // onRequestPermissionsResult. With permission held, location and then Bluetooth are
        // checked. Below API 23 only the Bluetooth state is checked. onClick and showRescanPage
        // repeat this same chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                PermissionUtil.requestBlePermission(this);
            } else {
                ensureLocationThenScan();
            }
        } else {
            if (!BleConfigManager.instance().isBleEnable()) {
                showBleOpenDialog();
            } else {
                startBleScan();
            }
        }

        // Empty until initData or a 2017 message fills it from the catalog.
        categoryAdapter = new CategoryListAdapter2(null);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int position) {
                openCategory((Category) baseQuickAdapter.getItem(position));

            }
        });
        // initData waits for the first layout pass of the Bluetooth header. The listener removes
        // itself first, so initData runs only once.
        bleRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bleRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initData();
            }
        });
    }

    private void initData() {
        String jsonName = AppConfig.appChannel + ".json";
        // If the channel's product file is not on disk yet, it is downloaded. The list is then
        // filled by the 2017 message in handleRefreshResult.
        if (!FileUtil.exists("products" + File.separator + AppConfig.appChannel, jsonName)) {
            DeviceBindApi.downloadProducts(AppConfig.appChannel);
        } else {
            // The file exists, so the list fills straight from the catalog. scannedDevices is then
            // cleared, which drops any device found between the start of the scan and this first
            // layout.
            categoryAdapter.setNewInstance(ProductCatalog.getInstance().getPublishedCategories().getChildren());
            scannedDevices.clear();
            bleDeviceAdapter.setList(scannedDevices);
        }

            // Both click listeners are attached in either branch. A strip tap opens the Wi-Fi
            // config path with the device's category and config type, with isFromBle true.
            bleDeviceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int position) {

                    openConfigPage(bleDeviceAdapter.getItem(position).getCategory(), bleDeviceAdapter.getItem(position).getTypeForConfig(), true);

                }
            });
            rescanDeviceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int position) {

                    openConfigPage(rescanDeviceAdapter.getItem(position).getCategory(), bleDeviceAdapter.getItem(position).getTypeForConfig(), true);

                }
            });
    }


    /**
     * Binds every view field to its layout id. Later steps and listeners expect these fields to be
     * set, so this must run first.
     */
    protected void findViewById() {
        bleDeviceRecyclerView = findViewById(R.id.ble_devcie_recyclerview);
        topRootLayout = findViewById(R.id.top_root_layout);
        backImg = findViewById(R.id.back_img);
        refreshImg = findViewById(R.id.img_ble_reflesh);
        scanImg = findViewById(R.id.img_scan);
        searchEditText = findViewById(R.id.edit_search);
        searchRootLayout = findViewById(R.id.search_root_layout);
        bleSearchRootLayout = findViewById(R.id.ble_search_root_layout);
        bleCanNotScanLayout = findViewById(R.id.ble_can_not_scan_layout);
        scanNoDeviceReason = findViewById(R.id.tv_scan_no_device_reason);
        bleScanTipLayout = findViewById(R.id.ble_scan_tip_layout);
        nestedScrollLayout = findViewById(R.id.category_root_layout);
        searchResultRecyclerView = findViewById(R.id.rv_search);
        bleSearchImg = findViewById(R.id.img_ble_search);
        reBleSearchView = findViewById(R.id.tv_re_ble_search);

        categoryRecyclerView = findViewById(R.id.category_list_rv);
        bleRootLayout = findViewById(R.id.ble_root_layout);
        categoryShowRootLayout = findViewById(R.id.cateory_show_root_layout);
        bleRescanLayout = findViewById(R.id.ble_rescan_layout);
        bleRescanTipLayout = findViewById(R.id.ble_rescan_tip_layout);
        bleResearchCanNot = findViewById(R.id.tv_ble_research_can_not);
        rescanRecyclerView = findViewById(R.id.rv_research);
        bleResearchImg = findViewById(R.id.img_ble_research);
        topRescanRootLayout = findViewById(R.id.top_rescan_root_layout);

        categorySearchLayout = findViewById(R.id.category_search_layout);

    }

    /**
     * Every click view goes to onClick. Gaining focus on the search box opens the search overlay
     * and hides the others. Losing focus does nothing, because closeOverlay does the closing.
     */
    protected void setListener() {
        backImg.setOnClickListener(this);
        scanNoDeviceReason.setOnClickListener(this);
        refreshImg.setOnClickListener(this);
        scanImg.setOnClickListener(this);
        reBleSearchView.setOnClickListener(this);
        bleResearchCanNot.setOnClickListener(this);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchRootLayout.setVisibility(View.VISIBLE);
                    bleRescanLayout.setVisibility(View.GONE);
                    nestedScrollLayout.setVisibility(View.GONE);
                    refreshImg.setVisibility(View.GONE);
                    scanImg.setVisibility(View.GONE);
                }
            }
        });
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Returns true after closing the search overlay or, failing that, the rescan page, and false
     * when neither is shown, so callers fall back to normal back or finish. Clearing the text
     * fires the watcher, which refills searchResults, and the final clear empties the list again.
     */
    private boolean closeOverlay() {
        if (searchRootLayout.isShown()) {
            searchRootLayout.setVisibility(View.GONE);
            nestedScrollLayout.setVisibility(View.VISIBLE);
            refreshImg.setVisibility(refreshVisibility);
            scanImg.setVisibility(View.VISIBLE);
            searchEditText.getText().clear();
            hideKeyboard();
            searchEditText.clearFocus();
            searchResults.clear();
            return true;
        } else if (bleRescanLayout.isShown()) {
            topRescanRootLayout.setVisibility(View.GONE);
            immersionBar.statusBarColor(R.color.transparent).init();
            bleRescanLayout.setVisibility(View.GONE);
            nestedScrollLayout.setVisibility(View.VISIBLE);
            refreshImg.setVisibility(View.VISIBLE);
            scanImg.setVisibility(View.VISIBLE);
            categorySearchLayout.setVisibility(View.VISIBLE);
            bleResearchImg.clearAnimation();
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open overlay first and leaves the screen only when none is shown.
        if (!closeOverlay()) {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.back_img) {
            if (!closeOverlay()) {
                finish();
            }
        } else if (vId == R.id.img_ble_reflesh) {
            // The refresh icon opens the rescan page, which starts its own permission, location
            // and Bluetooth checks.
            showRescanPage();
        } else if (vId == R.id.tv_re_ble_search) {  //扫描蓝牙设备
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                    PermissionUtil.requestBlePermission(this);
                } else {
                    //只有在地理位置经典开启状态才能搜索到蓝牙设备
                    ensureLocationThenScan();
                }
            } else {
                if (!BleConfigManager.instance().isBleEnable()) {
                    showBleOpenDialog();
                } else {
                    startBleScan();
                }
            }

        } else if (vId == R.id.img_scan) {
            // The scan icon opens the scan-code screen through an action intent.
            Intent intent = ActionIntents.createActionIntent("app_scan_code");
            startActivity(intent);

        } else if (vId == R.id.tv_scan_no_device_reason||vId == R.id.tv_ble_research_can_not) {  //扫描蓝牙设备失败跳转文档
            // Opens the help page in WebViewActivity, with the URL and title taken from string
            // resources.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps it from touching views after destruction. The hub
        // registration is removed, and the dialog, animation and device search are stopped.
        super.onDestroy();
        messageHandler.removeSelf(messageHandler);
        handler.removeCallbacks(scanTimeoutTask);
        if (null != bleOpenDialog && bleOpenDialog.isShowing()) {
            bleOpenDialog.dismiss();
        }
        if (null != immersionBar) {
            immersionBar.destroy();
        }
        if (null != rotateAnimation) {
            rotateAnimation.cancel();
            bleSearchImg.clearAnimation();
        }
        if (null != bleNetConfig) {
            bleNetConfig.stopFindDevice();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again so that, after returning from another screen, toasts and dialogs use this
        // activity.
        ActivityHolder.currentActivity = this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the location service is checked again. If it is still
        // off, a toast is shown and the screen closes. If it is on, the Bluetooth check follows.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (BleConfigManager.instance().isLocationServiceOpen()) {
                    if (!BleConfigManager.instance().isBleEnable()) {
                        showBleOpenDialog();
                    } else {
                        startBleScan();
                    }
                } else {
                    ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A first grant continues with the location check, and empty results show a toast and
        // finish. A non-empty result that is not granted takes no action here.
        switch (requestCode) {
            case PermissionUtil.REQUEST_LOCATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ensureLocationThenScan();
                    }
                } else {
                    ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Codes 1001, 1021, 3014 and 3022 close the screen. 2017 and 2018 report a finished or failed
     * product download. Any other code is ignored.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case 1001:
            case 1021:
                finish();
                break;
            case 3014:
                finish();
                break;
            case 3022:
                finish();
                break;
            case 2017:
                handleRefreshResult(msg, true);
                break;
            case 2018:
                handleRefreshResult(msg, false);
                break;

            default:
                break;
        }

    }

    /**
     * Hides the soft keyboard only when the input method is active and the focused view has a
     * window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * With the location service on, the Bluetooth state decides between the open dialog and a
     * scan. With it off, a dialog that cannot be cancelled offers only two choices: cancel, which
     * shows a toast and finishes, or settings, whose result returns through onActivityResult.
     */
    private void ensureLocationThenScan() {
        if (BleConfigManager.instance().isLocationServiceOpen()) {
            if (!BleConfigManager.instance().isBleEnable()) {
                showBleOpenDialog();
            } else {
                startBleScan();
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLocationSettings(ActivityHolder.currentActivity);
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * The "can not scan" panel is shown first, and any earlier dialog is dismissed so only one is
     * open. The button adds the listener again and asks the manager to enable Bluetooth. The scan
     * itself starts when onConfig gets BLE_ON.
     */
    private void showBleOpenDialog() {
        bleSearchRootLayout.setVisibility(View.GONE);
        bleCanNotScanLayout.setVisibility(View.VISIBLE);
        bleSearchImg.clearAnimation();
        if (null != bleOpenDialog && bleOpenDialog.isShowing()) {
            bleOpenDialog.dismiss();
        }
        bleOpenDialog = new Dialog(this, R.style.all_dialog);
        bleOpenDialog.setCanceledOnTouchOutside(false);
        bleOpenDialog.setContentView(R.layout.dialog_open_ble);
        bleOpenDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bleNetConfig.addConfigListener(bleConfigListener);
                BleConfigManager.instance().openBle();
                bleOpenDialog.dismiss();
            }
        });
        bleOpenDialog.show();
    }

    /**
     * Each scan starts from an empty list, stops any running search and then searches with the
     * "MTLINK" argument.
     */
    private void startBleScan() {
        scannedDevices.clear();
        bleDeviceAdapter.setNewInstance(scannedDevices);
        rescanDeviceAdapter.setNewInstance(scannedDevices);
        bleNetConfig.stopFindDevice();
        bleNetConfig.justFindDevice("MTLINK");
        // The timeout stops the search after 60 000 ms. onDestroy and openConfigPage remove the
        // pending task, and a restart replaces it.
        handler.removeCallbacks(scanTimeoutTask);
        handler.postDelayed(scanTimeoutTask, 60000L);
        bleSearchImg.startAnimation(rotateAnimation);
        bleSearchRootLayout.setVisibility(View.VISIBLE);
        bleCanNotScanLayout.setVisibility(View.GONE);
        bleScanTipLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the rescan page with its waiting tip and grid hidden until a device arrives, tints the
     * status bar, and runs the same permission, location and Bluetooth chain as the first scan.
     */
    private void showRescanPage() {
        topRescanRootLayout.setVisibility(View.VISIBLE);
        bleRescanLayout.setVisibility(View.VISIBLE);
        searchRootLayout.setVisibility(View.GONE);
        nestedScrollLayout.setVisibility(View.GONE);
        rescanRecyclerView.setVisibility(View.GONE);
        bleRescanTipLayout.setVisibility(View.VISIBLE);
        categorySearchLayout.setVisibility(View.GONE);
        bleResearchImg.startAnimation(rotateAnimation);
        immersionBar.statusBarColor(R.color.status_bar_color).init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                PermissionUtil.requestBlePermission(this);
            } else {
                //只有在地理位置经典开启状态才能搜索到蓝牙设备
                ensureLocationThenScan();
            }
        } else {
            if (!BleConfigManager.instance().isBleEnable()) {
                showBleOpenDialog();
            } else {
                startBleScan();
            }
        }
    }

    /**
     * On success the list refills from the catalog and the leaf list is loaded again. On failure
     * msg.obj is cast to String and shown as a toast when it is non-empty, so the sender must put
     * a String or null there.
     */
    protected void handleRefreshResult(Message msg, boolean isSuccess) {
        if (isSuccess) {
            categoryAdapter.setNewInstance(ProductCatalog.getInstance().getPublishedCategories().getChildren());
            // the reload emptied the leaf list the strip and the search match against
            allCategories = ProductCatalog.getInstance().getLeafCategories();
        } else {
            String tipStr = (String) msg.obj;
            if (!TextUtils.isEmpty(tipStr)) {        //后台接口提示，友好提示
                ToastUtil.showToast(tipStr);
            }
        }
    }

    /**
     * Casts the context to Activity so the system screen's result comes back to onActivityResult
     * under REQUEST_LOCATION.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION);
    }

    /**
     * Picks the next screen. Taps from search go to scan-code when the type starts with "200" or
     * "002", and to the add guide otherwise, with deviceConfigFrom 1. Taps on a device go to Wi-Fi
     * config with deviceConfigFrom 2. Example: search type "002A" matches "002", so it opens
     * scan-code; a device with type "700" opens Wi-Fi config.
     */
    private void openConfigPage(final Category category, String deviceType, boolean isFromBle) {
        Intent intent;
        if (!isFromBle) {
            // The split gives the two prefixes "200" and "002". A null type matches neither and
            // goes to the add guide.
            String smartSceneDeviceType = "200,002";
            String[] smartSceneDevices = smartSceneDeviceType.split(",");
            boolean result = false;
            for (int i = 0; i < smartSceneDevices.length; i++) {
                if (deviceType != null && deviceType.startsWith(smartSceneDevices[i])) {
                    result = true;
                    break;
                }
            }
            if (result) {
                intent = ActionIntents.createActionIntent("app_scan_code");
            } else {
                intent = ActionIntents.createActionIntent("app_add_guide");
            }
            intent.putExtra("deviceConfigFrom", 1);
        } else {
            intent = ActionIntents.createActionIntent("app_config_set_wifi");
            intent.putExtra("deviceConfigFrom", 2);
        }
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceOldModel", category.getOldModel());
        intent.putExtra("deviceAddType", deviceType);
        startActivity(intent);

        // After the next screen starts, the timeout and the device search stop, so no devices are
        // added while this screen is in the background.
        handler.removeCallbacks(scanTimeoutTask);
        bleNetConfig.stopFindDevice();
    }

    /**
     * A category with children opens another category list with the children as JSON. A type
     * starting with "200" opens scan-code and finishes this screen. A "002" type does the same and
     * also passes the model. Every other type opens the add guide with model and name.
     */
    private void openCategory(final Category category) {
        if (category.hasChildren()) {
            Intent intent = ActionIntents.createActionIntent("app_category_list");
            intent.putExtra("data_json", ProductCatalog.getInstance().getChildrenJson(category).toString());
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            startActivity(intent);
        } else if (category.getType().startsWith("200")) {
            Intent intent = ActionIntents.createActionIntent("app_scan_code");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            startActivity(intent);
            finish();
        } else if (category.getType().startsWith("002")) {
            Intent intent = ActionIntents.createActionIntent("app_scan_code");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            intent.putExtra("deviceModel", category.getModelId());
            startActivity(intent);
            finish();
        } else {
            Intent intent = ActionIntents.createActionIntent("app_add_guide");
            intent.putExtra("deviceModel", category.getModelId());
            intent.putExtra(DEVICE_MODEL_NAME_KEY, category.getName());
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            intent.putExtra("deviceConfigFrom", 1);
            startActivity(intent);
        }
    }

    /**
     * Adds a 30 dp gap under every rescan grid item, converted to pixels through the current
     * activity.
     */
    private class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = ToastUtil.dpToPx(ActivityHolder.currentActivity, 30);
        }
    }
}

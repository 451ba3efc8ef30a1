/*
 * Shows a product-category picker that pairs a catalogue browser with a Bluetooth scan for nearby
 * devices, each matched to a leaf category of the catalogue. The browser is a vertical tab strip
 * of top-level categories beside a three-column grid of section headers and items. processLogic
 * sets up the adapters, loads the leaf list on a background thread and runs the permission,
 * location and Bluetooth checks that end in startBleScan. initData waits for the BLE header's
 * first layout, then builds the tabs and grid, or requests a catalogue download and is run again
 * from the message hub. Search, rescan and browser views replace one another and are unwound by
 * handleBackPress. Every pick from the grid, search results or scan rows goes through
 * startDeviceConfig.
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
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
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
import com.garrevan.bean.CategorySection;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.view.adapter.CategoryRightListAdapter;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.garrevan.garrevan.view.adapter.CategorySearchResultAdapter;
import com.garrevan.garrevan.view.adapter.CustomRecyclerLinearDecoration;
import com.garrevan.garrevan.widget.NestedScrollingParentLayout;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.ITabView;
import q.rorbin.verticaltablayout.widget.TabView;

public class CategoryListActivityNew extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = CategoryListActivityNew.class.getSimpleName();

    private View topRootLayout;

    private View backImg;

    private View imgBleRefresh;

    private View imgScan;

    private ClearEditText editSearch;

    private View searchRootLayout;

    private View bleSearchRootLayout;

    private View bleCanNotScanLayout;

    private View tvScanNoDeviceReason;

    private View bleScanTipLayout;

    private NestedScrollingParentLayout nestedScrollLayout;

    private RecyclerView rvSearch;

    private ImageView imgBleSearch;

    private View tvReBleSearch;

    private RecyclerView recyclerBleDevices;

    private RecyclerView rightDetailRv;

    private VerticalTabLayout leftTabLayout;

    private View bleRootLayout;

    private View categoryShowRootLayout;

    private View bleRescanLayout;

    private View bleRescanTipLayout;

    private View tvBleResearchCanNot;

    private RecyclerView rvResearch;

    private ImageView imgBleResearch;

    private View topRescanRootLayout;

    private View categorySearchLayout;

    /**
     * Backing list shared by both scan adapters. It is cleared at each scan start, when Bluetooth
     * turns off and in initData, and gains at most one entry per device MAC, compared without
     * case.
     */
    private List<CategoryScanBleDeviceBean> scannedDevices = new ArrayList<>();

    /**
     * Adapter for the horizontal device strip inside the browser's BLE header.
     */
    private CategoryScanBleDeviceAdapter scanDeviceAdapter;

    /**
     * Shows the same scannedDevices list with a different item layout, in the three-column grid of
     * the full-screen rescan view.
     */
    private CategoryScanBleDeviceAdapter scanDeviceAdapter2;

    private CategoryRightListAdapter rightListAdapter;

    /**
     * Layout manager of the right grid: scrollToTabIndex positions it, and RightScrollListener
     * reads its first visible row.
     */
    private GridLayoutManager rightLayoutManager;

    private GridLayoutManager gridLayoutManager;

    /**
     * Reused result list that the search watcher refills on each text change and handleBackPress
     * empties.
     */
    private List<Category> searchResults = new ArrayList<>();

    private CategorySearchResultAdapter searchAdapter;

    /**
     * Main-thread handler whose only job here is the 60-second scan timeout.
     */
    private Handler handler = new Handler();

    /**
     * Flattened header and item rows of the right grid, in catalogue order; loadRightList rebuilds
     * it in place, so the adapter built on it sees each rebuild.
     */
    private List<CategorySection> rightSections = new ArrayList<>();

    private boolean hasPendingScroll = false;

    private int currentTabIndex = 0;

    /**
     * Set true by any touch on the grid and reset by scrollToTabIndex; RightScrollListener only
     * moves the tab selection while it is true, so a tab-driven jump does not select a tab again.
     */
    private boolean userScrolling = false;

    /**
     * Written by the loader thread and by the hub callback, read on the UI thread; volatile makes
     * the background write visible there. It stays null until the first load returns.
     */
    private volatile List<Category> allCategories;

    private Dialog openBleDialog;

    private Animation rotateAnimation;

    private BleNetConfig bleNetConfig;

    private ImmersionBar immersionBar;

    private CategoryTabAdapter tabAdapter;

    /**
     * Remembers whether the refresh icon should show under the header's current collapse state, so
     * leaving search restores it to that state rather than to a fixed value.
     */
    private int refreshVisibility;

    /**
     * Called by the parent layout when the BLE header appears or disappears. It keeps the refresh
     * icon and the tab strip's bottom padding in step with the header, padding by the header's
     * height while it is hidden.
     */
    private NestedScrollingParentLayout.ScrollListener scrollListener =
            new NestedScrollingParentLayout.ScrollListener() {
        @Override
        public void onShow() {
            refreshVisibility = View.VISIBLE;
            imgBleRefresh.setVisibility(View.VISIBLE);
            leftTabLayout.setTabStriBottomPadding(0);
        }

        @Override
        public void onHide() {
            refreshVisibility = View.GONE;
            imgBleRefresh.setVisibility(View.GONE);
            leftTabLayout.setTabStriBottomPadding(bleRootLayout.getHeight());
        }
    };

    /**
     * Runs 60 s after a scan starts and stops discovery. Only when nothing was found does it swap
     * the header to the can't-scan layout and stop the spinner, so a list of found devices stays
     * on screen.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            bleNetConfig.stopFindDevice();
            if (scannedDevices.isEmpty()) {
                bleSearchRootLayout.setVisibility(View.GONE);
                bleCanNotScanLayout.setVisibility(View.VISIBLE);
                imgBleSearch.clearAnimation();
            }
        }
    };

    /**
     * Sends hub messages to handleMsg; returning true marks each one as handled.
     */
    private MessageHub messageHandler = new MessageHub(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            handleMsg(msg);
            return true;
        }
    });

    /**
     * These message codes close the page, except 2017 (catalogue downloaded), which fills it. The
     * hub is registered in processLogic and removed in onDestroy.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case 1001:
            case 1021:
                finish();
                break;
            case 3014:
            case 3022:
                finish();
                break;
            case 2017:
                initData();
                // the reload emptied the leaf list the strip and the search match against
                allCategories = ProductCatalog.getInstance().getLeafCategories();
                break;
        }
    }

    /**
     * Request code for the system location-settings screen opened from checkLocationAndScan;
     * onActivityResult checks the location service again when it returns.
     */
    public static final int REQUEST_CODE_LOCATION = 100;

    /**
     * Receives BleNetConfig callbacks. The handlers that touch views post their work through
     * runOnUiThread, and the device-info and third-model callbacks are ignored by this screen.
     */
    private ConfigListener configListener = new ConfigListener() {
        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo info) {
        }
        @Override
        public void onConfig(final BleNetConfig.ConfigMessage msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BLE_OFF empties both scan lists, shows the can't-scan layout and stops the
                    // spinner; BLE_ON starts a fresh scan.
                    if (msg == BleNetConfig.ConfigMessage.BLE_OFF) {
                        scannedDevices.clear();
                        scanDeviceAdapter.setList(scannedDevices);
                        scanDeviceAdapter2.setList(scannedDevices);
                        bleSearchRootLayout.setVisibility(View.GONE);
                        bleCanNotScanLayout.setVisibility(View.VISIBLE);
                        imgBleSearch.clearAnimation();
                    } else if (msg == BleNetConfig.ConfigMessage.BLE_ON) {
                        startBleScan();
                    }
                }
            });
        }

        @Override
        public void onFindDevice(final FoundDevice device) {
            LogUtil.logDebug(TAG, "onFindDevice : " + device.getDeviceName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A MAC already in the list, compared without case, returns at once, so
                    // repeated reports from one device add only a single row.
                    for (CategoryScanBleDeviceBean d : scannedDevices) {
                        if (device.getDeviceMac().equalsIgnoreCase(d.getDeviceMac())) {
                            return;
                        }
                    }
                    Category matchedCategory = null; 
                    Category parentCategory = null; 
                    // Before the leaf load finishes there is nothing to match against, so the
                    // device is dropped rather than added without a category.
                    if (allCategories == null) {
                        return;
                    }
                    // The first leaf whose modelId equals the device model, ignoring case, wins.
                    // For model "yhsqgg" the row's parent category is the grandparent if there is
                    // one, else the parent, and with neither the device is dropped. For any other
                    // model the leaf itself is the parent category. Example: leaf A under B under
                    // C with model yhsqgg gives parent C.
                    for (Category c : allCategories) {
                        if (c.getModelId() != null && c.getModelId().equalsIgnoreCase(device.getDeviceModel())) {
                            matchedCategory = c;
                            if ("yhsqgg".equalsIgnoreCase(device.getDeviceModel())) {
                                if (matchedCategory.getParent() != null) {
                                    if (matchedCategory.getParent().getParent() != null) {
                                        parentCategory =
                                                matchedCategory.getParent().getParent();
                                    } else {
                                        parentCategory = matchedCategory.getParent();
                                    }
                                }
                            } else {
                                parentCategory = matchedCategory;
                            }
                            break;
                        }
                    }
                    if (matchedCategory == null || parentCategory == null) {
                        return;
                    }

                    CategoryScanBleDeviceBean bleDeviceBean = new CategoryScanBleDeviceBean(
                            matchedCategory, device.getDeviceMac(), device.getWifiMac());
                    // The config type depends on the advertised name: "MTLINK" or "MTLINK_yhsqgg"
                    // forces "700", and any other name uses the matched leaf's own type. This is
                    // the type startDeviceConfig receives for scan rows.
                    if ("MTLINK".equalsIgnoreCase(device.getDeviceName())
                            || "MTLINK_yhsqgg".equalsIgnoreCase(device.getDeviceName())) {
                        bleDeviceBean.setTypeForConfig("700");
                    } else {
                        bleDeviceBean.setTypeForConfig(matchedCategory.getType());
                    }
                    // A match switches the header from the can't-scan layout to the device list.
                    // If the rescan view is open, the grid also replaces its searching tip.
                    bleSearchRootLayout.setVisibility(View.VISIBLE);
                    bleCanNotScanLayout.setVisibility(View.GONE);
                    bleDeviceBean.setParentCategory(parentCategory);
                    scannedDevices.add(bleDeviceBean);
                    scanDeviceAdapter.setList(scannedDevices);
                    scanDeviceAdapter2.setList(scannedDevices);
                    if (bleRescanLayout.isShown()) {
                        rvResearch.setVisibility(View.VISIBLE);
                        bleRescanTipLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onReceiveThirdModel(String model) {
        }
    };

    /**
     * Rebuilds the results by a case-sensitive substring test of the query against each leaf name,
     * so an empty query matches every named leaf. While the catalogue is not loaded, the list is
     * cleared and the adapter is left untouched.
     */
    private SimpleTextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchResults.clear();
            if (allCategories != null) {
                for (Category category : allCategories) {
                    if (category.getName() != null && category.getName().contains(s)) {
                        searchResults.add(category);
                    }
                }
                searchAdapter.setList(searchResults);
            }
        }
    };

    /**
     * Views must be bound before listeners are attached and before processLogic uses them. An
     * exception from processLogic is logged instead of crashing the screen, and whatever setup ran
     * before the throw stays in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list_new);
        // Set here and again in onResume, because toasts, openLocationSettings, the tab colours
        // and BleNetConfig take their context from this shared field.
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

    /**
     * 初始化沉浸式
     */
    private void initImmersionBar() {
        // The instance is kept so that the rescan view and handleBackPress can recolour the status
        // bar later, and so onDestroy can release it.
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(true).keyboardEnable(true, 51)
                .init();

    }

    /**
     * Binds every view field; setListener and processLogic dereference these, so it must run
     * first.
     */
    protected void findViewById() {
        recyclerBleDevices = findViewById(R.id.ble_devcie_recyclerview);
        topRootLayout = findViewById(R.id.top_root_layout);
        backImg = findViewById(R.id.back_img);
        imgBleRefresh = findViewById(R.id.img_ble_reflesh);
        imgScan = findViewById(R.id.img_scan);
        editSearch = findViewById(R.id.edit_search);
        searchRootLayout = findViewById(R.id.search_root_layout);
        bleSearchRootLayout = findViewById(R.id.ble_search_root_layout);
        bleCanNotScanLayout = findViewById(R.id.ble_can_not_scan_layout);
        tvScanNoDeviceReason = findViewById(R.id.tv_scan_no_device_reason);
        bleScanTipLayout = findViewById(R.id.ble_scan_tip_layout);
        nestedScrollLayout = findViewById(R.id.category_root_layout);
        rvSearch = findViewById(R.id.rv_search);
        imgBleSearch = findViewById(R.id.img_ble_search);
        tvReBleSearch = findViewById(R.id.tv_re_ble_search);
        rightDetailRv = findViewById(R.id.detail_rv);
        leftTabLayout = findViewById(R.id.left_category_tablayout);
        bleRootLayout = findViewById(R.id.ble_root_layout);
        categoryShowRootLayout = findViewById(R.id.cateory_show_root_layout);
        bleRescanLayout = findViewById(R.id.ble_rescan_layout);
        bleRescanTipLayout = findViewById(R.id.ble_rescan_tip_layout);
        tvBleResearchCanNot = findViewById(R.id.tv_ble_research_can_not);
        rvResearch = findViewById(R.id.rv_research);
        imgBleResearch = findViewById(R.id.img_ble_research);
        topRescanRootLayout = findViewById(R.id.top_rescan_root_layout);
        categorySearchLayout = findViewById(R.id.category_search_layout);
    }

    /**
     * Only the return from location settings is handled, and its result code is ignored: the
     * location service is queried again. If it is still off, a toast is shown and the screen
     * closes; if it is on, the Bluetooth check runs as in checkLocationAndScan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                if (BleConfigManager.instance().isLocationServiceOpen()) {
                    if (!BleConfigManager.instance().isBleEnable()) {
                        showOpenBleDialog();
                    } else {
                        startBleScan();
                    }
                } else {
                    ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(),
                            R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                break;
        }
    }



    /**
     * Back first closes the search or rescan view; only when neither is showing does the activity
     * handle Back normally.
     */
    @Override
    public void onBackPressed() {
        if (handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }


    /**
     * The rescan link repeats the permission check used in processLogic: on API 23 and above the
     * Bluetooth permission comes first, and below that only whether Bluetooth is on is checked.
     * Both help links open the same web page with the same title.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            if (!handleBackPress()) {
                finish();
            }
        } else if (id == R.id.img_ble_reflesh) {
            showRescanView();
        } else if (id == R.id.tv_re_ble_search) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                    PermissionUtil.requestBlePermission(this);
                } else {
                    checkLocationAndScan();
                }
            } else {
                if (!BleConfigManager.instance().isBleEnable()) {
                    showOpenBleDialog();
                } else {
                    startBleScan();
                }
            }
        } else if (id == R.id.img_scan) {
            startActivity(ActionIntents.createActionIntent("app_scan_code"));
        } else if (id == R.id.tv_scan_no_device_reason || id == R.id.tv_ble_research_can_not) {
            Intent intent = ActionIntents.createActionIntent("app_web");
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }
    }

    /**
     * Releases everything that could still call into this activity after it is gone: the hub
     * subscription, the pending timeout, an open dialog, the spinner and BLE discovery.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        messageHandler.removeSelf(messageHandler);
        handler.removeCallbacks(stopScanRunnable);
        if (openBleDialog != null && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        if (immersionBar != null) {
            immersionBar.destroy();
        }
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            imgBleSearch.clearAnimation();
        }
        if (bleNetConfig != null) {
            bleNetConfig.stopFindDevice();
        }
    }

    /**
     * A grant moves on to the location and Bluetooth checks. An empty result array, which Android
     * delivers when the request is interrupted, closes the screen with a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.REQUEST_LOCATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkLocationAndScan();
                    }
                } else {
                    ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(),
                            R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHolder.currentActivity = this;
    }


    /**
     * Adapters are created before any scan can deliver results to them, and the hub is registered
     * before scanning starts. initData waits for the BLE header's first layout because it reads
     * that header's height for the tab padding.
     */
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topRootLayout);

        // The parent layout gets the BLE header as its top view and the grid, its container and
        // the tab strip as scrollable views; its listener reports when the header shows or hides.
        nestedScrollLayout.setTopView(bleRootLayout);
        nestedScrollLayout.setScrollableViews(rightDetailRv, categoryShowRootLayout, leftTabLayout);
        nestedScrollLayout.setScrollListener(scrollListener);
        refreshVisibility = View.GONE;
        imgBleRefresh.setVisibility(View.GONE);

        // Both adapters wrap scannedDevices and differ only in item layout: the first is for the
        // horizontal strip, the second for the rescan grid.
        scanDeviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device,
                scannedDevices);
        scanDeviceAdapter2 = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2,
                scannedDevices);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerBleDevices.setLayoutManager(linearLayoutManager);
        recyclerBleDevices.setAdapter(scanDeviceAdapter);
        recyclerBleDevices.addItemDecoration(new CustomRecyclerLinearDecoration(
                getResources().getDimensionPixelOffset(R.dimen.category_scan_device_item_space)));

        searchAdapter = new CategorySearchResultAdapter(null);
        rvSearch.setLayoutManager(new LinearLayoutManager(this));
        rvSearch.setAdapter(searchAdapter);

        // A search pick always takes the non-BLE path of startDeviceConfig, using the leaf's own
        // type.
        searchAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter,
                                           @NonNull View view, int position) {
                LogUtil.logDebug(TAG, "点击搜索到的 ：" + searchAdapter.getItem(position).getName());
                startDeviceConfig(searchAdapter.getItem(position),
                        searchAdapter.getItem(position).getType(), false);
            }
        });
        gridLayoutManager = new GridLayoutManager(this, 3);
        rvResearch.setLayoutManager(gridLayoutManager);
        rvResearch.addItemDecoration(new SpaceItemDecoration());
        rvResearch.setAdapter(scanDeviceAdapter2);

        // The leaf catalogue loads off the UI thread into a volatile field. Until it finishes,
        // allCategories is null: the search watcher skips filtering and onFindDevice matches
        // nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                allCategories = ProductCatalog.getInstance().getLeafCategories();
            }
        }).start();
        // Registered here and removed in onDestroy; until then initData's download request has no
        // listener for its reply.
        messageHandler.addSelf(messageHandler);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        bleNetConfig = new BleNetConfig(ActivityHolder.currentActivity, configListener);
        bleNetConfig.enableLog(false, true, 0x7);
        bleNetConfig.setLogPath(ActivityHolder.currentActivity, Constant.logDir);
        // On API 23 and above the Bluetooth permission is requested before anything else, and its
        // result arrives in onRequestPermissionsResult. Below that, only whether Bluetooth is on
        // decides between the open-Bluetooth dialog and a scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                PermissionUtil.requestBlePermission(this);
            } else {
                checkLocationAndScan();
            }
        } else {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        }

        rightLayoutManager = new GridLayoutManager(this, 3);
        LogUtil.logMessage(TAG, "processLogic mRightDetailRv : " + rightDetailRv);
        rightDetailRv.setLayoutManager(rightLayoutManager);
        rightListAdapter = new CategoryRightListAdapter(rightSections);
        rightDetailRv.setAdapter(rightListAdapter);

        rightDetailRv.addOnScrollListener(new RightScrollListener());
        // Returning false leaves the touch to the RecyclerView, so it still scrolls; the flag only
        // records that the user is driving the scroll.
        rightDetailRv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userScrolling = true;
                return false;
            }
        });


        // Header rows ignore taps; item rows hold a Category, whose own type is passed on the
        // non-BLE path.
        rightListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter,
                                           @NonNull View view, int position) {
                CategorySection section = rightListAdapter.getItem(position);
                if (section.isHeader()) {
                    return;
                }
                LogUtil.logDebug(TAG, "onItemClick name,modelId:" + ((Category) section.getObject()).getName()
                        + "," + ((Category) section.getObject()).getModelId());
                startDeviceConfig((Category) section.getObject(), ((Category) section.getObject()).getType(),
                        false);
            }
        });

        // The listener removes itself on its first call so the catalogue is built only once;
        // before layout the header's height would still be 0.
        bleRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bleRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initData();
            }
        });
    }

    /**
     * Focus on the search box replaces the browser and header icons with the results list. Only
     * handleBackPress undoes this, by restoring them and clearing focus.
     */
    protected void setListener() {
        backImg.setOnClickListener(this);
        tvScanNoDeviceReason.setOnClickListener(this);
        imgBleRefresh.setOnClickListener(this);
        imgScan.setOnClickListener(this);
        tvReBleSearch.setOnClickListener(this);
        tvBleResearchCanNot.setOnClickListener(this);

        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchRootLayout.setVisibility(View.VISIBLE);
                    bleRescanLayout.setVisibility(View.GONE);
                    nestedScrollLayout.setVisibility(View.GONE);
                    imgBleRefresh.setVisibility(View.GONE);
                    imgScan.setVisibility(View.GONE);
                }
            }
        });
        editSearch.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Returns true when it handled the press. Search is checked before rescan. Leaving search
     * restores the refresh icon to refreshVisibility, while leaving rescan always shows it and
     * returns the status bar to transparent.
     */
    private boolean handleBackPress() {
        if (searchRootLayout.isShown()) {
            searchRootLayout.setVisibility(View.GONE);
            nestedScrollLayout.setVisibility(View.VISIBLE);
            imgBleRefresh.setVisibility(refreshVisibility);
            imgScan.setVisibility(View.VISIBLE);
            editSearch.getText().clear();
            hideKeyboard();
            editSearch.clearFocus();
            searchResults.clear();
            return true;
        } else if (bleRescanLayout.isShown()) {
            topRescanRootLayout.setVisibility(View.GONE);
            immersionBar.statusBarColor(R.color.transparent).init();
            bleRescanLayout.setVisibility(View.GONE);
            nestedScrollLayout.setVisibility(View.VISIBLE);
            imgBleRefresh.setVisibility(View.VISIBLE);
            imgScan.setVisibility(View.VISIBLE);
            categorySearchLayout.setVisibility(View.VISIBLE);
            imgBleResearch.clearAnimation();
            return true;
        }
        return false;
    }

    /**
     * Scans the top-level tabs for one whose id equals the category's own id or its parent's id,
     * and selects the first match. With tabs holding sections of leaves, a section header row
     * matches through its parent, while a leaf row matches through neither and leaves the
     * selection unchanged.
     */
    private void selectTabForCategory(Category category) {
        if (category != null) {
            int tabCount = tabAdapter.getCount();
            int targetTabIndex = -1;
            for (int i = 0; i < tabCount; i++) {
                if (tabAdapter.getCategoryAt(i).getId().equals(category.getParent().getId())
                        || tabAdapter.getCategoryAt(i).getId().equals(category.getId())) {
                    targetTabIndex = i;
                    break;
                }
            }
            if (targetTabIndex != -1) {
                leftTabLayout.setTabSelected(targetTabIndex, false);
            }
        }
    }

    /**
     * Hides the keyboard only when some view has focus and a window token. In handleBackPress this
     * runs before clearFocus, so the search box still holds focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Adds 30 dp below every cell of the rescan grid.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = ToastUtil.dpToPx(ActivityHolder.currentActivity, 30);
        }
    }
    /**
     * Shows the can't-scan state first, so the header is already correct if the user leaves
     * Bluetooth off. Any earlier dialog is dismissed, so at most one is open, and tapping outside
     * does not close it. Accepting registers configListener and asks the manager to turn Bluetooth
     * on.
     */
    private void showOpenBleDialog() {
        bleSearchRootLayout.setVisibility(View.GONE);
        bleCanNotScanLayout.setVisibility(View.VISIBLE);
        imgBleSearch.clearAnimation();
        if (openBleDialog != null && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        openBleDialog = new Dialog(CategoryListActivityNew.this, R.style.all_dialog);
        openBleDialog.setCanceledOnTouchOutside(false);
        openBleDialog.setContentView(R.layout.dialog_open_ble);
        openBleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleNetConfig.addConfigListener(configListener);
                BleConfigManager.instance().openBle();
                openBleDialog.dismiss();
            }
        });
        openBleDialog.show();
    }

    /**
     * Resets both lists with setNewInstance and stops any running discovery before starting a new
     * one with the argument "MTLINK". It then shows the list layout and its tip.
     */
    private void startBleScan() {
        scannedDevices.clear();
        scanDeviceAdapter.setNewInstance(scannedDevices);
        scanDeviceAdapter2.setNewInstance(scannedDevices);
        imgBleSearch.startAnimation(rotateAnimation);
        bleNetConfig.stopFindDevice();
        bleNetConfig.justFindDevice("MTLINK");
        // Earlier postings are removed first, so an older timeout cannot stop a newer scan early.
        handler.removeCallbacks(stopScanRunnable);
        handler.postDelayed(stopScanRunnable, 60 * 1000);
        imgBleSearch.startAnimation(rotateAnimation);
        bleSearchRootLayout.setVisibility(View.VISIBLE);
        bleCanNotScanLayout.setVisibility(View.GONE);
        bleScanTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the full-screen rescan view with its grid hidden behind a searching tip until the
     * first match arrives, colours the status bar, then runs the same permission check as
     * processLogic.
     */
    private void showRescanView() {
        topRescanRootLayout.setVisibility(View.VISIBLE);
        bleRescanLayout.setVisibility(View.VISIBLE);
        searchRootLayout.setVisibility(View.GONE);
        nestedScrollLayout.setVisibility(View.GONE);
        rvResearch.setVisibility(View.GONE);
        bleRescanTipLayout.setVisibility(View.VISIBLE);
        categorySearchLayout.setVisibility(View.GONE);
        imgBleResearch.startAnimation(rotateAnimation);
        immersionBar.statusBarColor(R.color.status_bar_color).init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                PermissionUtil.requestBlePermission(this);
            } else {
                checkLocationAndScan();
            }
        } else {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        }
    }

    /**
     * The location service must be on before Bluetooth is checked. If it is off, a dialog that
     * Back cannot dismiss offers two choices: cancel closes the screen with a toast, and settings
     * opens the system page whose return is handled in onActivityResult.
     */
    private void checkLocationAndScan() {
        if (BleConfigManager.instance().isLocationServiceOpen()) {
            if (!BleConfigManager.instance().isBleEnable()) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(),
                                    R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLocationSettings(ActivityHolder.currentActivity);
                        }
                    }).setCancelable(false).show();
        }
    }


    /**
     * Needs the channel's catalogue file, "<channel>.json" under "products/<channel>". If it is
     * missing, a download is requested and the method returns; the hub message then calls it
     * again. Otherwise the children of the published root become the tabs, and the whole tree is
     * flattened into the right grid.
     */
    private void initData() {
        String fileName = AppConfig.appChannel + ".json";
        boolean exist = FileUtil.exists("products" + File.separator
                                                    + AppConfig.appChannel, fileName);
        if (!exist) {
            DeviceBindApi.downloadProducts(AppConfig.appChannel);
            return;
        }
        Category category = ProductCatalog.getInstance().getPublishedCategories();
        List<Category> categories = category.getChildren();
        tabAdapter = new CategoryTabAdapter();
        tabAdapter.setCategories(categories);
        leftTabLayout.setTabStriBottomPadding(bleRootLayout.getHeight());
        leftTabLayout.setTabAdapter(tabAdapter);
        // Tab position p maps to a grid row by adding countCategories for tabs 0 to p-1. Example:
        // tab 0 holds two sections of 3 and 4 leaves, so its rows are 2 headers plus 7 leaves, 9
        // in all, and selecting tab 1 scrolls to row 9.
        leftTabLayout.addOnTabSelectedListener(new VerticalTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabView tab, int position, boolean isSelected) {
                if (isSelected) {
                    int targetIndex = 0;
                    for (int i = 0; i < position; i++) {
                        targetIndex += countCategories(tabAdapter.getCategoryAt(i));
                    }
                    scrollToTabIndex(targetIndex);
                }
            }

            @Override
            public void onTabReselected(TabView tab, int position) {
            }
        });
        loadRightList(category);
        scannedDevices.clear();
        scanDeviceAdapter.setList(scannedDevices);
        // Scan rows take the BLE path of startDeviceConfig, using the type chosen for them in
        // onFindDevice.
        scanDeviceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter,
                                           @NonNull View view, int position) {
                startDeviceConfig(
                        scanDeviceAdapter.getItem(position).getCategory(),
                        scanDeviceAdapter.getItem(position).getTypeForConfig(),
                        true);
            }
        });

        scanDeviceAdapter2.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter,
                                           @NonNull View view, int position) {
                startDeviceConfig(scanDeviceAdapter2.getItem(position).getCategory(),
                        scanDeviceAdapter.getItem(position).getTypeForConfig(), true);
            }
        });
    }

    /**
     * Counts the grid rows this subtree adds, following the same rule as collectRightSections. A
     * leaf counts 1. A node whose first child is a leaf counts 1 for its header plus its children.
     * A node whose first child has children adds no row of its own. The shape is judged from the
     * first child alone.
     */
    public int countCategories(Category category) {
        List<Category> children = category.getChildren();
        int count = 1;

        if (children != null) {
            if (children.get(0).getChildren() != null) {
                count = 0;
            }
            for (Category child : children) {
                count += countCategories(child);
            }
        }

        return count;
    }

    /**
     * Launches location settings for a result under REQUEST_CODE_LOCATION; the context is cast to
     * Activity to make that call.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION);
    }

    /**
     * 打开对应的设备添加页面，并停止蓝牙搜索
     * @param category 分类
     * @param deviceType 分类的配置类型
     * @param fromBle 所配置的分类是否是系统自动搜索出来的
     */
    private void startDeviceConfig(Category category, String deviceType, boolean fromBle) {
        // For non-scan picks the type prefix decides: a type starting with "200" or "002" opens
        // the "app_scan_code" action, and anything else, null included, opens "app_add_guide".
        // Example: "2001" gives scan code and "300" gives add guide. Scan picks go to
        // "app_config_set_wifi" with deviceConfigFrom 2. Every route carries oper_type 4, the
        // model id and the type, then stops the timeout and discovery.
        Intent intent;
        if (!fromBle) {
            String configType = "200,002";
            boolean needScan = false;
            String[] configTypeArray = configType.split(",");
            for (String type : configTypeArray) {
                if (deviceType != null && deviceType.startsWith(type)) {
                    needScan = true;
                    break;
                }
            }
            if (needScan) {
                intent = ActionIntents.createActionIntent("app_scan_code");
            } else {
                intent = ActionIntents.createActionIntent("app_add_guide");
            }
        } else {
            intent = ActionIntents.createActionIntent("app_config_set_wifi");
            intent.putExtra("deviceConfigFrom", 2);
        }
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceAddType", deviceType);
        startActivity(intent);
        handler.removeCallbacks(stopScanRunnable);
        bleNetConfig.stopFindDevice();
    }

    /**
     * Clears and refills rightSections in place rather than replacing the list, because the
     * adapter was built on this instance.
     */
    public void loadRightList(Category rootCategory) {
        rightSections.clear();
        collectRightSections(rootCategory, rootCategory.getName());
        rightListAdapter.notifyDataSetChanged();
    }

    /**
     * rootName is passed down unchanged, so every item row carries the root's name as its prefix,
     * not its section's. A header row is added only for a node whose first child is a leaf, and it
     * comes before that node's items.
     */
    public void collectRightSections(Category category, String rootName) {
        List<Category> children = category.getChildren();
        if (children != null) {
            if (children.get(0).getChildren() == null) {
                rightSections.add(new CategorySection(true, category));
            }
            for (Category child : children) {
                collectRightSections(child, rootName);
            }
        } else {
            CategorySection section = new CategorySection(false, category);
            section.setRootPreName(rootName);
            rightSections.add(section);
        }
    }

    /**
     * userScrolling is cleared first so the scroll events caused by this jump do not select a tab.
     * stopScroll halts a running fling so it cannot move the list past the target.
     */
    public void scrollToTabIndex(int dPos) {
        Log.d(TAG, "changeItem index : " + dPos);
        userScrolling = false;
        currentTabIndex = dPos;
        rightDetailRv.stopScroll();
        scrollRightListTo(dPos);
    }

    /**
     * Offset 0 aligns the target row with the top edge of the grid.
     */
    private void scrollRightListTo(int position) {
        rightLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Supplies the top-level categories to the tab strip. Its count is 0 until setCategories is
     * called, and getCategoryAt returns null for positions past the end.
     */
    private class CategoryTabAdapter implements TabAdapter {
        private List<Category> categories;

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories != null ? categories.size() : 0;
        }

        @Override
        public ITabView.TabTitle getTitle(int position) {
            Category category = categories.get(position);
            return new ITabView.TabTitle.Builder()
                    .setContent(category.getName())
                    .setTextColor(ContextCompat.getColor(ActivityHolder.currentActivity, R.color.c3),
                            ContextCompat.getColor(ActivityHolder.currentActivity, R.color.c6))
                    .setTextSize(11)
                    .build();
        }

        @Override
        public ITabView.TabIcon getIcon(int position) {
            return new ITabView.TabIcon.Builder()
                    .setIcon(R.drawable.icon_catalog_item_title_pre, R.drawable.icon_catalog_item_title_pre_nor)
                    .setIconGravity(Gravity.START)
                    .setIconMargin(ToastUtil.dpToPx(ActivityHolder.currentActivity, 5))
                    .build();
        }

        @Override
        public ITabView.TabBadge getBadge(int position) {
            return null;
        }

        @Override
        public int getBackground(int position) {
            return -1;
        }

        public Category getCategoryAt(int position) {
            return categories != null && position < categories.size() ? categories.get(position) : null;
        }
    }

    /**
     * Only after a user touch does each scroll step map the first visible row to its Category and
     * pass it to selectTabForCategory. The tab therefore follows the list as matching header rows
     * reach the top.
     */
    private class RightScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (userScrolling) {
                int firstVisiblePosition = rightLayoutManager.findFirstVisibleItemPosition();
                if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                    Category firstCategory = (Category) rightListAdapter.getItem(firstVisiblePosition).getObject();
                    selectTabForCategory(firstCategory);
                }
            }
        }
    }
}

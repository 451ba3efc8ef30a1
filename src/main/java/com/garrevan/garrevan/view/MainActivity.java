/*
 * Runs the app's main screen: four tab pages in a ViewPager with bottom indicator icons, plus a
 * left drawer that lists device groups. The id of the selected group is kept in the "curGroup"
 * preferences under "curGroupId", where 0 means no group; it is reapplied to the home fragment and
 * the drawer adapter whenever groups change. App-wide events arrive through a MessageHub and
 * handleMsg routes them by their `what` code. At startup a chain of permission requests runs
 * (storage, coarse location, phone state, then a GPS prompt), and each step continues in
 * onRequestPermissionsResult. A downloaded upgrade APK is handed to the system installer, with a
 * detour to the unknown-sources settings page on API 26+.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.IconTextView;
import com.garrevan.view.support.ViewHelper;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.design.DesignStateManager;
import com.garrevan.garrevan.manager.CommonConnectionApi;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.service.DeviceManager;
import com.garrevan.garrevan.service.UpdateService;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.bean.export.WXAccessTokenInfo;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.util.export.Constant;
import com.garrevan.zhinengnuanju.view.FindFragment;
import com.garrevan.zhinengnuanju.view.HomeFragment;
import com.garrevan.zhinengnuanju.view.MallFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the click listener for its own tab indicators and as the page-change listener of its
 * ViewPager; its refresh callback only posts message 2029.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener
{
    /**
     * Opened in onCreate. Its "curGroupId" entry holds the selected group id; 0 stands for no
     * group and goes with the default title.
     */
    protected SharedPreferences prefs;
    /**
     * Drawer list adapter. Most handlers that write "curGroupId" also set the adapter's selected
     * id, so the list highlights the same group the home page shows.
     */
    protected GroupListAdapter groupAdapter;
    protected ViewPager viewPager;
    public DrawerLayout drawerLayout;
    /**
     * Request code passed to startActivityForResult when the location settings screen is opened.
     */
    private final int LOCATION_REQUEST_CODE = 100;

    /**
     * Name of the private preferences file that holds the selected group id.
     */
    private static final String GROUP_PREFS_NAME = "curGroup";

    protected RelativeLayout noGroupLayout;
    protected View leftMenu;
    protected Resources resources;
    protected ListView groupList;
    /**
     * Built in initFragments as one of two home implementations, depending on
     * AppConfig.shareEnabled; most group handlers push their result into it.
     */
    protected BaseHomeFragment homeFragment;
    protected BaseFragment mallFragment;
    protected BaseFragment findFragment;
    protected MeFragment meFragment;

    /**
     * Filled in initTabIndicators in the same order as the fragments list, so a page position
     * doubles as an index here and into MENU_ICONS.
     */
    protected List<IconTextView> tabIndicators = new ArrayList<IconTextView>();
    protected FragmentPagerAdapter pagerAdapter;
    /**
     * Page position i shows fragments.get(i); the back key asks the fragment at currentTab to
     * consume the press first.
     */
    protected List<BaseFragment> fragments = new ArrayList<BaseFragment>();
    /**
     * These must match the add order in initFragments and initTabIndicators and the order of
     * MENU_ICONS, because all three are indexed by them.
     */
    public static int HOME_INDEX = 0, MALL_INDEX = 1, FIND_INDEX = 2, ME_INDEX = 3;
    /**
     * Static, so its value outlives a single activity instance; tab clicks, onPageSelected and
     * selectHomeTab write it, and onKeyDown and several message handlers read it.
     */
    public static int currentTab = 0;
    /**
     * When true, the next group-edited message shows a success toast once and sets it back to
     * false.
     */
    public static boolean editGroupPending = false;
    /**
     * The single loading dialog; both showDialog overloads dismiss the old one before replacing
     * it.
     */
    private DialogWrapper dialog;
    /**
     * Set by message 1039 and consumed by onDownloadApkSuccess, which sets it back to null after
     * an install attempt or when it gives up without permission.
     */
    private String upgradeApkPath;

    /**
     * resetTabIcons restores the icon at position i from entry i, so it needs at least as many
     * entries as there are tab indicators (four).
     */
    public static int[] MENU_ICONS = {R.drawable.ic_menu_home, R.drawable.ic_menu_mall,
            R.drawable.ic_menu_find, R.drawable.ic_menu_me};

    protected ImmersionBar immersionBar;
    protected ImageView msgFlagImage;
    /**
     * Head image URL taken from a WXAccessTokenInfo in message 1041 and cleared by message 9025;
     * handleUserInfo downloads it when the user profile has no avatar.
     */
    public String avatarUrl;


    private final String TAG = MainActivity.class.getSimpleName();


    /**
     * Handles message 1003, whose obj is the User. It acts only for login types other than NORMAL
     * and does two independent things: a one-time prompt to finish registration, and an upload of
     * the third-party avatar.
     */
    private void handleUserInfo(Message msg)
    {
        if(AccountHolder.user.getType() != Constant.USER_LOGIN_TYPE.NORMAL)
        {
            //判断是否第一次登录
            User user = (User) msg.obj;
            //自动完善用户信息
            if (user != null) {
                // The flag is keyed per login name and defaults to true. It is written false
                // before the register screen starts, so each login name without a phone number
                // sees the prompt only once.
                if (user.getTelephone() == null
                        && PreferenceUtils.getBoolean("wxFirstLogin" + AccountHolder.user.getLoginName(), true)) {
                    //第一次登录
                    PreferenceUtils.putBooleans(new String[]{"wxFirstLogin" + AccountHolder.user.getLoginName()},new Boolean[]{false});
                    Intent intent = ActionIntents.createActionIntent("app_register");
                    intent.putExtra("showSkipBt", true);
                    intent.putExtra("oper_type", 4);
                    startActivity(intent);
                }
                // Uploads only when the profile has no avatar and an avatarUrl was captured
                // earlier; message 9025 clears that URL and stops the upload.
                if (user.getAvatar() == null && avatarUrl != null) {
                    // 只在用户平台没有头像的情况下 才会上传
                    HttpCallback httpCallback = new HttpCallback<FileDownload>() {
                        @Override
                        public void onSuccess(FileDownload response) {
                            Bitmap bitmap = null;
                            try {
                                // If decoding fails and returns null, the compress call below
                                // throws; the catch then routes to onFailed, which only logs.
                                bitmap = BitmapFactory.decodeStream(response.getInputStream());
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // The image is re-encoded as JPEG at quality 60. The result must
                                // not exceed 100 * 1024 = 102400 bytes; a 120000-byte result is
                                // logged and dropped.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                                byte[] bytes = out.toByteArray();
                                if (bytes.length > 100 * 1024) {
                                    //仅上传小于100k的图片
                                    LogUtil.logMessage(TAG, "上传第三方平台头像错误,大于100k");
                                    return;
                                }
                                // Base64.DEFAULT output contains line breaks; the string is sent
                                // as the image body of the upload call.
                                String imgString = Base64.encodeToString(bytes, Base64.DEFAULT);
                                DeviceBindApi.uploadImage("faceImage.png", imgString);
                            } catch (Exception e) {
                                e.printStackTrace();
                                onFailed("file download fail");
                            }
                        }

                        @Override
                        public void onFailed(String errorMsg) {
                            LogUtil.logMessage(TAG, "上传第三方平台头像失败:" + errorMsg);
                        }
                    };
                    // The download runs through the SDK request manager, and the callback above
                    // does the compress and upload once the file arrives.
                    RalvitraSDK.getRequestManager().downloadFile(avatarUrl, httpCallback);
                }
            }
        }
    }

    /**
     * 点击添加分组
     */
    public void addGroup(View v) {
        // A logged-in user goes to the group-name editor and anyone else to login; the drawer
        // closes in both cases.
        if (AccountHolder.isLoggedIn()) {
            Intent intent = ActionIntents.createActionIntent("app_edit_group_name");
            startActivity(intent);
        } else {
            Intent intent = ActionIntents.createActionIntent("app_login");
            startActivity(intent);
        }
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    protected void showToastMessage(Message msg)
    {
        ToastUtil.showToast((String) msg.obj);
    }

    /**
     * Handles message 2041, whose obj is a group id that must resolve to a group, since the result
     * is used without a null check. It persists the id, highlights it, reloads the list and shows
     * that group on the home page.
     */
    protected void onGroupSelected(Message msg)
    {
        int groupId = (Integer) msg.obj;
        DeviceGroup group = GroupManager.getInstance().getGroup(groupId);
        updateGroupListVisibility();
        prefs.edit().putInt("curGroupId", group.getId()).apply();
        groupAdapter.setSelectedGroupId(group.getId());
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
        homeFragment.setGroup(group, true);
        homeFragment.setTitle(group.getName());
    }

    public void closeDialog()
    {
        // Reads the field into a local before checking it. The field still points to the dismissed
        // dialog afterwards.
        DialogWrapper dlg = dialog;
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Message 1011 behaves like 1010: it closes only a pending dialog and always resets the design
     * state.
     */
    protected void closeDialogMessage(Message msg)
    {
        closeDialogIfPending(msg);
    }

    protected void showErrorToast(Message msg)
    {
        ToastUtil.showToast((String) msg.obj);
    }

    /**
     * Handles message 2045, whose obj is the deleted id. Only when that id is the highlighted
     * group is the stored id reset to 0 and re-resolved, which shows the default title; the list
     * and the toast follow in every case.
     */
    protected void onGroupDeleted(Message msg)
    {
        int delId = (Integer) msg.obj;
        if (delId == groupAdapter.getSelectedGroupId()) {
            prefs.edit().putInt("curGroupId", 0).apply();
            refreshCurrentGroup(true);
        }
        updateGroupListVisibility();
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
        ToastUtil.showToast(this, R.string.tip_delete_group_success);
    }

    /**
     * Message 3014 always returns to the home tab with no group selected; resetToHomeIfNotCurrent
     * does the same for 3022 only when another tab is showing.
     */
    protected void resetToHome(Message msg)
    {
        homeFragment.setGroup(null, true);
        homeFragment.setTitle(getString(R.string.title_yuulink));
        prefs.edit().putInt("curGroupId", 0).apply();
        groupAdapter.setSelectedGroupId(0);
        selectHomeTab();
    }

    protected void resetToHomeIfNotCurrent(Message msg)
    {
        if (currentTab != HOME_INDEX) {
            homeFragment.setGroup(null, true);
            homeFragment.setTitle(getString(R.string.title_yuulink));
            prefs.edit().putInt("curGroupId", 0).apply();
            groupAdapter.setSelectedGroupId(0);
            selectHomeTab();
        }
    }

    /**
     * Routes each hub message by its `what` code to a handler; several handlers are protected so
     * subclasses can change them, and codes not listed go to onUnhandledMessage.
     */
    protected void handleMsg(Message msg)
    {
        switch (msg.what) {
            // Dropping the URL stops a later 1003 message from uploading the third-party avatar.
            case 9025:
                avatarUrl = null;
                break;
            case 1009:
                onAuthFailed(msg);
                break;
            case 1007:
                onCloseDialog(msg);
                break;
            case 1010:
                closeDialogIfPending(msg);
                break;
            case 2003:
                onGroupsReloaded(msg);
                break;
            case 10049:
                // Acts only when obj is an Integer equal to this same code (10049). It opens the
                // scene list with jumpRecord set, unless the scene list is already the current
                // activity, so it does not stack a second copy.
                if (msg.obj instanceof Integer && (Integer) msg.obj == msg.what) {
                    if (!(ActivityHolder.currentActivity instanceof SmartSceneListActivity)) {//不为场景设置页面
                        Intent intent = ActionIntents.createActionIntent("app_smart_scene_list_new");
                        intent.putExtra("jumpRecord", true);
                        startActivity(intent);
                    }
                }
                break;
            case 2090:
                ToastUtil.showToast((String) msg.obj);
                break;
            case 1011:
                closeDialogMessage(msg);
                break;
            case 1019:
                onTabResetRequested(msg);
                break;
            case 2042:
                showToastMessage(msg);
                break;
            case 2041:
                onGroupSelected(msg);
                break;
            case 2044:
                showInfoToast(msg);
                break;
            case 2043:
                onGroupEdited(msg);
                break;
            case 2045:
                onGroupDeleted(msg);
                break;
            case 2046:
                showErrorToast(msg);
                break;
            case 3032:
                onDeviceRemoved(msg);
                break;
            case 3014:
                resetToHome(msg);
                break;
            case 3022:
                resetToHomeIfNotCurrent(msg);
                break;
            case 9017:
                updateMsgFlag();
                break;
            case 1038:
                showLoginWaitingDialog(msg);
                break;
            case 1039:
                // obj carries the downloaded APK path. A non-null path starts an install that may
                // ask for the unknown-sources permission; the update service is stopped either
                // way.
                upgradeApkPath = (String) msg.obj;
                LogUtil.logDebug(TAG,"upgradeApkPath:"+upgradeApkPath);
                if(upgradeApkPath!=null) {
                    onDownloadApkSuccess(true);
                }
                stopService(new Intent(MainActivity.this, UpdateService.class));
                break;

            case 1040:
                // Retries the install without asking for permission again; if the permission is
                // still missing, onDownloadApkSuccess discards the path.
                if(upgradeApkPath!=null){
                    onDownloadApkSuccess(false);
                }
                break;
            case 1041:
                if (msg.obj instanceof WXAccessTokenInfo){
                    WXAccessTokenInfo info = (WXAccessTokenInfo) msg.obj;
                    // A null image URL does not overwrite one captured earlier.
                    if(info.getHeadimgurl()!=null){
                        avatarUrl = info.getHeadimgurl();
                    }
                }
                break;
            case 3003:
                refreshCurrentTab(msg);
                break;
            case 1001:
                onReLoginRequested(msg);
                break;
            case 1021:
                clearSession(msg);
                break;
            case 1003:
                handleUserInfo(msg);
                break;
            default:
                onUnhandledMessage(msg);
                break;
        }
    }

    /**
     * Handles message 3032, whose obj is a JSONObject. optString returns "" for a missing "did".
     * When DeviceManager still finds that device, the home page goes back to no group and the home
     * tab is selected.
     */
    protected void onDeviceRemoved(Message msg)
    {
        Object obj = msg.obj;
        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            String did = json.optString("did");
            // home页面需要刷新
            if (DeviceManager.getInstance().findDevice(did) != null) {
                homeFragment.setGroup(null, true);
                homeFragment.setTitle(getString(R.string.title_yuulink));
                prefs.edit().putInt("curGroupId", 0).apply();
                groupAdapter.setSelectedGroupId(0);
                selectHomeTab();
            }
        }
    }

    /**
     * Message 3003 simply reselects the home tab, which also calls the home fragment's
     * onTabSelected.
     */
    protected void refreshCurrentTab(Message msg)
    {
        selectHomeTab();
    }

    /**
     * Handles message 2003. It re-resolves the stored id against the reloaded groups before
     * refreshing the empty-state view and the list.
     */
    protected void onGroupsReloaded(Message msg)
    {
        refreshCurrentGroup(true);
        updateGroupListVisibility();
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
    }

    /**
     * Resets design state and the home page, writes 0 as the stored id, then empties GroupManager
     * before re-resolving. refreshCurrentGroup and the visibility check therefore see the emptied
     * group set, and the drawer shows its empty-state layout.
     */
    protected void clearSession(Message msg)
    {
        DesignStateManager.getInstance().reset();
        homeFragment.setGroup(null, true);
        prefs.edit().putInt("curGroupId", 0).apply();
        GroupManager.getInstance().clear();
        refreshCurrentGroup(true);
        updateGroupListVisibility();
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());

    }

    /**
     * Handles message 1009. Unless the login screen is already current, it clears the saved
     * password, disconnects all SDK connections, opens login and posts 1001; handleMsg routes 1001
     * to onReLoginRequested, which clears the session. The design state is reset in every case.
     */
    protected void onAuthFailed(Message msg)
    {
        LogUtil.logError(TAG,"授权失败");
        if (!(ActivityHolder.currentActivity instanceof LoginActivity)) {
            AccountHolder.savePassword("");
            RalvitraSDK.getMessageManager().disconnectAllConnections();
            Intent intent = ActionIntents.createActionIntent("app_login");
            startActivity(intent);
            MessageHub.sendMsg(1001, msg);
        }
        DesignStateManager.getInstance().reset();
    }

    protected void onCloseDialog(Message msg)
    {
        closeDialog();
    }

    protected void closeDialogIfPending(Message msg)
    {
        // ActivityHolder.dialogPending is cleared by the dismiss listener set in
        // showLoginWaitingDialog, so a close message that arrives after the dialog is gone does
        // nothing.
        if (ActivityHolder.dialogPending) {
            closeDialog();
        }
        DesignStateManager.getInstance().reset();
    }

    @Override
    public void onClick(View v)
    {
        // The loading_fail view is the only click that leaves the tab icons alone; every tab click
        // first turns all four icons off and then lights the chosen one.
        if (v.getId() != R.id.loading_fail) {
            resetTabIcons();
        }

        int vid = v.getId();
        // selectHomeTab lights the icon, moves the pager and unlocks the drawer; onHomeTabClick is
        // called after that.
        if (vid == R.id.indicator_home) {
            currentTab = HOME_INDEX;
            selectHomeTab();
            homeFragment.onHomeTabClick();
        } else if (vid == R.id.indicator_mall) {
            // currentTab is read before it is overwritten, so a tap on the mall tab while it is
            // already showing posts 9019 instead of only switching.
            if (currentTab == MALL_INDEX) {
                MessageHub.sendMsg(9019);
            }
            currentTab = MALL_INDEX;
            tabIndicators.get(MALL_INDEX).setIconAlpha(1.0f);
            viewPager.setCurrentItem(MALL_INDEX, false);
            // Non-home tabs lock the drawer closed so it cannot be swiped open; only the home tab
            // unlocks it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (vid == R.id.indicator_find) {
            currentTab = FIND_INDEX;
            tabIndicators.get(FIND_INDEX).setIconAlpha(1.0f);
            viewPager.setCurrentItem(FIND_INDEX, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (vid == R.id.indicator_me) {
            currentTab = ME_INDEX;
            tabIndicators.get(ME_INDEX).setIconAlpha(1.0f);
            viewPager.setCurrentItem(ME_INDEX, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (vid == R.id.loading_fail) {
            drawerLayout.closeDrawer(leftMenu);
            if (!AccountHolder.isLoggedIn()) {
                Intent intent = ActionIntents.createActionIntent("app_login");
                startActivity(intent);
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView so it applies to this window;
        // only the named brand gets the theme without switch animation.
        if (Build.BRAND.equalsIgnoreCase("meizu")) {//魅族手机使用无切换动画的主题
            setTheme(R.style.AppThemeActivityChangeNoAnimation);
        }
        // Set before super.onCreate so the flag is already true while this activity is being
        // created.
        ActivityHolder.created = true;
        super.onCreate(savedInstanceState);
        // onSaveInstanceState always stores reInit = true. When the activity is rebuilt from saved
        // state, the connection layer and ViewHelper are initialized again before any view is
        // built, and a failed initialize ends the process.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("reInit", false)) {
                LogUtil.logError(TAG, "onCreate reInit");
                if (!CommonConnectionApi.initialize(AppConfig.channelName, AppConfig.appChannel)) {
                    LogUtil.logMessage(TAG, "应用程序初始化失败！");
                    System.exit(0);
                }
                ViewHelper.init(this);
            }
        }
        // The immersion bar is set up before setContentView.
        if (ActivityHolder.immersionEnabled) {
            immersionBar = ImmersionBar.with(this);
            immersionBar.init();
        }
        setContentView(getLayoutId());
        // messageHub is created by a field initializer, so it exists here; after this call
        // handleMsg starts receiving messages, and onDestroy removes it.
        messageHub.addSelf(messageHub);
        prefs = getSharedPreferences(GROUP_PREFS_NAME, MODE_PRIVATE);
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        groupList = (ListView) findViewById(R.id.group_list);
        noGroupLayout = (RelativeLayout) findViewById(R.id.no_group_layout);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftMenu = findViewById(R.id.left_menu);
        msgFlagImage = (ImageView) findViewById(R.id.iv_msg_flag);
        // Must run after setContentView, because initTabIndicators looks up the indicator views,
        // and before setAdapter, which needs pagerAdapter.
        initFragments();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // A limit of 3 keeps all four pages alive: the current page plus three others.
        viewPager.setOffscreenPageLimit(3);
        resources = getResources();
        updateGroupListVisibility();
        // The adapter is created after initFragments so setHomeFragment gets a real fragment.
        // refreshCurrentGroup(false) needs both the adapter and homeFragment and uses
        // setDefaultTitle for this first fill.
        groupAdapter = new GroupListAdapter(this, GroupManager.getInstance().getGroups());
        groupAdapter.setHomeFragment(homeFragment);
        refreshCurrentGroup(false);
        groupList.setAdapter(groupAdapter);
        groupList.setOnItemClickListener(groupClickListener);

        // 需要动态获取权限
        boolean notHasWriteStoragePermission = false;
        // The storage permission is checked only when initialize returns false on API 23+.
        // Otherwise the chain starts at coarse location, then phone state, then the GPS prompt,
        // and each granted or denied result carries on in onRequestPermissionsResult.
        if (!CommonConnectionApi.initialize(AppConfig.channelName, AppConfig.appChannel)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //安卓6.0动态获取权限
            notHasWriteStoragePermission = !PermissionUtil.hasPermission(ActivityHolder.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (notHasWriteStoragePermission) {
            PermissionUtil.requestStoragePermission(this);
        } else {
            //判断定位权限
            if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionUtil.requestLocationPermission(this);
            } else if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtil.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
            } else {
                requestLocationService();
            }
        }

        // One-shot flag: it opens login once and is then cleared.
        if(ActivityHolder.loginOnStart){
            Intent intent = ActionIntents.createActionIntent("app_login");
            startActivity(intent);
            ActivityHolder.loginOnStart = false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void requestUnknownSourcesPermission() {
        // Opens the unknown-app-sources settings page for this package. The pending flag makes
        // onResume retry the install once the user returns.
        Uri packageUri = Uri.parse("package:" + getPackageName());
        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        startActivity(permissionIntent);
        ActivityHolder.upgradeInstallPending = true;
    }

    /**
     * Position 0 is treated as the "no group" row: it writes id 0 and the default title, while
     * other rows use the adapter item's group. With no home fragment the selection is skipped, but
     * the list still redraws and the drawer closes.
     */
    private AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (homeFragment != null) {
                if (position == 0) {
                    homeFragment.setGroup(null, true);
                    homeFragment.setTitle(getString(R.string.title_yuulink));
                    prefs.edit().putInt("curGroupId", 0).apply();
                    groupAdapter.setSelectedGroupId(0);
                } else {
                    homeFragment.setGroup(groupAdapter.getItem(position), true);
                    homeFragment.setTitle(groupAdapter.getItem(position).getName());
                    prefs.edit().putInt("curGroupId", groupAdapter.getItem(position).getId()).apply();
                    groupAdapter.setSelectedGroupId(groupAdapter.getItem(position).getId());
                }
            }

            groupAdapter.notifyDataSetChanged();
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    };

    private MessageHub messageHub = new MessageHub(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Returning true marks each message as handled.
            handleMsg(msg);
            return true;
        }
    });

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // super.onDestroy runs first; ViewHelper is then released and the hub removed, so no more
        // messages reach handleMsg.
        ViewHelper.release();

        messageHub.removeSelf(messageHub);
        // Points the shared current-activity reference at the application context so it no longer
        // refers to this finished activity.
        ActivityHolder.currentActivity = getApplicationContext();
        if (immersionBar != null) {
            immersionBar.destroy();
        }

        // Creates a WXAPI for this context only to unregister the app.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.unregisterApp();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes an open drawer first. If the drawer is closed, the current page's fragment
        // may consume the press; when it does not, or currentTab is outside the list, the SDK is
        // told to run in the background and the activity finishes. The key is consumed in both
        // cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(leftMenu)) {
                drawerLayout.closeDrawer(leftMenu);
            } else {
                if (currentTab < 0 || currentTab >= fragments.size() || !fragments.get(currentTab).handleBackPressed()) {
                    RalvitraSDK.getMessageManager().runInBackground();
                    this.finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Cross-fades the two indicators on either side of the drag. Scrolling from position 1
        // toward 2 at an offset of 0.25 gives indicator 1 an alpha of 0.75 and indicator 2 an
        // alpha of 0.25. A non-zero offset means position is not the last page, so position + 1 is
        // in range.
        if (positionOffset > 0) {
            IconTextView left = tabIndicators.get(position);
            IconTextView right = tabIndicators.get(position + 1);
            left.setIconAlpha(1 - positionOffset);
            right.setIconAlpha(positionOffset);
        }

        // position is the left page during a drag, so the drawer stays unlocked while dragging
        // from home toward mall until the pager settles on mall.
        if (position == HOME_INDEX) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // Only records the index; icon alphas are handled by onPageScrolled and the click
        // handlers.
        currentTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Empty hook that receives every code handleMsg does not list.
     */
    protected void onUnhandledMessage(Message msg)
    {
    }

    @Override
    public void onRefresh()
    {
        MessageHub.sendMsg(2029);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PermissionUtil.REQUEST_STORAGE:
                // Warns when the first result or, if present, the second is denied. In both cases
                // the protocol-agreed flag is still written and the chain moves on to location.
                if (grantResults == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    ToastUtil.showToast(R.string.no_store_permission);
                }
                PreferenceUtils.putBooleans(new String[]{"read_and_agree_protocol"},new Boolean[]{true});//已读取并同意协议
                //弹出权限列表提示框 获取定位权限
                if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    PermissionUtil.requestLocationPermission(this);
                } else if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                    PermissionUtil.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
                } else {
                    requestLocationService();
                }
                break;
            // Reached after the phone-state request; the GPS prompt follows whether or not it was
            // granted.
            case PermissionUtil.REQUEST_PERMISSION:
                requestLocationService();
                break;
            case PermissionUtil.REQUEST_LOCATION:
                // An empty result array, which a cancelled request produces, ends the chain
                // without the phone-state request or the GPS prompt.
                if (null == grantResults || grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    LogUtil.logError(TAG, "获取到读取位置信息权限");
                    // A grant posts 10037; a denial only shows a toast, and the chain continues
                    // either way.
                    MessageHub.sendMsg(10037);
                } else {
                    ToastUtil.showToast(R.string.no_location_permission);
                }
                //弹出权限列表提示框
                if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                    PermissionUtil.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
                } else {
                    requestLocationService();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Becomes the shared current activity again, which other methods use for toasts,
        // permission checks and the FileProvider call.
        ActivityHolder.currentActivity = this;
        // Selects the product for the app channel when no tid has been set yet.
        if(ProductCatalog.getInstance().getTid() == null){
            ProductCatalog.getInstance().selectProduct(AppConfig.appChannel, true);
        }

        // inFront is false only after onStop saw the app leave the foreground. This block runs
        // once per return to the front: it switches the SDK to front mode and resumes an install
        // that was waiting on the unknown-sources settings page.
        if (!CloudWindowApp.inFront) {
            CloudWindowApp.inFront = true;
            RalvitraSDK.getMessageManager().runInFront();
            // 从未知来源设置页返回后继续安装
            if(ActivityHolder.upgradeInstallPending) {
                ActivityHolder.upgradeInstallPending = false;
                onDownloadApkSuccess(false);
            }
        }
        // Queries all device states while the needsStatusQuery flag is set.
        if (CloudWindowApp.needsStatusQuery) {
            RalvitraSDK.getMessageManager().queryAllDevStatus();
        }
        updateMsgFlag();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        LogUtil.logError(TAG, "onSaveInstanceState");
        // Read in onCreate to decide whether to reinitialize the connection layer when the
        // activity is rebuilt.
        outState.putBoolean("reInit", true);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Only when no screen of the app is in the foreground is inFront cleared and the running
        // status recorded; switching between the app's own activities leaves inFront set.
        if (!ToastUtil.isAppInForeground(this)) {
            CloudWindowApp.inFront = false;
            RalvitraSDK.getMessageManager().recordRunningStatus(true);
        }
    }

    protected void showInfoToast(Message msg)
    {
        ToastUtil.showToast((String) msg.obj);
    }

    /**
     * Handles message 2043, whose obj is the edited group id. The home page is updated only when
     * that group still exists and is the highlighted one; the list is reloaded in every case, and
     * the success toast shows once per editGroupPending.
     */
    protected void onGroupEdited(Message msg)
    {
        int modId = (Integer) msg.obj;
        DeviceGroup group = GroupManager.getInstance().getGroup(modId);
        if (group!=null && group.getId() == groupAdapter.getSelectedGroupId()) {
            homeFragment.setTitle(group.getName());
            homeFragment.setGroup(group, true);
        }
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
        if (editGroupPending) {
            ToastUtil.showToast(MainActivity.this, R.string.tip_edit_group_success);
            editGroupPending = false;
        }
    }

    protected void showLoginWaitingDialog(Message msg)
    {
        // Shut after 30 s at most, not cancelable; the dismiss listener clears dialogPending so later close
        // messages see no open dialog.
        showDialog(getString(R.string.tip_login_waiting), 30, false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                ActivityHolder.dialogPending = false;
            }
        });
    }

    protected void onReLoginRequested(Message msg)
    {
        // Message 1001 triggers the same reset as a cleared session (1021).
        clearSession(msg);
    }

    public void showDialog(String text)
    {
        // Uses the loading dialog's defaults; no timeout or cancelable setting is applied, unlike
        // the three-argument overload.
        closeDialog();
        dialog = DialogFactory.createLoadingDialog(this);
        dialog.setMessage(text);
        dialog.show();
    }

    protected void onTabResetRequested(Message msg)
    {
        // Message 1019 moves to the home tab only when another tab is showing.
        if (currentTab != HOME_INDEX) {
            selectHomeTab();
        }
    }

    /**
     * 关闭左侧drawer
     */
    public void closeDrawerMenu()
    {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    protected int getLayoutId()
    {
        // Whatever layout is returned must contain every view id looked up in onCreate and
        // initTabIndicators.
        return R.layout.activity_main;
    }

    protected void initFragments()
    {
        // Chooses one of two home fragment types; the rest of the class uses it only through
        // BaseHomeFragment.
        if (AppConfig.shareEnabled) {
            homeFragment = new HomeFragmentNew();
        } else {
            homeFragment = new HomeFragment();
        }

        mallFragment = new MallFragment();
        findFragment = new FindFragment();
        meFragment = new MeFragment();

        // The add order fixes page positions: home 0, mall 1, find 2, me 3.
        fragments.add(homeFragment);
        fragments.add(mallFragment);
        fragments.add(findFragment);
        fragments.add(meFragment);

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int pos)
            {
                // Returns the prebuilt instance for a position, so the fields and the list refer
                // to the same fragments that getItem returns.
                return fragments.get(pos);
            }

            @Override
            public int getCount()
            {
                return fragments.size();
            }
        };
        initTabIndicators();
    }

    /**
     * 更新消息是否显示
     */
    protected void updateMsgFlag()
    {
        // The red dot shows only for a logged-in user with at least one unread "typeOfficial"
        // message.
        if (AccountHolder.isLoggedIn() && MsgParser.getUnreadCount("typeOfficial") > 0) {
            msgFlagImage.setVisibility(View.VISIBLE);
        } else {
            msgFlagImage.setVisibility(View.GONE);
        }
    }

    /**
     * 如果未开启GPS，弹出对话框提示用户是否开启
     */
    private void requestLocationService()
    {
        // When location is off, a non-cancelable dialog offers two choices: cancel shows a toast
        // about opening it by hand, and settings opens the location source screen.
        boolean isOpen = ToastUtil.isLocationEnabled(this);
        LogUtil.logDebug(TAG, "requestLocationService location open : " + isOpen);
        if (!isOpen) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_not_allowed_manual_open);
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openLocationSettings(ActivityHolder.currentActivity);
                        }
                    })
                    .setCancelable(false)
                    .show();

        }
    }

    /**
     * Casts the context to Activity. Any exception, including a failed cast when currentActivity
     * holds the application context, is logged and replaced by a toast.
     */
    private void openLocationSettings(Context context)
    {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ((Activity) context).startActivityForResult(intent, LOCATION_REQUEST_CODE);
        } catch (Exception e) {
            LogUtil.logMessage(TAG, "startActivityLocationSetting err : " + e.getMessage());
            ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_can_not_set_location2);
        }
    }

    /**
     * With needGetPermission true, a missing install permission sends the user to the settings
     * page, and the install is retried from onResume. With false, the path is dropped. Once the
     * permission is granted, the installer is opened and the path is always cleared afterwards.
     */
    private void onDownloadApkSuccess(boolean needGetPermission)
    {
        // 解决android 8.0安装APP而又一个新权限，新功能，必须先调起已知来源的权限开关
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hasInstallPermission = ActivityHolder.currentActivity.getPackageManager().canRequestPackageInstalls();
            }

            LogUtil.logDebug(TAG, "onDownloadAPKSuccess hasInstallPermission:" + hasInstallPermission);
            if (!hasInstallPermission) {
                if (needGetPermission) {
                    requestUnknownSourcesPermission();
                } else {
                    upgradeApkPath = null;
                }
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // On API 24+ the APK is shared through this package's ".fileProvider" authority with a
        // read grant; older versions pass a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(ActivityHolder.currentActivity, getPackageName()+".fileProvider", new File(upgradeApkPath));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(new File(upgradeApkPath)), "application/vnd.android.package-archive");
        }
        LogUtil.logDebug(TAG,"onDownloadAPKSuccess startActivity");
        try {
            startActivity(intent);
        }catch (Exception e){
            LogUtil.logMessage(TAG,e.getMessage());
        }
        upgradeApkPath = null;
    }

    private void updateGroupListVisibility()
    {
        // Shows the empty-state layout instead of the list when GroupManager holds no groups.
        if (GroupManager.getInstance().getGroups().size() == 0) {
            noGroupLayout.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
        } else {
            noGroupLayout.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * timeoutSeconds is passed to setStyle; showLoginWaitingDialog passes 30.
     */
    public void showDialog(String text, int timeoutSeconds, boolean cancelable)
    {
        closeDialog();
        dialog = DialogFactory.createLoadingDialog(this);
        dialog.setMessage(text);
        dialog.setStyle(timeoutSeconds);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void clearGroups()
    {
        // Empties GroupManager and shows the empty-state layout, but does not change the adapter
        // contents or the stored group id.
        GroupManager.getInstance().clear();
        noGroupLayout.setVisibility(View.VISIBLE);
        groupList.setVisibility(View.GONE);
    }

    /**
     * The flag picks between setTitle and setDefaultTitle and is passed to setGroup; onCreate passes
     * false for the first fill, event handlers pass true. A saved id with no matching group falls
     * back to id 0 and the default title.
     */
    protected void refreshCurrentGroup(boolean autoRefresh)
    {
        // The stored value is not rewritten when it no longer resolves. A deleted group 5 leaves 5
        // in prefs while the adapter shows 0 and setGroup receives null.
        int groupId = prefs.getInt("curGroupId", 0);
        DeviceGroup group = GroupManager.getInstance().getGroup(groupId);
        if (group == null) {
            groupAdapter.setSelectedGroupId(0);
            if (autoRefresh) {
                homeFragment.setTitle(getString(R.string.title_yuulink));
            } else {
                homeFragment.setDefaultTitle(getString(R.string.title_yuulink));
            }
        } else {
            groupAdapter.setSelectedGroupId(prefs.getInt("curGroupId", 0));
            if (autoRefresh) {
                homeFragment.setTitle(group.getName());
            } else {
                homeFragment.setDefaultTitle(group.getName());
            }
        }
        homeFragment.setGroup(group, autoRefresh);
    }

    /**
     * 打开左侧菜单
     */
    public void openDrawerMenu()
    {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public BaseHomeFragment getHomeFragment()
    {
        return homeFragment;
    }

    /**
     * 初始化底部的指示器Tab
     */
    protected void initTabIndicators()
    {
        // The add order must match HOME_INDEX through ME_INDEX. The home icon starts fully visible
        // and currentTab starts at home.
        IconTextView tabHome = (IconTextView) findViewById(R.id.indicator_home);
        IconTextView tabMall = (IconTextView) findViewById(R.id.indicator_mall);
        IconTextView tabFind = (IconTextView) findViewById(R.id.indicator_find);
        IconTextView tabMe = (IconTextView) findViewById(R.id.indicator_me);

        tabIndicators.add(tabHome);
        tabIndicators.add(tabMall);
        tabIndicators.add(tabFind);
        tabIndicators.add(tabMe);

        tabHome.setOnClickListener(this);
        tabMall.setOnClickListener(this);
        tabFind.setOnClickListener(this);
        tabMe.setOnClickListener(this);

        tabHome.setIconAlpha(1.0f);
        currentTab = HOME_INDEX;
    }

    /**
     * 重置底部Tab按钮为未选中状态
     */
    protected void resetTabIcons()
    {
        // Sets every indicator to alpha 0 and restores its base icon from MENU_ICONS at the same
        // position.
        for (int position = 0; position < tabIndicators.size(); position++) {
            tabIndicators.get(position).setIconAlpha(0.0f);
            tabIndicators.get(position).setIcon(MENU_ICONS[position]);

        }
    }

    /**
     * 选中底部的首页导航按钮
     */
    protected void selectHomeTab()
    {
        // currentTab is set before the pager moves, so onPageSelected writes the same value. The
        // drawer is unlocked because only the home tab allows it, and onTabSelected runs last,
        // after the page switch.
        currentTab = HOME_INDEX;
        resetTabIcons();
        tabIndicators.get(HOME_INDEX).setIconAlpha(1.0f);
        viewPager.setCurrentItem(HOME_INDEX, false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        homeFragment.onTabSelected();
    }

}

/*
 * Collects the Wi-Fi network name and password that a device will be configured with, then hands
 * them to the next configuration screen. processLogic reads the device model and add type from the
 * launching intent and loads the last submitted credentials from preferences. It then registers
 * connectivity and location-provider receivers, fills in the current SSID and checks location
 * permission and the location service. refreshWifiInfo and wifiChangeReceiver both show the
 * connected SSID and prefill the saved password when it matches. The Next button runs its checks,
 * then startConfig picks the target screen, forwards the credentials and stores them; onDestroy
 * unregisters the receivers.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.LinearLayoutView;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.helper.ActivityHelper;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Category;

/**
 * Overrides the BaseActivity hooks for layout, view lookup, logic and listeners, and listens for
 * clicks and for keyboard state from rootLayout.
 */
public class ConfigSetWifiActivity extends BaseActivity implements View.OnClickListener, LinearLayoutView.KeyBordStateListener {
	private static final String TAG = ConfigSetWifiActivity.class.getSimpleName();
	/**
	 * Used by openLocationSettings when it opens the location settings screen, and matched in
	 * onActivityResult when that screen returns.
	 */
	public static final int LOCATION_REQUEST_CODE = 100;

	/**
	 * Replaced by a new instance on every refreshWifiInfo call, and null until the first one;
	 * processLogic makes that call before its own Wi-Fi-enabled check reads this field.
	 */
	private WifiUtil wifiUtil = null;
	private View backView;
	private TextView nextButton;
	private TextView wifiNameView;
	private EditText passwordEdit;
	private TextView titleView;
	private View topView;
	private ImageButton funButton;
	/**
	 * Created in processLogic with model log reception off; option 0 of the hidden model log
	 * dialog turns reception on.
	 */
	private BleNetConfig bleNetConfig;
	private DialogWrapper dialog;

	/**
	 * Taken from the intent, or looked up from the product catalog by deviceModel when that extra
	 * is absent; startConfig branches on it.
	 */
	private String deviceAddType;
	private String deviceModel;
	/**
	 * Set true once a readable SSID is shown and never set back to false here, so from then on
	 * gpsReceiver no longer refreshes.
	 */
	private boolean wifiConnected = false;
	private Handler handler = new Handler();

	private LinearLayoutView rootLayout;
	private TextView wifiTipText1;
	private TextView wifiTipText2;
	private ImageView wifiTipImage;
	private View wifiSettingLayout;

	/**
	 * Called with the fully filled intent just before it is started; empty here, so a subclass can
	 * add extras.
	 */
	protected void onConfigIntentReady(Intent intent) {}

	@Override
	protected void findViewById() {
		backView = findViewById(R.id.back_img);
		funButton = findViewById(R.id.btn_fun1);
		nextButton = findViewById(R.id.bind_step2_btn);
		wifiNameView = findViewById(R.id.bind_wifi_name);
		passwordEdit = findViewById(R.id.bind_wifi_password);
		titleView = findViewById(R.id.title);
		topView = findViewById(R.id.top);
		wifiTipImage = findViewById(R.id.img_wifi_tip);
		wifiTipText1 = findViewById(R.id.tv_wifi_tip1);
		wifiTipText2 = findViewById(R.id.tv_wifi_tip2);
		hidePwdButton = findViewById(R.id.bind_device_hide_pwd);
		rootLayout = findViewById(R.id.root_layout);
		wifiSettingLayout = findViewById(R.id.img_to_wifi_setting_layout);
	}

	@Override
	protected void handleMsg(Message msg) {
		// Messages with what 3014, 3022 or 9027 close this screen; all others are ignored.
		switch (msg.what) {
		case 3014:
		case 3022:
		case 9027:
			finish();
			break;
		}
	}

	@Override
	protected void initImmersionBar() {
		// The keyboard flags resize the window while the keyboard is open and keep the keyboard
		// hidden when the screen first opens.
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar
				.statusBarDarkFont(false)
				.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
				.init();
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_config_set_wifi);
		ActivityHelper.initActivity(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.logDebug(TAG, "onActivityResult requestCode : " + requestCode);
		// Only the return from the location settings screen is handled: if location is now on, the
		// SSID is read again; otherwise the screen shows a toast and closes.
		switch (requestCode) {
		case LOCATION_REQUEST_CODE:
			if (BleConfigManager.instance().isLocationServiceOpen()) {
				refreshWifiInfo();
			} else {
				ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_img) {
			finish();
		} else if (id == R.id.bind_step2_btn) {
			if (!BleConfigManager.instance().isLocationServiceOpen()) {
				ToastUtil.showToast(R.string.tip_location_permission_not_allowed);
				return;
			}
			if (!NetworkUtil.isWifiEnabled(this)) {
				ToastUtil.showToast(R.string.tip_wifi_not_open);
				return;
			}
			if (!NetworkUtil.isNetworkAvailable(this)) {
				ToastUtil.showToast(R.string.tip_network_unavailable);
				return;
			}
			if (!RalvitraSDK.getMessageManager().isServerConnected()) {
				ToastUtil.showToast(R.string.tip_server_unconnect);
				return;
			}
			String name = wifiNameView.getText().toString();
			String pwd = passwordEdit.getText().toString();

			if (TextUtils.isEmpty(name)) {
				ToastUtil.showToast(RootActivity.context, R.string.tip_wifi_SSID_null);
				return;
			}

			// Setting passwordHidden to true before changeHideStatus makes that call mask the text
			// and leave the flag false, so the next eye tap shows the password again.
			passwordEdit.setFocusable(false);
			if (!TextUtils.isEmpty(pwd)) {
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordHidden = true;
				changeHideStatus();
			}
			// getSystemService may return null here, so the keyboard is hidden only when the
			// manager exists; the clicked view's window token identifies the window.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			passwordEdit.setCursorVisible(false);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			startConfig();
		} else if (id == R.id.bind_device_hide_pwd) {
			changeHideStatus();
		} else if (id == R.id.img_to_wifi_setting_layout) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the error is logged and the field is nulled so no second attempt is made.
		if (wifiChangeReceiver != null) {
			try {
				unregisterReceiver(wifiChangeReceiver);
			} catch (IllegalArgumentException e) {
				LogUtil.logError(TAG, e.getMessage());
			}
			wifiChangeReceiver = null;
		}
		if (gpsReceiver != null) {
			try {
				unregisterReceiver(gpsReceiver);
			} catch (IllegalArgumentException e) {
				LogUtil.logError(TAG, e.getMessage());
			}
			gpsReceiver = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case PermissionUtil.REQUEST_LOCATION:
			for (int i = 0; i < grantResults.length; i++) {
				LogUtil.logDebug(TAG, "onRequestPermissionsResult grantResult : " + grantResults[i]);
			}
			// Only the first grant result is read. A denial or an empty result array, which is
			// what a cancelled request returns, shows a toast and closes the screen.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					checkLocationService();
				} else {
					// Permission Denied
					ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(),
							R.string.tip_location_permission_not_allowed);
					finish();
				}
			} else {
				ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(),
						R.string.tip_location_permission_not_allowed);
				finish();
			}
			break;
		default:
			// Request codes other than the location request go to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Makes the password field editable again after onClick made it unfocusable; focus and
		// cursor are applied 500 ms later through the handler.
		passwordEdit.setFocusable(true);
		passwordEdit.setEnabled(true);
		passwordEdit.setFocusableInTouchMode(true);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				passwordEdit.requestFocus();
				passwordEdit.setCursorVisible(true);
			}
		}, 500);
	}

	/**
	 * Tap counter and timestamp for the hidden model log dialog in showModelLogDialog.
	 */
	private int clickCount = 0;
	private long lastClickTime = 0;

	/**
	 * The last submitted credentials. processLogic loads them from preferences, and startConfig
	 * replaces them with the values it sends. They prefill the password when the connected SSID
	 * equals savedSsid.
	 */
	private String savedSsid;
	private String savedPassword;

	@Override
	protected void processLogic() throws Exception {
		ImmersionBar.setTitleBar(this, topView);
		titleView.setText(R.string.set_device_wifi);

		bleNetConfig = new BleNetConfig(ActivityHolder.currentActivity, null);
		// Model log reception stays off until the hidden dialog turns it on.
		bleNetConfig.enableLog(false, true, 7);
		bleNetConfig.setLogPath(ActivityHolder.currentActivity, Constant.logDir);
		bleNetConfig.requestReceiveModelLog(false);
		deviceModel = getIntent().getStringExtra("deviceModel");
		deviceAddType = getIntent().getStringExtra("deviceAddType");
		// Runs only when no add type was passed but a model was. The catalog is searched by code,
		// then by model. If both fail, deviceAddType stays null, and startConfig uses the
		// smart-config screen unless the launch source is 2.
		if (deviceAddType == null && deviceModel != null) {
			Category category = ProductCatalog.getInstance().findByCode(deviceModel);
			if (category == null) {
				category = ProductCatalog.getInstance().findByModel(deviceModel);
			}
			if (category != null) {
				deviceAddType = category.getType();
			}
		}
		// The empty-string defaults keep both values non-null at this point.
		savedSsid = PreferenceUtils.getString("wifiSSID", "");
		savedPassword = PreferenceUtils.getString("wifiPassword", "");

		// Both receivers are registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(wifiChangeReceiver, filter);

		IntentFilter gpsFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(gpsReceiver, gpsFilter);

		// Runs before the permission check, so the SSID may not be readable yet;
		// checkLocationService reads it again once permission and location are in place.
		refreshWifiInfo();

		// 判断是否为Android6.0系统版本，如果是，需要动态添加权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean coarseGranted = PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
			boolean fineGranted = PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			boolean backgroundGranted = PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			LogUtil.logDebug(TAG, "checkPermission 1,2,3: " + coarseGranted + ',' + fineGranted + ',' + backgroundGranted);

			if (coarseGranted && fineGranted) {
				checkLocationService();
			} else {
				PermissionUtil.requestLocationPermission(this);
			}
		}
		// With Wi-Fi off, shows the no-Wi-Fi tip and disables Next; wifiChangeReceiver restores
		// the normal tip when Wi-Fi connects.
		if (!wifiUtil.isWifiEnabled(ActivityHolder.currentActivity)) {
			LogUtil.logDebug(TAG, "processLogic wifi disable");
			wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
			wifiTipText1.setText(R.string.config_device_sel_err_tip1);
			wifiTipText2.setText(R.string.config_device_sel_err_tip2);
			nextButton.setEnabled(false);
		}
		// The flag records what the next changeHideStatus call does: true means it will mask the
		// text.
		passwordHidden = true;
	}

	private boolean passwordHidden;
	private ImageView hidePwdButton;

	@Override
	protected void setListener() {
		backView.setOnClickListener(this);
		funButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		hidePwdButton.setOnClickListener(this);
		rootLayout.setKeyBordStateListener(this);
		// Returns true for every event, consuming the whole gesture; the settings screen opens
		// only on ACTION_UP.
		wifiSettingLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
					break;
				}
				return true;
			}
		});

		// Every touch event on the top bar, down and up alike, counts as one call to
		// showModelLogDialog; returning false lets the event continue to other handlers.
		topView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 显示模块日志
				showModelLogDialog();
				return false;
			}
		});
	}

	/**
	 * 改变密码可见状态
	 */
	private void changeHideStatus() {
		// True masks the text and shows the pwd_off icon, false shows it with pwd_on. The cursor
		// is put back at the end after the input type change, then the flag flips, so calls
		// alternate.
		if (passwordHidden) {
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			hidePwdButton.setImageResource(R.drawable.pwd_off);
		} else {
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			hidePwdButton.setImageResource(R.drawable.pwd_on);
		}
		passwordEdit.setSelection(passwordEdit.getText().length());
		passwordHidden = !passwordHidden;
	}

	/**
	 * 显示模块日志对话框
	 */
	private void showModelLogDialog() {

		// Calls less than 300 ms apart raise the count, and a longer gap resets it to 0. The
		// dialog opens when the count reaches 5: one call after a pause, then five quick ones.
		if (System.currentTimeMillis() - lastClickTime < 300) {
			clickCount++;
		} else {
			clickCount = 0;
		}
		lastClickTime = System.currentTimeMillis();
		if (clickCount < 5) {
			return;
		}
		String[] entries = getResources().getStringArray(R.array.model_log_option);
		// Any dialog still showing is dismissed first, so only one is open at a time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogFactory.createDialog(this, 3);
		dialog.setTitle(getString(R.string.model_log));
		dialog.setItems(entries);
		dialog.getDialog().setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item 0 turns on model log reception and item 1 opens the model log list; every
				// choice dismisses the dialog.
				switch (position) {
				case 0:
					if (bleNetConfig != null) {
						bleNetConfig.requestReceiveModelLog(true);
						ToastUtil.showToast(getString(R.string.model_log_has_open));

						LogUtil.logDebug(TAG, "模块日志接收开启");
					}
					break;
				case 1:
					startActivity(ActionIntents.createActionIntent("app_model_log_list"));
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		// Resets the count so the next dialog needs a fresh burst of taps.
		clickCount = 0;
	}

	/**
	 * On CONNECTED, restores the normal tip and fills the SSID and password the same way
	 * refreshWifiInfo does. If the SSID cannot be read, Next is disabled and the password cleared,
	 * but the name is left as it was. DISCONNECTED shows the no-Wi-Fi tip and disables Next.
	 */
	private BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo for TYPE_WIFI can return null on some devices; that, and states other
			// than CONNECTED and DISCONNECTED, such as CONNECTING, leave the UI as it is.
			NetworkInfo.State wifiState = networkInfo != null ? networkInfo.getState() : null;
			LogUtil.logDebug(TAG, "wifiChangeReceiver wifiState ： " + wifiState);
			if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
				wifiTipImage.setImageResource(R.drawable.icon_config_device_tip);
				wifiTipText1.setText(R.string.config_device_sel_tip1);
				wifiTipText2.setText(R.string.config_device_sel_tip2);
				String ssid = wifiUtil.getConnectedSsid(ActivityHolder.currentActivity);
				if (ssid != null) {
					wifiConnected = true;
					wifiNameView.setText(ssid);
					wifiNameView.setTextColor(ContextCompat.getColor(ActivityHolder.currentActivity, R.color.edit_text));
					nextButton.setEnabled(true);
					if (ssid.equals(savedSsid) && savedPassword != null) {
						passwordEdit.setText(savedPassword);
						passwordEdit.setSelection(savedPassword.length());
					} else {
						passwordEdit.setText("");
						passwordEdit.setSelection(0);
					}
					if (wifiUtil != null) {
						// The 2.4 GHz result is only logged; it does not affect the Next button.
						boolean is24GHz = wifiUtil.is24GHz(ssid);
						LogUtil.logDebug(TAG, "ssid is 2.4G : " + ssid + "," + is24GHz);
					}
				} else {
					nextButton.setEnabled(false);
					passwordEdit.setText("");
					passwordEdit.setSelection(0);
				}
			} else if (NetworkInfo.State.DISCONNECTED == wifiState) {
				wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
				wifiTipText1.setText(R.string.config_device_sel_err_tip1);
				wifiTipText2.setText(R.string.config_device_sel_err_tip2);
				nextButton.setEnabled(false);
			}
		}
	};

	/**
	 * Refreshes on a location-provider change only while no SSID has been shown and location is
	 * on, so turning location on can reveal an SSID that could not be read before.
	 */
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.logDebug(TAG, "gpsReceiver : " + intent.getAction());
			if (intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				if (!wifiConnected && ToastUtil.isLocationEnabled(context)) {
					refreshWifiInfo();
				}
			}
		}
	};

	/**
	 * With location on, the SSID is read at once. Otherwise a dialog that cannot be dismissed
	 * offers Cancel, which closes the screen, or Settings, whose result comes back in
	 * onActivityResult.
	 */
	private void checkLocationService() {
		boolean locationServiceOpen = BleConfigManager.instance().isLocationServiceOpen();
		LogUtil.logDebug(TAG, "requestLocationService location open : " + locationServiceOpen);
		if (locationServiceOpen) {
			refreshWifiInfo();
		} else {
			new AlertDialog.Builder(ConfigSetWifiActivity.this)
					.setTitle(R.string.notify_title)
					.setMessage(R.string.need_open_gps_notify)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						// 单击事件
						public void onClick(DialogInterface dialog, int which) {
							ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
							finish();
						}
					}).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openLocationSettings(RootActivity.context);
						}
					}).setCancelable(false)
					.show();
		}
	}

	/**
	 * Builds a new WifiUtil, starts a scan and reads the connected SSID. A null SSID shows the
	 * placeholder name in hint colour and disables Next. Otherwise the name is shown, Next is
	 * enabled, and the password is prefilled only when the SSID equals savedSsid.
	 */
	private void refreshWifiInfo() {
		wifiUtil = new WifiUtil(RootActivity.context);
		wifiUtil.init();
		wifiUtil.startScan();
		String ssid = wifiUtil.getConnectedSsid(ActivityHolder.currentActivity);
		boolean is24GHz = wifiUtil.is24GHz(ssid);
		LogUtil.logMessage(TAG, "RouteWifiSSID:" + ssid + ", is 2.4G : " + is24GHz);

		if (ssid != null) {
			wifiConnected = true;
			wifiNameView.setText(ssid);
			wifiNameView.setTextColor(ContextCompat.getColor(ActivityHolder.currentActivity, R.color.edit_text));
			ToastUtil.setTextOrNull(wifiNameView, null);
			nextButton.setEnabled(true);
			if (ssid.equals(savedSsid) && savedPassword != null) {
				passwordEdit.setText(savedPassword);
				passwordEdit.setSelection(savedPassword.length());
			} else {
				passwordEdit.setText("");
				passwordEdit.setSelection(0);
			}
		} else {
			nextButton.setEnabled(false);
			wifiNameView.setText(getString(R.string.wifi_name));
			wifiNameView.setTextColor(ContextCompat.getColor(ActivityHolder.currentActivity, R.color.edit_hint));
			passwordEdit.setSelection(0);
		}
	}

	/**
	 * 开始配网
	 */
	private void startConfig() {
		LogUtil.logDebug(TAG, "toConfig addType : " + deviceAddType);
		Intent intent = null;
		int configFrom = getIntent().getIntExtra("deviceConfigFrom", 1);
		LogUtil.logDebug(TAG, "配置来自 ：" + configFrom);
		// The submitted values replace the saved pair before the intent is built, and the intent
		// reads them from these fields.
		savedSsid = ToastUtil.getTextString(wifiNameView);
		savedPassword = ToastUtil.getTextString(passwordEdit);
		if ("700".equals(deviceAddType) || "800".equals(deviceAddType)) {
			intent = ActionIntents.createActionIntent("app_ble_config_status");
			intent.putExtra("deviceConfigType", 3);
			intent.putExtra("deviceConfigFrom", configFrom);
		} else if (configFrom == 2) {
			intent = ActionIntents.createActionIntent("app_ble_config_status");
			intent.putExtra("deviceConfigType", 3);
			intent.putExtra("deviceConfigFrom", configFrom);
		} else if ("900".equals(deviceAddType)) {
			intent = ActionIntents.createActionIntent("app_wifi_ap_config_status");
			intent.putExtra("deviceConfigType", 2);
		} else {
			intent = ActionIntents.createActionIntent("app_wifi_smart_config_status");
			intent.putExtra("deviceConfigType", 1);
		}
		if (intent != null) {
			intent.putExtra("wifiSSID", savedSsid);
			intent.putExtra("wifiPwd", savedPassword);
			intent.putExtra("deviceModel", deviceModel);
			intent.putExtra("deviceOldModel", getIntent().getStringExtra("deviceOldModel"));
			intent.putExtra("deviceAddType", deviceAddType);
			intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
			// oper_type defaults to 4 when the launching intent has none.
			intent.putExtra("oper_type", getIntent().getIntExtra("oper_type", 4));
			onConfigIntentReady(intent);
			startActivity(intent);
		}
		// The pair is stored after the next screen is launched, so a later visit on the same
		// network prefills the password.
		PreferenceUtils.putStrings(new String[] { "wifiSSID", "wifiPassword" },
				new String[] { savedSsid, savedPassword });
	}

	@Override
	public void stateChange(int state) {
		// The tip image is hidden while the keyboard is shown, and shown again when it closes.
		if (state == LinearLayoutView.KEYBOARD_SHOWN) {
			wifiTipImage.setVisibility(View.GONE);
		} else if (state == LinearLayoutView.KEYBOARD_HIDDEN) {
			wifiTipImage.setVisibility(View.VISIBLE);
		}
	}

	private void openLocationSettings(Context context) {
		// Any exception while launching, including the cast to Activity, is logged, shown as a
		// toast and closes this screen.
		try {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			((Activity) context).startActivityForResult(intent, LOCATION_REQUEST_CODE);
		} catch (Exception e) {
			LogUtil.logError(TAG, "startActivityLocationSetting err : " + e.getMessage());
			ToastUtil.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_can_not_set_location);
			finish();
		}
	}

}

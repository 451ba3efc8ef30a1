/*
 * Scans a device code with the camera or from a picked gallery image, sorts the decoded text by
 * format and starts the matching bind request or setup screen. processLogic reads the intent
 * extras, sets the static Symbol scan options and loads the beep, while findViewById wires the
 * preview to the viewfinder; onResume starts scanning and onPause stops it. Each camera or image
 * result passes through onScanResult into handleScannedCode, which either calls DeviceBindApi and
 * shows a progress dialog or opens another screen. Bind replies arrive later as messages in
 * handleMsg, which close the dialog and either finish or call restartScan. isDirectBind,
 * isShareDevice and deviceId carry state from a scan to its reply.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import cn.bertsir.zbar.CameraPreview;
import cn.bertsir.zbar.Qr.ScanResult;
import cn.bertsir.zbar.Qr.Symbol;
import cn.bertsir.zbar.ScanCallback;
import cn.bertsir.zbar.utils.GetPathFromUri;
import cn.bertsir.zbar.utils.QRUtils;
import cn.bertsir.zbar.view.ViewfinderView;

import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.errorcode.ErrorCodeManager;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.config.DeviceCodeParser;
import com.garrevan.garrevan.service.DeviceManager;

import java.io.File;

import org.json.JSONObject;

public class ScanCodeActivity extends BaseActivity implements View.OnClickListener {
	protected static String TAG = ScanCodeActivity.class.getSimpleName();
    protected View skipButton;
    protected View bottomTip;
    
    /**
     * Read from the oper_type extra (default 4) and only forwarded to the setup guide when a model
     * code is scanned.
     */
    private int operType;
    /**
     * From the deviceConfigType extra, default 1; the value 2 sends the skip button to
     * app_ap_bind_device, any other value to app_bind_step, and it is forwarded to the guide
     * screen.
     */
    private int deviceConfigType;
    /**
     * Passed to the bind call for dongle codes; null when the intent has no deviceModel extra.
     */
    private String deviceModel;
    /**
     * Single-stream pool holding only the beep; released in onDestroy.
     */
    private SoundPool soundPool;
    private int beepSoundId;
    private CameraPreview cameraPreview;
    private View cameraContainer;
    private View albumButton;
    private ViewfinderView viewfinderView;
    /**
     * Set only for share codes and reset at the start of each handleScannedCode, so the success
     * toast in handleResult appears only for a share bind.
     */
    private boolean isShareDevice = false;
    /**
     * Chooses how handleResult reacts: true for serial-number binds, false for Wi-Fi and share
     * codes. Model and dongle codes leave it at the value from the previous scan.
     */
    private boolean isDirectBind = false;
    private DeviceCodeParser deviceHelper;
    /**
     * Assigned only by Wi-Fi and dongle codes; after a failed reply for a bind that is not direct,
     * handleResult looks it up in DeviceManager to choose between message 3022 and a rescan.
     */
    private String deviceId;
    private Uri imageUri;
    /**
     * Fixed path on external storage, passed to QRUtils deleteTempFile after each successful image
     * recognition.
     */
    private String cropPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"cropQr.jpg";
    
    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.txt_scan);
        // The permission request is made and setup carries on in the same call without checking
        // its outcome.
        if (!PermissionUtil.hasPermission(RootActivity.context,
                Manifest.permission.CAMERA)) {
            PermissionUtil.requestPermission(this,
                    Manifest.permission.CAMERA);
        }
        operType = getIntent().getIntExtra(
                "oper_type",
                4);
        deviceConfigType = getIntent().getIntExtra(
				"deviceConfigType",
				1);
        deviceModel = getIntent().getStringExtra("deviceModel");
        
        // These are static fields on Symbol, so they affect any scanner in the process; they are
        // set here, before onResume starts the preview.
        Symbol.scanType = 3;      //扫码类型
        Symbol.is_only_scan_center = false;      //是否只识别框内区域
        Symbol.is_auto_zoom = true;              //自动缩放
        Symbol.doubleEngine = true;     //是否双引擎识别
        Symbol.looperScan=false;        //是否循环扫描
        Symbol.looperWaitTime = 10 *1000;       //循环扫描间隔时间
        Symbol.screenWidth=QRUtils.getInstance().getScreenWidth(this);
        Symbol.screenHeight=QRUtils.getInstance().getScreenHeight(this);
        
        // From Lollipop the builder is used with music-stream attributes; older versions use the
        // deprecated constructor with the same single stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
      	  SoundPool.Builder builder = new SoundPool.Builder();
      	  builder.setMaxStreams(1);
      	  AudioAttributes.Builder attrBuilder=new AudioAttributes.Builder();
      	  attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
      	  builder.setAudioAttributes(attrBuilder.build());
      	  soundPool = builder.build();
        }else{
      	  soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // SoundPool loads asynchronously; the returned id is played in onScanResult, and a play
        // before loading finishes gives no sound.
        beepSoundId = soundPool.load(RootActivity.context, R.raw.beep, 1);
        deviceHelper = new DeviceCodeParser(this);
        
    }
    @Override
    protected void setListener() {
        skipButton.setOnClickListener(this);
    }
    @Override
    protected void findViewById() {
        super.findViewById();
        skipButton = findViewById(R.id.btn_skip);
        bottomTip = findViewById(R.id.bottom_tip);

        cameraPreview = findViewById(R.id.cp);
        albumButton=findViewById(R.id.tv_album);
        albumButton.setOnClickListener(this);

        cameraContainer = findViewById(R.id.camera_container);
        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraPreview(cameraPreview);
        viewfinderView.setCornerColor(ContextCompat.getColor(ScanCodeActivity.this,R.color.scanColor));
        // Runs before each draw and returns true so drawing goes on; the local width actually
        // holds the container height, so the viewfinder area becomes screen width by container
        // height and follows layout changes.
        cameraContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int width = cameraContainer.getHeight();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                viewfinderView.setAreaSize(dm.widthPixels, width);
                return true;
            }
        });
        // The viewfinder receives the preview's result-point callbacks.
        cameraPreview.setResultPointCallback(viewfinderView);
    }
    
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_scan_code);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, sent by openAlbum, is handled: the picked URI becomes a file path
        // that recognizeImage decodes on a worker thread. Cancelled picks go straight to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String path = GetPathFromUri.getPath(this, data.getData());
                    recognizeImage(path);
                    break;

            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
		// Skip opens binding with deviceCode set to noScan and leaves this screen on the back
		// stack.
		if (id == R.id.btn_skip) {
			Intent intentSkip;
			if (deviceConfigType == 2) {
				intentSkip = ActionIntents.createActionIntent("app_ap_bind_device");
			} else {
				intentSkip = ActionIntents.createActionIntent("app_bind_step");
			}
			intentSkip.putExtra("bindDevice", "bind");
			intentSkip.putExtra("deviceCode", "noScan");
			startActivity(intentSkip);
		} else if (id == R.id.tv_album) {
			openAlbum();
        }
    }
    @Override
    protected void onDestroy() {
        // The flash is switched off before the preview stops, so the torch is not left lit.
        if (null != cameraPreview) {
            cameraPreview.setFlash(false);
            cameraPreview.stop();
        }
        soundPool.release();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (null != cameraPreview) {
            cameraPreview.stop();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The callback is attached again before every start, the same order restartScan uses.
        if (null != cameraPreview) {
            cameraPreview.setScanCallback(scanCallback);
            cameraPreview.start();
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        // 3014 and 3015 reach handleResult as success and failure, 3022 finishes, 10038 shows a
        // failure dialog, and 3018 and 3032 report an error and usually rescan; other codes go to
        // handleCommonMsg.
        switch (msg.what) {
            case 3014:
                handleResult(msg, true);
                break;
            case 3015:
                handleResult(msg, false);
                break;
            case 3022:
                handleFinish(msg);
                break;
            case 10038:
                showBindFailure(msg);
                break;
            case 3018:
                onServerUnconnect(msg);
                break;
            case 3032:
                handleDeviceError(msg);
                break;
            default:
                handleCommonMsg(msg);
                break;
        }
    }
    protected void onServerUnconnect(Message msg) {
        closeDialog();
        ToastUtil.showToast(R.string.tip_server_unconnect);
        restartScan();
    }
    protected void handleDeviceError(Message msg) {
        closeDialog();

        Object obj = msg.obj;
        // msg.obj is either a JSON reply or a plain error string.
        if (obj instanceof JSONObject) {
            final JSONObject response = (JSONObject) msg.obj;
            if (response != null) {
                // A missing code gives -1, which like every code except 10076 is turned into text
                // by ErrorCodeManager.
                int code = response.optInt("code", -1);
                if (code == 10076) {
                    showErrorMsg(getString(R.string.illegal_code));
                } else {
                    showErrorMsg(ErrorCodeManager.getInstance().getMessage(code));
                }
                String did = response.optString("did");
                // A missing did gives an empty string for the lookup, which then falls through to
                // a rescan unless DeviceManager knows that id.
                if (DeviceManager.getInstance().findDevice(did) != null) {// 已绑定，退出
                    finish();
                } else {
                    restartScan();
                }
            }
        } else {
            // The payload is treated as a String; null shows no toast but still rescans.
            String errorText = (String) obj;
            if (errorText != null) {
                ToastUtil.showToast(errorText);
            }
            restartScan();

        }

    }
    protected void handleFinish(Message msg) {
        finish();
    }
    protected void showBindFailure(Message msg) {
        closeDialog();
        infoDialog = DialogFactory.createDialog(this, 2);
        infoDialog.setMessage(getResources().getString(
                R.string.tip_connect_device_not_success));
        JSONObject json = (JSONObject) msg.obj;
        // The code is read as a string, null when absent, and mapped to text by ErrorCodeManager.
        String tip = ErrorCodeManager.getInstance().getMessage(json.optString("code", null));
        infoDialog.setContent(tip);
        // Scanning resumes only after the user confirms the dialog.
        infoDialog.setPositiveButton(null, new DialogWrapper.OnConfirmListener() {
            
            @Override
            public void onConfirm() {
                restartScan();
            }
        });
        infoDialog.show();
    }
    protected void handleResult(Message msg, boolean success) {
        // Serial-number binds: success closes the screen with no toast, failure toasts the error
        // text and rescans.
        if (isDirectBind) {
            if (success) {
                closeDialog();
                finish();
            } else {
                closeDialog();
                String errorText = (String) msg.obj;
                if (errorText != null) {
                    ToastUtil.showToast(errorText);
                }
                restartScan();
            }
            return;
        }
        if (success) {
            closeDialog();
            if (isShareDevice) {
                ToastUtil.showToast(R.string.share_device_success);
            }
            finish();
        } else {
            closeDialog();
            String errorText = (String) msg.obj;
            if (errorText != null) {
                ToastUtil.showToast(errorText);
            }
            // If the failed device is already in DeviceManager, message 3022 is posted and
            // handleMsg then finishes the screen; otherwise the camera restarts.
            if (DeviceManager.getInstance().findDevice(
                    deviceId) != null) {//已绑定，跳转
                com.garrevan.base.core.MessageHub.sendMsg(
                                3022);
            } else {
                restartScan();
            }
        }
    }

    
    
    /* 二维码图片扫描 */
    private void recognizeImage(final String path) {
        // The wait dialog is shown on the calling thread before decoding starts on a new thread,
        // and every outcome below closes it on the UI thread.
        showDialog(getString(R.string.tip_wait));
        
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
	                // An empty path, as when GetPathFromUri gives nothing, fails at once with the
	                // recognition toast.
	                if (TextUtils.isEmpty(path)) {
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            ToastUtil.showToast(
	                                    R.string.regnize_fail);
	                            closeDialog();
	                        }
	                    });
	                    return;
	                }
	                final String content;
	                // QR code, QR code by ZXing, then barcode are tried in turn on this thread; the
	                // first non-empty text wins. The last one gives result type 2, the others type 1.
	                content = QRUtils.getInstance().decodeQRcode(path);
	                // Each later decoder runs only when every earlier one returned empty text, so
	                // an image that holds only a barcode costs three decode attempts.
	                final String zxingContent = TextUtils.isEmpty(content) ? QRUtils.getInstance().decodeQRcodeByZxing(path) : null;
	                final String barcodeContent = TextUtils.isEmpty(content) && TextUtils.isEmpty(zxingContent)
	                        ? QRUtils.getInstance().decodeBarcode(path) : null;
	                // The result is applied on the UI thread because onScanResult plays sound,
	                // touches the camera and may show dialogs or start activities.
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        ScanResult result = new ScanResult();
	                        if (!TextUtils.isEmpty(content)) {
	                            // runOnUiThread runs the action at once when already on the UI
	                            // thread, so the wait dialog closes before onScanResult runs.
	                            runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                    closeDialog();
	                                }
	                            });
	                            result.setContent(content);
	                            result.setType(1);
	                            // The crop file is removed only after a successful decode;
	                            // failures leave it in place.
	                            QRUtils.getInstance().deleteTempFile(cropPath);
	                            onScanResult(result);
	                        } else {
	                            if (!TextUtils.isEmpty(zxingContent)) {
	                                runOnUiThread(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        closeDialog();
	                                    }
	                                });
	                                result.setContent(zxingContent);
	                                result.setType(1);
	                                QRUtils.getInstance().deleteTempFile(cropPath);
	                                onScanResult(result);
	                            } else {
	                                try {
	                                    if (!TextUtils.isEmpty(barcodeContent)) {
	                                        runOnUiThread(new Runnable() {
	                                            @Override
	                                            public void run() {
	                                                closeDialog();
	                                            }
	                                        });
	                                        result.setContent(barcodeContent);
	                                        result.setType(2);
	                                        QRUtils.getInstance().deleteTempFile(cropPath);
	                                        onScanResult(result);
	                                    } else {
	                                        runOnUiThread(new Runnable() {
	                                            @Override
	                                            public void run() {
	                                                ToastUtil.showToast(
	                                                        R.string.regnize_fail);
	                                                closeDialog();
	                                            }
	                                        });
	                                    }
	                                } catch (Exception e2) {
	                                    runOnUiThread(new Runnable() {
	                                        @Override
	                                        public void run() {
	                                            ToastUtil.showToast(
	                                                    R.string.regnize_fail);
	                                            closeDialog();
	
	                                        }
	                                    });
	                                    e2.printStackTrace();
	                                }
	                            }
	
	                        }
	                    }
	                });

	            } catch (Exception e) {
	                // Any exception from the decoders ends with the same failure toast as an image
	                // that could not be decoded.
	                e.printStackTrace();
	                LogUtil.logDebug(TAG,
	                        "recognise err : " + e.getMessage());
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        ToastUtil.showToast(R.string.regnize_fail);
	                        closeDialog();
	                    }
	                });
	            }
			}
		}).start();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setSeekBarColor(SeekBar seekBar, @ColorInt int color) {
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        Drawable d = seekBar.getProgressDrawable();
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    }
    
    /**
     * Shared by camera and gallery results: vibrates, plays the beep once at full volume (loop 0,
     * rate 1), turns the flash off, then sorts the text.
     */
    private void onScanResult(ScanResult result) {
        QRUtils.getInstance().vibrate(getApplicationContext());
    	soundPool.play(beepSoundId, 1f, 1f, 1, 0, 1f);

        if (null != cameraPreview) {
            cameraPreview.setFlash(false);
        }
        handleScannedCode(result.getContent());
    }
    
    /**
     * Passes camera-preview results into the activity's own onScanResult.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(ScanResult result) {
            ScanCodeActivity.this.onScanResult(result);
        }
    };
 
    protected void handleScannedCode(String code) {
        
        // hit turns true for any recognised format; an empty or unmatched code leaves it false and
        // shows the scan-fail dialog.
        boolean hit = false;
        isShareDevice = false;

        if (!TextUtils.isEmpty(code)) {

            // Without a network no bind is sent; scanning restarts and no fail dialog appears.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                ToastUtil.showToast(R.string.tip_network_unavailable);
                restartScan();
                return;
            }
            // All format checks below work on the normalised text, not on the raw scan.
            String re = DeviceCodeParser.normalizeCode(code);
            String sn=null;
            // Serial number search order: the whole code if it is a direct-bind code, else a
            // segmented serial number, else a device serial number found in the text.
            if (DeviceCodeParser.isDirectBindCode(re))
                sn=re;
            else {
                sn = DeviceCodeParser.findSegmentedSn(re);
                if (sn == null) {
                    String device = DeviceCodeParser.findDeviceSn(re);
                    if (device != null) {
                        sn = device;
                    }
                }
            }
            // 按命中的规则分别处理
            if (sn != null) {
                isDirectBind = true;
                DeviceBindApi.bindBySn(sn);

                showDialog(getString(R.string.process_code));
                hit = true;
            } else if (DeviceCodeParser.isWifiCode(re)) {
                // The code needs at least three dash-separated parts: for A-B-C, B is kept as
                // deviceId and passed first, A second, and C keys the signature computed over the
                // current Unix time in seconds, which is also sent.
                String[] names = re.split("-");
                deviceId = names[1];
                String now = String.valueOf(System.currentTimeMillis() / 1000);
                isDirectBind = false;
                DeviceBindApi.bindDevice(names[1], names[0],
                        ToastUtil.computeSign(now.getBytes(), names[2]), now, null);
                showDialog(getString(R.string.process_code));
                hit = true;
            } else if (DeviceCodeParser.isDirectBindCode(re)) { // 直接网络绑定
                isDirectBind = true;
                DeviceBindApi.bindBySn(re);
                showDialog(getString(R.string.process_code));
                hit = true;
            } else if (DeviceCodeParser.isShareCode(re)) {
                // 分享码扫码 请求绑定
                isShareDevice = true;
                showDialog(getString(R.string.process_code));
                isDirectBind = false;
                DeviceBindApi.bindByShareCode(re);
                hit = true;
            } else if (DeviceCodeParser.isModelCode(re)) {
                // 跳转配网引导
                Intent intent = ActionIntents
                        .createActionIntent("app_add_guide");
                // Model codes skip binding: the guide screen gets the code as both model and
                // device code plus this screen's operType and deviceConfigType, and this screen
                // closes.
                intent.putExtra("deviceModel", re);
                intent.putExtra("deviceCode", re);
                intent.putExtra("oper_type", operType);
                intent.putExtra("deviceConfigType", deviceConfigType);
                startActivity(intent);
                finish();
                hit = true;
            }else if (DeviceCodeParser.isDongleCode(re)) { // dongle
                LogUtil.logError(TAG,"AddDeviceHelper.isDongleCode");
                deviceId = re;
                // The code itself is the device id and the model comes from the intent; an empty
                // third argument stands where Wi-Fi codes pass a signature, and no time is sent.
                DeviceBindApi.bindDevice(re, deviceModel, "", (String)null, (String)null);
                showDialog(getString(R.string.process_code));
                hit = true;
            	
            }
        }
        // Dismissing the fail dialog, by button or by cancelling, restarts scanning.
        if (!hit) {
            dialog = DialogFactory.createDialog(this,
                        1);
            dialog.setTitle(R.string.scan_fail);
            dialog.setContent(getString(R.string.illegal_code));
            dialog.setCancelable();
            dialog.getDialog().setOnDismissListener(
        		new DialogInterface.OnDismissListener() {
        		
		                @Override
		                public void onDismiss(DialogInterface dialog) {
		                    restartScan();
		                }
				});
            dialog.show();
        }

    }

    protected void restartScan() {
        // Stopping first resets a preview that is still running before the callback is attached
        // and scanning starts again.
        if (null != cameraPreview) {
            cameraPreview.stop();
            cameraPreview.setScanCallback(scanCallback);
            cameraPreview.start();
        }
    }
    
    private void openAlbum() {
        // Both branches open an image picker with request code 1 for onActivityResult; the first
        // also names the external images collection as the data URI.
        if (QRUtils.getInstance().isMIUI()) {
            Intent getAlbum = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(Intent.createChooser(getAlbum, getString(R.string.sel_regnize_pic)), 1);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.sel_regnize_pic)), 1);
        }

    }
    
}

// Stand-in for zBarLibary's CameraPreview (JitPack only; zbar replaced by ZXing core): a camera
// preview (android.hardware.Camera on a SurfaceView) whose frames are decoded until a code is
// found, which goes to the ScanCallback on the main thread. Own code.
package cn.bertsir.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

import java.util.List;

import cn.bertsir.zbar.Qr.Symbol;

@SuppressWarnings("deprecation")
public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CameraPreview";

    private final SurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Camera camera;
    private boolean surfaceReady;
    private boolean started;
    private boolean flash;
    private volatile boolean scanning;
    private ScanCallback scanCallback;
    private ResultPointCallback resultPointCallback;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScanCallback(ScanCallback callback) {
        this.scanCallback = callback;
    }

    public void setResultPointCallback(ResultPointCallback callback) {
        this.resultPointCallback = callback;
    }

    /** Starts the preview and scanning; returns false when no camera could be opened. */
    public boolean start() {
        started = true;
        if (decodeThread == null) {
            decodeThread = new HandlerThread("zbar-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        return !surfaceReady || openCamera();
    }

    /** Stops scanning and releases the camera. */
    public void stop() {
        started = false;
        scanning = false;
        mainHandler.removeCallbacksAndMessages(null);
        releaseCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    public void setFlash(boolean on) {
        flash = on;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modes != null && modes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "flash: " + e.getMessage());
        }
    }

    private boolean openCamera() {
        if (camera != null) {
            return true;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return false;
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            Camera.Parameters params = camera.getParameters();
            List<String> focus = params.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            camera.startPreview();
            setFlash(flash);
            scanning = true;
            camera.setOneShotPreviewCallback(this);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "open camera: " + e.getMessage());
            releaseCamera();
            return false;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException ignored) {
                // already stopped
            }
            camera.release();
            camera = null;
        }
    }

    private void requestNextFrame() {
        if (scanning && camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (!scanning || decodeHandler == null || data == null) {
            return;
        }
        Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = decodeFrame(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFrameDecoded(result);
                    }
                });
            }
        });
    }

    private Result decodeFrame(byte[] data, int width, int height) {
        List<BarcodeFormat> formats = Decoder.formats(Symbol.scanType);
        Result result = Decoder.decode(source(data, width, height), formats, resultPointCallback);
        if (result == null && (Symbol.doubleEngine || Symbol.scanType != 1)) {
            // The preview is shown turned by 90 degrees: a barcode upright on screen lies across
            // the frame, so the frame is tried turned as well.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[y * width + x];
                }
            }
            result = Decoder.decode(source(rotated, height, width), formats, resultPointCallback);
        }
        return result;
    }

    private static PlanarYUVLuminanceSource source(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    private void onFrameDecoded(Result result) {
        if (!scanning) {
            return;
        }
        if (result == null) {
            requestNextFrame();
            return;
        }
        if (scanCallback != null) {
            scanCallback.onScanResult(Decoder.toScanResult(result));
        }
        scanning = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (started) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        scanning = false;
        releaseCamera();
    }
}

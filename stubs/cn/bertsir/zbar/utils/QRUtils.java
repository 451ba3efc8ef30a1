// Stand-in for zBarLibary's QRUtils (JitPack only; zbar replaced by ZXing core): screen size,
// decoding of a picked image (QR code scaled down, QR code at full size, barcode), MIUI check,
// a short vibration on a hit and deletion of the temporary image.
package cn.bertsir.zbar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.bertsir.zbar.Decoder;

public class QRUtils {

    private static final QRUtils INSTANCE = new QRUtils();

    public static QRUtils getInstance() {
        return INSTANCE;
    }

    public int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /** QR code of an image, decoded on a copy at most 800 px on its long side. */
    public String decodeQRcode(String path) {
        return decode(path, 800, Collections.singletonList(BarcodeFormat.QR_CODE));
    }

    /** QR code of an image, decoded at full size. */
    public String decodeQRcodeByZxing(String path) {
        return decode(path, 0, Collections.singletonList(BarcodeFormat.QR_CODE));
    }

    /** One-dimensional barcode of an image. */
    public String decodeBarcode(String path) {
        List<BarcodeFormat> formats = new ArrayList<>(Decoder.formats(2));
        return decode(path, 0, formats);
    }

    public boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @SuppressWarnings("deprecation")
    public void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(200);
            }
        } catch (SecurityException e) {
            // no VIBRATE permission: the beep alone marks the hit
        }
    }

    public void deleteTempFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    private static String decode(String path, int maxSide, List<BarcodeFormat> formats) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (maxSide > 0) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int sample = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result = Decoder.decode(new RGBLuminanceSource(w, h, pixels), formats, null);
        return result == null ? null : result.getText();
    }
}

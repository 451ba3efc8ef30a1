// Part of the zBarLibary stand-in (zbar replaced by ZXing core): decodes luminance data for the
// formats Symbol.scanType asks for.
package cn.bertsir.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import cn.bertsir.zbar.Qr.ScanResult;
import cn.bertsir.zbar.Qr.Symbol;

public final class Decoder {

    private Decoder() {
    }

    public static List<BarcodeFormat> formats(int scanType) {
        List<BarcodeFormat> formats = new ArrayList<>();
        if (scanType != 2) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        if (scanType != 1) {
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.ITF);
            formats.add(BarcodeFormat.CODABAR);
        }
        return formats;
    }

    /** Returns the decoded text, or null when nothing was found. */
    public static Result decode(LuminanceSource source, List<BarcodeFormat> formats,
                                ResultPointCallback pointCallback) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (pointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, pointCallback);
        }
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    static ScanResult toScanResult(Result result) {
        ScanResult scanResult = new ScanResult();
        scanResult.setContent(result.getText());
        return scanResult;
    }

}

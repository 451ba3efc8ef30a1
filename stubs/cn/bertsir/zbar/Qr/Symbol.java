// Stand-in for zBarLibary's Qr.Symbol (JitPack only): process-wide scanner settings read by
// CameraPreview. scanType: 1 QR only, 2 barcodes only, 3 both.
package cn.bertsir.zbar.Qr;

public class Symbol {
    public static int scanType = 3;
    /** Kept for the caller, which sets false; the whole frame is decoded. */
    public static boolean is_only_scan_center = false;
    /** Kept for the caller; the stand-in does not zoom. */
    public static boolean is_auto_zoom = false;
    /** When true a frame that one decoder misses is tried again rotated by 90 degrees. */
    public static boolean doubleEngine = false;
    /** Kept for the caller, which sets false; scanning stops at the first hit. */
    public static boolean looperScan = false;
    public static int looperWaitTime = 0;
    public static int screenWidth;
    public static int screenHeight;
}

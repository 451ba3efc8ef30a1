// Stand-in for zBarLibary's Qr.ScanResult (JitPack only): the text of a decoded code and its kind
// (1 = QR code, 2 = barcode).
package cn.bertsir.zbar.Qr;

public class ScanResult {
    public static final int CODE_QR = 1;
    public static final int CODE_BAR = 2;

    private String content;
    private int type;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

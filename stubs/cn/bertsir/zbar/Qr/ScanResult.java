// Stand-in for zBarLibary's Qr.ScanResult (JitPack only): the text of a decoded code. The caller
// also sets its kind (1 = QR code, 2 = barcode), which nothing reads.
package cn.bertsir.zbar.Qr;

public class ScanResult {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
    }
}

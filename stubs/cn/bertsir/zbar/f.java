// Stand-in for zBarLibary's ScanCallback under its obfuscated name f: a(result) = onScanResult.
package cn.bertsir.zbar;

import cn.bertsir.zbar.Qr.ScanResult;

public interface f {
    void a(ScanResult result);
}

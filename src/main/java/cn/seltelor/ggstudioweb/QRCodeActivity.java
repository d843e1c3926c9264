/*
 * A capture screen from the scanning library that only swaps in this app's own layout.
 */
package cn.seltelor.ggstudioweb;

import com.king.zxing.CaptureActivity;

/** The QR scanner (request 9000): its result is read with CameraScan.parseScanResult. */
public class QRCodeActivity extends CaptureActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_code;
    }
}

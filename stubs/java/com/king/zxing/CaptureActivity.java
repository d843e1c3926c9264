// Stand-in for zxing-lite's CaptureActivity (a camera can't be had here): shows the subclass's
// layout; no frames are analysed. A scanned text handed to onScanResultCallback is returned to the
// caller as the result extra CameraScan.SCAN_RESULT, as the library does.
package com.king.zxing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CaptureActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    public boolean onScanResultCallback(String text) {
        setResult(RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, text));
        finish();
        return true;
    }
}

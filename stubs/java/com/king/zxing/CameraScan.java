// Stand-in for zxing-lite's CameraScan (its CameraX dependencies can't be had here): only the result extra.
package com.king.zxing;

import android.content.Intent;

public class CameraScan {
    public static final String SCAN_RESULT = "SCAN_RESULT";

    /** The scanned text a capture screen returned, or null. */
    public static String parseScanResult(Intent data) {
        return data == null ? null : data.getStringExtra(SCAN_RESULT);
    }
}

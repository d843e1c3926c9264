/*
 * Shows a screenshot loaded from a file path and, on each touch, reports the colour and bitmap
 * coordinates of the touched pixel. The touch position is scaled from view size to bitmap size,
 * clamped to the bitmap's edges, then read with getPixel.
 */
package cn.seltelor.ggstudioweb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows a screenshot (extra "bitmap" = its file path); touching it shows the pixel's colour and position. */
public class ColorToolActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_tool);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.color_tool);
        // decodeFile answers null for a missing or unreadable file. The early return then leaves
        // the screen blank with no touch handling.
        final Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("bitmap"));
        final ImageView imageView = findViewById(R.id.imageView);
        final TextView colorView = findViewById(R.id.textColor);
        final TextView xyView = findViewById(R.id.textXy);
        if (bitmap == null) {
            return;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // the image fills the view (fitXY), so view coordinates scale to bitmap coordinates
                int x = (int) (event.getX() * bitmap.getWidth() / Math.max(1, v.getWidth()));
                // Math.max(1, ...) keeps the divisor from being zero while the view has no height
                // yet.
                int y = (int) (event.getY() * bitmap.getHeight() / Math.max(1, v.getHeight()));
                // Clamping keeps drags past the edge inside the bitmap. For example, a 1080-wide
                // bitmap in a 540-wide view touched at x 540 maps to 1080, which is clamped to
                // 1079.
                x = Math.max(0, Math.min(bitmap.getWidth() - 1, x));
                y = Math.max(0, Math.min(bitmap.getHeight() - 1, y));
                int color = bitmap.getPixel(x, y);
                // Masking drops the alpha byte, so an opaque red 0xFFFF0000 prints as #FF0000.
                colorView.setText(String.format("#%06X", color & 0xFFFFFF));
                xyView.setText("x: " + x + ", y: " + y);
                return true;
            }
        });
    }
}

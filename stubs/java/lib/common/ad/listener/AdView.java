// Stand-in for the ad SDK's ad view (the ad SDK can't be had here): nothing is ever loaded into it.
package lib.common.ad.listener;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }
}

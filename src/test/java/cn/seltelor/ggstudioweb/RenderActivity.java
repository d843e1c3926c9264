/*
 * Starts one activity under Robolectric and saves a picture of it. The activity's class name comes
 * from the `activity` system property and defaults to BrowserActivity. Optional resource
 * qualifiers come from the `qualifiers` property. The activity is driven through setup and made
 * visible, and the main looper is drained. The Screens helpers then turn its window into a bitmap,
 * a PNG file, a colour count and the list of visible texts, which are printed as `PNG` and `TEXT`
 * lines.
 */
package cn.seltelor.ggstudioweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the app's start command in its host (Robolectric). Starts the launcher, or the activity named by -Dactivity=...
 *   mvn -q test -Dtest=RenderActivity [-Dactivity=cn.seltelor.ggstudioweb.SettingsActivity] [-Dqualifiers=w411dp-h731dp-xhdpi]
 * writes target/screenshots/<SimpleName>.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderActivity {
    @Test
    public void render() throws Exception {
        String name = System.getProperty("activity", "");
        // getProperty returns "" when the property is unset, so both an absent property and an
        // empty `-Dactivity=` fall back to the launcher.
        if (name.isEmpty()) name = "cn.seltelor.ggstudioweb.BrowserActivity";
        String q = System.getProperty("qualifiers");
        // The qualifiers must be set before the activity is built, so that its resources and
        // window size resolve for that configuration.
        if (q != null && !q.isEmpty()) RuntimeEnvironment.setQualifiers(q);
        // asSubclass makes a class that is not an Activity fail here with a ClassCastException,
        // not later inside buildActivity.
        Class<? extends Activity> cls = Class.forName(name, true, getClass().getClassLoader()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls).setup().visible().get();
        // Runs work that setup and visible() posted to the paused main looper, so the picture
        // shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap b = Screens.render(a);
        File f = Screens.writePng(b, cls.getSimpleName());
        System.out.println("PNG " + f.getAbsolutePath() + " " + b.getWidth() + "x" + b.getHeight()
                + " colours=" + Screens.distinctColors(b));
        for (String t : Screens.visibleTexts(a.getWindow().getDecorView())) System.out.println("TEXT " + t);
    }
}

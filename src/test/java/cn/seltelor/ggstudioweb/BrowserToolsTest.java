/*
 * Robolectric tests that drive the browser helper screens (history, bookmarks, page source, colour
 * picker, OCR and scan result) through their real views. Each test checks what the screen
 * produced: result intents, database rows, toasts or the clipboard. The static helpers are shared
 * with other tests. clipboard reads what a screen copied, rows forces a layout so row view holders
 * exist, image saves a bitmap as a PNG whose path goes in the "bitmap" extra, and clickIn returns
 * the activity a row button started. All tests act on the application's shared database and
 * preferences, so each one saves its data before building the activity that reads it.
 */
package cn.seltelor.ggstudioweb;

import static cn.seltelor.ggstudioweb.Backend.await;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.click;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.seltelor.ggstudioweb.bean.BookmarkBean;
import cn.seltelor.ggstudioweb.bean.HistoryBean;

/**
 * NATIVE graphics mode makes Canvas drawing write real pixels, which the colour and OCR tests read
 * back from the saved PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserToolsTest {

    /**
     * Returns the text of the first item of the primary clip. Call it only after a copy action,
     * since an empty clipboard gives no clip to read.
     */
    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) MainApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Row view holders exist only after a measure and layout pass, so
     * findViewHolderForAdapterPosition would return null without this. The 1000x2000 box is tall
     * enough for the few rows these tests create.
     */
    static RecyclerView rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /**
     * Writes the bitmap as a lossless PNG into the app's files directory, replacing any file with
     * the same name, and returns the absolute path. Lossless storage keeps the exact colours the
     * colour test asserts.
     */
    static String image(Bitmap bitmap, String name) throws Exception {
        File file = new File(MainApplication.getInstance().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void historyListsNewestFirstReturnsUrlAndDeletes() throws Exception {
        // The loop saves two pages. Page 1 gets a time two minutes ago and Page 2 one minute ago,
        // so Page 2 is newer and must appear at position 0.
        for (int i = 1; i <= 2; i++) {
            HistoryBean h = new HistoryBean();
            h.title = "Page " + i;
            h.url = "https://p" + i + ".example/";
            h.time = System.currentTimeMillis() - (3 - i) * 60000L;
            MainApplication.getInstance().getDb().save(h);
        }
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView rv = rows(a);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Tapping a row finishes the screen with RESULT_OK and puts the row's address in the "url"
        // extra. Position 0 returning p2 confirms the newest-first order.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("https://p2.example/", shadowOf(a).getResultIntent().getStringExtra("url"));

        // The delete menu opens a list dialog. Choosing index 2 and then confirming is expected to
        // clear both rows. idle runs the looper between the two steps so the follow-up dialog is
        // showing before its button is pressed.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_del));
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(2);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void bookmarksAreSavedEditedOpenedAndDeleted() throws Exception {
        // The title is empty, so the first save must be refused with the bookmark_title_tip toast
        // before a title is typed.
        Intent add = new Intent(MainApplication.getInstance(), BookmarkEditActivity.class).putExtra("title", "").putExtra("url", "https://b.example/");
        BookmarkEditActivity edit = Robolectric.buildActivity(BookmarkEditActivity.class, add).setup().get();
        click(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.bookmark_title_tip), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.title)).setText("B");
        click(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.save_succ), ShadowToast.getTextOfLatestToast());

        BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        RecyclerView rv = rows(list);
        // The edit button's intent is replayed into a new edit activity, so the second edit runs
        // on exactly the extras the list supplies.
        Intent change = clickIn(rv.findViewHolderForAdapterPosition(0).itemView, R.id.btn_edit, list);
        BookmarkEditActivity again = Robolectric.buildActivity(BookmarkEditActivity.class, change).setup().get();
        ((EditText) again.findViewById(R.id.title)).setText("B2");
        click(again, R.id.btn_save);
        BookmarkBean stored = MainApplication.getInstance().getDb().findFirst(BookmarkBean.class);
        assertEquals("B2", stored.title);
        // A count of one shows that the edit updated the stored bookmark rather than inserting a
        // second row.
        assertEquals(1, MainApplication.getInstance().getDb().selector(BookmarkBean.class).count());

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("https://b.example/", shadowOf(list).getResultIntent().getStringExtra("url"));
        // The delete button removes the row with no confirm dialog, because the count is checked
        // straight after the click.
        clickIn(rv.findViewHolderForAdapterPosition(0).itemView, R.id.btn_del, list);
        assertEquals(0, MainApplication.getInstance().getDb().selector(BookmarkBean.class).count());
    }

    /**
     * Clicks the child view with the given id inside a row, runs posted main-looper work, then
     * takes the next started activity from the shadow. The result is null if the click started
     * nothing.
     */
    static Intent clickIn(View row, int id, Activity a) {
        row.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void webSourceFetchesFindsAndCopies() throws Exception {
        // The Backend instance is created before the screen starts, because the screen fetches the
        // config URL on start.
        new Backend();
        Intent start = new Intent(MainApplication.getInstance(), WebSourceActivity.class)
                .putExtra("title", "Config").putExtra("url", "http://console.webtools.example/api/common/config");
        WebSourceActivity a = Robolectric.buildActivity(WebSourceActivity.class, start).setup().get();
        TextView code = a.findViewById(R.id.code);
        // The fetch finishes off the main thread, so the test polls until the body with
        // latestVersionCode has been shown.
        await(() -> code.getText().toString().contains("latestVersionCode"));
        String text = code.getText().toString();
        ((EditText) a.findViewById(R.id.searchEt)).setText("latest");
        click(a, R.id.searchNext);
        // Each searchNext moves the selection to the next match after the current one, and
        // searchPre steps back. For example, with matches at 10 and 40 the selection starts read
        // 10, 40 and then 10 again.
        int first = Selection.getSelectionStart((Spannable) code.getText());
        assertEquals(text.indexOf("latest"), first);
        click(a, R.id.searchNext);
        int second = Selection.getSelectionStart((Spannable) code.getText());
        assertEquals(text.indexOf("latest", first + 1), second);
        click(a, R.id.searchPre);
        assertEquals(first, Selection.getSelectionStart((Spannable) code.getText()));
        // Copy puts the whole fetched text on the clipboard, not only the selected match.
        click(a, R.id.btn_copy);
        assertEquals(text, clipboard());
    }

    @Test
    public void webSourceReadsThePagesCharset() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the chosen port is
        // read back below to build the URL.
        com.sun.net.httpserver.HttpServer page = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", x -> {
            // The body is encoded as GBK and the header declares that charset. Decoding with any
            // other charset would garble the two Chinese characters, so the equality check proves
            // the declared charset is used.
            byte[] body = "<p>你好</p>".getBytes("GBK");
            x.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        page.start();
        Intent start = new Intent(MainApplication.getInstance(), WebSourceActivity.class)
                .putExtra("url", "http://127.0.0.1:" + page.getAddress().getPort() + "/");
        TextView code = Robolectric.buildActivity(WebSourceActivity.class, start).setup().get().findViewById(R.id.code);
        await(() -> code.getText().length() > 0);
        page.stop(0);
        assertEquals("<p>你好</p>", code.getText().toString());
    }

    @Test
    public void colorToolShowsTouchedPixel() throws Exception {
        // The left half of the bitmap (x 0 to 50) is red and the right half is blue.
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        new Canvas(b).drawRect(0, 0, 50, 100, paint(Color.RED));
        Intent start = new Intent(MainApplication.getInstance(), ColorToolActivity.class).putExtra("bitmap", image(b, "color_tool.png"));
        ColorToolActivity a = Robolectric.buildActivity(ColorToolActivity.class, start).setup().visible().get();
        View image = a.findViewById(R.id.imageView);
        // The view is laid out at 200x200 over a 100x100 bitmap, so touch coordinates are halved.
        // The touch at (150, 20) reads pixel (75, 10) in the blue half, and the later touch at
        // (20, 20) reads (10, 10) in the red half.
        image.layout(0, 0, 200, 200);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 20, 0));
        assertEquals("#0000FF", ((TextView) a.findViewById(R.id.textColor)).getText().toString());
        assertEquals("x: 75, y: 10", ((TextView) a.findViewById(R.id.textXy)).getText().toString());
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        assertEquals("#FF0000", ((TextView) a.findViewById(R.id.textColor)).getText().toString());
    }

    /**
     * Size 60 with anti-aliasing gives text large enough for recognition. The colour test uses
     * only the fill colour.
     */
    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setTextSize(60);
        p.setAntiAlias(true);
        return p;
    }

    @Test
    public void ocrListsRecognisedLinesForCopying() throws Exception {
        // Black text on white, baseline at y 120, leaving a clear margin on a 600x200 image.
        Bitmap b = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        new Canvas(b).drawText("HELLO WORLD", 30, 120, paint(Color.BLACK));
        Intent start = new Intent(MainApplication.getInstance(), OcrToolActivity.class).putExtra("bitmap", image(b, "ocr_tool.png"));
        OcrToolActivity a = Robolectric.buildActivity(OcrToolActivity.class, start).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Recognition runs asynchronously, so the test waits until at least one line has been
        // listed before copying all of them.
        await(() -> rv.getAdapter().getItemCount() > 0);
        click(a, R.id.btn_copy_all);
        // The clipboard text is also the failure message, so a failed run shows what was actually
        // copied.
        assertTrue(clipboard(), clipboard().contains("HELLO WORLD"));
    }

    @Test
    public void scanResultIsShownAndCopied() {
        // The "result" extra is shown exactly as given. Copy puts that same string on the
        // clipboard and shows the copy_succ toast.
        Intent show = new Intent(MainApplication.getInstance(), QRCodeResultActivity.class).putExtra("result", "plain text");
        QRCodeResultActivity r = Robolectric.buildActivity(QRCodeResultActivity.class, show).setup().get();
        assertEquals("plain text", ((TextView) r.findViewById(R.id.result)).getText().toString());
        click(r, R.id.btn_copy);
        assertEquals("plain text", clipboard());
        assertEquals(r.getString(R.string.copy_succ), ShadowToast.getTextOfLatestToast());
    }
}

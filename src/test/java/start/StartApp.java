/*
 * Boots MainActivity under Robolectric against the in-memory server that ServerTest starts before
 * each test. It then waits until the main looper and every queued request are done, walks the
 * window's view tree printing visible non-empty texts, and renders the decor view into a PNG. The
 * screen is read only after awaitRequests, so texts filled in from server answers are already on
 * it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvavan.tec.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import testing.ServerTest;

/**
 * Starts the app as its users see it: the server stand-in on 127.0.0.1, then the launcher
 * activity under Robolectric. Prints the main screen's visible texts and writes
 * target/main-screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the tasks that setup() posted first lets any requests they enqueue be counted;
        // otherwise awaitRequests could see 0 finished >= 0 queued and return before anything was
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequests();
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen (server " + server.url() + "):");
        print(root);
        // The decor view's size comes from the layout pass done by setup(); Bitmap.createBitmap
        // rejects a zero width or height, so an unlaid-out window fails here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels reach the bitmap only because the class runs in GraphicsMode NATIVE.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first, parents before children. A view that is not shown, itself or through an
     * ancestor, cuts off its whole subtree.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // getGlobalVisibleRect is false for a TextView clipped entirely out of the window, so
        // off-screen texts are left out even when marked visible.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

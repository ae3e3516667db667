/*
 * Builds an Intent for the activity class named by the screen property and adds the parsed extras.
 * It then creates the activity through Robolectric and runs the main looper's clock forward. The
 * most recent dialog, if it is showing, becomes a second root. Texts are printed from the activity
 * window and then from that dialog. Both are painted into a single bitmap, which is saved as a
 * PNG.
 */
package my.card.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts one screen under Robolectric, lets the main looper run, prints the texts on screen and
 * writes a PNG of it:
 * mvn -q test -Dtest=Launch -Dscreen=my.card.lib.lite.Card -Dextras=PageNo=2 -Dsecs=3 -Dpng=target/screen.png
 * Extras are name=value pairs split by ","; whole numbers are passed as int.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // When the screen property is empty, the default is lite.Card.
        String screen = System.getProperty("screen", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(screen.isEmpty() ? "my.card.lib.lite.Card" : screen));
        String extras = System.getProperty("extras", "");
        // For example, "PageNo=2,Name=x" puts int 2 and String "x". Because the split limit is 2,
        // anything after the first "=" stays in the value, so "q=a=b" gives "a=b". A pair with no
        // "=" is skipped.
        for (String pair : extras.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            // The pattern accepts "42" and "-3". A run of digits too large for an int makes
            // parseInt throw, and the run stops.
            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        // The class is read back from the Intent's component, so it is the same class that was
        // resolved above. setup() takes the activity through create, start and resume, and makes
        // it visible.
        Activity act = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // idleFor moves the looper clock ahead by secs seconds (3 by default), running every
        // posted task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(System.getProperty("secs", "3"))));
        // Only the most recent dialog is looked at. If it has been dismissed, the activity window
        // is the only root.
        Dialog dlg = ShadowDialog.getLatestDialog();
        View root = (dlg != null && dlg.isShowing()) ? dlg.getWindow().getDecorView() : act.getWindow().getDecorView();
        System.out.println("Screen " + act.getClass().getName() + (act.isFinishing() ? " (finished)" : "") + ", texts:");
        PrintTexts(act.getWindow().getDecorView());
        // The dialog's texts are printed separately because its window is not part of the
        // activity's view tree.
        if (root != act.getWindow().getDecorView()) PrintTexts(root);
        File png = new File(System.getProperty("png", "target/screen.png"));
        Draw(act.getWindow().getDecorView(), root, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    public static void PrintTexts(View v) {
        // A view that is invisible or gone is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                PrintTexts(((ViewGroup) v).getChildAt(i));
    }

    /** Draws the screen, and a dialog's window over it when one is given, into a PNG. */
    public static void Draw(View screen, View dialog, File png) throws Exception {
        // Math.max(1, ...) keeps createBitmap from being given a zero size when the window was
        // never laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialog != null && dialog != screen) {
            // This centres the dialog. For a 1080px wide screen and an 800px dialog, the shift is
            // (1080-800)/2 = 140px.
            canvas.translate((bmp.getWidth() - dialog.getWidth()) / 2f, (bmp.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // Missing parent folders are created first, such as target for the default path.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Stateless static helpers used across the app: store links, install and version facts, date
 * differences, URL downloads, dialogs and toasts, bitmap transforms, view effects and number
 * parsing. Only constants are kept between calls. RoundCornerImage, resizeBitmap and the color
 * helpers draw into a new bitmap and leave the source to the caller. GetUrlData blocks, so
 * ConfigManager and MyAppBar call it off the main thread.
 */
package my.card.lib.common;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import my.card.lib.R;

/**
 * Static helpers shared by the screens and managers.
 */
public class MyTools {

    static final String MARKET_URL = "market://";
    static final String STORE_URL = "https://play.google.com/store/apps/";

    // Opens a store page ("details?id=..." or "search?q=..."), falling back to the web store
    static void OpenStore(Context ctx, String path) {
        try {
            // The market scheme is tried first; without an app for it the https store page opens,
            // and if that also has no handler the exception reaches the caller.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + path)));
        } catch (ActivityNotFoundException ex) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + path)));
        }
    }

    public static void GotoPlayMarket(Context ctx) {
        GotoPlayMarket(ctx, ctx.getPackageName());
    }

    public static void GotoPlayMarket(Context ctx, String pkg) {
        OpenStore(ctx, "details?id=" + pkg);
    }

    // Publisher's store listing ("" = this app's publisher)
    public static void GotoMyPlayMarket(Context ctx, String publisher) {
        // A null or empty publisher falls back to the Publisher2 string.
        if (publisher == null || publisher.isEmpty()) publisher = ctx.getString(R.string.Publisher2);
        OpenStore(ctx, "search?q=pub:" + publisher);
    }

    // First install time of pkg ("" = this app)
    public static Date GetAppFirstInstallTime(Context ctx, String pkg) {
        if (pkg == null || pkg.isEmpty()) pkg = ctx.getPackageName();
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, 0);
            return new Date(info.firstInstallTime);
        } catch (PackageManager.NameNotFoundException ex) {
            // An unknown package gives the current time, so day counts for it come out 0.
            return new Date();
        }
    }

    // Days since this app was first installed
    public static long GetAppInstallDays(Context ctx) {
        // Now comes first so the result is not negative.
        return GetDaysBetweenTwoDate(new Date(), GetAppFirstInstallTime(ctx, ""));
    }

    // Whole days of a - b
    public static int GetDaysBetweenTwoDate(Date a, Date b) {
        // Long division truncates toward zero: 36 hours gives 1, and minus 36 hours gives -1.
        return (int) ((a.getTime() - b.getTime()) / (24L * 60 * 60 * 1000));
    }

    public static String GetDaysBetweenTwoDate2(Date a, Date b) {
        return String.valueOf(GetDaysBetweenTwoDate(a, b));
    }

    // Whole seconds of a - b
    public static long GetSecsBetweenTwoDate(Date a, Date b) {
        // 1999 ms gives 1, truncated like the day count.
        return (a.getTime() - b.getTime()) / 1000;
    }

    public static String GetAppVerStr(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    public static float GetAppVerValue(Context ctx) {
        // "2.5" gives 2.5; "1.2.3" or a null name gives 0.
        return TryParseFloat(GetAppVerStr(ctx), 0);
    }

    // "small", "normal", "large" or "xlarge"
    public static String GetScreenSize(Context ctx) {
        // The mask keeps only the size bits; an undefined size falls through to "normal".
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "normal";
        }
    }

    // Whole body of url (http: or file:), decoded with encoding ("" = UTF-8)
    public static String GetUrlData(String url, String encoding) throws Exception {
        if (encoding == null || encoding.isEmpty()) encoding = "UTF-8";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole body into memory and blocks until done; the stream is closed even when
        // reading throws.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        String data = out.toString(encoding);
        // drop the trailing line break
        while (data.endsWith("\n") || data.endsWith("\r")) data = data.substring(0, data.length() - 1);
        return data;
    }

    public static void ShowDialog2(Context ctx, int titleRes, int msgRes) {
        // A null listener lets OK just dismiss.
        new AlertDialog.Builder(ctx)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static Toast ShowToastMsg(Context ctx, int res, int duration, int gravity, int xOffset, int yOffset) {
        // Returns the toast so ShowToastMsg2 can reuse it.
        Toast t = Toast.makeText(ctx, res, duration);
        t.setGravity(gravity, xOffset, yOffset);
        t.show();
        return t;
    }

    // Reuses an existing toast with a new text
    public static void ShowToastMsg2(Toast t, int res, int duration, int gravity, int xOffset, int yOffset) {
        // With no toast nothing is shown.
        if (t == null) return;
        t.setText(res);
        t.setDuration(duration);
        t.setGravity(gravity, xOffset, yOffset);
        t.show();
    }

    public static boolean isInternetConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isProVersion(Context ctx) {
        // Matches ".pro" anywhere in the lowercased package name, so a.b.Pro.c counts as pro.
        return ctx.getPackageName().toLowerCase().contains(".pro");
    }

    // True when pkg is installed
    public static boolean CheckAppExist(Context ctx, String pkg) {
        // Skips the lookup for null or empty names.
        if (pkg == null || pkg.isEmpty()) return false;
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    // Resource id of type/name in this app, -1 when missing
    public static int getResourceIdByName(Context ctx, String type, String name) {
        int id = ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
        // getIdentifier returns 0 for a missing name; it is mapped to -1 for callers.
        return id == 0 ? -1 : id;
    }

    public static int getColor(Context ctx, int id) {
        return ContextCompat.getColor(ctx, id);
    }

    public static Bitmap FlipBitmap(Bitmap bmp, boolean horizontal, boolean vertical) {
        Matrix m = new Matrix();
        m.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        // A scale of -1 mirrors that axis, and createBitmap shifts the result back into the
        // bitmap's bounds.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    public static Bitmap RotateBitmap(Bitmap bmp, int deg) {
        Matrix m = new Matrix();
        m.postRotate(deg);
        // For 90 or 270 degrees the result's width and height swap, since createBitmap sizes it to
        // the rotated bounds; other angles give a bitmap sized to the tilted rectangle.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    // New bitmap with corners rounded by radius pixels
    public static Bitmap RoundCornerImage(Bitmap bmp, int radius) {
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle is drawn first as a mask; SRC_IN then keeps source pixels only
        // where the mask is, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return out;
    }

    // New bitmap scaled by factor (always a copy: callers recycle the source)
    public static Bitmap resizeBitmap(Bitmap bmp, float factor) {
        // At least 1 pixel per side: 100x40 at 0.25 gives 25x10, and 3x3 at 0.1 gives 1x1.
        int w = Math.max(1, Math.round(bmp.getWidth() * factor));
        int h = Math.max(1, Math.round(bmp.getHeight() * factor));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A null source rectangle takes the whole bitmap; the filter flag smooths the scaling.
        new Canvas(out).drawBitmap(bmp, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    // Copy where every visible pixel is black, alpha kept
    public static Bitmap setBitmapToBlack(Bitmap bmp) {
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN paints black with the source's alpha, so shapes stay and colors go.
        paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        new Canvas(out).drawBitmap(bmp, 0, 0, paint);
        return out;
    }

    public static Bitmap setBitmapToGrayscale(Bitmap bmp) {
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(GrayscaleFilter());
        new Canvas(out).drawBitmap(bmp, 0, 0, paint);
        return out;
    }

    static ColorMatrixColorFilter GrayscaleFilter() {
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each pixel to its gray level.
        cm.setSaturation(0);
        return new ColorMatrixColorFilter(cm);
    }

    public static void SetImageViewToGrayscale(ImageView iv) {
        // Only the view's drawing is filtered; the bitmap itself is unchanged, and
        // SetImageViewToOrg undoes it.
        iv.setColorFilter(GrayscaleFilter());
    }

    public static void SetImageViewToOrg(ImageView iv) {
        iv.clearColorFilter();
    }

    // Bitmap of an asset file, null when it cannot be read
    public static Bitmap getBitmapFromAsset(Context ctx, String path) {
        try (InputStream in = ctx.getAssets().open(path)) {
            // decodeStream gives null for data it cannot decode, as a read error does.
            return BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            return null;
        }
    }

    // Darkens the image while it is pressed; clicks still reach the view
    public static void addClickEffectToImageView(ImageView iv) {
        iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The masked action keeps pointer-down and pointer-up events separate, so a second
                // finger does not toggle the effect.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageView) v).clearColorFilter();
                        break;
                }
                return false;
            }
        });
    }

    // Disables v for ms milliseconds (stops double taps)
    public static void DisableViewTemporary(final View v, int ms) {
        v.setEnabled(false);
        // Posted on the view itself, so re-enabling happens on its UI thread after ms
        // milliseconds.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, ms);
    }

    /**
     * Rubber band wobble: the view stretches wide and flat by percent %, then swings back with
     * each swing ratio times the last one, and settles at its size. E.g. (0.5f, 30, 1000, 0):
     * widths 1.3, 0.85, 1.075, 0.96, 1 over one second, starting at once.
     */
    public static void PlayRubberBandAnimation2(Context ctx, View v, float ratio, int percent, int duration, int delay) {
        // Fills six keyframes spread evenly over duration: the first and last are 1, and the four
        // between alternate sides with a shrinking amplitude.
        float a = percent / 100f;
        float[] sx = new float[6];
        float[] sy = new float[6];
        sx[0] = sy[0] = sx[5] = sy[5] = 1f;
        for (int i = 1; i < 5; i++) {
            sx[i] = 1f + a;
            sy[i] = 1f - a;
            // With the documented example a goes 0.3, -0.15, 0.075, -0.0375, so heights run 0.7,
            // 1.15, 0.925, 1.0375 against those widths.
            a = -a * ratio;
        }
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, sx),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, sy));
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.start();
    }

    public static void QuitApp(Activity a) {
        a.finishAffinity();
        // Ending the process means the next launch rebuilds the Application and its shared fields.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Shares text through the system chooser
    public static void shareTo(Context ctx, String subject, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The plain text type lets any text-sharing app appear in the chooser.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ctx.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static int TryParseInt(String s, int def) {
        try {
            // Trims first, so " 42 " gives 42; null, "4.2" or an overflowing value gives def.
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return def;
        }
    }

    public static float TryParseFloat(String s, float def) {
        try {
            // " 1.5 " gives 1.5; null or text that is not a number gives def.
            return Float.parseFloat(s.trim());
        } catch (Exception ex) {
            return def;
        }
    }
}

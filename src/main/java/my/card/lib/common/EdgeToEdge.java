package my.card.lib.common;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Lays a window edge to edge and pads its root view for the system bars.
 * Set the EdgeToEdge_* flags, then call Init().
 * (core 1.3.0 has no WindowCompat.setDecorFitsSystemWindows / WindowInsetsControllerCompat,
 * so the platform calls are used: WindowInsetsController from API 30, system UI flags before.)
 */
public class EdgeToEdge {

    public boolean EdgeToEdge_isShowTopMargin = false;        // pad the root below the status bar
    public boolean EdgeToEdge_isShowBottomMargin = false;     // pad the root above the navigation bar
    public boolean EdgeToEdge_isLightNavigationBars = false;  // dark navigation bar icons
    public boolean EdgeToEdge_isHideNavigationBars = false;   // hide the navigation bar (swipe shows it)

    Window mWindow;
    ViewGroup mRoot;

    public EdgeToEdge(Window window, ViewGroup root) {
        mWindow = window;
        mRoot = root;
    }

    public void Init() {
        View decor = mWindow.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            // Content now draws under the system bars. The inset listener below adds the padding
            // back.
            mWindow.setDecorFitsSystemWindows(false);
            WindowInsetsController ctl = mWindow.getInsetsController();
            if (EdgeToEdge_isLightNavigationBars) {
                // The mask and the value are the same flag, so only that bit is set and the other
                // appearance bits stay.
                ctl.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            if (EdgeToEdge_isHideNavigationBars) {
                // The behavior is set before hiding, so a swipe shows the bar only for a moment.
                ctl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                ctl.hide(WindowInsets.Type.navigationBars());
            }
        } else {
            // This ORs into the current flags so flags set elsewhere are kept.
            int flags = decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // The light navigation bar flag exists only from API 26; below that it is skipped.
            if (EdgeToEdge_isLightNavigationBars && Build.VERSION.SDK_INT >= 26) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            if (EdgeToEdge_isHideNavigationBars) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decor.setSystemUiVisibility(flags);
        }

        // Root padding = its own padding + the system bar insets asked for
        final int padTop = mRoot.getPaddingTop();
        final int padBottom = mRoot.getPaddingBottom();
        // padTop and padBottom are read once, before the listener. Adding insets to the live
        // padding would make it grow on every inset pass. Left and right padding are left as they
        // are.
        ViewCompat.setOnApplyWindowInsetsListener(mRoot, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                v.setPadding(v.getPaddingLeft(),
                        padTop + (EdgeToEdge_isShowTopMargin ? insets.getSystemWindowInsetTop() : 0),
                        v.getPaddingRight(),
                        padBottom + (EdgeToEdge_isShowBottomMargin ? insets.getSystemWindowInsetBottom() : 0));
                // The insets are returned unconsumed so child views still receive them.
                return insets;
            }
        });
        // This asks for a new inset pass, so the listener runs even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(mRoot);
    }
}

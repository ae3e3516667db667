package my.card.lib.common;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;

/**
 * Base of the app's screens: reaches the application's shared state through gv, sets the
 * screen's layout (ContentLayoutId) and lays it out edge to edge.
 */
public class MyAppCompatActivity extends AppCompatActivity {
    public GlobalVariable gv;
    public int ContentLayoutId = 0;
    public boolean isFroceFinishCardActivty = false;
    public boolean showBackAnimationFlag = true;
    public boolean EdgeToEdge_isShowTopMargin = true;
    public boolean EdgeToEdge_isShowBottomMargin = true;
    public boolean EdgeToEdge_isLightNavigationBars = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application class must be GlobalVariable or a subclass of it, or this cast fails.
        gv = (GlobalVariable) getApplication();

        // Without the app's data (e.g. a screen restored before the app was set up) the screen
        // closes.
        if (gv.objAppData == null) {
            // The flag is set before finish so subclasses can see it and skip their own setup
            // after super.onCreate returns.
            isFroceFinishCardActivty = true;
            finish();
            return;
        }

        // Subclasses set ContentLayoutId before calling super.onCreate. With 0, the subclass calls
        // setContentView itself.
        if (ContentLayoutId != 0)
            setContentView(ContentLayoutId);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView redoes edge to edge with the EdgeToEdge_* values current at that
        // moment, so set them first.
        EdgeToEdge edgeUtil = new EdgeToEdge(getWindow(), (ViewGroup) findViewById(android.R.id.content));
        edgeUtil.EdgeToEdge_isShowTopMargin = EdgeToEdge_isShowTopMargin;
        edgeUtil.EdgeToEdge_isShowBottomMargin = EdgeToEdge_isShowBottomMargin;
        edgeUtil.EdgeToEdge_isLightNavigationBars = EdgeToEdge_isLightNavigationBars;
        edgeUtil.Init();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void finish() {
        super.finish();
        // With showBackAnimationFlag off, the default close transition is used.
        if (showBackAnimationFlag)
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}

package my.card.lib.ui;

import android.app.Activity;
import android.view.View;

import my.card.lib.R;

/**
 * The card screen's menu buttons: the two speech languages, more apps and the collection.
 */
public class CardMenu {
    public View ibtnLang1, ibtnLang2, ibtnMoreApp, ibtnColl;

    /**
     * The views are looked up once, so the activity's content view must already be set.
     */
    public CardMenu(Activity act) {
        ibtnLang1 = act.findViewById(R.id.ibtnLang1);
        ibtnLang2 = act.findViewById(R.id.ibtnLang2);
        ibtnMoreApp = act.findViewById(R.id.ibtnMoreApp);
        ibtnColl = act.findViewById(R.id.ibtnColl);
    }

    public void setLang1Enabled(boolean enabled) {
        ibtnLang1.setEnabled(enabled);
    }

    public void setLang2Enabled(boolean enabled) {
        ibtnLang2.setEnabled(enabled);
    }
}

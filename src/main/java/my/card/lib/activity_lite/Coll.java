package my.card.lib.activity_lite;

import android.content.Intent;

/**
 * Base of the lite collection screen: activity.Coll whose cards open the lite card screen.
 */
public class Coll extends my.card.lib.activity.Coll {

    /**
     * Starts the app's card screen (<package>.Card) with the intent's extras (PageNo).
     */
    @Override
    public void StartActivity_Card(Intent intent) {
        // Resolved under the app's package name, so that app's own Card opens.
        intent.setClassName(this, getPackageName() + ".Card");
        startActivity(intent);
    }
}

// Stand-in for the analytics service behind GlobalVariable.myFGA, which is not served here:
// each event is written to android.util.Log (tag "MyFGA") with its parameters, and sent nowhere.
package my.card.lib.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class MyFGA {
    private static final String TAG = "MyFGA";

    /** The context is taken for the callers' sake; writing to the log needs none. */
    public MyFGA(Context context) {
    }

    @SuppressWarnings("deprecation") // Bundle.get(String): the values have mixed types
    public void logEvent_CUSTOM(String eventName, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.i(TAG, eventName + " " + values);
    }
}

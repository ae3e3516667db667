/*
 * Keeps a map of remote settings parsed from text. The constructor fills it from the cached text,
 * Load replaces it after a successful download and then calls back, and the typed get methods read
 * it with a default the caller supplies. Load applies new text on the main thread, so readers
 * there never see a half-filled map.
 */
package my.card.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Remote config: "key=value" lines fetched from a URL and cached in preferences, so the last
 * loaded values are used until a new fetch succeeds.
 */
public class ConfigManager {
    public enum ConfigKey {
        update_ver, smart_rate_flag, pure_ver, rate_card_flag, rate_puzzle_flag, rate_quiz_flag,
        show_myapps_flag, ad_card_flag, offline_cards, ad_quiz_flag, rate_promote_flag,
        home_promote_flag, ad_rating, ad_banner_on_off_flag_v3, ad_full_on_off_flag,
        lock_cards_idx, ad_high_country_list, ad_full_req_min_secs, ad_banner_admob_0,
        ad_banner_admob_1, ad_banner1_reload_count, ad_full_admob_0, ad_full_admob_1,
        ad_full_count, ad_memory_flag, ad_delay_show
    }

    static final String PREF_CONFIG = "ConfigStr";

    Context mContext;
    String ConfigUrl;
    String ConfigStr = "";
    HashMap<String, String> mValues = new HashMap<>();
    boolean isLoadSuccess = false;

    public ConfigManager(Context c, String url) {
        mContext = c;
        ConfigUrl = url;
        SetConfigStr(getPrefs().getString(PREF_CONFIG, ""));
    }

    SharedPreferences getPrefs() {
        // Same preference file that LangLib keeps its language code in, under a different key.
        return mContext.getSharedPreferences(mContext.getString(my.card.lib.R.string.CateID), 0);
    }

    void SetConfigStr(String str) {
        ConfigStr = str;
        // Cleared first so keys absent from the new text no longer answer.
        mValues.clear();
        for (String line : str.split("\n")) {
            int pos = line.indexOf('=');
            // Splits at the first '=', so "a = b=c" gives key a and value b=c; lines without '='
            // or starting with it are skipped.
            if (pos > 0)
                mValues.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
        }
    }

    /**
     * Fetches the config on a worker thread; on success the new values are applied and cached on
     * the main thread, then onLoaded runs. An empty URL fetches nothing.
     */
    public void Load(final Runnable onLoaded) {
        if (ConfigUrl == null || ConfigUrl.isEmpty())
            return;

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                try {
                    final String str = MyTools.GetUrlData(ConfigUrl, "");
                    // When GetUrlData throws nothing is posted: the cached values stay,
                    // isLoadSuccess stays false and onLoaded is not called.
                    handler.post(new Runnable() {
                        public void run() {
                            SetConfigStr(str);
                            // Cached only after parsing, so the next start reads the same text.
                            getPrefs().edit().putString(PREF_CONFIG, str).commit();
                            isLoadSuccess = true;
                            if (onLoaded != null) onLoaded.run();
                        }
                    });
                } catch (Exception e) {
                    Log.e("ConfigManager", "Load fail: " + e);
                }
            }
        }.start();
    }

    public String get(String key, String def) {
        String val = mValues.get(key);
        return (val == null) ? def : val;
    }

    public String get(ConfigKey key, String def) {
        return get(key.name(), def);
    }

    public int get(ConfigKey key, int def) {
        // A missing key or a non-number gives def; " 12 " gives 12.
        return MyTools.TryParseInt(get(key.name(), ""), def);
    }

    public float get(ConfigKey key, float def) {
        return MyTools.TryParseFloat(get(key.name(), ""), def);
    }

    /**
     * The value split on ";"; an empty value gives an empty list.
     */
    public ArrayList<String> getList(ConfigKey key, String def) {
        ArrayList<String> list = new ArrayList<>();
        // def is used only when the key is absent, so a present empty value gives an empty list;
        // "1; 2;x" gives 1, 2 and x.
        String val = get(key, def);
        if (!val.isEmpty())
            for (String s : val.split(";"))
                list.add(s.trim());
        return list;
    }

    /**
     * The numeric entries of getList; others are left out.
     */
    public ArrayList<Integer> getIntList(ConfigKey key, String def) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String s : getList(key, def)) {
            try {
                // From that example only 1 and 2 are kept.
                list.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
        return list;
    }

    public boolean isConfigLoadSuccess() {
        return isLoadSuccess;
    }

    public boolean isLatestVer() {
        // With update_ver missing it compares against 0, giving true; a version name that is not a
        // plain number, such as 1.2.3, counts as 0.
        return MyTools.GetAppVerValue(mContext) >= get(ConfigKey.update_ver, 0.0f);
    }

    public String getConfigStr() {
        return ConfigStr;
    }
}

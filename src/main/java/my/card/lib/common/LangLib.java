package my.card.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Arrays;
import java.util.Locale;

import my.card.lib.R;

/**
 * App language chosen from R.array.LanguageCodes ("en", "zh_TW", ...), saved in the CateID
 * preferences and applied to the resources' locale.
 */
public class LangLib {

    static final String PREF_LANG_CODE = "LangCode";

    static SharedPreferences GetPrefs(Context ctx) {
        return ctx.getSharedPreferences(ctx.getString(R.string.CateID), Context.MODE_PRIVATE);
    }

    // Applies the saved language ("" = device default) to ctx's resources
    public static void LanguageInit(Context ctx) {
        String code = GetPrefs(ctx).getString(PREF_LANG_CODE, "");
        Locale locale;
        if (code.isEmpty()) {
            // An empty code means the device locale from the system resources, not the app's own
            // configuration, which may already be overridden.
            locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        } else {
            // "zh_TW" -> language zh, country TW
            String[] parts = code.split("_");
            // "en" gives a locale with no country. Parts after the second are ignored.
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        }
        Resources res = ctx.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    // Saved code, else the LanguageCodes entry of the current locale, else its language
    public static String GetLanguageId(Context ctx) {
        String code = GetPrefs(ctx).getString(PREF_LANG_CODE, "");
        if (!code.isEmpty()) return code;
        // This reads ctx's current locale, so it matches LanguageInit once that has run. zh_TW is
        // returned only if LanguageCodes lists it, else "zh".
        Locale cur = ConfigurationCompat.getLocales(ctx.getResources().getConfiguration()).get(0);
        String full = cur.getLanguage() + "_" + cur.getCountry();
        if (Arrays.asList(ctx.getResources().getStringArray(R.array.LanguageCodes)).contains(full)) return full;
        return cur.getLanguage();
    }

    // Index of the current language in LanguageCodes, -1 when not listed
    public static int GetLangIdx(Context ctx) {
        // Returns -1 when the id from GetLanguageId is not in LanguageCodes.
        return Arrays.asList(ctx.getResources().getStringArray(R.array.LanguageCodes)).indexOf(GetLanguageId(ctx));
    }

    // Saves code and applies it
    public static void setLangCode(Context ctx, String code) {
        // commit writes before returning, so LanguageInit reads back the new code.
        GetPrefs(ctx).edit().putString(PREF_LANG_CODE, code).commit();
        LanguageInit(ctx);
    }
}

/*
 * Keeps per-card progress flags in a SharedPreferences file named after the category id plus
 * "_vm". Each flag is a boolean under the key name + ":" + flag. GetCardState derives a card's
 * image state from two of these flags, and SetCardImage applies that state to an ImageView. The
 * all-puzzles flag is read into a field once at construction and afterwards changes only through
 * SaveFinishAllPuzzles, which updates the field and the preference together.
 */
package my.card.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import my.card.lib.R;
import my.card.lib.app.AppData;

/**
 * Visual-memory progress of each card, kept in preferences by lower-case card name: a card whose
 * puzzle is finished shows in colour (Org), one that has been heard in grey, the others black.
 */
public class VM_Card2 {
    public enum CardMode { Normal, VisualMemory }

    public enum CardImageStates { Org, Black, GrayScale }

    public static final String FinishPuzzle = "FinishPuzzle";
    public static final String ClickSpeech = "ClickSpeech";
    static final String FinishAllPuzzles = "FinishAllPuzzles";

    public CardMode card_mode;
    public boolean isFinishAllPuzzles;
    public boolean isSoundTurnedOff = false;

    AppData mAppData;
    SharedPreferences sp;

    public VM_Card2(Context c, AppData appData) {
        mAppData = appData;
        sp = c.getSharedPreferences(c.getString(R.string.CateID) + "_vm", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException unless the resource string matches a constant
        // exactly, that is "Normal" or "VisualMemory".
        card_mode = CardMode.valueOf(c.getString(R.string.VM_CardMode));
        isFinishAllPuzzles = sp.getBoolean(FinishAllPuzzles, false);
    }

    public void SetCardKeyValue(String name, String key, boolean val) {
        // commit writes synchronously, so the flag is already stored when the next isFinishCheck
        // or GetCardState reads it.
        sp.edit().putBoolean(name + ":" + key, val).commit();
    }

    public void SaveFinishAllPuzzles() {
        isFinishAllPuzzles = true;
        sp.edit().putBoolean(FinishAllPuzzles, true).commit();
    }

    public boolean isFinishCheck(String name) {
        return sp.getBoolean(name + ":" + FinishPuzzle, false);
    }

    /**
     * Asks AppData for each index's name and reads its finish flag, so the cost is one preference
     * lookup per card. Cards that were never recorded count as unfinished.
     */
    public int GetVMCardFinishCount() {
        int count = 0;
        for (int i = 0; i < mAppData.getTotalCardsCount(null); i++)
            if (isFinishCheck(mAppData.getCardName(null, i, true)))
                count++;
        return count;
    }

    public CardImageStates GetCardState(int pos) {
        return GetCardState(mAppData.getCardName(null, pos, true));
    }

    /**
     * The finished flag is checked first: a card with both FinishPuzzle and ClickSpeech true is
     * Org, one with only ClickSpeech is GrayScale, and one with neither flag is Black.
     */
    public CardImageStates GetCardState(String name) {
        if (isFinishCheck(name))
            return CardImageStates.Org;
        if (sp.getBoolean(name + ":" + ClickSpeech, false))
            return CardImageStates.GrayScale;
        return CardImageStates.Black;
    }

    public void SetCardImage(ImageView iv, String name) {
        switch (GetCardState(name)) {
            case Org:
                MyTools.SetImageViewToOrg(iv);
                break;
            case GrayScale:
                MyTools.SetImageViewToGrayscale(iv);
                break;
            case Black:
                // SRC_IN with black keeps the image's alpha but paints every visible pixel black,
                // leaving a silhouette of the card.
                iv.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    public void destroy() {
        mAppData = null;
    }
}

/*
 * Reads the category's card records from resources, each a string of "|"-separated fields, and
 * answers field lookups by index or by card name, falling back to FieldDefaults when a field is
 * missing or empty. Picture and speech paths are built from CateID, the card name and a language
 * index stored in the SharedPreferences named after CateID. The same preferences hold the rating
 * and memory-game counters, written with commit. Memory levels come from R.array.MemoryLevels.
 */
package my.card.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import my.card.lib.R;
import my.card.lib.common.MyTools;
import my.card.lib.game.memory.LevelData;

/**
 * The category's card records (R.array.CardsData) with their pictures, speech and puzzle
 * settings, and the app's counters kept in preferences. A String[] parameter that is null means
 * the category's own records.
 */
public class AppData {
    public enum MyActivitys { Card, Puzzle, Quiz }

    // Record fields: name|rounded corners|mirrored|puzzle modes|scale ratio|shrink ratio|backgrounds|foregrounds
    static final String[] FieldDefaults = { "", "N", "N", "5", "1.0", "1.0", "w", "x" };
    static final String CardType_Default = "a";

    public String TestMode;
    public boolean needGetAllCardsToUnLockPen = true;
    public boolean isFirstLangSelectable = true;

    Context mContext;
    String CateID;
    String[] aryCardsData;

    public AppData(Context c) {
        mContext = c;
        CateID = c.getString(R.string.CateID);
        TestMode = c.getString(R.string.TestMode);
        aryCardsData = c.getResources().getStringArray(R.array.CardsData);
    }

    SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(CateID, 0);
    }

    public String[] GetDataArray() {
        return aryCardsData;
    }

    String getField(String[] ary, int idx, int field) {
        // A null ary means the category's own records; idx must be a valid index into whichever
        // array is used.
        String[] f = ((ary == null) ? aryCardsData : ary)[idx].split("\\|");
        // e.g. "cat||Y" splits into three parts: field 0 is "cat", field 1 is empty so "N" is
        // returned, field 2 is "Y", and field 5 lies past the end so "1.0" is used.
        return (field < f.length && !f[field].isEmpty()) ? f[field] : FieldDefaults[field];
    }

    String getField(String name, int field) {
        // The lower-case form of each record's name is compared with name lower-cased, so case is
        // ignored; the first match wins, and no match gives the field's default.
        for (int i = 0; i < aryCardsData.length; i++)
            if (getCardName(null, i, true).equals(name.toLowerCase()))
                return getField(null, i, field);
        return FieldDefaults[field];
    }

    /**
     * The card's name; lower gives the lower-case form used as the visual-memory key.
     */
    public String getCardName(String[] ary, int idx, boolean lower) {
        String name = getField(ary, idx, 0);
        return lower ? name.toLowerCase() : name;
    }

    public int getTotalCardsCount(String[] ary) {
        return ((ary == null) ? aryCardsData : ary).length;
    }

    /**
     * Cards to finish in visual-memory mode: every card of the category.
     */
    public int getTotalCardsCount(String[] ary, boolean isFinishTarget) {
        return getTotalCardsCount(ary);
    }

    public int getFinishCount() {
        return ((GlobalVariable) mContext.getApplicationContext()).vm_card.GetVMCardFinishCount();
    }

    public Bitmap getCardBitmap(String[] ary, int idx) {
        // e.g. CateID "animals" and card "cat" give animals/images/cards_a/cat.png.
        return MyTools.getBitmapFromAsset(mContext, CateID + "/images/cards_" + CardType_Default + "/" + getCardName(ary, idx, false) + ".png");
    }

    public String getCardBgCode(String[] ary, int idx) {
        return getField(ary, idx, 1);
    }

    public String getCardFlipCode(String[] ary, int idx) {
        return getField(ary, idx, 2);
    }

    public int GetSupportPuzzleModes(String[] ary, String name, String type) {
        // 5 is passed as the fallback, the same value as FieldDefaults[3].
        return MyTools.TryParseInt(getField(name, 3), 5);
    }

    public float GetPuzzleScaleRatio(String[] ary, String name, String type) {
        return MyTools.TryParseFloat(getField(name, 4), 1.0f);
    }

    public float GetPuzzleShrinkRatio(String[] ary, String name, String type) {
        return MyTools.TryParseFloat(getField(name, 5), 1.0f);
    }

    public String GetPuzzleBgType(String[] ary, String name, String type) {
        return getField(name, 6);
    }

    public String GetPuzzleFgType(String[] ary, String name, String type) {
        return getField(name, 7);
    }

    // ========== speech ==========
    public int getCardText1LangIdx() {
        return getPrefs().getInt("CardText1LangIdx", 0);
    }

    /**
     * -1 means no second language.
     */
    public int getCardText2LangIdx() {
        return getPrefs().getInt("CardText2LangIdx", -1);
    }

    public void SaveCardTextLangIdx(int langNo, int idx) {
        // The key is built from langNo: 1 writes CardText1LangIdx and 2 writes CardText2LangIdx,
        // the keys the two getters read.
        getPrefs().edit().putInt("CardText" + langNo + "LangIdx", idx).commit();
    }

    String getLangPath(int idx) {
        String[] paths = mContext.getResources().getStringArray(R.array.SpeechLangPaths);
        // Any index outside SpeechLangPaths, including the -1 default for text 2, gives an empty
        // path.
        return (idx >= 0 && idx < paths.length) ? paths[idx] : "";
    }

    public String getFirstLangPath() {
        return getLangPath(getCardText1LangIdx());
    }

    public String getSecLangPath() {
        return getLangPath(getCardText2LangIdx());
    }

    public String getSpeech1FilePath(String[] ary, int idx) {
        return getSpeech1FilePath(ary, idx, getFirstLangPath());
    }

    public String getSpeech1FilePath(String[] ary, int idx, String langPath) {
        // e.g. language path "en" and card "cat" give "en/cat.wav".
        return langPath + "/" + getCardName(ary, idx, false) + ".wav";
    }

    public String getSpeech2FilePath(String[] ary, int idx, String langPath) {
        // The second language uses the same file naming under its own path.
        return getSpeech1FilePath(ary, idx, langPath);
    }

    // ========== counters and settings ==========
    public boolean isTestMode() {
        return TestMode.equals("Y");
    }

    public boolean isProVersion(Context c) {
        return MyTools.isProVersion(c);
    }

    public int getSmartRating() {
        return getPrefs().getInt("SmartRating", 0);
    }

    public void SaveSmartRating(int rating) {
        getPrefs().edit().putInt("SmartRating", rating).commit();
    }

    public int GetQuizCount() {
        return getPrefs().getInt("QuizCount", 0);
    }

    public int GetMemoryCount() {
        return getPrefs().getInt("MemoryCount", 0);
    }

    public void AddMemoryCount() {
        // Reads the count, adds one and writes it back with commit.
        getPrefs().edit().putInt("MemoryCount", GetMemoryCount() + 1).commit();
    }

    /**
     * The memory game's levels (R.array.MemoryLevels, cards dealt at each level); null past the
     * last level.
     */
    public LevelData getMyLevelData(int packIdx, int levelPos) {
        int[] levels = mContext.getResources().getIntArray(R.array.MemoryLevels);
        // Any levelPos outside the array gives null, and Game_Memory_Main then finishes its
        // screen.
        if (levelPos < 0 || levelPos >= levels.length)
            return null;
        LevelData ld = new LevelData();
        ld.TotalCards = levels[levelPos];
        return ld;
    }
}

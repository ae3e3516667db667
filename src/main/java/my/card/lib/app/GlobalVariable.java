/*
 * Builds, once per process, the objects every screen reads through the application, then starts
 * the remote config fetch. The order in onCreate matters: CateID names the store, objAppData feeds
 * vm_card, and mConfigManager must exist before LoadConfig and before MyAppBar.Start reads it.
 * Each counter lives both in a field and in myDB, and each Add method updates both.
 */
package my.card.lib.app;

import android.app.Application;

import my.card.lib.R;
import my.card.lib.common.ConfigManager;
import my.card.lib.common.MyAppBar;
import my.card.lib.common.MyDB;
import my.card.lib.common.MyLogManager;
import my.card.lib.common.Promo_Manager;
import my.card.lib.common.SoundManager;
import my.card.lib.common.VM_Card2;

/**
 * The application: holds the category's data, the managers and the usage counters that the
 * screens share.
 */
public class GlobalVariable extends Application {
    public interface OnPuzzleFinishListener {
        void onFinish(int cardno);
    }

    public String CateID;
    public ConfigManager mConfigManager;
    public SoundManager mSoundManager;
    public VM_Card2 vm_card;
    public AppData objAppData;
    public Promo_Manager objPromoMgr;
    public MyDB myDB;
    public MyAppBar myAppBar;
    public int ClickSpeechCount;
    public int PuzzleFinishCount;
    public boolean isVerLogoLongClick = false;
    public boolean PuzzleFinish = false;
    public int PuzzleFinish_CardIDX = -1;
    public OnPuzzleFinishListener onPuzzleFinishListener;

    @Override
    public void onCreate() {
        super.onCreate();
        CateID = getString(R.string.CateID);
        objAppData = new AppData(this);
        vm_card = new VM_Card2(this, objAppData);
        myDB = new MyDB(this, CateID + "_db");
        // Counters survive restarts; a fresh install starts both at 0.
        ClickSpeechCount = myDB.getInt("ClickSpeechCount", 0);
        PuzzleFinishCount = myDB.getInt("PuzzleFinishCount", 0);
        mSoundManager = new SoundManager(this);
        mConfigManager = new ConfigManager(this, getString(R.string.ConfigUrl));
        myAppBar = new MyAppBar(this);
        objPromoMgr = CreatePromoManager();
        LoadConfig();
    }

    /**
     * Protected so a subclass can supply its own manager; onCreate calls it after myAppBar exists.
     */
    protected Promo_Manager CreatePromoManager() {
        return new Promo_Manager(this);
    }

    /**
     * Fetches the remote config; once it has loaded, the phone is registered and the promoted
     * apps are loaded.
     */
    public void LoadConfig() {
        // The callback is posted to the main thread, so it runs after onCreate has returned; it
        // never runs when the fetch fails or the URL is empty.
        mConfigManager.Load(new Runnable() {
            public void run() {
                new MyLogManager(GlobalVariable.this).Log_RegPhone();
                myAppBar.Start();
            }
        });
    }

    public void AddPuzzleFinishCount(int count) {
        // The new sum is saved at once, so a negative count lowers the stored value too.
        PuzzleFinishCount += count;
        myDB.putInt("PuzzleFinishCount", PuzzleFinishCount);
    }

    public void AddClickSpeechCount(int count) {
        ClickSpeechCount += count;
        myDB.putInt("ClickSpeechCount", ClickSpeechCount);
    }
}

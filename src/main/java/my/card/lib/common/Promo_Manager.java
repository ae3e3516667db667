/*
 * Decides when to offer rating, update and more-apps prompts, and runs the Google Play in-app
 * review. Thresholds come from remote config lists such as smart_rate_flag; each list has a
 * default and every item is parsed with its own fallback. The static session counters drive the
 * smart rating and in-app review checks, and the lifetime counters on gv drive the menu buttons.
 * Persistent flags live in SharedPreferences named after gv.CateID and in gv.myDB. In-app review
 * runs ProcInAppReview, then InAppReview_Request, then InAppReview_Show, which resets counters and
 * sets a per-source flag that blocks that source until ResetTempCount.
 */
package my.card.lib.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.util.ArrayList;

import my.card.lib.R;
import my.card.lib.app.AppData;
import my.card.lib.app.GlobalVariable;
import my.card.lib.dialog.SmartRatingDialog;

public class Promo_Manager {
    /**
     * Shared instance; only getInstance assigns it, and the constructor stays public.
     */
    static Promo_Manager mPromoMgr = null;
    public Context ctx;
    public GlobalVariable gv;


    /// 隨身鍵盤(畫線)功能
    public boolean isSupportDrawPen = true;
    public boolean isProcSmartRating = false;

    /**
     * Lazily creates the shared instance; the first caller's Context is kept for all later use.
     */
    public static Promo_Manager getInstance(Context c) {
        if (mPromoMgr == null)
            mPromoMgr = new Promo_Manager(c);
        return mPromoMgr;
    }

    public Promo_Manager(Context c) {
        ctx = c;
        gv = (GlobalVariable) c.getApplicationContext();
    }

    /**
     * Returns "NO" when nothing was stored. "YES" is written by SaveHasRateUs, and
     * isShowSmartRatingDialog also checks for "NEVER".
     */
    public String getHasGotoRateFlag() {
        SharedPreferences sp = ctx.getSharedPreferences(gv.CateID, Context.MODE_PRIVATE);
        return sp.getString("HasGotoRate", "NO");
    }

    public void SaveHasRateUs() {
        SharedPreferences sp = ctx.getSharedPreferences(gv.CateID, Context.MODE_PRIVATE);
        // commit writes synchronously, so an immediate getHasGotoRateFlag sees "YES".
        sp.edit().putString("HasGotoRate", "YES").commit();
    }

    public boolean getHasRateUs() {
        if (getHasGotoRateFlag().equals("YES"))
            return true;

        //a smart rating already given also counts as rated
        return (this.gv.objAppData.getSmartRating() > 0);
    }

    //the server reports a newer version than the installed one
    public boolean isShowHomeUpdateButton() {
        // With no update_ver in config the default 0.0 is used, and the installed version is
        // compared against it.
        float server_ver = gv.mConfigManager.get(ConfigManager.ConfigKey.update_ver, 0.0f);


        return (MyTools.GetAppVerValue(ctx) < server_ver);
    }

    /**
     * Test mode shows the button; otherwise it shows once the card-menu flag is set, or after at
     * least one install day if any lifetime counter is nonzero.
     */
    public boolean isShowHomeMenuRateUsButton() {
        if (this.gv.objAppData.isTestMode())//test only
            return true;

        if (isShowCardMenuRateUsButton())
            return true;


        //installed for at least a day and some feature has been used
        if (MyTools.GetAppInstallDays(ctx) > 0 && (gv.ClickSpeechCount > 0 || gv.PuzzleFinishCount > 0 || gv.objAppData.GetQuizCount() > 0))
            return true;
        return false;
    }

    //flag is stored in myDB by ProcShowMenuRateUsButton()
    public boolean isShowCardMenuRateUsButton() {
        if (this.gv.objAppData.isTestMode())//test only
            return true;

        return gv.myDB.getBoolean("ShowMenuRateButton");
    }


    //minimum stars in the smart rating dialog that lead to the Play Store (6th value of smart_rate_flag, default 5)
    public int getStarsToPlayStoreAtSmartRateDialog() {
        // The sixth item (index 5) is the star threshold. Example: "Y;50;10;20;0;4" gives 4, while
        // a list shorter than six items or a non-numeric sixth item gives 5.
        ArrayList<String> aList = gv.mConfigManager.getList(ConfigManager.ConfigKey.smart_rate_flag, "Y;50;10;20;0;5");
        if (aList.size() > 5) {
            return MyTools.TryParseInt(aList.get(5), 5);
        }

        return 5;
    }

    //once any usage limit is reached, the menu rate button stays shown from then on
    public void ProcShowMenuRateUsButton() {
        if (isShowCardMenuRateUsButton())
            return;

        //default post
        ArrayList<String> aList = gv.mConfigManager.getList(ConfigManager.ConfigKey.smart_rate_flag, "Y;50;10;20;0;5");

        // Index 4 is the minimum number of install days; a short list leaves it at 0, which never
        // blocks.
        int parmInstallDaysLimit = 0;
        if (aList.size() > 4)
            parmInstallDaysLimit = MyTools.TryParseInt(aList.get(4), 0);
        if (MyTools.GetAppInstallDays(ctx) < parmInstallDaysLimit)
            return;


        boolean isReach = false;

        // Lifetime speech and puzzle counts reach their limit at equality, but the quiz count must
        // exceed its limit. With the defaults, 50 speech clicks or 10 puzzles trigger, while
        // quizzes need 21.
        int parmClickSpeechLimit = 50;
        if (aList.size() > 1)
            parmClickSpeechLimit = MyTools.TryParseInt(aList.get(1), 50);
        if (gv.ClickSpeechCount >= parmClickSpeechLimit)
            isReach = true;
        if (!isReach) {
            int parmPuzzleFinishLimit = 10;
            if (aList.size() > 2)
                parmPuzzleFinishLimit = MyTools.TryParseInt(aList.get(2), 10);
            if (gv.PuzzleFinishCount >= parmPuzzleFinishLimit)
                isReach = true;
        }
        if (!isReach) {
            int parmQuizCorrectLimit = 20;
            if (aList.size() > 3)
                parmQuizCorrectLimit = MyTools.TryParseInt(aList.get(3), 20);
            if (this.gv.objAppData.GetQuizCount() > parmQuizCorrectLimit)
                isReach = true;
        }

        // The flag is only ever set to true here, so the check at the top returns early on every
        // later call.
        if (isReach)
            gv.myDB.putBoolean("ShowMenuRateButton", true);

    }

    /**
     * Unlike ProcShowMenuRateUsButton, this check uses the session counters. The first item must
     * be exactly "Y", and a null or empty list disables it. Example with the defaults after the
     * install-day gate: 50 speech clicks this session return true, and 20 quiz answers are not
     * enough.
     */
    public boolean isReachSmartRating() {
        //smart_rate_flag: enabled;speech limit;puzzle limit;quiz limit;install days;stars to Play Store
        ArrayList<String> aList = gv.mConfigManager.getList(ConfigManager.ConfigKey.smart_rate_flag, "Y;50;10;20;0;5");
        if (aList == null || aList.size() == 0)
            return false;
        if (aList.get(0).equals("Y") == false)
            return false;

        //default post
        int parmInstallDaysLimit = 0;
        if (aList.size() > 4)
            parmInstallDaysLimit = MyTools.TryParseInt(aList.get(4), 0);
        if (MyTools.GetAppInstallDays(ctx) < parmInstallDaysLimit)
            return false;

        int parmClickSpeechLimit = 50;
        if (aList.size() > 1)
            parmClickSpeechLimit = MyTools.TryParseInt(aList.get(1), 50);
        if (SpeechTempCount >= parmClickSpeechLimit)
            return true;
        int parmPuzzleFinishLimit = 10;
        if (aList.size() > 2)
            parmPuzzleFinishLimit = MyTools.TryParseInt(aList.get(2), 10);
        if (puzzleFinishTempCount >= parmPuzzleFinishLimit)
            return true;
        int parmQuizCorrectLimit = 20;
        if (aList.size() > 3)
            parmQuizCorrectLimit = MyTools.TryParseInt(aList.get(3), 20);
        if (QuizCorrectTempCount > parmQuizCorrectLimit)
            return true;


        return false;
    }

    /**
     * Checks run in order: pure version, an existing smart rating, a stored "YES" or "NEVER" flag,
     * then the session thresholds.
     */
    public boolean isShowSmartRatingDialog() {
        if (isPureVer())
            return false;

        if (this.gv.objAppData.getSmartRating() > 0)
            return false;

        String rateFlag = getHasGotoRateFlag();
        if (rateFlag.equals("YES") || rateFlag.equals("NEVER"))
            return false;

        return this.isReachSmartRating();

    }

    public void ShowSmartRatingDialog(Context ctx) {
        // A new dialog is built on each call, using the Context passed in rather than the field.
        SmartRatingDialog sOne = new SmartRatingDialog(ctx);
        sOne.ShowDialog();
    }

    /**
     * The positive button plays the press sound and opens the Play Store even when offline; only
     * the rated flag depends on connectivity. Cancel just dismisses.
     */
    public void ShowAskRatingDialog(final Context ctx) {
        AlertDialog.Builder TmpBuilder2 = new AlertDialog.Builder(ctx);

        TmpBuilder2.setTitle(R.string.rate_title);
        TmpBuilder2.setMessage(R.string.Rate_Promote_Msg);
        TmpBuilder2.setPositiveButton(R.string.RateIt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);

                //only remember the rating when the Play Store can actually be reached
                if (MyTools.isInternetConnected(ctx))
                    SaveHasRateUs();
                MyTools.GotoPlayMarket(ctx);
            }
        });
        TmpBuilder2.setNegativeButton(R.string.CancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        TmpBuilder2.show();
    }

    public void showQuitDialog(final Activity activity) {
        AlertDialog.Builder bh = new AlertDialog.Builder(activity);
        bh.setTitle(R.string.Exit_Msg);
        bh.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Releases sounds and destroys vm_card before QuitApp, so the quit happens after
                // cleanup.
                if (gv != null) {
                    gv.mSoundManager.Release();
                    gv.vm_card.destroy();
                }

                MyTools.QuitApp(activity);
            }
        });
        bh.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        // The neutral rate button is added only once the card-menu flag is set. It goes straight
        // to the store in the pure version and opens the smart rating dialog otherwise.
        if (this.gv.objPromoMgr.isShowCardMenuRateUsButton()) {
            bh.setNeutralButton(R.string.RateIt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);

                    if (gv.objPromoMgr.isPureVer())
                        MyTools.GotoPlayMarket(activity);
                    else
                        gv.objPromoMgr.ShowSmartRatingDialog(activity);
                }
            });
        }

        bh.show();

    }

    /**
     * Returns true when the installed version is at or above pure_ver from config. An empty value,
     * or either string failing to parse to a positive number, returns false.
     */
    public boolean isPureVer() {
        String pure_ver = gv.mConfigManager.get(ConfigManager.ConfigKey.pure_ver, "");
        if (pure_ver == "")
            return false;

        //compare versions as numbers without the dots
        pure_ver = pure_ver.replace(".", "");
        String appVer = MyTools.GetAppVerStr(ctx).replace(".", "");

        //the current version is at or above the pure version
        float fvPure = MyTools.TryParseFloat(pure_ver, 0);
        float fvCur = MyTools.TryParseFloat(appVer, 0);

        if (fvPure > 0 && fvCur > 0 && fvCur >= fvPure)
            return true;

        return false;
    }

    public boolean isKidsCate() {
        // True when the KidsCate resource string contains "Y" anywhere.
        String kids = ctx.getString(R.string.KidsCate);
        if (kids != null && kids.contains("Y"))
            return true;
        else
            return false;
    }

    /**
     * Test mode shows the button and the pure version hides it. A kids category hides it when
     * config failed to load, and also when a pro kids build on the latest version has at most 2
     * puzzles plus speech clicks combined. Example: 1 puzzle and 1 click hides it, and a third use
     * shows it.
     */
    public boolean isShowMoreAppButton() {
        if (this.gv.objAppData.isTestMode())//test only
            return true;

        if (isPureVer())
            return false;

        if (gv.mConfigManager.isConfigLoadSuccess() == false && isKidsCate())
            return false;

        if (MyTools.isProVersion(ctx) && isKidsCate() && gv.mConfigManager.isLatestVer() && (gv.PuzzleFinishCount + gv.ClickSpeechCount <= 2))
            return false;
        else
            return true;
    }


    //usage counters of the current session
    public static int puzzleFinishTempCount = 0;
    /**
     * Static, so every instance shares them; they change only through ResetTempCount,
     * InAppReview_Show and callers outside this file.
     */
    public static int SpeechTempCount = 0;
    public static int QuizCorrectTempCount = 0;


    /**
     * Also clears the per-source shown flags, which lets each in-app review trigger fire again.
     */
    public void ResetTempCount() {
        puzzleFinishTempCount = 0;
        SpeechTempCount = 0;
        QuizCorrectTempCount = 0;


        HasShowInAppReviewAtCardChange = false;
        HasShowInAppReviewAtPuzzleFinish = false;
        HasShowInAppReviewAtQuizSuccess = false;
    }

    /**
     * Returns false only when the matching check fails. Other sources skip the checks, and true
     * means a request was started, not that a review appeared.
     */
    public boolean ProcInAppReview(Context ctx, Activity act, AppData.MyActivitys actFrom, boolean ReiewImmediately) {
        switch (actFrom) {
            case Card:
                if (isShowInAppReviewAtCardChange() == false)
                    return false;
                break;
            case Puzzle:
                if (isShowInAppReviewAtPuzzleSuccess() == false)
                    return false;
                break;
            case Quiz:
                if (isShowInAppReviewAtQuizSuccess() == false)
                    return false;
                break;
            default:
                break;
        }

        InAppReview_Request(ctx, act, actFrom, ReiewImmediately);


        return true;
    }

    /**
     * Session flag set when a card-triggered review flow completes; it blocks further card
     * triggers until ResetTempCount.
     */
    static boolean HasShowInAppReviewAtCardChange = false;

    /**
     * Uses rate_card_flag, whose default starts with "N", so it is disabled unless config enables
     * it. Index 2 is the minimum install days and index 1 is a speech limit that must be exceeded.
     * A list with fewer than two items returns false.
     */
    public boolean isShowInAppReviewAtCardChange() {
        if (isPureVer())
            return false;

        if (getHasRateUs())
            return false;

        if (HasShowInAppReviewAtCardChange)//temp
            return false;


        //default pos
        ArrayList<String> aList = gv.mConfigManager.getList(ConfigManager.ConfigKey.rate_card_flag, "N;60;0");
        if (aList != null && aList.size() > 0)
            if (aList.get(0).equals("Y") == false)
                return false;

        //minimum days since install
        if (aList != null && aList.size() > 2) {
            int parmInstallDaysLimit = MyTools.TryParseInt(aList.get(2), 0);
            if (MyTools.GetAppInstallDays(ctx) < parmInstallDaysLimit)
                return false;
        }


        if (aList != null && aList.size() > 1) {
            int parmSpeechLimit = MyTools.TryParseInt(aList.get(1), 60);
            Log.d("InAppReview", "isShowInAppReviewAtCardChange:" + SpeechTempCount + "/" + parmSpeechLimit);
            if (SpeechTempCount > parmSpeechLimit)
                return true;
        }

        return false;
    }

    static boolean HasShowInAppReviewAtPuzzleFinish = false;

    /**
     * Uses rate_puzzle_flag, which is also disabled by default. Either the puzzle count over index
     * 2 or the speech count over index 1 triggers it. Example with the defaults: 11 puzzles
     * trigger, while exactly 10 puzzles and 50 clicks do not.
     */
    public boolean isShowInAppReviewAtPuzzleSuccess() {
        if (isPureVer())
            return false;

        if (getHasRateUs())
            return false;


        if (HasShowInAppReviewAtPuzzleFinish)//temp
            return false;


        //default pos
        ArrayList<String> aList = gv.mConfigManager.getList(ConfigManager.ConfigKey.rate_puzzle_flag, "N;50;10;0");
        if (aList != null && aList.size() > 0)
            if (aList.get(0).equals("Y") == false)
                return false;

        //minimum days since install
        if (aList != null && aList.size() > 3) {
            int parmInstallDaysLimit = MyTools.TryParseInt(aList.get(3), 0);
            if (MyTools.GetAppInstallDays(ctx) < parmInstallDaysLimit)
                return false;
        }


        int parmSpeechLimit = 50;
        if (aList != null && aList.size() > 1)
            parmSpeechLimit = MyTools.TryParseInt(aList.get(1), 50);
        int parmPuzzleFinishLimit = 10;
        if (aList != null && aList.size() > 2)
            parmPuzzleFinishLimit = MyTools.TryParseInt(aList.get(2), 10);

        Log.d("InAppReview", "isShowInAppReviewAtPuzzleSuccess:" + puzzleFinishTempCount + "/" + parmPuzzleFinishLimit + "," + SpeechTempCount + "/" + parmSpeechLimit);
        if (puzzleFinishTempCount > parmPuzzleFinishLimit || SpeechTempCount > parmSpeechLimit)//2个标准任意满足
            return true;

        return false;
    }

    static boolean HasShowInAppReviewAtQuizSuccess = false;

    /**
     * Uses rate_quiz_flag: index 2 is the minimum install days and index 1 is the correct-answer
     * limit, which must be exceeded. A non-numeric second item falls back to 25, although the list
     * default holds 30.
     */
    public boolean isShowInAppReviewAtQuizSuccess() {
        if (isPureVer())
            return false;

        if (getHasRateUs())
            return false;


        if (HasShowInAppReviewAtQuizSuccess)//temp
            return false;


        //default pos
        ArrayList<String> aList = gv.mConfigManager.getList(ConfigManager.ConfigKey.rate_quiz_flag, "N;30;0");
        if (aList != null && aList.size() > 0)
            if (aList.get(0).equals("Y") == false)
                return false;

        //minimum days since install
        if (aList != null && aList.size() > 2) {
            int parmInstallDaysLimit = MyTools.TryParseInt(aList.get(2), 0);
            if (MyTools.GetAppInstallDays(ctx) < parmInstallDaysLimit)
                return false;
        }


        if (aList != null && aList.size() > 1) {
            int parmQuizCorrectLimit = MyTools.TryParseInt(aList.get(1), 25);
            Log.d("InAppReview", "isShowInAppReviewAtQuizSuccess:" + QuizCorrectTempCount + "/" + parmQuizCorrectLimit);
            if (QuizCorrectTempCount > parmQuizCorrectLimit)
                return true;
        }

        return false;

    }




    /**
     * Assigned only in InAppReview_Request, so InAppReview_Show relies on a request having run
     * first; a non-null mReviewInfo implies it is set.
     */
    ReviewManager ReviewMgr;
    /**
     * Cached after the first successful request and reused afterward, so later requests skip the
     * Play call and show directly.
     */
    ReviewInfo mReviewInfo = null;
    void  InAppReview_Request(Context ctx, Activity act, AppData.MyActivitys actFrom, boolean ReiewImmediately)
    {
        if (ctx == null)
            return;

        if (this.mReviewInfo != null)
        {
            this.InAppReview_Show(act, actFrom);
            return;
        }

        // Test mode uses FakeReviewManager, which runs the flow without contacting Google Play.
        if (this.gv.objAppData.isTestMode())
        {
            ReviewMgr = new FakeReviewManager(ctx);
        }
        else
            ReviewMgr = ReviewManagerFactory.create(ctx);

        if (ReviewMgr != null)
        {
            Task<ReviewInfo> request = ReviewMgr.requestReviewFlow();
            if (request!=null)
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        mReviewInfo = task.getResult();

                        // When ReiewImmediately is false, the fetched info is only cached, and a
                        // later request or InAppReview_Show displays it.
                        if (ReiewImmediately)
                            InAppReview_Show(act, actFrom);

                    } else {
                        Log.e("ReviewManager Fail:", task.getException().getMessage());
                    }
                }
            });
        }
    }
    public void InAppReview_Show(Activity act, AppData.MyActivitys actFrom)
    {
        if (act == null)
            return;

        if (mReviewInfo != null)
        {
            // Needs an Activity to host the review flow; a null act or missing ReviewInfo does
            // nothing.
            Task<Void> flow = ReviewMgr.launchReviewFlow(act, mReviewInfo);
            if (flow != null)
            flow.addOnCompleteListener(new OnCompleteListener<Void>()
            {
                // Runs when the launch task finishes; its result is not checked, so counters are
                // reset and the count rises either way.
                @Override
                public void onComplete(Task<Void> task)
                {
                    switch (actFrom)
                    {
                        case Card:
                            HasShowInAppReviewAtCardChange = true;
                            // Card completion clears both speech and puzzle counts, puzzle
                            // completion clears speech, and quiz completion clears neither.
                            puzzleFinishTempCount = 0;
                            SpeechTempCount = 0;
                            break;
                        case Puzzle:
                            HasShowInAppReviewAtPuzzleFinish = true;
                            SpeechTempCount = 0;
                            break;
                        case Quiz:
                            HasShowInAppReviewAtQuizSuccess = true;
                            break;
                    }

                    // Обрабатываем завершение процесса показа окна оценки
                    Promo_Manager.this.addInAppReviewCount();
                    Log.d("InAppReview", "Completed:" + actFrom.name()  + ":" + Promo_Manager.this.getInAppReviewCount());
                }
            });
        }

    }
    /**
     * Read-then-write on gv.myDB, so the stored total goes from 0 to 1 on the first completed
     * flow.
     */
    void addInAppReviewCount()
    {
        int cur = this.getInAppReviewCount();
        gv.myDB.putInt("InAppReviewCount", cur+1);

    }

    public int getInAppReviewCount()
    {
        // Returns 0 until a review flow has completed.
        return gv.myDB.getInt("InAppReviewCount", 0);
    }
}

/*
 * Shows one card's picture as a puzzle game in a full-window activity: either a flip game or a
 * jigsaw cut into a grid chosen by the puzzle mode. onCreate reads the card number, card type and
 * mode from the intent extras, with the mode stored in gv.myDB as the default. Init then finds the
 * views and card data, ProcEvent wires the listeners and ProcPuzzle starts one game. Finishing a
 * game runs ProcSuccess, which records the result and plays the card's speech. The speech
 * completion and error listeners chain the first and second speech and, once gv.PuzzleFinish is
 * set, close the activity after a delay; the media players exist only between onResume and
 * onPause.
 */
package my.card.lib.activity;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Arrays;

import my.card.lib.R;
import my.card.lib.common.MyAppCompatActivity;
import my.card.lib.common.MyTools;
import my.card.lib.common.Promo_Manager;
import my.card.lib.common.SoundManager;
import my.card.lib.common.VM_Card2;
import my.card.lib.puzzle.Puzzle_Flip;
import my.card.lib.puzzle.Puzzle_Jigsaw;
import my.card.lib.puzzle.Puzzle_Mode_v2_2;

public class Puzzle extends MyAppCompatActivity {

    /**
     * Delay in milliseconds between a DelayClose call and CloseActivity running; with 800 the
     * window closes 0.8 s after the final speech ends or fails.
     */
    public static int Time_DelayClose = 800;

    /**
     * When false, ProcPuzzle builds the jigsaw even in mode 0.
     */
    public boolean isFlipModeEnabled = true;

    /**
     * Card data rows; Init loads them from gv.objAppData only while this is still null, so a value
     * assigned before Init is kept.
     */
    public String[] aryCardsData;
    public Puzzle_Flip objPuzzleFlip = null;
    public Puzzle_Jigsaw objPuzzleJigsaw = null;

    /**
     * Current mode, handled as 0 to 4 by getPuzzlePara; starts at 2, then is replaced by the
     * stored value in RestoreData and by a positive "PuzzleMode" extra.
     */
    public int Puzzle_Mode = 2;

    ImageButton ibtnClose = null;

    /**
     * The players exist only between onResume (InitMediaPlayer) and onPause (ReleaseMediaPlayer);
     * the error listeners also rebuild them.
     */
    public MediaPlayer mpSpeech1;
    public MediaPlayer mpSpeech2;

    /**
     * ProcEvent sets these in onCreate, before onResume attaches them to new players; if onCreate
     * returned early, they stay null.
     */
    public MediaPlayer.OnCompletionListener Speech1_CompletionListener = null;
    public MediaPlayer.OnCompletionListener Speech2_CompletionListener = null;

    public MediaPlayer.OnErrorListener Speech1_OnErrorListener = null;
    public MediaPlayer.OnErrorListener Speech2_OnErrorListener = null;

    public String PlaySoundFile_1 = "";                             //直接指定指定播放某個聲音
    public String PlaySoundFile_2 = "";                             //直接指定指定播放某個聲音

    public String FirstSpeechFilePath = "";                                    //第一語言路徑
    public String SecSpeechFilePath = "";                                      //第二語言路徑

    /**
     * Asset descriptor of the last speech opened by Speech or Speech2; each call replaces it.
     */
    AssetFileDescriptor afd;

    /**
     * True when a second language path is set; this lets the first speech's completion chain into
     * Speech2.
     */
    public boolean isPlaySound2 = false;
    /**
     * When true, both readiness and success play only the second speech.
     */
    public boolean isPlaySound2Only = false;
    public int TargetNo = 0;
    public String CardType = "a";
    public String CardName = "";

    float puzzle_scale_ratio = 1.0f;
    float puzzle_width_scale_ratio = 1.0f;

    /**
     * One flag per mode, where 1 enables it; InitPuzzleModes rewrites the flags from the supported
     * mode count.
     */
    public int[] aryPuzzleModesEnabled = new int[]{1, 1, 1, 1, 1};
    public Puzzle_Mode_v2_2 ctlPuzzleMode;

    /**
     * Set by PrepareCloseActivity so that the onPause after finish does not save the already
     * disposed jigsaw again.
     */
    boolean CloseActivityFlag = false;

    /**
     * Tells the completion and error listeners whether the current Speech call should continue
     * with Speech2.
     */
    boolean mIsSpeech2 = false;

    ImageView imgDiectionHint = null;
    /**
     * True until the first SwitchPuzzleMode; it gates the direction hint and the jigsaw's
     * start-animation delay.
     */
    boolean isFirstMode = true;


    /******************* 圖片相關資訊 *******************/
    public String TargetFileName = "";

    /**
     * Card picture after the mirroring, rotation and blackening steps; it is kept so a mode switch
     * can rebuild the jigsaw through JigsawPuzzleSetup2 without reloading it.
     */
    Bitmap bmpTargetSrc = null;

    /**
     * Set when a short picture was rotated; getPuzzlePara then picks the landscape background
     * variant.
     */
    boolean isRotateImg = false;

    /**
     * Suffix added to the jigsaw SaveKey, which keeps separate saved progress for the same card
     * and grid.
     */
    public String ExtraSaveKey = "";


    /******************* Initialize *******************/
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before the extras are read, so the stored mode acts as a default that a positive
        // PuzzleMode extra overrides.
        RestoreData();                                      //讀取暫存數據


        //取得傳值
        Bundle bdl = getIntent().getExtras();
        // Without extras there is no card number to show, so the activity ends before building its
        // layout.
        if (null == bdl) {                                  //檢查是否有傳進參數
            finish();
            return;
        }

        this.TargetNo = bdl.getInt("CardNo");
        this.CardType = bdl.getString("CardType", this.CardType);

        //第一次進入讀取資料
        int mode = bdl.getInt("PuzzleMode");
        // getInt returns 0 for a missing key, and 0 or a negative value keeps the stored mode, so
        // mode 0 can come only from the stored value.
        this.Puzzle_Mode = mode > 0 ? mode : this.Puzzle_Mode;

        //判斷程式是否已經執行強制關閉
        if (isFroceFinishCardActivty) {
            // Returns before setContentView, so the views and listeners stay unset; onResume and
            // onPause check the same flag.
            return;
        }

        // 設定樣式
        setContentView(R.layout.act_puzzle);
        // 把窗口背景層拿掉。避免出現重疊效果。
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The order matters: Init finds the views that ProcEvent attaches listeners to, and
        // ProcPuzzle starts a game whose ready and success callbacks need those listeners already
        // in place.
        Init();
        ProcEvent();
        ProcPuzzle();

        // Stores the mode as InitPuzzleModes may have adjusted it, so the next launch starts from
        // it.
        SaveData();
    }

    public void Init() {

        this.FirstSpeechFilePath = gv.objAppData.getFirstLangPath();
        this.SecSpeechFilePath = gv.objAppData.getSecLangPath();

        this.showBackAnimationFlag = false;

        this.ctlPuzzleMode = findViewById(R.id.cPuzzleMode);
        this.objPuzzleFlip = findViewById(R.id.PuzzleFlip);
        this.objPuzzleJigsaw = findViewById(R.id.PuzzleJigsaw);
        this.ibtnClose = findViewById(R.id.ibPuzzleClose);

        this.imgDiectionHint = findViewById(R.id.imgDiectionHint);
        this.imgDiectionHint.setVisibility(View.GONE);

        MyTools.addClickEffectToImageView(this.ibtnClose);

        //設定是否播放第二發音
        this.isPlaySound2 = gv.objAppData.getSecLangPath().equals("") ? false : true;

        //取得資料陣列
        if (this.aryCardsData == null) {
            this.aryCardsData = gv.objAppData.GetDataArray();
        }

        // The name is derived only when empty, so a name set beforehand is kept; it feeds the mode
        // lookup, the picture path and the save key.
        if (this.CardName.isEmpty()) {
            this.CardName = gv.objAppData.getCardName(this.aryCardsData, this.TargetNo, false);
        }

        InitPuzzleModes();

    }

    /**
     * Enables the first modeCount modes on the mode control; for example, a count of 3 gives flags
     * 1,1,1 and 0 for the rest. The control is then given the current mode, and its PuzzleMode is
     * read back so this field matches whatever mode the control settled on.
     */
    void InitPuzzleModes() {
        int modeCount = gv.objAppData.GetSupportPuzzleModes(null, this.CardName, this.CardType);

        for (int i = 0; i < Puzzle_Mode_v2_2.aryModeValue.length; i++) {
            this.aryPuzzleModesEnabled[i] = (i < modeCount) ? 1 : 0;
        }

        this.ctlPuzzleMode.SetPuzzleModesEnabled(this.aryPuzzleModesEnabled);
        this.ctlPuzzleMode.SetPuzzleMode(Puzzle_Mode);

        Puzzle_Mode = this.ctlPuzzleMode.PuzzleMode;
    }

    /**
     * The flip game runs only for mode 0 when isFlipModeEnabled is set; every other case hides the
     * flip view, builds the jigsaw and starts it. The flip view is given mode 4, the speech paths
     * and isPlaySound2Only before it starts.
     */
    public void ProcPuzzle() {

        if (this.isFlipModeEnabled && Puzzle_Mode == 0) {
            this.objPuzzleJigsaw.setVisibility(View.GONE);
            this.objPuzzleFlip.setVisibility(View.VISIBLE);
            this.objPuzzleFlip.PuzzleMode = 4;
            this.objPuzzleFlip.isPlaySound2Only = this.isPlaySound2Only;
            this.objPuzzleFlip.FirstSpeechFilePath = this.FirstSpeechFilePath;
            this.objPuzzleFlip.SecSpeechFilePath = this.SecSpeechFilePath;
            StartFlipPuzzle();
        } else {
            this.objPuzzleFlip.setVisibility(View.GONE);
            this.objPuzzleJigsaw.setVisibility(View.VISIBLE);
            JigsawPuzzleSetup();
            StartJigsawPuzzle();
        }

    }

    public void StartFlipPuzzle() {
        objPuzzleFlip.Start(aryCardsData, TargetNo, CardType);
    }

    /**
     * Loads the card picture, reads the scale ratios, orients the picture and applies the
     * visual-memory state, then hands off to JigsawPuzzleSetup2 for the grid, backgrounds and save
     * key. Any exception during these steps ends the activity through the catch.
     */
    public void JigsawPuzzleSetup() {
        try {

            puzzle_scale_ratio = gv.objAppData.GetPuzzleScaleRatio(null, this.CardName, this.CardType);
            puzzle_width_scale_ratio = gv.objAppData.GetPuzzleShrinkRatio(null, this.CardName, this.CardType);

            objPuzzleJigsaw.RoundCorner = 0;

            // The default path is gv.CateID followed by "/images/cards_", the type, "/", the name
            // and ".png"; for example, type "a" and name "Apple" end in
            // "/images/cards_a/Apple.png".
            if (this.TargetFileName.isEmpty()) {
                this.TargetFileName = gv.CateID + "/images/cards_" + this.CardType + "/" + this.CardName + ".png";
            }

            this.bmpTargetSrc = MyTools.getBitmapFromAsset(this, this.TargetFileName);
            // A flip code equal to "y", ignoring case, mirrors the picture before the height test
            // below.
            boolean isFilp = gv.objAppData.getCardFlipCode(null, this.TargetNo).equalsIgnoreCase("Y");

            if (isFilp == true) {
                this.bmpTargetSrc = MyTools.FlipBitmap(this.bmpTargetSrc, true, false);
            }

            //判斷是否需要轉向
            if (this.bmpTargetSrc.getHeight() < 310) {
                this.isRotateImg = true;

                this.bmpTargetSrc = MyTools.RotateBitmap(this.bmpTargetSrc, 90);

                this.ctlPuzzleMode.isLandscape = true;
                this.ctlPuzzleMode.RefreshUI();

                objPuzzleJigsaw.isLandscape = true;
            } else {
                objPuzzleJigsaw.isLandscape = false;
            }

            //視覺記憶模式下卡片狀態為黑色時轉為黑色
            if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory && gv.vm_card.GetCardState(this.CardName.toLowerCase()) == VM_Card2.CardImageStates.Black) {
                this.bmpTargetSrc = MyTools.setBitmapToBlack(this.bmpTargetSrc);
            }

            //是否為測試模式
            objPuzzleJigsaw.isTestMode = gv.objAppData.isTestMode();

            objPuzzleJigsaw.isHintEnabled = true;              //顯示提示
            objPuzzleJigsaw.scale_ratio = puzzle_scale_ratio;
            objPuzzleJigsaw.shrink_ratio = puzzle_width_scale_ratio;
            objPuzzleJigsaw.isAutoSize = true;
            objPuzzleJigsaw.isPlayStartAnim = true;
            // Only the first game built in this activity delays its start animation; after a mode
            // switch, isFirstMode is false.
            objPuzzleJigsaw.StartAnimDelay = this.isFirstMode;
            JigsawPuzzleSetup2();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Needs bmpTargetSrc already prepared by JigsawPuzzleSetup, and reads the grid, corner and
     * resource ids from getPuzzlePara. It ends with SetupPuzzle, so the background, foreground,
     * save key and corner must be set on the jigsaw before that call.
     */
    public void JigsawPuzzleSetup2() {
        PuzzleParameter para = getPuzzlePara(this.isRotateImg);

        //背景圖檔設置
        if (para.bm_bg_resid > 0) {
            Bitmap bg = BitmapFactory.decodeResource(getResources(), para.bm_bg_resid);
            if (para.flip_bg) {
                bg = MyTools.FlipBitmap(bg, true, false);
            }

            //視覺記憶模式下卡片狀態為黑色時改用灰階背景
            if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory && gv.vm_card.GetCardState(this.CardName.toLowerCase()) == VM_Card2.CardImageStates.Black) {
                bg = MyTools.setBitmapToGrayscale(bg);
            }

            objPuzzleJigsaw.BackgroundBitmap = bg;
        } else {
            objPuzzleJigsaw.BackgroundResId = R.drawable.jigsaw_puzzle_bg_12;
        }

        //前景圖檔設置
        if (para.bm_fg_resid > 0) {
            objPuzzleJigsaw.ForegroundBitmap = BitmapFactory.decodeResource(getResources(), para.bm_fg_resid);
        }

        // Saved progress is keyed by the lower-cased card name and the grid size, so each mode
        // keeps its own state; for example, "Apple" in mode 2 gives "PJ:apple:4x3", and with
        // ExtraSaveKey "k" it gives "PJ:apple:4x3:k".
        objPuzzleJigsaw.SaveKey = "PJ:" + this.CardName.toLowerCase() + ":" + para.Rows + "x" + para.Cols + (this.ExtraSaveKey.isEmpty() ? "" : (":" + this.ExtraSaveKey));
        objPuzzleJigsaw.RoundCorner = para.Puzzle_Item_RoundCorner;

        //設定拼圖的 列 與 行 以及 要拼的圖片
        objPuzzleJigsaw.SetupPuzzle(para.Rows, para.Cols, this.bmpTargetSrc);
    }

    /**
     * Maps Puzzle_Mode to a grid and a corner radius, then resolves the background and foreground
     * drawables from comma-separated per-mode type lists. A mode outside 0 to 4 keeps the
     * PuzzleParameter defaults of 3x3, index 0 and corner 5; isLandscape only changes the
     * background name.
     */
    public PuzzleParameter getPuzzlePara(boolean isLandscape) {
        PuzzleParameter para = new PuzzleParameter();
        // Higher modes give more pieces with smaller corners: mode 0 is 3 rows x 2 columns = 6
        // pieces with corner 30, and mode 4 is 5x4 = 20 pieces with corner 15.
        switch (Puzzle_Mode) {
            case 0:
                para.mode_idx = 0;
                para.Cols = 2;
                para.Rows = 3;
                para.Puzzle_Item_RoundCorner = 30;
                break;
            case 1:
                para.mode_idx = 1;
                para.Cols = 3;
                para.Rows = 3;
                para.Puzzle_Item_RoundCorner = 25;
                break;
            case 2:
                para.mode_idx = 2;
                para.Cols = 3;
                para.Rows = 4;
                para.Puzzle_Item_RoundCorner = 20;
                break;
            case 3:
                para.mode_idx = 3;
                para.Cols = 4;
                para.Rows = 4;
                para.Puzzle_Item_RoundCorner = 20;
                break;
            case 4:
                para.mode_idx = 4;
                para.Cols = 4;
                para.Rows = 5;
                para.Puzzle_Item_RoundCorner = 15;
                break;
        }

        //取得背景設定
        String bktype_allstr = gv.objAppData.GetPuzzleBgType(null, this.CardName, this.CardType);
        String fgtype_allstr = gv.objAppData.GetPuzzleFgType(null, this.CardName, this.CardType);

        String[] bkTypeAry = bktype_allstr.split("\\,");

        // A list with no entry for this mode index falls back to its first entry; for example,
        // "w,-r" in mode 3 uses "w".
        String bktype = (bkTypeAry.length > para.mode_idx) ? bkTypeAry[para.mode_idx] : bkTypeAry[0];
        bktype = bktype.toLowerCase();

        // A leading "-" requests a mirrored background, and replace removes every "-" from the
        // name; for example, "-r" becomes "r" with flip_bg set.
        if (bktype.startsWith("-")) {
            para.flip_bg = true;
            bktype = bktype.replace("-", "");
        }

        // Landscape variants add a "2" suffix except for b, g, w and y; for example, "r" becomes
        // jigsaw_puzzle_bg_r2, while "w" stays jigsaw_puzzle_bg_w.
        if (isLandscape && !Arrays.asList("b", "g", "w", "y").contains(bktype)) {
            bktype += "2";
        }
        int id = MyTools.getResourceIdByName(this, "drawable", "jigsaw_puzzle_bg_" + bktype);
        // A negative lookup result falls back to jigsaw_puzzle_bg_w.
        para.bm_bg_resid = (id < 0) ? R.drawable.jigsaw_puzzle_bg_w : id;

        // An empty list, or the single value "x", means no foreground, returned as id 0.
        if (fgtype_allstr.isEmpty() || fgtype_allstr.equals("x")) {
            para.bm_fg_resid = 0;
            return para;
        } else {
            String[] fgTypeAry = fgtype_allstr.split("\\,");
            String fgtype = "";
            // An "x" entry for this mode turns the foreground off for that mode only; a list with
            // no entry for this mode uses its first entry, and a name that is not found yields 0.
            if (fgTypeAry.length > para.mode_idx) {
                if (fgTypeAry[para.mode_idx].equals("x")) {
                    para.bm_fg_resid = 0;
                } else {
                    fgtype = fgTypeAry[para.mode_idx].toLowerCase();
                }
            } else {
                fgtype = fgTypeAry[0].toLowerCase();
            }

            if (!fgtype.isEmpty()) {
                id = MyTools.getResourceIdByName(this, "drawable", "jigsaw_puzzle_fg_" + fgtype);
                para.bm_fg_resid = (id < 0) ? 0 : id;
            }
        }

        return para;
    }

    public void StartJigsawPuzzle() {
        objPuzzleJigsaw.StartPuzzle();
    }

    /**
     * Shown only for a landscape jigsaw in this activity's first mode. The hint rocks around its
     * centre from 15 degrees to -30 degrees in 500 ms passes; REVERSE with a repeat count of 6
     * gives seven passes, about 3.5 seconds.
     */
    void ShowDirectionHint() {

        if (objPuzzleJigsaw == null) return;

        if (!objPuzzleJigsaw.isLandscape) return;

        if (!this.isFirstMode) return;


        this.imgDiectionHint.setVisibility(View.VISIBLE);

        int degress = 30;
        int times = 3;

        RotateAnimation rotateAnim1 = new RotateAnimation(0 + (degress / 2), 0 - degress, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim1.setDuration(500);
        rotateAnim1.setInterpolator(new LinearInterpolator());

        rotateAnim1.setRepeatMode(Animation.REVERSE);
        rotateAnim1.setRepeatCount(times * 2);
        rotateAnim1.setFillBefore(true);
        rotateAnim1.setFillAfter(false);

        imgDiectionHint.startAnimation(rotateAnim1);

        imgDiectionHint.setVisibility(View.INVISIBLE);
    }


    /******************* Event *******************/
    public void ProcEvent() {
        // Close plays the button sound and closes at once; since back is ignored, this button and
        // DelayClose are how the activity closes here.
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                CloseActivity();
            }
        });

        ctlPuzzleMode.setOnModeChangeListener(new Puzzle_Mode_v2_2.OnModeChangeListener() {
            @Override
            public void onModeChange(int mode) {
                SwitchPuzzleMode(mode);
            }
        });

        objPuzzleFlip.setOnPuzzleListener(new Puzzle_Flip.OnPuzzleListener() {
            @Override
            public void onReady() {
                // Flip-game readiness plays the first speech without chaining to the second,
                // because Speech(false) clears mIsSpeech2.
                if (isPlaySound2Only) {
                    Speech2();
                } else {
                    Speech(false);
                }
            }

            @Override
            public void onSuccess(int cardno) {
                ProcSuccess(cardno);
            }
        });


        objPuzzleJigsaw.setOnPuzzleListener(new Puzzle_Jigsaw.OnPuzzleListener() {
            @Override
            public void onReady() {
                ShowDirectionHint();

                // 稍微延遲後再播放發音
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlaySound2Only) {
                            Speech2();
                        } else {
                            Speech(false);
                        }
                    }
                }, 100);
            }

            @Override
            public void onSuccess() {
                ProcSuccess(TargetNo);
            }

            // Each piece move plays the page-turn sound; the x argument is not used.
            @Override
            public void onMove(int x) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_TURN_PAGE);
            }
        });

        // reset returns the player to idle so the next Speech can set a new data source on it; the
        // chain then goes to the second speech when requested and available, or otherwise closes
        // if the puzzle is finished.
        Speech1_CompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();

                if (mIsSpeech2 && isPlaySound2) {
                    Speech2();
                } else {
                    if (gv.PuzzleFinish) {
                        DelayClose();
                    }
                }
            }
        };

        Speech2_CompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();

                if (gv.PuzzleFinish) {
                    DelayClose();
                }
            }
        };

        // An error rebuilds both players so the next Speech gets fresh ones, then continues the
        // chain as a completion would. Returning true marks the error as handled, so MediaPlayer
        // does not also call the completion listener.
        Speech1_OnErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("Speech1_OnErrorListener", "(" + what + "," + extra + ")");

                ReleaseMediaPlayer();
                InitMediaPlayer();

                if (mIsSpeech2 && isPlaySound2) {
                    Speech2();
                } else {
                    if (gv.PuzzleFinish) {
                        DelayClose();
                    }
                }

                return true;
            }
        };

        Speech2_OnErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("Speech2_OnErrorListener", "(" + what + "," + extra + ")");

                ReleaseMediaPlayer();
                InitMediaPlayer();

                if (gv.PuzzleFinish) {
                    DelayClose();
                }

                return true;
            }
        };
    }

    /**
     * Choosing the current mode again clears its saved progress for a fresh start, while choosing
     * another mode saves the old layout first. The new mode is then stored, the jigsaw is rebuilt
     * and shown again, and StartPuzzle2 runs after StartJigsawPuzzle.
     */
    void SwitchPuzzleMode(int mode) {

        this.isFirstMode = false;

        if (objPuzzleJigsaw != null) {
            objPuzzleJigsaw.setVisibility(View.INVISIBLE);

            if (Puzzle_Mode == mode) {
                objPuzzleJigsaw.RemoveData();
            } else {
                objPuzzleJigsaw.SaveData();
            }

            objPuzzleJigsaw.Reset();
        }

        Puzzle_Mode = mode;
        SaveData();

        ctlPuzzleMode.SetPuzzleMode(Puzzle_Mode);

        // Only the jigsaw is rebuilt here; the flip game is not restarted when the mode changes.
        // Coming from the flip game, the flip is hidden and the picture is loaded first.
        this.objPuzzleFlip.setVisibility(View.GONE);
        // bmpTargetSrc is null when the activity started in flip mode, so the full setup loads the
        // picture; otherwise only the grid, backgrounds and save key are rebuilt from the kept
        // picture.
        if (this.bmpTargetSrc == null) JigsawPuzzleSetup(); else JigsawPuzzleSetup2();
        StartJigsawPuzzle();

        this.objPuzzleJigsaw.setVisibility(View.VISIBLE);
        objPuzzleJigsaw.StartPuzzle2();

    }


    /******************* Success *******************/
    public void ProcSuccess(int cardno) {
        // Hiding close and disabling the mode control keep the user from leaving or switching
        // during the success speech. gv.PuzzleFinish is set before the speech starts, so the end
        // or failure of the last speech triggers DelayClose, and Speech(true) plays both languages
        // when a second one is set.
        ibtnClose.setVisibility(View.INVISIBLE);
        ctlPuzzleMode.setClickable(false);

        // 記錄完成次數
        gv.AddPuzzleFinishCount(1);

        // 記錄完成的卡片
        gv.PuzzleFinish_CardIDX = cardno;
        gv.PuzzleFinish = true;

        Promo_Manager.puzzleFinishTempCount++;

        if (gv.vm_card != null) {
            if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory) {
                gv.vm_card.SetCardKeyValue(this.CardName.toLowerCase(), VM_Card2.FinishPuzzle, true);
            }
        }

        //通知外部拼圖完成事件
        if (gv.onPuzzleFinishListener != null) {
            gv.onPuzzleFinishListener.onFinish(cardno);
        }

        //拼圖完成播放發音
        if (isPlaySound2Only) {
            Speech2();
        } else {
            Speech(true);
        }
    }


    /******************* 關閉 Activity *******************/
    void PrepareCloseActivity() {
        // Saves and disposes the jigsaw, and raises CloseActivityFlag so the onPause that follows
        // finish skips saving it again.
        this.CloseActivityFlag = true;

        if (objPuzzleJigsaw != null) {
            objPuzzleJigsaw.SaveData();
            objPuzzleJigsaw.Dispose();
        }
    }

    public void CloseActivity() {
        PrepareCloseActivity();
        finish();
    }

    /**
     * Posts CloseActivity to the calling thread's Looper after Time_DelayClose milliseconds.
     */
    void DelayClose() {
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        CloseActivity();
                    }
                }, Puzzle.Time_DelayClose);
    }

    /**
     * Back is swallowed without calling super, so the back key does not leave the activity.
     */
    @Override
    public void onBackPressed() {
        return;
    }


    /******************* Speech *******************/
    void Speech(boolean isSpeech2) {
        // Plays the first-language speech from assets, using PlaySoundFile_1 when set or else the
        // card's path from gv.objAppData. isSpeech2 is kept for the listeners, and any failure in
        // opening or preparing takes the same path a completion would: chaining to Speech2 or
        // closing a finished puzzle.
        this.mIsSpeech2 = isSpeech2;
        //是否有設置播放音效1
        try {
            String playsound = (this.PlaySoundFile_1.isEmpty()) ? gv.objAppData.getSpeech1FilePath(this.aryCardsData, this.TargetNo, FirstSpeechFilePath) : this.PlaySoundFile_1;

            this.afd = getAssets().openFd(playsound);
            mpSpeech1.setDataSource(this.afd.getFileDescriptor(), this.afd.getStartOffset(), this.afd.getLength());

            //播放第一發音
            mpSpeech1.prepare();
            mpSpeech1.start();
        } catch (Exception ex) {
            if (isSpeech2 && isPlaySound2) {
                Speech2();
            } else {
                if (gv.PuzzleFinish) {
                    DelayClose();
                }
            }
        }
    }

    /**
     * Second-language counterpart of Speech, using PlaySoundFile_2 or the card's second speech
     * path; on failure it closes a finished puzzle and otherwise does nothing.
     */
    void Speech2() {
        //是否有設置播放音效2
        try {
            String playsound = (this.PlaySoundFile_2.isEmpty()) ? gv.objAppData.getSpeech2FilePath(this.aryCardsData, this.TargetNo, this.SecSpeechFilePath) : this.PlaySoundFile_2;

            this.afd = getAssets().openFd(playsound);
            mpSpeech2.setDataSource(this.afd.getFileDescriptor(), this.afd.getStartOffset(), this.afd.getLength());

            //播放第二發音
            mpSpeech2.prepare();
            mpSpeech2.start();
        } catch (Exception ex) {
            if (gv.PuzzleFinish) {
                DelayClose();
            }
        }
    }

    /**
     * Creates fresh players and attaches the listeners built in ProcEvent; it is called from
     * onResume and from both error listeners.
     */
    public void InitMediaPlayer() {
        mpSpeech1 = new MediaPlayer();
        mpSpeech2 = new MediaPlayer();


        //註冊Listener
        mpSpeech1.setOnCompletionListener(this.Speech1_CompletionListener);
        mpSpeech2.setOnCompletionListener(this.Speech2_CompletionListener);

        mpSpeech1.setOnErrorListener(this.Speech1_OnErrorListener);
        mpSpeech2.setOnErrorListener(this.Speech2_OnErrorListener);
    }

    /**
     * Stops, frees and nulls both players; the null checks let it run twice, for example from an
     * error listener and then from onPause.
     */
    public void ReleaseMediaPlayer() {
        if (mpSpeech1 != null) {
            mpSpeech1.stop();
            mpSpeech1.release();
            mpSpeech1 = null;
        }
        if (mpSpeech2 != null) {
            mpSpeech2.stop();
            mpSpeech2.release();
            mpSpeech2 = null;
        }
    }


    @Override
    public void onResume() {

        super.onResume();

        //判斷程式是否已經執行強制關閉
        if (isFroceFinishCardActivty) {
            return;
        }

        // The players are recreated on each resume because onPause releases them.
        InitMediaPlayer();
    }

    @Override
    public void onStop() {
        Dispose();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Releasing here ends any speech in progress when the activity leaves the foreground.
        ReleaseMediaPlayer();

        if (!isFroceFinishCardActivty) {
            if (objPuzzleFlip != null) {
                objPuzzleFlip.onPause();
            }
        }

        // Saves jigsaw progress unless PrepareCloseActivity has already saved and disposed it.
        if (!CloseActivityFlag) {
            if (objPuzzleJigsaw != null) {
                objPuzzleJigsaw.SaveData();
            }
        }

        super.onPause();

        Log.d("Puzzle.java", "onPause");
    }

    void Dispose() {

    }

    public void RestoreData() {
        // The mode is stored under "PuzzleMode_v4"; the current field value is the default when
        // nothing is stored.
        Puzzle_Mode = gv.myDB.getInt("PuzzleMode_v4", Puzzle_Mode);
    }

    public void SaveData() {
        gv.myDB.putInt("PuzzleMode_v4", Puzzle_Mode);
    }

    /**
     * Settings returned by getPuzzlePara; the resource ids start at -1 and are set to a drawable
     * id, or to 0 for no foreground.
     */
    public class PuzzleParameter {
        public int mode_idx = 0;

        public int Cols = 3;                //拼圖列數
        public int Rows = 3;                //拼圖行數

        public int Puzzle_Item_RoundCorner = 5;

        public int bm_bg_resid = -1;
        public int bm_fg_resid = -1;

        public boolean flip_bg = false;
    }


}

package my.card.lib.activity_lite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

import my.card.lib.R;
import my.card.lib.common.MyAppCompatActivity;
import my.card.lib.common.SoundManager;
import my.card.lib.game.memory.LevelData;

/**
 * The memory game. The level (extras "PackIdx" and "LevelPos") deals LevelData.TotalCards cards
 * face down, in pairs of the category's pictures. Two turned cards stay open when they match and
 * turn back when they differ; when every pair is open the round ends (OnGameDispose). A level
 * without data closes the screen.
 */
public class Game_Memory_Main extends MyAppCompatActivity {
    static final int TurnBackDelay = 800; // ms that two different cards stay open

    public int curPackIdx = 0;
    int curLevelPos = 0;
    LevelData curLevelData;

    GridLayout glCards;
    View tvGameDone;
    ImageView[] ivCards;
    Bitmap[] bmpCards;      // pictures by card index, loaded once
    int[] aryCardNo;        // the card index dealt at each position
    boolean[] isOpen;       // face up at each position
    int firstPos = -1;      // the first card of a turned pair, -1 if none
    boolean isTurningBack = false; // two different cards are open until they turn back
    int openCount = 0;
    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A subclass may set its own layout before calling this.
        if (ContentLayoutId == 0) { ContentLayoutId = R.layout.act_game_memory; }

        super.onCreate(savedInstanceState);
        if (isFroceFinishCardActivty) return;

        Bundle bdl = getIntent().getExtras();
        if (bdl != null) {
            curPackIdx = bdl.getInt("PackIdx", 0);
            curLevelPos = bdl.getInt("LevelPos", 0);
        }

        curLevelData = gv.objAppData.getMyLevelData(curPackIdx, curLevelPos);
        // A LevelPos past R.array.MemoryLevels gives null.
        if (curLevelData == null) {
            isFroceFinishCardActivty = true;
            finish();
            return;
        }

        Init();
    }

    public int getCurLevelPos() {
        return curLevelPos;
    }

    public void Init() {
        glCards = findViewById(R.id.glCards);
        tvGameDone = findViewById(R.id.tvGameDone);
        // One slot per data card, filled on first show by ShowCard.
        bmpCards = new Bitmap[gv.objAppData.GetDataArray().length];

        findViewById(R.id.btnRestart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                OnGameRestart();
            }
        });

        StartGame();
    }

    // 發牌: 隨機取 TotalCards/2 張卡片, 每張兩份, 洗牌後蓋著排開
    void StartGame() {
        // A turn-back still pending from the last round is dropped so it cannot flip the new deal.
        mHandler.removeCallbacksAndMessages(null);
        firstPos = -1;
        isTurningBack = false;
        openCount = 0;
        tvGameDone.setVisibility(View.GONE);

        int total = curLevelData.TotalCards;
        ArrayList<Integer> pics = new ArrayList<Integer>();
        for (int i = 0; i < bmpCards.length; i++) pics.add(i);
        Collections.shuffle(pics);
        ArrayList<Integer> deck = new ArrayList<Integer>();
        // An odd total loses one card: 7 deals 3 pairs, which is 6 cards.
        for (int i = 0; i < total / 2; i++) {
            // More pairs than pictures wraps around: 10 pairs over 8 pictures repeat two pictures,
            // and any two cards of the same picture match.
            int no = pics.get(i % pics.size());
            deck.add(no);
            deck.add(no);
        }
        Collections.shuffle(deck);

        // 4 cards give 2×2, and 12 cards give 4 columns by 3 rows.
        int cols = (total <= 4) ? 2 : 4;
        int rows = (total + cols - 1) / cols;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int margin = (int) (4 * dm.density);
        // The cards share the width, and about two thirds of the height (bars and banner take the rest).
        int size = Math.min(dm.widthPixels / cols, dm.heightPixels * 2 / 3 / rows) - 2 * margin;

        glCards.removeAllViews();
        glCards.setColumnCount(cols);
        // Sized from the deck, since an odd total deals one card fewer.
        aryCardNo = new int[deck.size()];
        isOpen = new boolean[deck.size()];
        ivCards = new ImageView[deck.size()];
        for (int pos = 0; pos < deck.size(); pos++) {
            aryCardNo[pos] = deck.get(pos);
            ImageView iv = new ImageView(this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The tag holds the position that CardClick reads.
            iv.setTag(pos);
            iv.setOnClickListener(CardClick);
            glCards.addView(iv);
            ivCards[pos] = iv;
            ShowCard(pos);
        }
    }

    // 依狀態顯示正面或背面
    void ShowCard(int pos) {
        ImageView iv = ivCards[pos];
        if (isOpen[pos]) {
            int no = aryCardNo[pos];
            // Null means the category's own records; each picture is loaded only once.
            if (bmpCards[no] == null) bmpCards[no] = gv.objAppData.getCardBitmap(null, no);
            iv.setBackgroundColor(0xFFFFFFFF);
            iv.setImageBitmap(bmpCards[no]);
        } else {
            iv.setBackgroundColor(0);
            iv.setImageResource(R.drawable.memory_card_back);
        }
    }

    View.OnClickListener CardClick = new View.OnClickListener() {
        public void onClick(View v) {
            final int pos = (Integer) v.getTag();
            // An open card, or a third card while two different ones are still open, is not turned.
            if (isOpen[pos] || isTurningBack) return;

            gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_TURN_PAGE);
            isOpen[pos] = true;
            ShowCard(pos);
            // The first card of a pair stays open and waits for the second.
            if (firstPos < 0) {
                firstPos = pos;
                return;
            }

            final int pos1 = firstPos;
            firstPos = -1;
            if (aryCardNo[pos1] == aryCardNo[pos]) {
                openCount += 2;
                // The round ends when every dealt card is open.
                if (openCount == aryCardNo.length) {
                    gv.objAppData.AddMemoryCount();
                    OnGameDispose();
                }
            } else {
                isTurningBack = true;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        isOpen[pos1] = false;
                        isOpen[pos] = false;
                        ShowCard(pos1);
                        ShowCard(pos);
                        isTurningBack = false;
                    }
                }, TurnBackDelay);
            }
        }
    };

    /**
     * The round is over: every pair is open.
     */
    public void OnGameDispose() {
        tvGameDone.setVisibility(View.VISIBLE);
    }

    /**
     * Deals the level again.
     */
    public void OnGameRestart() {
        StartGame();
    }
}

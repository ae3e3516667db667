/*
 * Builds a grid of face-down cards from the target card plus up to PuzzleMode - 1 randomly chosen
 * other entries of the data array, shuffled together. Each card view stores its data index as its
 * tag. A tap shows that card's picture from assets. A non-target card plays its speech through a
 * single MediaPlayer, while the target sets isFinished and reports onSuccess. Start must run
 * before taps mean anything. onReady is posted, so it fires after Start returns, and onPause
 * releases the speech player.
 */
package my.card.lib.puzzle;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.MyTools;

/**
 * The flip puzzle: PuzzleMode cards lie face down, one of them the target card. A tapped card is
 * turned over; another card says its name, the target ends the puzzle (onSuccess).
 */
public class Puzzle_Flip extends LinearLayout {

    public interface OnPuzzleListener {
        void onReady();

        void onSuccess(int cardno);
    }

    /**
     * This count includes the target. Fewer cards are dealt when the data array holds fewer than
     * PuzzleMode entries.
     */
    public int PuzzleMode = 4;                          //牌數
    public boolean isPlaySound2Only = false;
    public String FirstSpeechFilePath = "";             //第一語言路徑
    public String SecSpeechFilePath = "";               //第二語言路徑

    OnPuzzleListener mListener = null;
    GlobalVariable gv;
    String[] aryCardsData;
    String CardType = "a";
    int TargetNo = 0;
    boolean isFinished = false;
    MediaPlayer mpSpeech = null;

    Runnable ReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) mListener.onReady();
        }
    };

    public Puzzle_Flip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        gv = (GlobalVariable) context.getApplicationContext();
    }

    public void setOnPuzzleListener(OnPuzzleListener listener) {
        mListener = listener;
    }

    /**
     * Deals the target card and PuzzleMode - 1 other cards of the data, shuffled and face down.
     */
    public void Start(String[] aryCardsData, int targetNo, String cardType) {
        this.aryCardsData = aryCardsData;
        this.TargetNo = targetNo;
        this.CardType = cardType;
        this.isFinished = false;
        removeAllViews();

        ArrayList<Integer> cards = new ArrayList<>();
        for (int i = 0; i < aryCardsData.length; i++)
            if (i != targetNo) cards.add(i);
        Collections.shuffle(cards);
        // Example: with 10 entries, target 3 and PuzzleMode 4, the other 9 indices are shuffled,
        // the first 3 are kept and the target is appended, giving 4 cards. With only 2 entries,
        // min caps the others at 1.
        cards = new ArrayList<>(cards.subList(0, Math.min(PuzzleMode - 1, cards.size())));
        cards.add(targetNo);
        Collections.shuffle(cards);

        // 4 cards give ceil(2) = 2 columns in 2 rows. 5 cards give ceil(2.24) = 3 columns, and the
        // second row holds 2 cards whose equal weights stretch them across the whole row.
        int cols = (int) Math.ceil(Math.sqrt(cards.size()));
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout row = null;
        for (int i = 0; i < cards.size(); i++) {
            // A row starts at each multiple of cols, and every row gets weight 1, so the rows
            // split the height equally.
            if (i % cols == 0) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            ImageView iv = new ImageView(getContext());
            // The tag is the index into aryCardsData that FlipCard reads back to find the name and
            // the speech.
            iv.setTag(cards.get(i));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageResource(R.drawable.puzzle_flip_back);
            int pad = (int) (6 * dp);
            iv.setPadding(pad, pad, pad, pad);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlipCard((ImageView) v);
                }
            });
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(pad, pad, pad, pad);
            row.addView(iv, lp);
        }

        // Removing any pending runnable first means several Start calls within one message produce
        // a single onReady.
        removeCallbacks(ReadyRunnable);
        post(ReadyRunnable);
    }

    void FlipCard(ImageView iv) {
        // Selection marks a card as already turned, so tapping it again does nothing. After the
        // target has been turned, isFinished blocks every card.
        if (isFinished || iv.isSelected()) return;
        iv.setSelected(true);                           //已翻開

        int cardno = (Integer) iv.getTag();
        String name = gv.objAppData.getCardName(aryCardsData, cardno, false);
        iv.setImageBitmap(MyTools.getBitmapFromAsset(getContext(), gv.CateID + "/images/cards_" + CardType + "/" + name + ".png"));
        iv.setBackgroundColor(Color.WHITE);

        // Only the target ends the puzzle. Other cards stay face up and just speak, so several can
        // be open at once.
        if (cardno == TargetNo) {
            // The screen says the target's name itself when the puzzle is finished.
            isFinished = true;
            if (mListener != null) mListener.onSuccess(cardno);
        } else {
            Speech(isPlaySound2Only
                    ? gv.objAppData.getSpeech2FilePath(aryCardsData, cardno, SecSpeechFilePath)
                    : gv.objAppData.getSpeech1FilePath(aryCardsData, cardno, FirstSpeechFilePath));
        }
    }

    void Speech(String path) {
        // Only one speech plays at a time: turning a new card cuts off the previous card's speech.
        ReleaseMediaPlayer();
        // try-with-resources closes the descriptor after start. A failure is only logged, and a
        // player already created stays in mpSpeech until the next release.
        try (AssetFileDescriptor afd = getContext().getAssets().openFd(path)) {
            mpSpeech = new MediaPlayer();
            mpSpeech.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mpSpeech.prepare();
            mpSpeech.start();
        } catch (Exception ex) {
            Log.e("Puzzle_Flip", "Speech " + path + ": " + ex);
        }
    }

    void ReleaseMediaPlayer() {
        if (mpSpeech == null) return;
        mpSpeech.release();
        mpSpeech = null;
    }

    /**
     * Stops the speech while the screen is paused.
     */
    public void onPause() {
        ReleaseMediaPlayer();
    }
}

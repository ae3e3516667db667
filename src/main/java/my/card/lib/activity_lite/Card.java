/*
 * Runs the card screen. onCreate calls Init, which finds the views and sets the adapter, then
 * ProcEvent, which sets the listeners; it then selects the starting card and fades the gallery in.
 * Each selection goes through GallerySelected, which resets the speech language, clears the
 * drawing and redraws the title bar, pen buttons and menu state. The puzzle and the collection are
 * started for a result: on return, onResume plays the finish animation when a puzzle index is
 * waiting, and onActivityResult jumps to the card picked in the collection. Subclasses can
 * override the check hooks, GetTotalCards and the animation hooks.
 */
package my.card.lib.activity_lite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import my.card.lib.EcoGallery.EcoGallery;
import my.card.lib.EcoGallery.EcoGalleryAdapterView;
import my.card.lib.R;
import my.card.lib.app.AppData;
import my.card.lib.common.MyAppCompatActivity;
import my.card.lib.common.MyLogManager;
import my.card.lib.common.MyTools;
import my.card.lib.common.Promo_Manager;
import my.card.lib.common.SoundManager;
import my.card.lib.common.VM_Card2;
import my.card.lib.dialog.MyAppsGridView;
import my.card.lib.dialog.PickSpeechLangDialog;
import my.card.lib.ui.CardMenu;
import my.card.lib.ui.DrawView;

/**
 * The card screen: a gallery of the category's cards (then the promo card, when a subclass
 * counts one), swiped left and right. A tap on a card says its name, the puzzle button opens the
 * card's puzzle, the pen draws on the card and the menu picks the speech languages, shows more
 * apps and opens the collection.
 */
public class Card extends MyAppCompatActivity {
    /**
     * onActivityResult tells these codes apart, and only RequestCode_Coll has its result handled
     * here.
     */
    static final int RequestCode_Puzzle = 1, RequestCode_Coll = 2;
    static final int FinishAnimDuration = 800;   // ms
    /**
     * Colours in the order the palette cycles through them; PenColorIdx indexes this array.
     */
    static final int[] PenColors = { Color.RED, Color.BLUE, 0xFF43A047, 0xFFFF9800, 0xFF8E24AA, Color.BLACK };

    /**
     * Read only when onCreate starts the fade, so a new value must be set before then.
     */
    public int StartAnimDuration = 1000;    // ms, the gallery fading in
    /**
     * Set in Init. Its length splits gallery positions into data cards (below it) and extra cards
     * counted by GetTotalCards (at or above it).
     */
    public String[] aryCardsData;

    public EcoGallery g;
    public CardMenu myCardMenu;
    public TextView tvTitle;
    public View ibtnPuzzle;
    public ImageView ibtnPen;
    public DrawView myDrawView;
    public ImageView ibtnPalette;
    public View ibtnInfo;

    // True while the screen is not in front: paused, or still playing its start animation (the
    // banner waits for it)
    public boolean isOnPause = true;
    /**
     * Set only by the end action of the start fade, which lets onResume keep isOnPause true until
     * the fade has finished.
     */
    boolean isStartAnimEnd = false;
    // Set while the screen is left for a puzzle
    public boolean isClickPuzzle = false;
    /**
     * Pen mode is kept across card changes; UpdateTitleBar reapplies it to the pen image, the draw
     * view and the palette on each selection.
     */
    boolean isDrawing = false;
    int PenColorIdx = 0;
    // Which speech language the next tap says (2 only when a second language is set)
    int SpeechNo = 1;

    /**
     * Public and assigned in ProcEvent; ViewAdapter.getView reads CardClick when it builds a card.
     */
    public EcoGalleryAdapterView.OnItemSelectedListener GallerySelected;
    public View.OnClickListener PuzzleBtnClick;
    public View.OnClickListener CardClick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ContentLayoutId = R.layout.act_card;
        super.onCreate(savedInstanceState);
        // With a forced finish flagged, no views are looked up and no listeners are set.
        if (isFroceFinishCardActivty)
            return;

        // The order matters: Init sets the adapter while nothing is selected, so no card view is
        // built yet; ProcEvent then sets CardClick and the listener before setSelection builds the
        // first view and reports it.
        Init();
        ProcEvent();

        // PageNo: the card to open first
        g.setSelection(getIntent().getIntExtra("PageNo", 0));
        // setSelection clamps the extra to 0..count-1 and does nothing when there are no cards.
        // With the default 0, card 0 is shown without sliding and GallerySelected runs once before
        // the fade starts.
        g.setAlpha(0f);
        g.animate().alpha(1f).setDuration(StartAnimDuration).withEndAction(new Runnable() {
            public void run() {
                isStartAnimEnd = true;
                // The end action can run after the screen was paused, so the lifecycle decides:
                // isOnPause stays true unless the activity is at least RESUMED.
                isOnPause = !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            }
        });
    }

    public void Init() {
        // Must come first, because the adapter below and every later position check read
        // aryCardsData.
        aryCardsData = gv.objAppData.GetDataArray();

        tvTitle = findViewById(R.id.tvTitle);
        g = findViewById(R.id.gCards);
        // The gallery has no selection yet, so setting the adapter shows no card here.
        g.setAdapter(new ViewAdapter(this));

        ibtnPuzzle = findViewById(R.id.ibtnPuzzle);
        ibtnPen = findViewById(R.id.ibtnPen);
        ibtnPalette = findViewById(R.id.ibtnPalette);
        ibtnInfo = findViewById(R.id.ibtnInfo);
        myDrawView = findViewById(R.id.myDrawView);
        // Drawing starts off; ProcPenButtonClickEvent and UpdateTitleBar are the calls that enable
        // it.
        myDrawView.setEnabled(false);
        myDrawView.setPenColor(PenColors[PenColorIdx]);
        // The palette icon is tinted with the current pen colour.
        ibtnPalette.setColorFilter(PenColors[PenColorIdx]);

        myCardMenu = new CardMenu(this);
        if (!gv.objAppData.isFirstLangSelectable)
            myCardMenu.ibtnLang1.setVisibility(View.GONE);
        // SetCardMenuState reads isShowMoreAppButton again on each selection, so the button
        // follows it later too.
        myCardMenu.ibtnMoreApp.setVisibility(gv.objPromoMgr.isShowMoreAppButton() ? View.VISIBLE : View.INVISIBLE);
    }

    public void ProcEvent() {
        GallerySelected = new EcoGalleryAdapterView.OnItemSelectedListener() {
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                // Each newly selected card starts with the first speech language.
                SpeechNo = 1;
                myDrawView.Clear();
                // Positions from aryCardsData.length up to GetTotalCards() - 1 are extra cards;
                // e.g. with 20 records, position 20 is not a data card and both language buttons
                // get false.
                boolean isDataCard = position < aryCardsData.length;
                SetCardMenuState(isDataCard, isDataCard);
                UpdateTitleBar(position);
                ProcInAppReviewDialog(AppData.MyActivitys.Card, false);
            }

            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
            }
        };
        g.setOnItemSelectedListener(GallerySelected);

        CardClick = new View.OnClickListener() {
            public void onClick(View v) {
                // Speaks the card selected in the gallery, which is the only card view the gallery
                // holds.
                PlayCardSpeech(g.getSelectedItemPosition());
            }
        };

        PuzzleBtnClick = new View.OnClickListener() {
            public void onClick(View v) {
                int pos = g.getSelectedItemPosition();
                // The base check passes every position; a subclass override can stop the puzzle
                // here.
                if (!CheckPuzzleRunOrNot(pos))
                    return;
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);

                // onResume clears isClickPuzzle when the screen comes back.
                isClickPuzzle = true;
                gv.PuzzleFinish = false;
                // -1 means no finished puzzle; onResume plays the finish animation only if the
                // value is no longer -1 on return.
                gv.PuzzleFinish_CardIDX = -1;

                Intent intent = new Intent();
                // The puzzle screen is started by class name, and the card's position goes with it
                // as the CardNo extra.
                intent.setClassName(getContext(), "my.card.lib.activity.Puzzle");
                Bundle bundle = new Bundle();
                bundle.putInt("CardNo", pos);
                StartActivityForResult_Puzzle(intent, bundle, RequestCode_Puzzle);
            }
        };
        ibtnPuzzle.setOnClickListener(PuzzleBtnClick);

        ibtnPen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProcPenButtonClickEvent(v);
            }
        });

        // The palette turns to the next pen colour
        ibtnPalette.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                // Wraps around: with six colours, index 5 goes back to 0.
                PenColorIdx = (PenColorIdx + 1) % PenColors.length;
                myDrawView.setPenColor(PenColors[PenColorIdx]);
                ibtnPalette.setColorFilter(PenColors[PenColorIdx]);
            }
        });

        ibtnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                MyTools.ShowDialog2(getContext(), R.string.InfoTitle, R.string.DrawPen_Info_Msg);
            }
        });

        myCardMenu.ibtnLang1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The language buttons pass the text number, 1 or 2, that the dialog stores the
                // choice for.
                ShowPickSpeechLangDialog(1);
            }
        });
        myCardMenu.ibtnLang2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowPickSpeechLangDialog(2);
            }
        });
        myCardMenu.ibtnMoreApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                new MyAppsGridView(getContext()).ShowDialog(gv.myAppBar == null || !gv.myAppBar.LoadSuccessed);
            }
        });
        myCardMenu.ibtnColl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                OpenCollActivity();
            }
        });
    }

    /**
     * The data cards; a subclass adds its extra cards (the promo card).
     */
    public int GetTotalCards() {
        // ViewAdapter.getCount returns this, so it bounds the gallery's positions and the clamp in
        // setSelection.
        return aryCardsData.length;
    }

    public void UpdateTitleBar(int curCardIdx) {
        // e.g. with 20 records, index 0 shows the first card's name followed by "  1/20"; index 20
        // or above shows the publisher string.
        boolean isDataCard = curCardIdx < aryCardsData.length;
        if (isDataCard)
            tvTitle.setText(gv.objAppData.getCardName(aryCardsData, curCardIdx, false)
                    + "  " + (curCardIdx + 1) + "/" + aryCardsData.length);
        else
            tvTitle.setText(R.string.Publisher2);
        ibtnPuzzle.setVisibility(isDataCard ? View.VISIBLE : View.INVISIBLE);

        // The pen is there on the data cards when drawing is supported; the count badge only
        // shows while a subclass locks it
        boolean isPen = isDataCard && gv.objPromoMgr.isSupportDrawPen;
        findViewById(R.id.tvFun2).setVisibility(View.GONE);
        ibtnPen.setTag(null);
        // The pen image keeps the current mode even on cards where the pen is hidden.
        ibtnPen.setImageResource(isDrawing ? R.drawable.pen_on : R.drawable.pen_off);
        ibtnPen.setVisibility(isPen ? View.VISIBLE : View.INVISIBLE);
        // Drawing is enabled only where the pen is shown and on, so on the promo card drawing
        // stops while isDrawing stays set, and it resumes back on a data card.
        myDrawView.setEnabled(isPen && isDrawing);
        ibtnPalette.setVisibility(isPen && isDrawing ? View.VISIBLE : View.INVISIBLE);
        ibtnInfo.setVisibility(isPen ? View.VISIBLE : View.INVISIBLE);
    }

    public void SetCardMenuState(boolean lang1Enable, boolean lang2Enable) {
        // The first-language button is enabled or disabled only when it is selectable; otherwise
        // Init has hidden it.
        if (gv.objAppData.isFirstLangSelectable)
            myCardMenu.setLang1Enabled(lang1Enable);
        myCardMenu.setLang2Enabled(lang2Enable);
        myCardMenu.ibtnMoreApp.setVisibility(gv.objPromoMgr.isShowMoreAppButton() ? View.VISIBLE : View.INVISIBLE);
    }

    // Turns drawing on the card on or off
    public void ProcPenButtonClickEvent(View v) {
        gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
        isDrawing = !isDrawing;
        ibtnPen.setImageResource(isDrawing ? R.drawable.pen_on : R.drawable.pen_off);
        myDrawView.setEnabled(isDrawing);
        ibtnPalette.setVisibility(isDrawing ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Overridable checks; in this class every position passes both.
     */
    public boolean CheckSpeechRunOrNot(int pos) {
        return true;
    }

    public boolean CheckPuzzleRunOrNot(int pos) {
        return true;
    }

    /**
     * Says the card's name in the first speech language; with a second language set, every other
     * tap says it in that one. Each played speech is counted.
     */
    void PlayCardSpeech(int pos) {
        if (!CheckSpeechRunOrNot(pos))
            return;

        // An empty path means no second language; getLangPath gives it for the -1 default or any
        // index out of range.
        String secLangPath = gv.objAppData.getSecLangPath();
        String path;
        // While a second language is set, taps alternate 1, 2, 1, 2; with none, SpeechNo stays 1
        // and every tap uses the first language.
        if (SpeechNo == 2 && !secLangPath.isEmpty())
            path = gv.objAppData.getSpeech2FilePath(aryCardsData, pos, secLangPath);
        else
            path = gv.objAppData.getSpeech1FilePath(aryCardsData, pos, gv.objAppData.getFirstLangPath());
        SpeechNo = (SpeechNo == 1 && !secLangPath.isEmpty()) ? 2 : 1;
        gv.mSoundManager.playSound2(getContext(), path);

        // Each speech that gets past the check is counted twice: in the app's counter and in
        // Promo_Manager.SpeechTempCount.
        gv.AddClickSpeechCount(1);
        Promo_Manager.SpeechTempCount++;
        // In visual-memory mode the card's lower-case name is the key that records its speech was
        // heard.
        if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory)
            gv.vm_card.SetCardKeyValue(gv.objAppData.getCardName(aryCardsData, pos, true), VM_Card2.ClickSpeech, true);
    }

    // Text 1 or 2: the picked language is stored for the card's speech
    void ShowPickSpeechLangDialog(final int langNo) {
        gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
        final PickSpeechLangDialog dlg = new PickSpeechLangDialog(getContext(), langNo);
        dlg.setOnSpeechLangDialogListener(new PickSpeechLangDialog.OnSpeechLangDialogListener() {
            public void onClosed() {
            }

            public void onLangSelected(int pos) {
                // For text 2 row 0 is the empty choice (-1, no second language)
                gv.objAppData.SaveCardTextLangIdx(langNo, (langNo == 2 && dlg.isSpeech2EmptyItemEnabled) ? pos - 1 : pos);
                // The next tap starts again with the first language.
                SpeechNo = 1;
            }
        });
        dlg.ShowDialog();
    }

    public void StartActivityForResult_Puzzle(Intent intent, Bundle bundle, int RequestCode) {
        // The bundle's extras are added to the intent before the puzzle starts.
        intent.putExtras(bundle);
        startActivityForResult(intent, RequestCode);
    }

    // The collection returns the card picked there
    public void OpenCollActivity() {
        Intent intent = new Intent();
        // The class is looked up in the app's own package, so the app must declare its own
        // <package>.Coll.
        intent.setClassName(getContext(), getPackageName() + ".Coll");
        intent.putExtra("FROM", "CARD_MENU");
        startActivityForResult(intent, RequestCode_Coll);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data moves the gallery; without CardNo the current position is
        // used, which SelectItem ignores as unchanged.
        if (requestCode == RequestCode_Coll && resultCode == RESULT_OK && data != null)
            g.setSelection(data.getIntExtra("CardNo", g.getSelectedItemPosition()));
    }

    public void ProcInAppReviewDialog(AppData.MyActivitys act, boolean forceShow) {
        gv.objPromoMgr.ProcInAppReview(this, this, act, forceShow);
    }

    public boolean isFinishAllPuzzleCheck() {
        // The saved flag answers at once; otherwise every data card's lower-case name must be
        // finished, and the first unfinished one returns false.
        if (gv.vm_card.isFinishAllPuzzles)
            return true;
        for (int i = 0; i < aryCardsData.length; i++)
            if (!gv.vm_card.isFinishCheck(gv.objAppData.getCardName(aryCardsData, i, true)))
                return false;
        return true;
    }

    // Every card's puzzle finished in visual-memory mode: recorded once and reported
    public void AllPuzzleFinish() {
        gv.vm_card.SaveFinishAllPuzzles();
        new MyLogManager(getApplicationContext()).Log_VMAllPass();
    }

    /**
     * Back from a finished puzzle: the card grows and shrinks back, then the result is taken in.
     */
    void PlayFinishAnimation() {
        onFinishAnimationStart();
        // Grows to 1.15 over 400 ms and shrinks back over 400 ms (FinishAnimDuration split in
        // two); the second step starts in the first one's end action, so they run in sequence.
        g.animate().scaleX(1.15f).scaleY(1.15f).setDuration(FinishAnimDuration / 2).withEndAction(new Runnable() {
            public void run() {
                g.animate().scaleX(1f).scaleY(1f).setDuration(FinishAnimDuration / 2).withEndAction(new Runnable() {
                    public void run() {
                        onFinishAnimationEnd();
                        // Cleared only once the animation has ended, so a later onResume does not
                        // play it again.
                        gv.PuzzleFinish_CardIDX = -1;
                        // isFinishAllPuzzles is checked first, so a completion already recorded is
                        // not checked or recorded again.
                        if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory
                                && !gv.vm_card.isFinishAllPuzzles && isFinishAllPuzzleCheck())
                            AllPuzzleFinish();
                        // the pen's state follows the finished count
                        UpdateTitleBar(g.getSelectedItemPosition());
                    }
                });
            }
        });
    }

    /**
     * Empty hooks that run before the finish animation and after it ends.
     */
    public void onFinishAnimationStart() {
    }

    public void onFinishAnimationEnd() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until the start fade ends, the screen still counts as paused, e.g. on the first resume
        // right after onCreate.
        isOnPause = !isStartAnimEnd;
        isClickPuzzle = false;
        if (isFroceFinishCardActivty)
            return;
        // Set by the time the screen returns only if something changed it from the -1 that
        // PuzzleBtnClick stored.
        if (gv.PuzzleFinish_CardIDX != -1)
            PlayFinishAnimation();
    }

    @Override
    public void onPause() {
        // Marked paused before the base class handles the pause.
        isOnPause = true;
        super.onPause();
    }

    /**
     * The layout that holds a card in the gallery: the card's view with a margin around it. root
     * is the layout to put it in; null makes a new one.
     */
    public View getCardRootLayout(ViewGroup root, View cardView) {
        if (root == null)
            root = new FrameLayout(this);
        // A root that is passed in is emptied and reused; the adapter always passes null, so each
        // card gets a new FrameLayout.
        root.removeAllViews();
        // 12 dp in pixels: e.g. at density 2.0 the margin is 24 px on every side.
        int margin = (int) (12 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(margin, margin, margin, margin);
        root.addView(cardView, lp);
        return root;
    }

    public class ViewAdapter extends BaseAdapter {
        public Context mContext;

        public ViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return GetTotalCards();
        }

        public Object getItem(int position) {
            // Items and ids are their positions; getItemId is what FireSelected passes to the
            // listener.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // A data card shows its picture, the promo card the promoted apps
        public View getView(int pos, View CardView, ViewGroup parent) {
            // Positions at or past the record count get the promo layout, with its close button
            // and loading bar hidden.
            if (pos >= aryCardsData.length) {
                View promo = View.inflate(mContext, R.layout.promote_card_3, null);
                promo.findViewById(R.id.ibClose).setVisibility(View.GONE);
                promo.findViewById(R.id.loadingBar).setVisibility(View.GONE);
                GridView gvMyApps = promo.findViewById(R.id.gvMyApps);
                gvMyApps.setAdapter(gv.myAppBar.GetMyPromoteAppsGridViewAdapter(mContext, true));
                gvMyApps.setOnItemClickListener(gv.myAppBar.AppItemClickListener);
                return getCardRootLayout(null, promo);
            }

            // The passed view is not reused: a new layout is inflated on every call, and
            // EcoGallery.ShowItem passes null anyway.
            CardView = View.inflate(mContext, R.layout.card_view, null);
            ImageView ivCard = CardView.findViewById(R.id.ivCard);
            ivCard.setImageBitmap(gv.objAppData.getCardBitmap(aryCardsData, pos));
            // Tapping the picture speaks the selected card through CardClick.
            ivCard.setOnClickListener(CardClick);
            return getCardRootLayout(null, CardView);
        }
    }
}

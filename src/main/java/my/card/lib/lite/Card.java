/*
 * Adds ads, promo cards and locked-card handling to the base card-browsing activity by overriding
 * its hooks. Init builds an AD_Manager3 for the card banner place before super.Init, swaps in an
 * adapter that renders locked positions as a lock view, and attaches the banner hidden. ProcEvent
 * then wraps the gallery-selection and puzzle listeners, so each card change is counted toward a
 * full-screen ad, shows or hides the banner, and enables or disables the language buttons. Lock
 * state comes from gv.objPromoMgr. Lifecycle methods forward to the ad manager unless
 * isFroceFinishCardActivty is set.
 */
package my.card.lib.lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import my.card.lib.EcoGallery.EcoGalleryAdapterView;
import my.card.lib.app.AppData;
import my.card.lib.common.ConfigManager;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;
import my.card.lib.lite.app.GlobalVariable;
import my.card.lib.lite.common.AD_Manager3;
import my.card.lib.lite.common.Promo_Manager;

public class Card extends my.card.lib.activity_lite.Card {
	public GlobalVariable gv;

	// Ad
	public AD_Manager3 objADMgr;
	public RelativeLayout rlAdView = null;
	public TextView tvFun2 = null;

	public EcoGalleryAdapterView.OnItemSelectedListener GallerySelected_Ad = null;
	// 開啟專業版提示
	public View.OnClickListener LockBtnClick = null;
	public View.OnClickListener RewardBtnClick = null;

	public View.OnClickListener PuzzleBtnClick_Ad = null;
	ProgressDialog pgDlg;
	/**
	 * Starts at StartAnimDuration, so the first banner show waits for the opening animation plus
	 * 100 ms. SetBannerADVisible then sets it to 0, so later card changes wait only 100 ms.
	 */
	int AdDelayShow = StartAnimDuration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Card_Ad", "onCreate");
		// Assigned before super.onCreate so that any overridden hook reached from it can already
		// read gv.
		gv = (GlobalVariable) this.getApplication();
		super.onCreate(savedInstanceState);
		// When the base flags a forced finish, no banner is requested.
		if (isFroceFinishCardActivty)
			return;

		RequestBannerAd();
	}

	@Override
	public void Init() {

		// Reset on every Init. GetTotalCards captures this value as its base on its first call.
		gv.AdditionCardsCount = 0;

		rlAdView = findViewById(R.id.rlAdView);

		// Created before super.Init so objADMgr already exists for any overridden method the base
		// init calls.
		objADMgr = new AD_Manager3(this);
		objADMgr.AdBannerPlace = AD_Manager3.AD_Banner_Place.Card;

		super.Init();

		// Promo
		if (gv.objPromoMgr.isShowMoreAppsButton())
			myCardMenu.ibtnMoreApp.setVisibility(View.VISIBLE);
		else
			myCardMenu.ibtnMoreApp.setVisibility(View.INVISIBLE);

		tvFun2 = findViewById(R.id.tvFun2);
		// myViewAdapter makes locked positions inflate the lock layout instead of the normal card
		// view.
		g.setAdapter(new myViewAdapter(this));

		try {

			if (!objADMgr.isRemoveAD()) {
				objADMgr.InitFullAD();

				View adView = objADMgr.InitBannerAD();
				// The banner is added hidden, and ShowBannerAD reveals it later after a delay.
				rlAdView.setVisibility(View.INVISIBLE);
				rlAdView.addView(adView);
			} else
				rlAdView.setVisibility(View.GONE);
		} catch (Exception e) {
			// Ad setup failures are only printed, so the activity keeps running without ads.
			System.out.println("load ad error: " + e.getMessage());
		}
	}

	@Override
	public void StartActivityForResult_Puzzle(Intent intent, Bundle bundle,
			int RequestCode) {

		super.StartActivityForResult_Puzzle(intent, bundle, RequestCode);

	}

	@Override
	public void AllPuzzleFinish() {
		// ***************** 全破完畢 **************************
		objADMgr.isClickAd = false;

		super.AllPuzzleFinish();
	}

	/**
	 * -1 means no base has been captured yet. Keeping the first value stops repeated calls from
	 * adding the promo card again and again.
	 */
	int keepAdditionCardsCount = -1;

	@Override
	public int GetTotalCards() {

		if (keepAdditionCardsCount == -1)
			keepAdditionCardsCount = gv.AdditionCardsCount;

		// Example: the base is 0 and a promo card is shown, so AdditionCardsCount becomes 1 and
		// the total is aryCardsData.length + 1. A second call still gives 1, not 2.
		if (gv.objPromoMgr.isShowPromoCard()) {
			gv.AdditionCardsCount = keepAdditionCardsCount + 1;

		} else {
			gv.AdditionCardsCount = keepAdditionCardsCount;
		}

		return aryCardsData.length + gv.AdditionCardsCount;
	}

	@Override
	public void SetCardMenuState(boolean lang1Enable, boolean lang2Enable) {

		super.SetCardMenuState(lang1Enable, lang2Enable);

		// Promo
		if (gv.objPromoMgr.isShowMoreAppsButton())
			myCardMenu.ibtnMoreApp.setVisibility(View.VISIBLE);
		else
			myCardMenu.ibtnMoreApp.setVisibility(View.INVISIBLE);

	}

	@Override
	public void OpenCollActivity() {
		HideBannerAD();
		super.OpenCollActivity();
	}

	// [promo] 交由 Promo 管理員處理評分對話框
	@Override
	public void ProcInAppReviewDialog(AppData.MyActivitys act, boolean forceShow) {
		gv.objPromoMgr.ProcInAppReview(this, this, act, forceShow);
	}

	@Override
	public void ProcEvent() {
		super.ProcEvent();

		// Runs the base GallerySelected handler first, then adds ad counting, banner visibility
		// and language-button state on top of it.
		GallerySelected_Ad = new EcoGalleryAdapterView.OnItemSelectedListener() {

			public void onItemSelected(
					my.card.lib.EcoGallery.EcoGalleryAdapterView<?> parent,
					android.view.View view, int position, long id) {

				GallerySelected.onItemSelected(parent, view, position, id);

				int CardsTotalCount = g.getAdapter().getCount();
				// Positions at or past normalCardCount are the extra promo cards and are not
				// counted. Example: 20 adapter items with 1 addition gives 19 normal cards, so
				// position 19 adds nothing.
				int normalCardCount = CardsTotalCount - gv.AdditionCardsCount;

				if (position < normalCardCount) {
					// 每次切換卡片的確記錄至Count變數, 供Full Ad判斷是否該顯示
					objADMgr.CountCardFullAd(getContext(), 1);
					Log.d("GallerySelected_Ad", "pos/FullAdCount:" + position
							+ "/" + objADMgr.FullAdCount);
				}

				// BannerAD
				SetBannerADVisible(position);

				// Promo, 設定 LangBtn 的 Enable/Disable
				if (gv.objPromoMgr.isLockCard(position)
						|| gv.objPromoMgr.isPromoCard(position)) {

					// The first-language button is only touched when the first language is
					// selectable at all.
					if (gv.objAppData.isFirstLangSelectable)
						myCardMenu.setLang1Enabled(false);
					myCardMenu.setLang2Enabled(false);

				} else {
					if (gv.objAppData.isFirstLangSelectable)
						myCardMenu.setLang1Enabled(true);
					myCardMenu.setLang2Enabled(true);
				}

			}

			public void onNothingSelected(
					my.card.lib.EcoGallery.EcoGalleryAdapterView<?> parent) {

			}
		};

		PuzzleBtnClick_Ad = new View.OnClickListener() {
			public void onClick(View v) {

				// Locked or offline-blocked taps return here before the full-ad count is raised.
				int CurrentPos = g.getSelectedItemPosition();
				if (!CheckPuzzleRunOrNot(CurrentPos)) {
					return;
				}

				// 點擊拼圖也累計 Full Ad 次數
				objADMgr.AddFullCount(1);
				PuzzleBtnClick.onClick(v);
				// The banner is hidden only after the base puzzle handler has run.
				HideBannerAD();
			}
		};

		LockBtnClick = new View.OnClickListener() {
			public void onClick(View v) {
				ShowLockCardDialog();
			}
		};

		// These replace the listeners that super.ProcEvent installed, so the super call must come
		// first.
		ibtnPuzzle.setOnClickListener(PuzzleBtnClick_Ad);
		g.setOnItemSelectedListener(GallerySelected_Ad);
	}

	public void ShowLockCardDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setTitle(R.string.InfoTitle2);
		adb.setMessage(R.string.ProMsg);
		adb.setPositiveButton(R.string.CancelText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// The negative button carries the pro-version action and the positive one only closes the
		// dialog.
		adb.setNegativeButton(R.string.ProButtonTitle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gv.mSoundManager
								.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
						String pkgName = getString(R.string.ProVerPackageName);
						MyTools.GotoPlayMarket(getContext(), pkgName);
					}
				});
		adb.show();

	}

	@Override
	public void ProcPenButtonClickEvent(View v) {

		if (v != null && v.getTag() != null) {
			// The tag is set by UpdateTitleBar, and valueOf parses its toString, which works
			// whether it holds the enum or its name. A tag that is not a DrawPenState name makes
			// valueOf throw IllegalArgumentException. Only LOCK is intercepted, and every other
			// state falls through to the base.
			Promo_Manager.DrawPenState pen = Promo_Manager.DrawPenState.valueOf(v.getTag().toString());

			switch (pen) {
			case LOCK:
				MyTools.ShowDialog2(getContext(), R.string.InfoTitle2,
						R.string.DrawPen_Lock_Msg);
				return;
			}
			super.ProcPenButtonClickEvent(v);

		} else {
			super.ProcPenButtonClickEvent(v);
		}
	}

	@Override
	public void UpdateTitleBar(int curCardIdx) {
		super.UpdateTitleBar(curCardIdx);

		Promo_Manager.DrawPenState pen = gv.objPromoMgr.getDrawPenState(curCardIdx);
		ibtnPen.setTag(pen);

		switch (pen) {
		case LOCK:

			ibtnPen.setVisibility(View.VISIBLE);
			ibtnPen.setImageResource(R.drawable.pen_lock);
			// The enum tag set above is replaced with its name string, which
			// ProcPenButtonClickEvent parses the same way.
			ibtnPen.setTag(Promo_Manager.DrawPenState.LOCK.toString());

			tvFun2.setVisibility(View.VISIBLE);
			// Shows getTotalCardsCount(null, true) minus getFinishCount. Example: 30 and 12
			// display "18".
			int paintedCount = gv.objAppData.getTotalCardsCount(null, true)
					- gv.objAppData.getFinishCount();
			tvFun2.setText(paintedCount + "");

			myDrawView.setEnabled(false);
			ibtnPalette.clearAnimation();
			ibtnPalette.setVisibility(View.INVISIBLE);

			ibtnInfo.setVisibility(View.INVISIBLE);

			break;

		// Both GONE states hide the pen, palette and info buttons and disable drawing. Any other
		// state leaves the base title bar untouched.
		case GONE:
		case GONE2:
			ibtnPen.setVisibility(View.INVISIBLE);
			tvFun2.setVisibility(View.GONE);
			ibtnPalette.clearAnimation();
			ibtnPalette.setVisibility(View.INVISIBLE);

			myDrawView.setEnabled(false);

			ibtnInfo.setVisibility(View.INVISIBLE);

			break;
		default:
			break;
		}

	}

	void SetBannerADVisible(int pos) {

		// The shared gv.objADMgr config decides whether card banners show at all, separate from
		// this activity's objADMgr.
		if (!gv.objADMgr.isShowCardBannerAd()) {
			rlAdView.setVisibility(View.GONE);
			return;
		}

		// 停留在推薦卡時, 不顯示 Banner
		if (gv.AdditionCardsCount > 0
				&& pos == (g.getAdapter().getCount() - 1)) {
			rlAdView.setVisibility(View.INVISIBLE);
			return;
		}

		ShowBannerAD(this.AdDelayShow + 100);
		AdDelayShow = 0;
	}

	public void RequestBannerAd() {
		if (!objADMgr.isRemoveAD()) {
			objADMgr.RequestBannerAd();
		}
	}

	public void ShowBannerAD(long delayMs) {

		if (!gv.objADMgr.isShowCardBannerAd()) {
			rlAdView.setVisibility(View.GONE);
			return;
		}

		if (!objADMgr.isRemoveAD()) {
			// An already visible banner needs no new post, which also stops duplicate delayed
			// posts.
			if (rlAdView.getVisibility() == View.VISIBLE)
				return;

			new Handler().postDelayed(new Runnable() {
				public void run() {

					// Checked when the runnable runs, because the activity may have paused during
					// the delay.
					if (!isOnPause)
						rlAdView.setVisibility(View.VISIBLE);
				}
			}, delayMs);// 延遲運作
		}
	}

	@Override
	public boolean isFinishAllPuzzleCheck() {
		// 若已確認全部完成, 則不再檢查
		if (gv.vm_card.isFinishAllPuzzles) {
			return true;
		} else {
			// Locked cards are skipped. The first unlocked card that is not finished returns
			// false.
			for (int i = 0; i < aryCardsData.length; i++) {
				// 檢查是否是上鎖卡片
				if (!objADMgr.isCardLock(i)) {
					String CardName = gv.objAppData.getCardName(aryCardsData,
							i, true);
					if (!gv.vm_card.isFinishCheck(CardName)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean CheckSpeechRunOrNot(int pos) {

		// 檢查是否是上鎖卡片
		if (gv.objPromoMgr.isLockCard(pos)) {
			ShowLockCardDialog();
			return false;
		}

		// 若已移除廣告, 交由父類別判斷
		if (objADMgr.isRemoveAD()) {
			return super.CheckSpeechRunOrNot(pos);
		}

		// 若是測試模式就無條件通過
		if (gv.objAppData.isTestMode())
			return true;

		// 超過離線可用的卡片數時需要網路連線
		if (pos >= objADMgr.cfg_OfflineCards()
				&& !MyTools.isInternetConnected(this)) {
			MyTools.ShowDialog2(getContext(), R.string.InfoTitle2,
					R.string.NoInternetConnected);
			return false;
		}

		return super.CheckSpeechRunOrNot(pos);
	}

	@Override
	public boolean CheckPuzzleRunOrNot(int pos) {

		// 檢查是否是上鎖卡片
		if (gv.objPromoMgr.isLockCard(pos)) {
			ShowLockCardDialog();
			return false;
		}

		// 若已移除廣告, 交由父類別判斷
		if (objADMgr.isRemoveAD()) {
			return super.CheckPuzzleRunOrNot(pos);
		}

		// 若是測試模式就無條件通過
		if (gv.objAppData.isTestMode())
			return true;

		// 超過離線可用的卡片數時需要網路連線
		if (pos >= objADMgr.cfg_OfflineCards()
				&& !MyTools.isInternetConnected(this)) {
			MyTools.ShowDialog2(this, R.string.InfoTitle2,
					R.string.NoInternetConnected);
			return false;
		}

		return super.CheckPuzzleRunOrNot(pos);
	}

	/**
	 * No-op hook, called with each locked card's root view before it is returned.
	 */
	public void LockCard_Proc(int pos, View lockCard_layout) {

	}

	public class myViewAdapter extends ViewAdapter {

		public myViewAdapter(Context c) {
			super(c);

		}

		@Override
		public View getView(int pos, View CardView, ViewGroup parent) {

			Log.d("lite/getView", "position=" + pos);

			// A locked position always inflates a fresh lock view, ignoring CardView, and returns
			// the root found by getCardRootLayout.
			if (gv.objPromoMgr.isLockCard(pos)) {
				CardView = View.inflate(mContext, R.layout.card_view_lock, null);

				View lockCard_layout = getCardRootLayout(null, CardView);

				// 點擊上鎖卡片時顯示專業版提示
				ImageView ivCard = lockCard_layout
						.findViewById(R.id.ivCard);
				ivCard.setOnClickListener(LockBtnClick);

				LockCard_Proc(pos, lockCard_layout);
				return lockCard_layout;
			}

			return super.getView(pos, CardView, parent);
		}
	}

	@Override
	public void onFinishAnimationStart() {
		super.onFinishAnimationStart();
		// The banner is hidden while the finish animation plays.
		rlAdView.setVisibility(View.GONE);
	}

	@Override
	public void onFinishAnimationEnd() {
		super.onFinishAnimationEnd();
		// ad_delay_show is in seconds, so the default 1.0 gives a 1000 ms delay.
		ShowBannerAD((long) (gv.mConfigManager.get(ConfigManager.ConfigKey.ad_delay_show,
				1.0f) * 1000.0f));
	}

	public void HideBannerAD() {
		if (!objADMgr.isRemoveAD()) {
			// Hides after 500 ms. Unlike ShowBannerAD, this does not check isOnPause.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					rlAdView.setVisibility(View.GONE);
				}
			}, 500);// 延遲運作
		}
	}

	@Override
	public void onResume() {
		Log.d("Card_Ad", "onResume");

		super.onResume();

		if (!isFroceFinishCardActivty) {
			// The banner is shown after 10 ms only when PuzzleFinish_CardIDX is -1.
			if (gv.PuzzleFinish_CardIDX == -1)
				ShowBannerAD(10);

			objADMgr.onResume(this);
		}

		// promo 重設, 以啟動可能擇期彈出評分
		gv.objPromoMgr.checkAskRatePromo = true;

	}

	@Override
	public void onStop() {
		Log.d("Card_Ad", "onStop");
		super.onStop();
	}

	@Override
	public void onPause() {
		Log.d("Card_Ad", "onPause");
		if (!isFroceFinishCardActivty) {
			// isClickAd is cleared on pause unless the activity is leaving for a puzzle.
			if (!isClickPuzzle)
				objADMgr.isClickAd = false;
			objADMgr.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d("Card_Ad", "onDestroy");
		if (!isFroceFinishCardActivty) {
			objADMgr.onDestroy();
		}
		super.onDestroy();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
}

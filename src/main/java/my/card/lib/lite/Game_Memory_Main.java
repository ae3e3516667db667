/*
 * Adds a banner and weighted full-screen ad counting to the base memory game activity.
 * Edge-to-edge flags are set before super.onCreate and again before super.Init. Init builds the ad
 * manager for the memory-game place, attaches a hidden banner and calls LoadBannerAd. Each time a
 * game is disposed or restarted, getFullAdWeightCount turns the current level's card total into a
 * weight, which is added to the full-ad count.
 */
package my.card.lib.lite;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import my.card.lib.game.memory.LevelData;
import my.card.lib.lite.app.GlobalVariable;
import my.card.lib.lite.common.AD_Manager3;

public class Game_Memory_Main extends my.card.lib.activity_lite.Game_Memory_Main {
	
	public GlobalVariable gv;
	
	// Ad
	public AD_Manager3 objADMgr;
	public RelativeLayout rlAdView = null;
	boolean isAdInitSuccess = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		EdgeToEdge_isShowTopMargin = true;
		EdgeToEdge_isShowBottomMargin = true;
		EdgeToEdge_isLightNavigationBars = true;

		gv = (GlobalVariable) this.getApplication();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void Init() {
		EdgeToEdge_isShowTopMargin = true;
		EdgeToEdge_isShowBottomMargin = true;
		EdgeToEdge_isLightNavigationBars = true;
		
		rlAdView = findViewById(R.id.rlAdView);
		
		super.Init();
		
		try {

			objADMgr = new AD_Manager3(this);

			objADMgr.AdBannerPlace = AD_Manager3.AD_Banner_Place.Game_Memory;

			objADMgr.InitFullAD();

			View adView = objADMgr.InitBannerAD();
			rlAdView.addView(adView);
			// Kept hidden until LoadBannerAd makes it visible, if the config allows memory-game
			// banners.
			rlAdView.setVisibility(View.GONE);
			
			LoadBannerAd();

		} catch (Exception e) {
			System.out.println("ad init error: " + e.getMessage());
		}
	}

	/**
	 * Set true only when the posted request actually runs. Calls after that skip the request.
	 */
	boolean isLoadBannerAd = false;

	// 只載入一次 Banner, 延遲請求廣告
	public void LoadBannerAd() {
		if (!isLoadBannerAd && objADMgr.isShowGameMemoeyBannerAd()) {
			rlAdView.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					isLoadBannerAd = true;
					objADMgr.RequestBannerAd();
					rlAdView.setVisibility(View.VISIBLE);
				}
			}, 1);// 延遲運作

		}
	}
	
	@Override
	public void OnGameDispose() {
		
		LevelData ld = gv.objAppData.getMyLevelData(curPackIdx, getCurLevelPos());
		// With no level data, nothing is counted and no banner load is tried.
		if (ld != null) {
			float cardCount = getFullAdWeightCount(ld.TotalCards);
			objADMgr.CountMemoryFullAd(this, cardCount);
			LoadBannerAd();
		}
		
		super.OnGameDispose();
	}
	
	@Override
	public void OnGameRestart() {

		LevelData ld = gv.objAppData.getMyLevelData(curPackIdx, getCurLevelPos());
		// As in OnGameDispose, the ad is counted only when level data exists.
		if (ld != null) {
			float cardCount = getFullAdWeightCount(ld.TotalCards);

			objADMgr.CountMemoryFullAd(this, cardCount);
			LoadBannerAd();
		}

		super.OnGameRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isFroceFinishCardActivty)
			return;

		objADMgr.onResume(this);
	}

	@Override
	public void onPause() {
		if (!isFroceFinishCardActivty) {
			objADMgr.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {

		if (!isFroceFinishCardActivty) {
			objADMgr.onDestroy();
		}
		super.onDestroy();
	}

	// 依卡片數設定廣告權重影響次數
	float getFullAdWeightCount(int TotalCardCount) {
		// Example weights: 6 cards give 1.2, 12 give 1.3, 20 give 1.7 and 30 give 2.5.
		if (TotalCardCount <= 8) {
			return 0.2f * TotalCardCount;
		} else if (TotalCardCount <= 18) {
			return 1.3f;
		} else if (TotalCardCount <= 28) {
			return 1.7f;
		} else {
			return 2.5f;
		}
	}
}

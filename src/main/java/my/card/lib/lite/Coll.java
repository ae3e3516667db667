/*
 * Adds a collection-screen banner and locked-card handling to the base collection activity.
 * onCreate defaults the layout to act_coll before super.onCreate. Init swaps the grid adapter so
 * locked positions show a lock item, builds the ad manager, and requests the banner only if setup
 * succeeded. Clicks on locked items open the pro-version dialog instead of the base handler.
 * Lifecycle calls go to the ad manager unless a forced finish is flagged.
 */
package my.card.lib.lite;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;
import my.card.lib.lite.app.GlobalVariable;
import my.card.lib.lite.common.AD_Manager3;

public class Coll extends my.card.lib.activity_lite.Coll {
	
	public GlobalVariable gv;
	// Ad
	public AD_Manager3 objAD_Manager;
	public RelativeLayout rlAdView = null;
	boolean isAdInitSuccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		gv = (GlobalVariable) this.getApplication();
		
		// Only applies when a subclass has not already chosen a layout.
		if(ContentLayoutId==0){
			ContentLayoutId = R.layout.act_coll;
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void Init() {

		rlAdView = findViewById(R.id.rlAdView);
		
		super.Init();
		gvCards.setAdapter(new myGridViewAdapter(this));

		InitAd();
		LoadBannerAd();
	}

	public void InitAd() {
		try {
			objAD_Manager = new AD_Manager3(this);
			objAD_Manager.AdBannerPlace = AD_Manager3.AD_Banner_Place.Collection;
			// Both conditions are required. Otherwise the area is GONE and isAdInitSuccess stays
			// false, so LoadBannerAd does nothing.
			if (!objAD_Manager.isRemoveAD() && gv.objADMgr.isShowCollBannerAd()) {
				View adView = objAD_Manager.InitBannerAD();
				rlAdView.addView(adView);
				isAdInitSuccess = true;
			} else
				rlAdView.setVisibility(View.GONE);

		} catch (Exception e) {
			// After an exception isAdInitSuccess stays false and no banner is requested.
			System.out.println("load ad error: " + e.getMessage());
		}
	}

	@Override
	public void ProcEvent() {

		super.ProcEvent();
		
		gvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				// Promo
				if (gv.objPromoMgr.isLockCard(position)) {
					ShowLockCardDialog();
					return;
				}
				
				// Unlocked positions go to the base collection click handler.
				OnCollItemClick.onItemClick(parent, v, position, id);
			}
		});
	}
	
	// 顯示 Banner 區域並延遲請求廣告
	public void LoadBannerAd() {
		if (isAdInitSuccess) {
			rlAdView.setVisibility(View.VISIBLE);
			// The request is posted, so it runs on a later pass of the main message loop instead
			// of inside Init.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					objAD_Manager.RequestBannerAd();
				}
			}, 1);// 延遲運作
		}
	}
	
	void ShowLockCardDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setTitle(R.string.InfoTitle2);
		adb.setMessage(R.string.ProMsg);
		adb.setPositiveButton(R.string.CancelText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		adb.setNegativeButton(R.string.ProButtonTitle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gv.mSoundManager
								.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
						String pkgName = getContext().getString(
								R.string.ProVerPackageName);
						MyTools.GotoPlayMarket(getContext(), pkgName);
					}

				});
		adb.show();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (isFroceFinishCardActivty)
			return;
		objAD_Manager.onResume(this);
	}
	
	@Override
	public void onPause() {
		if (!isFroceFinishCardActivty) {
			objAD_Manager.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (!isFroceFinishCardActivty) {
			objAD_Manager.onDestroy();
		}
		super.onDestroy();
	}
	
	public class myGridViewAdapter extends GridViewAdapter {
		
		public myGridViewAdapter(Context c) {
			super(c);
		}

		// 上鎖卡片顯示上鎖項目
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Locked items are inflated fresh each time and never reuse convertView.
			if (gv.objPromoMgr.isLockCard(position)) {
				return View.inflate(mContext, R.layout.coll_lock_item, null);
			}
			
			return super.getView(position, convertView, parent);
		}
	}
}

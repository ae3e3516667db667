/*
 * Shows a full-screen rating dialog with five stars and a close button, and sets it up edge to
 * edge. Tapping a star fills the stars up to it, plays a sound and saves the rating through
 * objAppData. It then either calls GotoPlayMarket, when the rating reaches the promo manager's
 * threshold, or shows a thank-you toast. Either way the dialog is cancelled half a second later.
 * The close button plays a sound and uses the same delayed cancel with no wait.
 */
package my.card.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.EdgeToEdge;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;

/**
 * 我的Dialog
 */
public class SmartRatingDialog {

	public Dialog mDialog;
	Context mContext;
	ImageView ibClose;
	ImageButton[] ibStars;
	GlobalVariable gv;
	private View.OnClickListener OnStarClickEvent;

	public SmartRatingDialog(Context context){
		mContext = context;
		gv=((GlobalVariable) mContext.getApplicationContext());
	}
	
	public interface OnItemClickListener {
		void onItemClick(int iPosition);
	}

	public void ShowDialog()
	{
        mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mDialog.setContentView(R.layout.dlg_smart_rating);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ibClose = mDialog.findViewById(R.id.ibClose);
        
    	// The close button's root view is the dialog's content root; the flags below are set first
    	// and then applied by Init.
    	EdgeToEdge edgeUtil = new EdgeToEdge(mDialog.getWindow(), (ViewGroup)ibClose.getRootView());
    	edgeUtil.EdgeToEdge_isShowTopMargin = true;
    	edgeUtil.EdgeToEdge_isShowBottomMargin = true;
    	edgeUtil.EdgeToEdge_isLightNavigationBars = true;
    	// contains matches both "large" and "xlarge", and only on API level 36 or higher.
    	if(Build.VERSION.SDK_INT >= 36 && MyTools.GetScreenSize(mContext).contains("large")) edgeUtil.EdgeToEdge_isHideNavigationBars = true;
    	edgeUtil.Init();
    	
        // The order fixes index i as star i+1; each index is also stored as the button's tag
        // below.
        ibStars = new ImageButton[5];
        ibStars[0] = mDialog.findViewById(R.id.ibStar1);
        ibStars[1] = mDialog.findViewById(R.id.ibStar2);
        ibStars[2] = mDialog.findViewById(R.id.ibStar3);
        ibStars[3] = mDialog.findViewById(R.id.ibStar4);
        ibStars[4] = mDialog.findViewById(R.id.ibStar5);
        
        MyTools.addClickEffectToImageView(ibClose);
        ibClose.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CloseDialog(true, 0);
			}
		});
        
        OnStarClickEvent = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Example: tapping the fourth star (tag 3) gives rating 4 and fills stars 0 to 3;
				// higher stars keep their image.
				int iRating = ((Integer) v.getTag()) + 1;
				for(int i=0; i< iRating; i++)
				{
					ibStars[i].setImageResource(R.drawable.star_a);
				}
				
				gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
				gv.objAppData.SaveSmartRating(iRating);
				
				// Example: with a threshold of 3, ratings 3 to 5 call GotoPlayMarket and ratings 1
				// and 2 get the toast.
				if(iRating >= gv.objPromoMgr.getStarsToPlayStoreAtSmartRateDialog()) 
				{
					//start google play market
					MyTools.GotoPlayMarket(mContext);
					CloseDialog(false, 500);
					return;
				}
				
				MyTools.ShowToastMsg(mContext, R.string.ThankYouText, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
				// The 500 ms wait leaves the filled stars and the toast visible before the dialog
				// goes.
				CloseDialog(false, 500);
			}
		}; 
        
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
			}
			
		});			
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
			
		});
        
        // Tags are set before show, so every tap finds the Integer tag the click handler casts.
        for(int i=0; i< ibStars.length; i++)
        {
        	ibStars[i].setTag(i);
        	ibStars[i].setOnClickListener(OnStarClickEvent);
        }
        
        mDialog.show();
	}
	
	void CloseDialog(boolean bPlaySound, int iWaitTime)
	{
		if(bPlaySound) gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
		
		// Posted on a new Handler for the calling thread, so even a wait of 0 cancels on a later
		// message.
		new Handler().postDelayed(new Runnable() {
	    	  @Override
	    	  public void run() {
	    		  try {
	    			  // Any exception from cancel is caught and ignored, so a late close does not
	    			  // end in a crash.
	    			  if(mDialog != null) mDialog.cancel();
	    		  } catch (Exception e)
	    		  {}
	    	  }

	    	}, iWaitTime);
	}
	
}

/*
 * Shows a full-screen dialog with a close button and five star buttons. Tapping a star fills the
 * stars up to it, plays a sound and saves that rating. Then it either calls GotoPlayMarket, when
 * the rating reaches the threshold from the promo manager, or shows a thank-you toast. In both
 * cases the dialog is cancelled 500 ms later. The close button plays a sound and cancels through
 * the same delayed path with no wait.
 */
package my.card.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;

/**
 * 我的Dialog
 */
public class QuitDialog {

	public Dialog mDialog;
	Context mContext;
	ImageView ibClose;
	/**
	 * Index i holds star i+1, and each star's tag is its index, which the click handler turns back
	 * into a rating.
	 */
	ImageButton[] ibStars;
	GlobalVariable gv;
	private View.OnClickListener OnStarClickEvent;

	public QuitDialog(Context context){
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
        mDialog.setContentView(R.layout.dlg_quit_promote);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ibClose = mDialog.findViewById(R.id.ibClose);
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

				// Tags are 0 to 4, so the third star (tag 2) gives rating 3 and fills stars 0, 1
				// and 2.
				int iRating = ((Integer) v.getTag()) + 1;
				// Stars above the rating keep their current image; only the tapped star and those
				// before it are filled.
				for(int i=0; i< iRating; i++)
				{
					ibStars[i].setImageResource(R.drawable.star_a);
		        }
				
				gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
				gv.objAppData.SaveSmartRating(iRating);
				
				// Example: with a threshold of 4, ratings 4 and 5 call GotoPlayMarket, and ratings
				// 1 to 3 get the toast.
				if(iRating >= gv.objPromoMgr.getStarsToPlayStoreAtSmartRateDialog()) 
				{
					//start google play market
					MyTools.GotoPlayMarket(mContext);
					// The filled stars stay on screen for half a second before the dialog is
					// cancelled.
					CloseDialog(false, 500);
					return;
				}
				
				MyTools.ShowToastMsg(mContext, R.string.ThankYouText, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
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
        
        // Tags are set here before the dialog is shown, so every tap finds an Integer tag.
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
		
		// A new Handler on the calling thread's Looper; even a wait of 0 cancels on a later
		// message, not in this call.
		new Handler().postDelayed(new Runnable() {
	    	  @Override
	    	  public void run() {
	    		  mDialog.cancel();
	    	  }

	    	}, iWaitTime);
	}
	
}

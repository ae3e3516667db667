/*
 * Shows a full-screen translucent dialog with a grid of apps taken from the app bar object on the
 * application-wide GlobalVariable. On reload it starts the app bar loading and then checks its
 * success and failure flags once a second through a Handler. It binds the grid adapter on success,
 * and shows a failure message on failure or after ten checks. Cancelling or dismissing the dialog
 * sets the check counter negative and removes pending checks, so polling stops. ShowDialog must
 * run before CancelDialog or any load method, because they use the dialog and views it creates.
 */
package my.card.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.EdgeToEdge;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;

/**
 * 我的Dialog
 */
public class MyAppsGridView {

	public android.app.Dialog mDialog;
	public GridView gvMyApps;
	ProgressBar loadingBar;
	private OnItemClickListener onItemClickListener;
	Context mContext;
	ImageView ibClose;
	/**
	 * Cast in the constructor, so the context's application object must be a GlobalVariable or
	 * construction throws ClassCastException.
	 */
	GlobalVariable gv;
	
	public interface OnItemClickListener {
		void onItemClick(int iPosition);
	}

	public MyAppsGridView(Context context) {
		mContext = context;
		gv=((GlobalVariable) mContext.getApplicationContext());
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void CancelDialog() {
		mDialog.cancel();
	}

	public void ShowDialog(boolean bReload) {
        mDialog = new android.app.Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mDialog.setContentView(R.layout.promote_card_3);
        // Removes the dimming, so the translucent theme shows the screen behind unchanged.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ibClose = mDialog.findViewById(R.id.ibClose);
        loadingBar = mDialog.findViewById(R.id.loadingBar);
        
        MyTools.addClickEffectToImageView(ibClose);

    	EdgeToEdge edgeUtil = new EdgeToEdge(mDialog.getWindow(), (ViewGroup)ibClose.getRootView());
    	edgeUtil.EdgeToEdge_isShowTopMargin = true;
    	edgeUtil.EdgeToEdge_isShowBottomMargin = true;
    	edgeUtil.EdgeToEdge_isLightNavigationBars = true;
    	// Uses contains, so both "large" and "xlarge" screens hide the bar, but only on API level
    	// 36 or higher.
    	if(Build.VERSION.SDK_INT >= 36 && MyTools.GetScreenSize(mContext).contains("large")) edgeUtil.EdgeToEdge_isHideNavigationBars = true;
    	edgeUtil.Init();
    	
        ibClose.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
				mDialog.cancel();
			}
		});
        
        // Both listeners stop polling; stopping twice is harmless, since it only sets the counter
        // and removes callbacks.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				stopAppbarCheckTask();
			}
			
		});			
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				stopAppbarCheckTask();
			}
			
		});
		
        gvMyApps = mDialog.findViewById(R.id.gvMyApps);

        mDialog.show();
        // The bar stays visible until BindData or ShowLoadFailMsg hides it; if myAppBar is null on
        // reload, nothing hides it.
        loadingBar.setVisibility(View.VISIBLE);
        if(bReload)
        {
        	ReloadAppbarData();
        } else {
        	BindData();
        }
	}

	void BindData()
	{
		// With no app bar object the grid stays empty, but the loading bar is still hidden.
		if(gv.myAppBar != null)
		{
        	gvMyApps.setAdapter(gv.myAppBar.GetMyPromoteAppsGridViewAdapter(mContext, false));
        	gvMyApps.setOnItemClickListener(gv.myAppBar.AppItemClickListener);
        }
        
		loadingBar.setVisibility(View.GONE);        
	}
	
	public void ReloadAppbarData()
	{
		// Resetting to 0 also clears the -1 left by an earlier stop, so a second reload polls
		// again.
		LoadSecs = 0;
    	if(gv.myAppBar != null)
    	{
    		gv.myAppBar.Start();
    		startAppbarCheckTask();
    	}
	}

	void ShowLoadFailMsg()
	{
	    loadingBar.setVisibility(android.view.View.GONE);
	    MyTools.ShowDialog2(mContext, R.string.InfoTitle2, R.string.LoadFail);
	}
	
	/**
	 * Count of one-second checks so far; -1 means polling was stopped.
	 */
	int LoadSecs = 0;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this object, and
	 * checks run on that thread.
	 */
	Handler mHandler = new Handler();
	// Polls the app bar once a second until it loads, fails or 10 seconds pass
	Runnable mAppbarLoadChecker = new Runnable()
	{
		@Override
	    public void run() { 
			
		   // Success and failure are tested before the stop flag, so a check already running still
		   // binds data or reports failure after a stop.
		   if(gv.myAppBar.LoadSuccessed)
	       {
			   BindData();
	           return;
	       }
		   
	       if(gv.myAppBar.LoadFailed)
	       {
	    	   ShowLoadFailMsg();
	           return;
	       }
	       
	       // After stopAppbarCheckTask, a check that is already running ends here without
	       // rescheduling itself.
	       if(LoadSecs < 0) return;
	       
		   LoadSecs++;
	       // The synchronous first check makes the count 1; the eleventh check, about ten seconds
	       // later, makes it 11 and reports failure.
	       if(LoadSecs > 10)
	       {
	    	   ShowLoadFailMsg();
	           return;
	       }

	       mHandler.postDelayed(mAppbarLoadChecker, 1000L);
	    }
	};
	
	void startAppbarCheckTask() {
	    // The first check runs at once on the calling thread; later ones come through mHandler.
	    mAppbarLoadChecker.run(); 
	}
	void stopAppbarCheckTask() {
		// Uses -1 rather than 0 so that a check already running stops at the negative test instead
		// of counting again.
		LoadSecs = -1;
		if(mHandler != null) mHandler.removeCallbacks(mAppbarLoadChecker);
	}
}

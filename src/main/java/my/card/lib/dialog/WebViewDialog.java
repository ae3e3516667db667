/*
 * Shows a full-screen dialog with a WebView that loads a given URL. Pinch zoom works, but the
 * on-screen zoom buttons are hidden. Links are loaded in the same WebView. One Toast, created on
 * first use and then reused, shows loading and failure messages. It is cancelled when a page
 * finishes or when the close button closes the dialog.
 */
package my.card.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;

/**
 * 我的Dialog
 */
public class WebViewDialog {

	public android.app.Dialog mDialog;
	private OnItemClickListener onItemClickListener;
	Context mContext;
	ImageView ibClose;
	GlobalVariable gv;
	/**
	 * Null until the first page start or error creates it; later messages go through ShowToastMsg2
	 * on this same Toast.
	 */
	Toast t;
	
	public interface OnItemClickListener {
		void onItemClick(int iPosition);
	}

	public WebViewDialog(Context context) {
		mContext = context;
		gv=((GlobalVariable) mContext.getApplicationContext());
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void CancelDialog() {
		mDialog.cancel();
	}

	public void ShowDialog(String sUrl) {
        mDialog = new android.app.Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mDialog.setContentView(R.layout.dlg_web_view);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ibClose = mDialog.findViewById(R.id.ibClose);
        ibClose.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
				mDialog.cancel();
				// Cancelled here because a toast can stay on screen after the dialog closes.
				if(t != null) t.cancel();
			}
		});

		final WebView webView1 = mDialog.findViewById(R.id.webView1);
		webView1.getSettings().setSupportZoom(true);
		webView1.getSettings().setBuiltInZoomControls(true);
		// Hides the on-screen zoom buttons while pinch zoom stays on.
		webView1.getSettings().setDisplayZoomControls(false);
		webView1.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every link inside this WebView.
				view.loadUrl(url);
				return true;
			}
			
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Reuses the existing Toast when there is one, so repeated page starts update one
				// message instead of stacking new toasts.
				if(t != null) MyTools.ShowToastMsg2(t, R.string.LoadingText, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
				else t = MyTools.ShowToastMsg(mContext, R.string.LoadingText, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(t != null) MyTools.ShowToastMsg2(t, R.string.LoadFail, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
				else t = MyTools.ShowToastMsg(mContext, R.string.LoadFail, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Also hides a failure message if the page finishes after an error.
				if(t != null) t.cancel();
			}
		});
		webView1.loadUrl(sUrl);
    	
        mDialog.show();
	}
	
}

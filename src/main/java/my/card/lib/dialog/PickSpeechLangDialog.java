/*
 * Shows a full-screen list of speech languages for slot 1 or 2, marks the chosen row with an icon,
 * and reports picks and closing to a listener. The chosen list position starts from the stored
 * language index for the slot, unless the caller preset keepSelectedPos. For slot 2 with the empty
 * item enabled, position 0 is a "no language" row, so list positions are one higher than indices
 * into the names array. isSpeech2EmptyItemEnabled must be set before ShowDialog, because both the
 * initial selection and the adapter read it there. Picking a row only moves the mark and notifies;
 * the dialog stays open until it is closed.
 */
package my.card.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.EdgeToEdge;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;
import my.card.lib.ui.AutofitTextView;

public class PickSpeechLangDialog {
	public Dialog mDialog;
	ImageView ivDlg_Close;
	/**
	 * A list position, not a language index. -1 means it is read from stored settings at show
	 * time. After one show it keeps the last pick for later shows on the same object.
	 */
	public int keepSelectedPos=-1;
	ListView lvLangs;
	/**
	 * Slot number given at construction; only 1 and 2 get an initial selection and a row layout.
	 */
	int iSpeechLangNo;
	/**
	 * Has effect only for slot 2.
	 */
	public boolean isSpeech2EmptyItemEnabled=true;
	Context mContext;
	GlobalVariable gv;
	
    public interface OnSpeechLangDialogListener {
        void onClosed();                //關閉視窗後要執行的動作
        void onLangSelected(int pos); //選取語言時要執行的動作       
    }
 
    private OnSpeechLangDialogListener onSpeechLangListener;
	
    public void setOnSpeechLangDialogListener(OnSpeechLangDialogListener listener){
        this.onSpeechLangListener = listener;
    }
    
    public PickSpeechLangDialog(Context context, int iLangNo)
    {
        this.mContext = context;
        this.iSpeechLangNo = iLangNo;
        gv=((GlobalVariable) mContext.getApplicationContext());
    }
    
    public void CancelDialog()
    {
    	mDialog.cancel();
    }
    
    public void ShowDialog()
    {
        mDialog = new android.app.Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Window window = mDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
    	
        // Lets the back key cancel the dialog, which reaches onClosed through the cancel listener.
        mDialog.setCancelable(true);
        mDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mDialog.setContentView(R.layout.dlg_speech_langs);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
   	
        ivDlg_Close = mDialog.findViewById(R.id.ivDlg_Close);
        ivDlg_Close.setOnClickListener(new android.view.View.OnClickListener() {
        	@Override
			public void onClick(View v) {
	        	gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
				mDialog.cancel();
	        }
        });
        
        // The close button and the back key both end in cancel, so onClosed fires for either.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
				if (onSpeechLangListener != null) onSpeechLangListener.onClosed();
			}
		});
        
        // Skipped when the caller preset a position, so a preset wins over stored settings.
        if(keepSelectedPos == -1)
        {
            if(iSpeechLangNo == 1)
            {
	           	keepSelectedPos = gv.objAppData.getCardText1LangIdx();
            } else if(iSpeechLangNo == 2)
            {
	           	keepSelectedPos = gv.objAppData.getCardText2LangIdx();
	           	// Example: a stored slot-2 index of 0 becomes list position 1, because position 0
	           	// is the empty row.
	           	if(isSpeech2EmptyItemEnabled) keepSelectedPos = keepSelectedPos + 1; 
            }
        }
        
        lvLangs = mDialog.findViewById(R.id.lvLangs);
        lvLangs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter redraws every row and shows the icon only where the position
				// matches. The listener gets the list position, so with the empty row, 0 means no
				// language and position 3 is stored index 2.
				keepSelectedPos = position;
				((BaseAdapter) lvLangs.getAdapter()).notifyDataSetChanged();
				if (onSpeechLangListener != null) onSpeechLangListener.onLangSelected(position);
			}
        });
        
    	EdgeToEdge edgeUtil = new EdgeToEdge(mDialog.getWindow(), (ViewGroup)ivDlg_Close.getRootView());
    	edgeUtil.EdgeToEdge_isShowTopMargin = true;
    	edgeUtil.EdgeToEdge_isShowBottomMargin = true;
    	edgeUtil.EdgeToEdge_isLightNavigationBars = true;
    	if(Build.VERSION.SDK_INT >= 36 && MyTools.GetScreenSize(mContext).contains("large")) edgeUtil.EdgeToEdge_isHideNavigationBars = true;
    	edgeUtil.Init();
    	
    	SpeechLangCustomAdapter ad = new SpeechLangCustomAdapter(mContext);
    	lvLangs.setAdapter(ad);
       	// Scrolls so the chosen row is in view when the dialog opens.
       	lvLangs.setSelection(keepSelectedPos);
        
  		mDialog.show();
    }
    
    /**
     * An inner class, so rows read the outer keepSelectedPos and iSpeechLangNo each time they are
     * drawn.
     */
    public class SpeechLangCustomAdapter extends BaseAdapter {

        Context mContext;
        String[] aryLangNames, aryLangPaths;
        boolean EmptyItemEnabled=false;

        public SpeechLangCustomAdapter(Context context) {
            this.mContext = context;
            aryLangNames = context.getResources().getStringArray(R.array.SpeechLangNames);
            aryLangPaths = context.getResources().getStringArray(R.array.SpeechLangPaths);
            // Copied once here, so changing the public flag after the adapter is built does not
            // change its row count.
            if(iSpeechLangNo == 2) EmptyItemEnabled = isSpeech2EmptyItemEnabled;
        }

        public int getCount() {
            // Example: 5 language names with the empty row give 6 rows.
            return aryLangNames.length + (EmptyItemEnabled ? 1 : 0);
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            
        	View view;
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // For slots 1 and 2 a new row is inflated on every call; slot 2 uses a separate layout
            // for the empty row.
            if(iSpeechLangNo == 1)
            {
                view = vi.inflate(R.layout.item_speech_lang1, null);
            } else if (iSpeechLangNo == 2)
            {
            	if(EmptyItemEnabled && position == 0)
            	{
            		view = vi.inflate(R.layout.item_speech_lang0, null);
            	} else
            	{
            		view = vi.inflate(R.layout.item_speech_lang2, null);
            	}
            } else
            {
                view = convertView;
            }
            
            AutofitTextView tvLangText = view.findViewById(R.id.tvLangText);
            ImageView ivLangSpeech = view.findViewById(R.id.ivLangSpeech);
            // Resets the icon to normal before the empty row may turn it gray.
            MyTools.SetImageViewToOrg(ivLangSpeech);
            if(EmptyItemEnabled)
            {
            	if(position==0)
            	{
            		tvLangText.setText(mContext.getResources().getString(R.string.PickEmptyLang));
                	MyTools.SetImageViewToGrayscale(ivLangSpeech);
            	} else
            	{
            		// Shifts past the empty row: position 3 shows name index 2.
            		tvLangText.setText(aryLangNames[position-1]);
            	}
            } else
            {
            	tvLangText.setText(aryLangNames[position]); 
            }
            if(keepSelectedPos == position)
            {
            	ivLangSpeech.setVisibility(View.VISIBLE);
            } else
            {
            	// INVISIBLE rather than GONE keeps the icon's space, so row text does not shift
            	// when the mark moves.
            	ivLangSpeech.setVisibility(View.INVISIBLE);
            }
            
            return view;
        }
    }

}

/*
 * Shows every card as a grid cell with a header that gives the card count and, in visual-memory
 * mode, the finished count plus a percentage animated on a circular progress view. Each cell draws
 * a scaled card bitmap, optionally rounded and mirrored, and in visual-memory mode picks its
 * background from the card's state. A tap either plays the card's speech file with a rubber-band
 * animation or calls GoInto, depending on the mode; a long press always calls GoInto. GoInto
 * either returns the chosen CardNo to the caller or hands a PageNo intent to StartActivity_Card. A
 * MediaPlayer is built in onResume and released in onPause.
 */
package my.card.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import my.card.lib.R;
import my.card.lib.common.MyAppCompatActivity;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;
import my.card.lib.common.VM_Card2;
import my.card.lib.ui.SquareFrameLayout;

public class Coll extends MyAppCompatActivity{
	TextView tvTitle;
	TextView tvTitle2;
    ImageView ibCollClose;
	
	int CardPre;
	CircleProgressView cpbCardPer;
	
	public GridView gvCards;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	

		// Falls back to act_coll3 only while ContentLayoutId is still 0, so a subclass that
		// assigns its own layout first keeps it; this must run before super.onCreate.
		if (ContentLayoutId == 0){ this.ContentLayoutId = R.layout.act_coll3; }

		super.onCreate(savedInstanceState);
		// When the base class flagged a forced finish, Init and ProcEvent are skipped, so no views
		// are looked up or wired.
		if (isFroceFinishCardActivty == true) {return;}		
		Init();
		ProcEvent();	
	}
		
	public void Init() {
		this.showBackAnimationFlag = false;
		
		this.tvTitle = findViewById(R.id.tvTitle);
		this.tvTitle2 = findViewById(R.id.tvTitle2);
		
		gvCards = this.findViewById(R.id.gvCards);
		GridViewAdapter gvCardsAdapter = new GridViewAdapter(this);
		gvCards.setAdapter(gvCardsAdapter);
		
        ibCollClose = findViewById(R.id.ibCollClose);
		
		cpbCardPer = findViewById(R.id.cpbCardPer);
		
		// Default header text is "x" plus the total, for example "x40".
		String CardCountStr = "x" + gv.objAppData.getTotalCardsCount(null);
		if (this.cpbCardPer != null) {
			this.cpbCardPer.setVisibility(View.INVISIBLE);
		}
		if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory) {			
			CardCountStr = "" + gv.vm_card.GetVMCardFinishCount()+ "/" + gv.objAppData.getTotalCardsCount(null);
			// Float math avoids integer division: 13 finished of 40 gives 1300/40 = 32.5, which
			// Math.round turns into 33. A total of 0 gives NaN, which rounds to 0.
			CardPre = Math.round(gv.vm_card.GetVMCardFinishCount() * 100.0f / gv.objAppData.getTotalCardsCount(null));
			String cperStr = CardPre  + "%";			
			this.cpbCardPer.setVisibility(View.VISIBLE);
			if (this.tvTitle != null) {this.tvTitle.setText(CardCountStr);}
			if (this.tvTitle2 != null) {this.tvTitle2.setText(cperStr);}				
		}else {
			if (this.tvTitle != null) {this.tvTitle.setText(CardCountStr);}
			if (this.tvTitle2 != null) {this.tvTitle2.setText("");}
		}
		MyTools.addClickEffectToImageView(ibCollClose);		
		if (this.cpbCardPer != null) {
		    // After 500 ms the progress animates to CardPre over 2000 ms; outside visual-memory
		    // mode CardPre stays 0 and the view stays invisible.
		    new Handler().postDelayed(new Runnable() {
		        public void run() {
		        	cpbCardPer.setMaxValue(100.0f);
					cpbCardPer.setValueAnimated(CardPre, 2000L);
		        }
		    }, 500L);			
		}
	}
	
	public void ProcEvent() {
		
		   // 設定"關閉"按鈕點選事件
		ibCollClose.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
		        gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
				finish();
			}
		});
		
		// In Normal mode a tap plays the card's speech. In other modes it opens the card, except
		// in VisualMemory when the card is still in the Org state, which falls through to speech.
		OnCollItemClick = new AdapterView.OnItemClickListener() {            
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 設定 "卡片點選後的物件外框粗細" 動畫, visual_memory時,為未完成白框的卡不啟用
        		if (gv.vm_card.card_mode != VM_Card2.CardMode.Normal) {
        			if (!(gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory && gv.vm_card.GetCardState(position) ==  VM_Card2.CardImageStates.Org)) {
        				GoInto(position);
        		        return;
        			}
        		}		
        		String FilePath = GetSpeechFilePath(position);
        				
        		MyTools.PlayRubberBandAnimation2(getContext(), v, 0.5f, 30, 1000, 0);

        		gv.mSoundManager.playSound2(getContext(), FilePath);
           }
        };
        
        // 設定卡片點選後的事件
        gvCards.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {                
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        		GoInto(position);             	 
                 return true;
            }
        });
        
        

	        // 設定 "播放完成時" 事件
	        this.Speech_CompletionListener = new MediaPlayer.OnCompletionListener()
	        {
	            @Override
	            public void onCompletion(MediaPlayer mp) 
	            {
	              // Resetting returns the player to its idle state so it can be reused.
	              mp.reset();
	                
	            }
	        };
	        
	        // 設定 "播放錯誤時" 事件
	        this.Speech_ErrorListener = new MediaPlayer.OnErrorListener()
	        {
	              @Override
	              public boolean onError(MediaPlayer mp, int what, int extra)
	              {
	                    // 重新設定
	                 ReleaseMediaPlayer();
	                 InitMediaPlayer();
	                 return true;
	              }
	        }; 		
	        gvCards.setOnItemClickListener(OnCollItemClick);		
	}
	
	public AdapterView.OnItemClickListener OnCollItemClick;
	
    MediaPlayer.OnCompletionListener Speech_CompletionListener;
    MediaPlayer.OnErrorListener Speech_ErrorListener;
	
	MediaPlayer mp;

	
	/**
	 * The listeners are assigned in ProcEvent, which onCreate runs before onResume calls this.
	 */
	void InitMediaPlayer() {		
		// 設定 Mediaplayer
		this.mp = new MediaPlayer();
		this.mp.setOnCompletionListener(Speech_CompletionListener);
		this.mp.setOnErrorListener(Speech_ErrorListener);				
	}
	
	public void ReleaseMediaPlayer() {
		// The null check makes repeated calls harmless, since both onPause and the error listener
		// release the player.
		if (this.mp != null) {
			this.mp.stop();
			this.mp.release();
			this.mp = null;
		}
	}

	public String GetSpeechFilePath(int CardNo) {
		return gv.objAppData.getSpeech1FilePath(null, CardNo);
	}

    //建Adapter
    public class GridViewAdapter extends BaseAdapter{
        //定義Context
        public Context mContext = null ;
        //建構子
        public GridViewAdapter( Context c ){
            mContext = c ;
        }
        //顯示數目
        @Override
        public int getCount(){
            // The count is re-read from app data each time the grid asks, so notifyDataSetChanged
            // picks up a new total.
            return getTotalCardsCount() ;
        }
        //顯示物件
        @Override
        public Object getItem( int position ){
            return position ;
        }
        //顯示id
        @Override
        public long getItemId( int position ){
            return position ;
        }
        //顯示View
        @Override
        public View getView( int position, View convertView, ViewGroup parent ){

	        // A recycled cell is reused as is; a new one is inflated only when none is supplied.
	        if ( null == convertView ){
		        convertView = View.inflate( mContext, R.layout.coll_item, null ) ;
	        }

            try{
            	
	            SquareFrameLayout sflItem = convertView.findViewById( R.id.sflItem ) ;
	            // The default background is set first because a recycled cell may still carry a
	            // previous card's state background.
	            sflItem.setBackgroundResource(R.drawable.cardslist_item_bg_3);
                String CardName = gv.objAppData.getCardName(null, position, true);
            	if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory) {			
            		// Org maps to the finish background, Black to the plain one and GrayScale to
            		// bg_2; any other state keeps bg_3.
            		switch (gv.vm_card.GetCardState(CardName)){
                    	case Org:
    		            	sflItem.setBackgroundResource(R.drawable.cardslist_item_bg_finish);
                    		break; 		
                    	case Black:
    		            	sflItem.setBackgroundResource(R.drawable.cardslist_item_bg);
                    		break;     				
                    	case GrayScale:
    		            	sflItem.setBackgroundResource(R.drawable.cardslist_item_bg_2);
                        	break;     				            	
            		}
            	}            		
		        setCardContent(convertView, position);
            }catch ( Exception e ){
                // On failure the partly filled cell is still returned, so one bad card does not
                // break the grid.
                e.printStackTrace() ;
            }
            return convertView ;
            
        }
    }
    
    public int getTotalCardsCount() {
		return gv.objAppData.getTotalCardsCount(null);	    	
    }
    
	public void setCardContent( View v, int CardNo ) {		
		// 設定 Card物件
		ImageView ivOBJ = v.findViewById( R.id.ivObjectSamll ) ;
		
		Bitmap CardBitmapOrg = gv.objAppData.getCardBitmap(null, CardNo);
		// The scale is 0.25 times the resource factor; a factor of 1.0 gives a quarter-size
		// bitmap. The full-size source is recycled right after.
		Bitmap CardBitmap = MyTools.resizeBitmap(CardBitmapOrg,  0.25f * getResources().getFloat(R.dimen.PuzzleImage_Resize_Factor)); 
		CardBitmapOrg.recycle();
		if (gv.objAppData.getCardBgCode(null, CardNo).equalsIgnoreCase("Y") ) {
			// The rounded copy, with radius 12, replaces the square bitmap, which is then
			// recycled.
			Bitmap CardBitmapRound = MyTools.RoundCornerImage(CardBitmap, 12);
			CardBitmap.recycle();
			CardBitmap = CardBitmapRound;
		}		
		ivOBJ.setImageBitmap(CardBitmap);
		
		float scale_x = 1.0f;
		// Flip code "Y" mirrors the image horizontally; otherwise scaleX goes back to 1, since
		// recycled cells may have been mirrored.
		if (gv.objAppData.getCardFlipCode(null, CardNo).equalsIgnoreCase("Y") ) {
			 scale_x = -1f;
		}
		ivOBJ.setScaleX(scale_x);
		
		if (gv.vm_card.card_mode == VM_Card2.CardMode.VisualMemory) {						
			String CardName = gv.objAppData.getCardName(null, CardNo, true);
            // Runs after the bitmap is set and looks up the card state by name rather than by
            // position.
            gv.vm_card.SetCardImage(ivOBJ, CardName);			
		}		
	}
	
	@Override
	public void onResume(){
        super.onResume();
        
        InitMediaPlayer();
        
		// Refreshing the adapter redraws every cell, so state or data that changed while paused
		// shows on return.
		if (this.gvCards  != null) {	        
	    	((GridViewAdapter) gvCards.getAdapter()).notifyDataSetChanged();
		}
	}
	
	public void  GoInto(int PageNo) {
		 
        //退出前設定 SE
		gv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
		
		Bundle bundle = this.getIntent().getExtras();
		// A missing extras bundle yields "", which takes the else branch.
		String strFunction = (bundle != null) ? bundle.getString("FROM") : ""; 
		// When opened from the card menu, the chosen CardNo goes back as the result and this
		// screen closes instead of starting another.
		if ("CARD_MENU".equals(strFunction) ) {
			Intent mIntent = new Intent();
			Bundle buddle = new Bundle();
			buddle.putInt("CardNo", PageNo);
			mIntent.putExtras(buddle);
			setResult(RESULT_OK, mIntent);		
			finish();
		}else {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putInt("PageNo", PageNo);
			intent.putExtras(b);
			StartActivity_Card(intent);
			 //過場動畫標示設定
			overridePendingTransition(R.anim.slide_in_right2, R.anim.slide_out_left2);
		}
	}
	
	/**
	 * Receives the intent carrying PageNo; GoInto applies the slide transition right after this
	 * returns.
	 */
	public void StartActivity_Card(Intent intent) {
	}

    
	@Override
	public void onPause() {
		// Released before super.onPause, matching the InitMediaPlayer call in onResume.
		ReleaseMediaPlayer();
		super.onPause();
	}
	
}

/*
 * Builds a full-screen translucent menu dialog and wires its buttons: the constructor inflates and
 * binds views in Init, attaches handlers in ProcEvent, and the caller then calls
 * ShowMainMenuDialog to apply MenuItemsVisibleSet and show it. The About and Pro panels live
 * inside the same dialog layout and fade in over the scroll view svRoot rather than opening new
 * windows. Picking a different language cancels the dialog, runs Init and ProcEvent again on a
 * fresh one, and shows it. The sound toggle flips the static SoundManager.isSoundTurnedOff and
 * mirrors it into gv.vm_card.
 */
package my.card.lib.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.EdgeToEdge;
import my.card.lib.common.LangLib;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;

import static my.card.lib.common.SoundManager.SOUNDPOOLSND_PRESS_BTN;

public class MainMenu
{
    /**
     * Static, so it applies to every MainMenu instance; when true the Rate button goes straight to
     * the store even in a non-pure build.
     */
    public static boolean ForcePlayStoreRate = false;
    /**
     * Reassigned by every Init call, so after a language change the old dialog has been cancelled
     * and the view fields below point at the new one.
     */
    public android.app.Dialog mDialog;
    public GlobalVariable gv;
    public LinearLayout llMain;
    public LinearLayout llBtnAbout;
    public LinearLayout llBtnRate;
    public LinearLayout llBtnShare;
    public LinearLayout llBtnMoreApps;
    public LinearLayout llBtnMoreApps2;
    public LinearLayout llBtnProVersion;
    public LinearLayout llBtnSettings;
    public LinearLayout llBtnUpdate;
    public ImageButton ibtnSoundEffect = null;
    public Spinner spLanguage;
    public AdapterView.OnItemSelectedListener onLanguageOnClickListener;
    public LinearLayout llBtnLanguage;
    public TextView tvLang;
    public TextView tvAppName;
    public TextView tvAppVerInfo;

    /**
     * Items that ShowMainMenuDialog makes VISIBLE; anything absent is set to GONE. The constructor
     * fills it with every constant, so callers remove entries before showing.
     */
    public EnumSet<MenuItems> MenuItemsVisibleSet  = EnumSet.noneOf(MenuItems.class);

    /**
     * Declaration order matters: the constructor's EnumSet.range(About, Language) only covers
     * constants between these two ends, so a constant added outside them would be hidden by
     * default.
     */
    public enum MenuItems {
        About,
        MoreApps,
        MoreApps2,
        Rate,
        Share,
        ProVersion,
        Update,
        Settings,
        Language
    }

    /**
     * Fired from the dialog's cancel listener; the language rebuild clears that listener before
     * cancelling, so it is not fired then.
     */
    private OnDialogEventListener onDialogEventListener;
    public interface OnDialogEventListener
    {
        void onClosed();
    }

    public void setOnDialogEventListener(OnDialogEventListener listener)
    {
        onDialogEventListener = listener;
    }

    public Context mContext;

    /**
     * The application context must be a GlobalVariable or the cast throws. The dialog is fully
     * built and wired here but not shown until ShowMainMenuDialog.
     */
    public MainMenu(Context context)
    {
        mContext = context;
        gv = (GlobalVariable)mContext.getApplicationContext();

        // About..Language spans all nine constants, so every item starts visible.
        MenuItemsVisibleSet.addAll(EnumSet.range(MenuItems.About, MenuItems.Language));

        Init();
        ProcEvent();
    }

    /**
     * Binds all view fields to the newly created dialog; ProcEvent must run after it because the
     * handlers reference these fields.
     */
    public void Init()
    {
        // Runs before the dialog and its layout are created.
        LangLib.LanguageInit(mContext);

        mDialog = new android.app.Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // While the dialog has focus, volume keys adjust the music stream.
        mDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mDialog.setContentView(R.layout.main_menu);
        // With the dim flag cleared, whatever is behind the translucent dialog is not darkened.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        llMain = mDialog.findViewById(R.id.llMainMenu);
        llBtnAbout = mDialog.findViewById(R.id.llBtnAbout);
        llBtnRate = mDialog.findViewById(R.id.llBtnRate);
        llBtnShare = mDialog.findViewById(R.id.llBtnShare);
        llBtnProVersion = mDialog.findViewById(R.id.llBtnProVersion);
        llBtnUpdate = mDialog.findViewById(R.id.llBtnUpdate);
        llBtnSettings = mDialog.findViewById(R.id.llBtnSettings);
        llBtnMoreApps = mDialog.findViewById(R.id.llBtnMoreApps);
        llBtnMoreApps2 = mDialog.findViewById(R.id.llBtnMoreApps2);
        ibtnSoundEffect = mDialog.findViewById(R.id.ibtnSoundEffect);
        spLanguage = mDialog.findViewById(R.id.spOptionsLanguage);
        tvLang = mDialog.findViewById(R.id.tvLang);
        tvAppName = mDialog.findViewById(R.id.tvAppName);
        tvAppVerInfo = mDialog.findViewById(R.id.tvAppVerInfo);

        // The EdgeToEdge flags are set before its Init call so they are in effect when it applies.
        EdgeToEdge objEdgeToEdge = new EdgeToEdge(mDialog.getWindow(), (ViewGroup)llMain.getRootView());
        objEdgeToEdge.EdgeToEdge_isShowTopMargin = true;
        objEdgeToEdge.EdgeToEdge_isShowBottomMargin = true;
        objEdgeToEdge.EdgeToEdge_isLightNavigationBars = true;
        // Navigation bars are hidden only on API 36 or later and when the screen-size string
        // contains "large", which also matches a value such as "xlarge".
        if (android.os.Build.VERSION.SDK_INT >= 36 && MyTools.GetScreenSize(mContext).contains("large"))
        {
            objEdgeToEdge.EdgeToEdge_isHideNavigationBars = true;
        }
        objEdgeToEdge.Init();

        tvAppVerInfo.setText("Ver. "+MyTools.GetAppVerStr(mContext));
        // Pure builds show the version text in orange.
        if (gv.objPromoMgr.isPureVer())
        {
            tvAppVerInfo.setTextColor(MyTools.getColor(mContext, R.color.holo_orange_dark));
        }

        llBtnLanguage = mDialog.findViewById(R.id.llBtnLanguage);

        // Spinner positions index both LanguageNames here and LanguageCodes in the selection
        // handler, so the two arrays must stay in the same order: selecting position 2 shows name
        // 2 and applies code 2.
        String[] lang_ids = mContext.getResources().getStringArray(R.array.LanguageNames);
        List<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(lang_ids));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.myspinner, list);
        adapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        spLanguage.setAdapter(adapter);
        int idx = LangLib.GetLangIdx(mContext);
        // An unknown stored language (-1) falls back to the first entry.
        if (idx == -1) idx = 0;
        spLanguage.setSelection(idx);
        tvLang.setText(lang_ids[idx]);

        UpdateSoundEffectUI();
    }

    /**
     * Handlers are attached to the current views only, so this must run again after each Init that
     * creates a new dialog.
     */
    public void ProcEvent()
    {
        // Tapping the background outside the buttons cancels the dialog, which runs the cancel
        // listener set at the end of this method.
        llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mDialog.cancel();
            }
        });
        // Returning true consumes the long press, so a long press on the background does not also
        // count as a click and does not close the menu.
        llMain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        BtnAboutOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                OpenAboutDialog(mContext);
            }
        };
        llBtnAbout.setOnClickListener(BtnAboutOnClickListener);

        BtnMoreAppsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                // The button is temporarily disabled (1000 passed to the helper);
                // ShowMainMenuDialog re-enables it on the next show.
                MyTools.DisableViewTemporary(llBtnMoreApps, 1000);
                GotoMoreApps(mContext);
            }
        };
        llBtnMoreApps.setOnClickListener(BtnMoreAppsOnClickListener);

        BtnMoreAppsOnClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                MyTools.DisableViewTemporary(llBtnMoreApps2, 1000);
                GotoMoreApps2(mContext);
            }
        };
        llBtnMoreApps2.setOnClickListener(BtnMoreAppsOnClickListener2);

        BtnRateOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                MyTools.DisableViewTemporary(llBtnRate, 1000);
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                // Pure builds, or the static override, open the store directly; otherwise the
                // rating dialog is shown.
                if (gv.objPromoMgr.isPureVer() || ForcePlayStoreRate)
                {
                    MyTools.GotoPlayMarket(mContext);
                }
                else
                {
                    gv.objPromoMgr.ShowSmartRatingDialog(mContext);
                }
            }
        };
        llBtnRate.setOnClickListener(BtnRateOnClickListener);

        BtnShareOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MyTools.DisableViewTemporary(llBtnShare, 1000);
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                OpenShareDialog(mContext);
            }
        };
        llBtnShare.setOnClickListener(BtnShareOnClickListener);

        // Long-pressing About shows the screen-size string that also drives the navigation-bar
        // choice in Init.
        BtnAboutOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String str = MyTools.GetScreenSize(mContext);
                Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        llBtnAbout.setOnLongClickListener(BtnAboutOnLongClickListener);

        tvAppVerInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The config string is shown only when gv.isVerLogoLongClick is set; the long
                // press is consumed either way.
                if (gv.isVerLogoLongClick) {
                    String str = gv.mConfigManager.getConfigStr();
                    Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        // Shows the screen-size string, then opens the store page.
        tvAppName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String str = MyTools.GetScreenSize(mContext);
                Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();

                MyTools.GotoPlayMarket(mContext);

                return true;
            }
        });

        llBtnProVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                OpenBuyDialog(mContext);
            }
        });

        llBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                MyTools.GotoPlayMarket(mContext);
            }
        });





        SoundEffectBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Flips a static flag shared by every SoundManager user before playing the click;
                // UpdateSoundEffectUI then copies the new value into gv.vm_card and swaps the
                // icon.
                SoundManager.isSoundTurnedOff = !SoundManager.isSoundTurnedOff;
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);

                UpdateSoundEffectUI();
            }
        };
        ibtnSoundEffect.setOnClickListener(SoundEffectBtnClick);

        llBtnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MyTools.DisableViewTemporary(llBtnLanguage, 1000);

                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                // Tapping the language row opens the spinner's dropdown programmatically; the real
                // change happens in onLanguageOnClickListener.
                spLanguage.performClick();
            }
        });

        // Maps the spinner position to LanguageCodes and acts only when that code differs from the
        // current one, so reselecting the current language does nothing but play the click.
        onLanguageOnClickListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);

                int idx = spLanguage.getSelectedItemPosition();
                final String[] LanguageCodes = mContext.getResources().getStringArray(R.array.LanguageCodes);
                String newLanguage = LanguageCodes[idx];
                String curLanguage = LangLib.GetLanguageId(mContext);
                if (!curLanguage.equals(newLanguage))
                {
                    LangLib.setLangCode(mContext, newLanguage);

                    // Stays true for the life of this object and is passed to
                    // MyAppsGridView.ShowDialog from GotoMoreApps.
                    isLangChanged = true;

                    // Rebuild the dialog so the new language takes effect
                    mDialog.setOnCancelListener(null);
                    // The cancel listener is removed first so this internal teardown neither plays
                    // the close sound nor calls onClosed.
                    mDialog.cancel();
                    mDialog = null;
                    // Init creates a new dialog and reselects the spinner from the stored
                    // language, ProcEvent reattaches all handlers, and ShowMainMenuDialog
                    // reapplies the unchanged visibility set.
                    Init();
                    ProcEvent();

                    ShowMainMenuDialog();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // Attach after layout so the initial selection does not trigger a change
        spLanguage.post(new Runnable() { public void run() { spLanguage.setOnItemSelectedListener(onLanguageOnClickListener);} });

        // Covers every cancel path, including the background tap and the back key, and notifies
        // the listener if one is set.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);

                if (onDialogEventListener != null)
                {
                    onDialogEventListener.onClosed();
                }
            }
        });
    }

    public boolean isLangChanged = false;

    /**
     * These public fields hold the listener objects attached in ProcEvent and are replaced each
     * time ProcEvent runs.
     */
    public View.OnClickListener BtnAboutOnClickListener;

    public View.OnClickListener BtnMoreAppsOnClickListener;
    public View.OnClickListener BtnMoreAppsOnClickListener2;
    public View.OnClickListener BtnRateOnClickListener;
    public View.OnClickListener BtnShareOnClickListener;
    public View.OnLongClickListener BtnAboutOnLongClickListener;
    public View.OnClickListener SoundEffectBtnClick;







    /**
     * Reads the static flag, so the icon always reflects the global state, including changes made
     * outside this dialog.
     */
    public void UpdateSoundEffectUI()
    {
        gv.vm_card.isSoundTurnedOff = SoundManager.isSoundTurnedOff;
        if (SoundManager.isSoundTurnedOff)
        {
            ibtnSoundEffect.setImageResource (R.drawable.sound_effect_off);
        }
        else
        {
            ibtnSoundEffect.setImageResource (R.drawable.sound_effect_on);
        }
    }

    /**
     * Re-enables buttons that a temporary disable may have left off, then applies
     * MenuItemsVisibleSet to each button before showing.
     */
    public void ShowMainMenuDialog()
    {
        llBtnShare.setEnabled(true);
        llBtnMoreApps.setEnabled(true);
        llBtnMoreApps2.setEnabled(true);
        llBtnRate.setEnabled(true);
        llBtnLanguage.setEnabled(true);

        if (MenuItemsVisibleSet.contains(MenuItems.ProVersion))
        {
            llBtnProVersion.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnProVersion.setVisibility(View.GONE);
        }
        if (MenuItemsVisibleSet.contains(MenuItems.Update))
        {
            llBtnUpdate.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnUpdate.setVisibility(View.GONE);
        }
        if (MenuItemsVisibleSet.contains(MenuItems.Settings))
        {
            llBtnSettings.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnSettings.setVisibility(View.GONE);
        }



        if (MenuItemsVisibleSet.contains(MenuItems.Share))
        {
            llBtnShare.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnShare.setVisibility(View.GONE);
        }
        if (MenuItemsVisibleSet.contains(MenuItems.Rate))
        {
            llBtnRate.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnRate.setVisibility(View.GONE);
        }
        if (MenuItemsVisibleSet.contains(MenuItems.About))
        {
            llBtnAbout.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnAbout.setVisibility(View.GONE);
        }
        if (MenuItemsVisibleSet.contains(MenuItems.MoreApps))
        {
            llBtnMoreApps.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnMoreApps.setVisibility(View.GONE);
        }
        if (MenuItemsVisibleSet.contains(MenuItems.MoreApps2))
        {
            llBtnMoreApps2.setVisibility(View.VISIBLE);
        }
        else
        {
            llBtnMoreApps2.setVisibility(View.GONE);
        }

        // Showing an already built dialog keeps whatever panel state, such as an open About
        // overlay, it had last time.
        mDialog.show();
    }

    /**
     * Fills the About panel inside the current dialog and fades it in over 300 ms; when the fade
     * ends, svRoot becomes INVISIBLE. Any exception, including the checked package lookup failure,
     * is printed and leaves the panels as they were.
     */
    public void OpenAboutDialog(Context context)
    {
        try
        {
            TextView tvAppTitle = mDialog.findViewById(R.id.tvAppTitle);
            TextView tvAppDesc = mDialog.findViewById(R.id.tvAppDesc);
            LinearLayout llAboutDialog = mDialog.findViewById(R.id.llAboutDialog);
            ScrollView svRoot = mDialog.findViewById(R.id.svRoot);
            ImageView ivBack1 = mDialog.findViewById(R.id.ivBack1);
            MyTools.addClickEffectToImageView(ivBack1);

            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            // The app name is looked up by resource name at run time, not through a compiled R
            // field.
            int resId = MyTools.getResourceIdByName(context, "string", "app_name");
            String appName = context.getString(resId);
            tvAppTitle.setText(appName + " (" + pInfo.versionName + ")" );

            if (gv.objAppData.isProVersion(context))
            {
                int msgId = MyTools.getResourceIdByName(context, "string", "AboutMsg_PRO");
                // A positive id means AboutMsg_PRO was found; otherwise it falls back to the plain
                // AboutMsg text.
                if (msgId > 0)
                {
                    tvAppDesc.setText(msgId);
                }
                else
                {
                    tvAppDesc.setText(MyTools.getResourceIdByName(context, "string", "AboutMsg"));
                }
            }
            else
            {
                tvAppDesc.setText(MyTools.getResourceIdByName(context, "string", "AboutMsg"));
            }

            // Set again on each open, replacing the previous listener on ivBack1.
            ivBack1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                    // The panel starts from full opacity and svRoot is shown before the fade, so
                    // the menu is visible behind the panel as it fades out; it ends INVISIBLE,
                    // ready for the next open.
                    llAboutDialog.setAlpha(1f);
                    svRoot.setVisibility(View.VISIBLE);

                    llAboutDialog.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    llAboutDialog.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            });

            // Starting at alpha 0 and then VISIBLE avoids a one-frame flash before the fade-in.
            llAboutDialog.setAlpha(0f);
            llAboutDialog.setVisibility(View.VISIBLE);

            llAboutDialog.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            svRoot.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void GotoMoreApps(Context context)
    {
        // Pure or pro builds open the store listing with an empty publisher argument; other builds
        // show the in-app grid, telling it whether the language changed.
        if (gv.objPromoMgr.isPureVer() || MyTools.isProVersion(context))
        {
            MyTools.GotoMyPlayMarket(context, "");
        }
        else
        {
            new MyAppsGridView(context).ShowDialog(isLangChanged);
        }
    }

    public void GotoMoreApps2(Context context)
    {
        // Passes the second publisher name from resources to the store helper.
        String strMyPublisher = context.getString(R.string.Publisher2);
        MyTools.GotoMyPlayMarket(context, strMyPublisher);
    }

    /**
     * Builds the share text as the ShareSubject string, a blank line, the app name, a blank line,
     * then an Android label and the store link for this package. An iOS section is appended only
     * when iAppId is non-empty; for example, "123" replaces the {iAppId} placeholder in the
     * template.
     */
    public void OpenShareDialog(Context context)
    {
        String subject = context.getString(MyTools.getResourceIdByName(context, "string", "ShareSubject"));
        String app_name = context.getString(MyTools.getResourceIdByName(context, "string", "app_name"));
        subject = subject + "\n\n";
        subject = subject + app_name + "\n\n";
        subject = subject + "(Android)\n" + "https://play.google.com/store/apps/details?id="+context.getPackageName();

        final String iAppId = context.getString(R.string.iAppId);
        if (iAppId != null && !iAppId.isEmpty())
        {
            subject = subject + "\n\n (iOS)\n";
            final String address = "https://apps.apple.com/app/{iAppId}";

            subject = subject + address.replace("{iAppId}", iAppId);
        }


        String chooserTitle = context.getString(R.string.ShareButtonText);
        // Passes an empty string as the first argument and uses ShareButtonText as the chooser
        // title.
        MyTools.shareTo(context, "", subject, chooserTitle);
    }

    /**
     * Overwrites mContext with the given context, so later handlers in this object use it. The Pro
     * panel uses the same fade-in and fade-out pattern as the About panel, and exceptions are
     * printed and ignored.
     */
    public void OpenBuyDialog(Context context)
    {
        try
        {
            mContext = context;
            TextView tvProVersionTitle = mDialog.findViewById(R.id.tvProVersionTitle);
            TextView tvProVersionDesc = mDialog.findViewById(R.id.tvProVersionDesc);
            LinearLayout llProVersionDialog = mDialog.findViewById(R.id.llProVersionDialog);
            ScrollView svRoot = mDialog.findViewById(R.id.svRoot);
            LinearLayout llGotoProVer = mDialog.findViewById(R.id.llGotoProVer);
            ImageView ivBack2 = mDialog.findViewById(R.id.ivBack2);
            TextView tvProAppName = mDialog.findViewById(R.id.tvProAppName);

            tvProVersionTitle.setText(context.getString(R.string.ProButtonTitle));

            tvProVersionDesc.setText(context.getString(MyTools.getResourceIdByName(context, "string", "ProMsg")));
            tvProAppName.setText(context.getString(MyTools.getResourceIdByName(context, "string", "ProVerName")));
            llGotoProVer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);

                    // The pro package name is read when the button is tapped, through mContext as
                    // last set by this method.
                    final String proVerPackageName = mContext.getString(R.string.ProVerPackageName);

                    MyTools.GotoPlayMarket(mContext, proVerPackageName);

                    return;
                }
            });


            ivBack2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    gv.mSoundManager.playSound(SOUNDPOOLSND_PRESS_BTN);
                    llProVersionDialog.setAlpha(1f);
                    svRoot.setVisibility(View.VISIBLE);

                    llProVersionDialog.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    llProVersionDialog.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            });

            llProVersionDialog.setAlpha(0f);
            llProVersionDialog.setVisibility(View.VISIBLE);

            llProVersionDialog.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            svRoot.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}

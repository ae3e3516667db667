/*
 * Sends usage pings to URLs held in remote config. Log_RegPhone registers the device, and
 * Log_VMAllPass reports a milestone using the id that registration returned. Each entry point
 * checks the config, the log_enabled flag and connectivity, builds a query string, encodes it with
 * EncodingStr into DataPath, sets curLogType and calls GetData. GetData fetches on a worker thread
 * and posts COMPLETE or FAILED to DataLoadedHandler, which stores the reply as the phone id after
 * a completed registration. DataPath, curLogType and RecvData are instance fields shared by
 * caller, worker and handler, so they must be set before GetData starts.
 */
package my.card.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Date;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;

public class MyLogManager
{
    /**
     * SharedPreferences key for the stored registration reply; the preferences file is named after
     * gv.CateID.
     */
    static final String PREF_PHONE_GUID = "PHONE_GUID";
    enum LogType { None, RegPhone , VM_AllPass}
    /**
     * Message codes posted from the worker thread to DataLoadedHandler.
     */
    private static final int COMPLETE = 0, FAILED = 1;

    /**
     * Config key that must read "Y" for any ping to be sent; a missing key reads as "N" and
     * disables logging.
     */
    static String Key_LogEnabled = "log_enabled";
    private static MyLogManager mLogManager = null;

    String DataPath = "";
    LogType curLogType = LogType.None;
    String RecvData = "";

    Context mContext;
    GlobalVariable gv;

    /**
     * Lazily creates one shared instance; the Context from the first call is kept and later
     * arguments are ignored.
     */
    public static MyLogManager getInstance(Context c)
    {
        if (mLogManager == null)
            mLogManager = new MyLogManager(c);
        return mLogManager;
    }

    public MyLogManager(Context c)
	{
        Log.d("MyLogManager", "Run MyLogManager(Context c)");
        mContext = c;
        // The cast requires the app's Application class to be GlobalVariable, otherwise it throws
        // ClassCastException.
        gv = (GlobalVariable) c.getApplicationContext();
	}

    /**
     * Lowers each byte of the default-charset encoding by 2, writes it as two hex digits, then
     * appends the sum of those values as four hex digits. Example: "A&" gives bytes 65 and 38,
     * values 63 and 36, so the output is "3f24" followed by checksum 99 as "0063".
     */
    String EncodingStr(String sSourceCmd)
    {
        byte[] sSourceStrArray = sSourceCmd.getBytes();

        //簡單加密
        String strResult ="";
        int checkSum = 0;
        for (int i=0; i< sSourceStrArray.length; i++)
        {
            int x2 = ((int)sSourceStrArray[i] - 2);
            checkSum += x2;
            strResult +=  String.format("%02x",x2);
        }
        strResult += String.format("%04x", checkSum);

        return strResult;
    }

    public void Log_RegPhone()
    {
        if (gv.mConfigManager == null)
            return;

        if (gv.mConfigManager.get(Key_LogEnabled, "N").equals("Y") == false)
            return;

        if (MyTools.isInternetConnected(mContext)==false)
            return;

        String url = gv.mConfigManager.get(mContext.getString(R.string.LogRegPhoneUrl_Key) ,"");
        Log.d("MyLogManager", "Run Log_RegPhone() url:"+url);
        if (url.isEmpty())
            return;

        Configuration mConf = mContext.getResources().getConfiguration();

        // Appends "P" when the package name contains ".pro", compared case-insensitively.
        String appparams = "A_AID=" + gv.CateID + (mContext.getPackageName().toLowerCase().contains(".pro") ? "P": "");
        appparams += "&A_VER=" + MyTools.GetAppVerStr(mContext);
        appparams += "&A_LANG=" + mConf.locale.toString();
        appparams += "&A_DPI=" + mContext.getString(R.string.which_screen);
        appparams += "&P_VER=" + Build.VERSION.SDK_INT;
        // The model is cut to at most 20 characters; shorter names pass unchanged.
        appparams += "&P_MDL=" + Build.MODEL.substring(0,Math.min(Build.MODEL.length(), 20));//截斷前20字元
        appparams += "&";

        // Order matters: the worker started by GetData reads DataPath and curLogType when it runs.
        DataPath = url  + "?cmd=" +  EncodingStr( appparams ) ;
        curLogType = LogType.RegPhone;
        GetData();
    }

    public void Log_VMAllPass()
    {
        if (gv.mConfigManager == null)
            return;

        if (gv.mConfigManager.get(Key_LogEnabled, "N").equals("Y") == false)
            return;

        if (MyTools.isInternetConnected(mContext)==false)
            return;


        String url = gv.mConfigManager.get(mContext.getString(R.string.LogVMAllPassUrl_Key) ,"");
        // Stays empty until a registration reply has been stored, so this ping is skipped on
        // devices that never registered.
        String guid = GetPhoneGuid();

        Log.d("MyLogManager", "Run Log_VMAllPass() url:"+url);

        if (guid.isEmpty() || url.isEmpty())
            return;

        Date firstInstallTime = MyTools.GetAppFirstInstallTime(mContext, "");
        String DTS = MyTools.GetDaysBetweenTwoDate2(new Date(), firstInstallTime);


        String appparams = "?AID=" + gv.CateID + (mContext.getPackageName().toLowerCase().contains(".pro") ? "P": "");
        appparams += "&UID=" + guid;
        appparams += "&DTS=" + DTS;
        appparams += "&A_VER=" + MyTools.GetAppVerStr(mContext);

        // Adds the trailing "&" before encoding, the same form Log_RegPhone uses.
        DataPath = url  + "?cmd=" +  EncodingStr( appparams + "&" ) ;
        curLogType = LogType.VM_AllPass;
        GetData();
    }

    public String GetPhoneGuid()
    {
        SharedPreferences sp = mContext.getSharedPreferences(gv.CateID, Context.MODE_PRIVATE);
        String guid = sp.getString(PREF_PHONE_GUID, "");
        return guid + "";
    }
    /**
     * Replies shorter than 16 characters are not stored as an id and leave any existing value
     * untouched.
     */
    void ProcRegPhoneData()
    {
        if (RecvData.length() >= 16)
        {
            SharedPreferences sp = mContext.getSharedPreferences(gv.CateID, Context.MODE_PRIVATE);
            sp.edit().putString(PREF_PHONE_GUID, RecvData).commit();//資料是同步的, 可即時完成.(直到資料寫入, 才傳回 true)
        }
    }
    void GetData()
    {
        new Thread() {
            public void run() {
                try {

                    // Runs off the main thread; any exception, including a network failure, posts
                    // FAILED.
                    RecvData = MyTools.GetUrlData(DataPath, "");
                    switch (curLogType)
                    {
                        case RegPhone:
                            // Only registration treats a null or empty reply as failure;
                            // VM_AllPass posts COMPLETE for any reply.
                            if ((RecvData == null) || RecvData.isEmpty())
                            {
                                Log.e("MyLogManager", "RegPhone fail!");
                                DataLoadedHandler.sendEmptyMessage(FAILED);
                            }
                            else
                            {
                                Log.d("MyLogManager", "RegPhone success!");
                                DataLoadedHandler.sendEmptyMessage(COMPLETE);
                            }
                            break;
                        case VM_AllPass:
                            DataLoadedHandler.sendEmptyMessage(COMPLETE);
                            break;
                        default:
                            DataLoadedHandler.sendEmptyMessage(COMPLETE);
                            return;
                    }

                } catch (Exception e) {
                    DataLoadedHandler.sendEmptyMessage(FAILED);
                }
            }
        }.start();
    }

    /**
     * Built in a field initializer, so it delivers on the Looper of the thread that constructs
     * MyLogManager. Only COMPLETE with curLogType RegPhone does any work; every other message is
     * consumed and ignored.
     */
    private final Handler DataLoadedHandler = new Handler(new Handler.Callback() //COMPLETE  FAILED
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            try
            {
                if (msg.what == COMPLETE)
                {
                    // curLogType is read when the message is handled, not when it was posted.
                    switch (curLogType)
                    {
                        case RegPhone:
                           ProcRegPhoneData();
                            break;
                    }
                }
            }
            catch (Exception ex)
            {
            }
            return true;
        }
    });
}

/*
 * Loads the promoted-app list and serves it to grid views. Start reads the list's URL from the
 * remote config under a key named by a string resource, downloads on a worker thread and posts the
 * result to the main thread. There SetAppsData parses it into three lists: every app, and the
 * not-installed ones split into new and others. The adapter and click listener then show a list
 * and open an app's store page. Start needs gv.mConfigManager to be set.
 */
package my.card.lib.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;

/**
 * The publisher's promoted apps. The list is read from the URL that the config names, one app a
 * line: "package;name", with ";Y" after the name for a new app.
 */
public class MyAppBar {
    public static class AppItem {
        public String PkgName, Name;
        public boolean isNew;
    }

    Context mContext;
    public boolean LoadSuccessed = false;
    public boolean LoadFailed = false;
    /**
     * alObjs keeps file order; the two NotExist lists are disjoint subsets of it.
     */
    public ArrayList<AppItem> alObjs = new ArrayList<>();
    public ArrayList<AppItem> alObjs_NotExist = new ArrayList<>();
    public ArrayList<AppItem> alObjs_NotExist_New = new ArrayList<>();

    public MyAppBar(Context c) {
        mContext = c;
    }

    /**
     * Loads the list on a worker thread; LoadSuccessed or LoadFailed is set on the main thread.
     */
    public void Start() {
        // Both flags are false while a load runs, so a poller can tell loading from done.
        LoadSuccessed = false;
        LoadFailed = false;
        GlobalVariable gv = (GlobalVariable) mContext.getApplicationContext();
        final String url = gv.mConfigManager.get(mContext.getString(R.string.MyAppsUrl_Key), "");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                String data = null;
                try {
                    // An empty URL or any exception leaves data null, which becomes LoadFailed.
                    data = url.isEmpty() ? null : MyTools.GetUrlData(url, "");
                } catch (Exception e) {
                }
                final String str = data;
                // Lists and flags change only on the main thread, where the adapters read them.
                handler.post(new Runnable() {
                    public void run() {
                        if (str == null)
                            LoadFailed = true;
                        else {
                            SetAppsData(str);
                            LoadSuccessed = true;
                        }
                    }
                });
            }
        }.start();
    }

    void SetAppsData(String str) {
        alObjs.clear();
        alObjs_NotExist.clear();
        alObjs_NotExist_New.clear();
        for (String line : str.split("\n")) {
            // "com.x.y;Word Fun;Y" gives a new item named Word Fun; a line with one field is
            // skipped.
            String[] f = line.trim().split(";");
            if (f.length < 2 || f[0].isEmpty())
                continue;
            AppItem item = new AppItem();
            item.PkgName = f[0].trim();
            item.Name = f[1].trim();
            item.isNew = f.length > 2 && f[2].trim().equals("Y");
            alObjs.add(item);
            // Installed state is checked once per load, so an app installed later stays in the
            // NotExist lists until Start runs again.
            if (!MyTools.CheckAppExist(mContext, item.PkgName))
                (item.isNew ? alObjs_NotExist_New : alObjs_NotExist).add(item);
        }
    }

    /**
     * All the apps, or with isNotExistOnly the ones not installed, new ones first.
     */
    public ListAdapter GetMyPromoteAppsGridViewAdapter(Context ctx, boolean isNotExistOnly) {
        // The adapter gets its own copy, so a later reload does not change a list already shown.
        final ArrayList<AppItem> items = new ArrayList<>();
        if (isNotExistOnly) {
            items.addAll(alObjs_NotExist_New);
            items.addAll(alObjs_NotExist);
        } else
            items.addAll(alObjs);
        final Context c = ctx;
        return new BaseAdapter() {
            public int getCount() { return items.size(); }

            public Object getItem(int position) { return items.get(position); }

            public long getItemId(int position) { return position; }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycles convertView; myapp_item must contain tvAppName.
                View v = (convertView != null) ? convertView : View.inflate(c, R.layout.myapp_item, null);
                ((TextView) v.findViewById(R.id.tvAppName)).setText(items.get(position).Name);
                return v;
            }
        };
    }

    public AdapterView.OnItemClickListener AppItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Works with any adapter whose items are AppItem, like the one above.
            AppItem item = (AppItem) parent.getAdapter().getItem(position);
            MyTools.GotoPlayMarket(parent.getContext(), item.PkgName);
        }
    };
}

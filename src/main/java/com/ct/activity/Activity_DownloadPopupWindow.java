/*
 * Shows a popup listing a course's videos and queues downloads for one tapped row or for every row
 * at once. The row list, the access flag, the free flag and the expiry come in through the
 * launching Intent. A chosen video becomes a PODownload row with status 100. Then either a
 * broadcast pokes the bound DownloadService, or the service is started with the video's id and
 * title. The adapter reads each row's status back from the same table to label it. The activity
 * also listens on the same broadcast action to show download error toasts, and it closes on clicks
 * outside the popup body and after the whole-list action.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.zendezo.DownloadService;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.util.StringUtil;

/**
 * 下载框---页面
 */
public class Activity_DownloadPopupWindow extends Activity implements View.OnClickListener {
    private LinearLayout ll_download_window;
    private Button btn_num;
    private ListView listview_download;
    private Intent service;
    /**
     * Filled by the row click listener from the tapped row. The non-WiFi dialog's "继续" button
     * reads these fields at the moment it is pressed, not at the moment the row was tapped.
     */
    private String videoId;
    private String title;
    private String userid;
    private String courseId;
    private String videooldId;
    private String isFree;/*是否免费*/
    private String endtime;/*到期时间*/
    private RelativeLayout layout;
    /**
     * Overwritten on each pass of the download-all loop. The dialog branch of that loop copies
     * them into finals so that each dialog keeps its own row.
     */
    private String videoId_all;
    private String title_all;
    private String courseId_all;
    private String userid_all;
    private String videooldId_all;
    private LinearLayout ll_all_download;
    private SharedPreferencesInfo spinfo;
    private DbHelper<PODownload> mDownloadDbHelper;
    /**
     * Holds the result of the latest query made by DBHaveData or getStatusFromDB. Both methods
     * overwrite it on every call.
     */
    private ArrayList<PODownload> PODownloads;
    private ArrayList<HashMap<String, Object>> downloadmaps;
    private ListViewAdapter adapter;
    /**
     * Gates both download paths. When false, a tap or the all-download button only shows the "no
     * permission" toast.
     */
    private boolean video_access = false;

    /**
     * Replaced in onCreate by the "downloadlist" extra. The adapter is built on that same list
     * object.
     */
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private HashMap<String, Object> map = new HashMap<String, Object>();
    private HashMap<String, Object> downloadmap = new HashMap<String, Object>();



    /**
     * Wires the popup to the screen width, registers the error receiver, fills the list from the
     * Intent, and binds DownloadService so that binder can be used later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadwindow);
        spinfo = new SharedPreferencesInfo(this);
        MyApplication.getInstance().addActivity(this);

        //广播接收，获取下载中
        receiver = new DownloadedReceiver();
        // Same action string that the click handlers broadcast to poke a running service.
        // onDestroy unregisters this receiver.
        this.registerReceiver(receiver, new IntentFilter("demo.service.downloading"));

        btn_num = (Button) findViewById(R.id.btn_num);

        LinearLayout layout_download_window = (LinearLayout) findViewById(R.id.layout_download_window);
        // Stretches the popup container to the full screen width, as reported by
        // GetApplicationMessage.screenWidth.
        ViewGroup.LayoutParams params = layout_download_window.getLayoutParams();
        params.width = GetApplicationMessage.screenWidth(this);//获取屏幕宽度
        layout_download_window.setLayoutParams(params);
        ll_download_window = (LinearLayout) findViewById(R.id.ll_download_window);
        ll_download_window.setOnClickListener(this);

        ll_all_download = (LinearLayout) findViewById(R.id.ll_all_download);
        ll_all_download.setOnClickListener(this);


        listview_download = (ListView) findViewById(R.id.listview_download_window);

        layout = (RelativeLayout) findViewById(R.id.pop_layout_videodownload);

        // The "downloadlist" extra must be present. The button text right below calls size() on
        // it, so a missing extra fails here.
        list = (List<HashMap<String, Object>>) getIntent().getSerializableExtra("downloadlist");
        // Stored as the text "true" or "false". A missing extra gives "false", and that text goes
        // into the isFree column of each new row.
        isFree = String.valueOf(getIntent().getBooleanExtra("isfree", false));
        video_access = getIntent().getBooleanExtra("video_access", false);

        // getStringExtra gives null when the extra is absent, and that null is written unchanged
        // into the endtime column.
        endtime = getIntent().getStringExtra("endtime");


        // The label shows the row count, for example 3 rows gives "视频(3)".
        btn_num.setText("视频(" + list.size() + ")");
        adapter = new ListViewAdapter(R.layout.item_download, this, list);/*下载列表*/
        Log.v("list", "" + list.toString());
        listview_download.setAdapter(adapter);
        listview_download.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                map = (HashMap<String, Object>) listView.getItemAtPosition(position);
                // Each row map must carry videoResId, title, courseId and videoId. toString() is
                // called on each of them, so a missing key throws. The videoResId value is the key
                // used for the download table and for the service.
                videoId = map.get("videoResId").toString();
                title = map.get("title").toString();
                courseId = map.get("courseId").toString();
                videooldId = map.get("videoId").toString();
                // The user id is read fresh from preferences on every tap, not once per popup.
                userid = spinfo.loadString("userdate");

                if (video_access) {


                    // A video that already has any row in the download table is never queued
                    // twice, whatever its status.
                    if (DBHaveData(videoId)) {
                        Toast.makeText(Activity_DownloadPopupWindow.this, "已经在下载列表中了哦", Toast.LENGTH_SHORT).show();
                    } else {
                        // When the connected type is anything other than 1 and the only_wifi
                        // preference is on, the insert waits for the user to confirm in a dialog.
                        // Otherwise the insert happens at once.
                        if (new NetworkState(getApplicationContext()).getConnectedType() != 1 && spinfo.loadBoolean("only_wifi")) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Activity_DownloadPopupWindow.this);
                            dialogBuilder.setTitle("网络提示");
                            dialogBuilder.setMessage("您当前网络处于非WiFi状态，如果你是土豪，请点击继续");
                            dialogBuilder.setPositiveButton("继续", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Inserts with progress 0, no progress text and status 100.
                                    // The adapter labels status 100 as queued.
                                    AddDataToDB(videoId, 0, null, 100, new Date(), title, courseId, videooldId, userid, isFree, endtime);
                                    // binder stays null until onServiceConnected runs. If the
                                    // service is bound and binder.isStop() is false, a broadcast
                                    // is sent. Otherwise the service is started with the video id
                                    // and title.
                                    if (binder != null && !binder.isStop()) {
                                        Intent intent = new Intent("demo.service.downloading");
                                        sendBroadcast(intent);
                                    } else {
                                        Intent intent = new Intent(Activity_DownloadPopupWindow.this, DownloadService.class);
                                        intent.putExtra("videoId", videoId);
                                        intent.putExtra("title", title);
                                        startService(intent);
                                    }
                                    Toast.makeText(Activity_DownloadPopupWindow.this, "已经开始下载\u55bd", Toast.LENGTH_SHORT).show();

                                    // Redraws the rows so that getView queries the table again,
                                    // and the new row's label changes from "点击下载" to the status
                                    // 100 label.
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogBuilder.create().show();
                        } else {
                            AddDataToDB(videoId, 0, null, 100, new Date(), title, courseId, videooldId, userid, isFree, endtime);
                            if (binder != null && !binder.isStop()) {
                                Intent intent = new Intent("demo.service.downloading");
                                sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent(Activity_DownloadPopupWindow.this, DownloadService.class);
                                intent.putExtra("videoId", videoId);
                                intent.putExtra("title", title);
                                startService(intent);
                            }
                            Toast.makeText(Activity_DownloadPopupWindow.this, "已经开始下载\u55bd", Toast.LENGTH_SHORT).show();

                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(Activity_DownloadPopupWindow.this, ">_<暂时还没有权限下载此视频啦", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives asynchronously, so a
        // tap made before onServiceConnected runs takes the startService path.
        service = new Intent(this, DownloadService.class);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);



        // An empty listener makes the popup body clickable, so touches inside it are consumed by
        // the view. They never reach onTouchEvent, which would close the window.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }



    /**
     * The Activity receives only touches that no view consumed, which here means touches outside
     * the popup body. Any such touch closes the popup.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }


    /**
     * Handles both registered views. ll_download_window only reaches the common finish at the end.
     * ll_all_download first queues every row that is not yet in the table.
     */
    @Override
    public void onClick(View v) {
        // The static callback, when set, is told about every click before the click is handled
        // here.
        if (clickCallBack != null) {
            clickCallBack.onClickListener(v);
        }
        // The window closes after the switch, unless a confirm dialog is still waiting for an
        // answer.
        boolean dialogShown = false;
        switch (v.getId()) {

            case R.id.ll_all_download:
                // The list null check covers only this branch. onCreate has already called size()
                // on the list.
                if (video_access && list != null) {
                    boolean startToastShown = false;
                    // Each row is treated on its own, so a mixed list can show "already queued"
                    // toasts for some rows and start others.
                    for (int j = 0; j < list.size(); j++) {
                        videoId_all = list.get(j).get("videoResId").toString();
                        title_all = list.get(j).get("title").toString();
                        courseId_all = list.get(j).get("courseId").toString();
                        videooldId_all = list.get(j).get("videoId").toString();
                        userid_all = spinfo.loadString("userdate");

                        //判断数据库中是否由相同的videoId
                        if (DBHaveData(videoId_all)) {
                            // Shows one toast for each row that is already in the table, then
                            // moves on to the next row.
                            Toast.makeText(this, "已经在下载列表中了哦", Toast.LENGTH_SHORT).show();
                            continue;
                        } else {

                            if (new NetworkState(getApplicationContext()).getConnectedType() != 1 && spinfo.loadBoolean("only_wifi")) {
                                // Keeps the popup open after the loop, because at least one
                                // confirm dialog is waiting. A separate dialog is shown for each
                                // row that is not yet queued.
                                dialogShown = true;
                                // The finals freeze this row's values, so each dialog inserts the
                                // row it was created for, even after the loop has moved on.
                                final String vid = videoId_all, t = title_all, cid = courseId_all, oid = videooldId_all, uid = userid_all;
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Activity_DownloadPopupWindow.this);
                                dialogBuilder.setTitle("网络提示");
                                dialogBuilder.setMessage("您当前网络处于非WiFi状态，如果你是土豪，请点击继续");
                                dialogBuilder.setPositiveButton("继续", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Same insert-then-notify sequence as the single-row path,
                                        // but built from the captured finals instead of the shared
                                        // fields.
                                        AddDataToDB(vid, 0, null, 100, new Date(), t, cid, oid, uid, isFree, endtime);
                                        if (binder != null && !binder.isStop()) {
                                            Intent intent = new Intent("demo.service.downloading");
                                            sendBroadcast(intent);
                                        } else {
                                            Intent intent = new Intent(Activity_DownloadPopupWindow.this, DownloadService.class);
                                            intent.putExtra("videoId", vid);
                                            intent.putExtra("title", t);
                                            startService(intent);
                                        }
                                        Toast.makeText(Activity_DownloadPopupWindow.this, "已经开始下载\u55bd", Toast.LENGTH_SHORT).show();

                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialogBuilder.create().show();
                            } else {
                                // Immediate path. This row is inserted right away, and the service
                                // is poked or started for this row.
                                AddDataToDB(videoId_all, 0, null, 100, new Date(), title_all, courseId_all, videooldId_all, userid_all, isFree, endtime);
                                if (binder != null && !binder.isStop()) {
                                    Intent intent = new Intent("demo.service.downloading");
                                    sendBroadcast(intent);
                                } else {
                                    Intent intent = new Intent(this, DownloadService.class);
                                    intent.putExtra("videoId", videoId_all);
                                    intent.putExtra("title", title_all);
                                    startService(intent);
                                }
                                // Limits the "started" toast to once per button press. Without
                                // this flag, a list of 5 new rows would stack 5 identical toasts.
                                if (!startToastShown) {
                                    startToastShown = true;
                                    Toast.makeText(this, "已经开始下载\u55bd", Toast.LENGTH_SHORT).show();
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, ">_<暂时还没有权限下载此视频啦", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // Every click ends here. The popup closes unless a non-WiFi dialog is still open; in that
        // case it stays up so that the dialog can finish the insert.
        if (!dialogShown) {
            finish();
        }
    }

    /**
     * Lets other code observe clicks on this popup's registered views. It is called with the
     * clicked view.
     */
    public interface onClickCallBack {
        void onClickListener(View sender);
    }

    /**
     * Static, so one callback is shared by all instances of this popup and outlives each of them
     * until it is replaced.
     */
    public static onClickCallBack clickCallBack;

    public static void setClickCallBack(onClickCallBack callBack) {
        clickCallBack = callBack;
    }



    /**
     * Only stores the binder on connect and logs on disconnect. binder is not cleared here when
     * the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("service disconnected", name + "");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (DownloadService.DownloadBinder) service;
        }
    };


    /**
     * Unbinds the service and unregisters the receiver that were set up in onCreate.
     */
    @Override
    public void onDestroy() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Assigned only in onServiceConnected. Until then, every download start uses startService.
     */
    private DownloadService.DownloadBinder binder;


    private DownloadedReceiver receiver;

    /**
     * Turns broadcasts on the shared action into error toasts. A broadcast without an errorCode
     * extra reads as -1 and is compared like any other code.
     */
    private class DownloadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("errorCode", -1);

            // Network errors get no toast here. Of the other codes, only PROCESS_FAIL and
            // INVALID_REQUEST produce a message.
            if (errorCode != ErrorCode.NETWORK_ERROR.Value()) {
                if (errorCode == ErrorCode.PROCESS_FAIL.Value()) {
                    Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                } else if (errorCode == ErrorCode.INVALID_REQUEST.Value()) {
                    Toast.makeText(context, "下载失败，请检查帐户信息", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Adapts the row maps to item views and labels each row from its download status in the table.
     */
    @SuppressWarnings("unchecked")
    public class ListViewAdapter extends BaseAdapter implements ListAdapter {
        private List<HashMap<String, Object>> data;
        private int layoutId;
        private Context context;
        private LayoutInflater inflater;

        private Bitmap bmUserImage = null;

        /**
         * Row views are cached by position and convertView is ignored, so each position keeps its
         * own view for the adapter's lifetime.
         */
        private Map<Integer, View> viewCache = new HashMap<Integer, View>();
        private Map<String, Object> videoMap;

        public ListViewAdapter(int layoutId, Activity_DownloadPopupWindow mainActivity, List<HashMap<String, Object>> objects) {
            this.data = objects;
            this.context = mainActivity;
            this.layoutId = layoutId;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is just its position.
            return position;
        }

        /**
         * Takes the cached view for this position or inflates a new one. It then sets the title
         * and looks up the download row to choose the status label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView title = null;
            ImageView ibtn_download = null;
            TextView tv_isdownload = null;

            // A cached view already carries an ObjectClass tag, so its child views come from the
            // tag instead of findViewById.
            View view = (View) viewCache.get(position);
            if (view == null) {
                view = inflater.inflate(layoutId, null);

                title = (TextView) view.findViewById(R.id.tv_title_download);
                ibtn_download = (ImageView) view.findViewById(R.id.btn_download_detail);
                tv_isdownload = (TextView) view.findViewById(R.id.tv_isdownload);

                ObjectClass tag = new ObjectClass(title, ibtn_download, tv_isdownload);
                view.setTag(tag);
            } else {
                ObjectClass tag = (ObjectClass) view.getTag();
                title = tag.title;
                ibtn_download = tag.ibtn_download;
                tv_isdownload = tag.tv_isdownload;
            }

            // The title passes through StringUtil.ToDBC before it is shown. Only the displayed
            // text changes; the row map is left as it is.
            String coursename = data.get(position).get("title").toString();
            coursename = StringUtil.ToDBC(coursename);
            title.setText(coursename);

            String videoId = data.get(position).get("videoResId").toString();

            // The status is queried again on every getView call, which is how notifyDataSetChanged
            // picks up new rows.
            if (DBHaveData(videoId)) {
                int status = getStatusFromDB(videoId);
                // Maps status codes to labels: 100 queued, 200 downloading, 300 paused, 400
                // downloaded. Any other value leaves the label's existing text.
                if (status == 100) {
                    tv_isdownload.setText("列队中");
                } else if (status == 200) {
                    tv_isdownload.setText("下载中");
                } else if (status == 300) {
                    tv_isdownload.setText("暂停中");
                } else if (status == 400) {
                    tv_isdownload.setText("已下载");
                }

            } else {
                tv_isdownload.setText("点击下载");
            }


            // Stores the view so that later calls for this position reuse the same view and tag.
            viewCache.put(position, view);
            return view;
        }
    }

    /**
     * Holds a row's child views so that a cached row view skips the findViewById lookups.
     */
    private final class ObjectClass {

        ImageView ibtn_download = null;
        TextView title = null;
        TextView tv_isdownload = null;


        public ObjectClass(TextView title, ImageView ibtn_download, TextView tv_isdownload) {
            this.title = title;
            this.ibtn_download = ibtn_download;
            this.tv_isdownload = tv_isdownload;
        }

    }

    /**
     * 查询数据判断videoId即可
     */
    private Boolean DBHaveData(String videoId) {
        // Opens a new DbHelper and queries by the videoId column. The result is true when at least
        // one row matches, and false on a null or empty result.
        mDownloadDbHelper = new DbHelper<PODownload>(this);
        PODownloads = (ArrayList<PODownload>) mDownloadDbHelper
                .queryForEq(PODownload.class, "videoId", videoId);
        if (PODownloads != null && PODownloads.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts one download row built from the arguments. Every caller passes progress 0, null
     * progress text, status 100 and the current time.
     */
    private void AddDataToDB(String videoId, int progress, String progressText,
                             int status, Date createTime, String title, String courseId, String videooldId, String userid, String isfreetemp, String endtime) {
        mDownloadDbHelper = new DbHelper<PODownload>(this);
        PODownload downloadinfo = new PODownload();
        downloadinfo.videoId = videoId;
        downloadinfo.progress = progress;
        downloadinfo.progressText = progressText;
        downloadinfo.status = status;
        downloadinfo.createTime = createTime;
        downloadinfo.title = title;
        downloadinfo.courseId = courseId;
        downloadinfo.videooldId = videooldId;
        downloadinfo.userid = userid;
        downloadinfo.isFree = isfreetemp;
        downloadinfo.endtime = endtime;
        // md5videoId is filled from StringUtil.md5 of the same videoId.
        downloadinfo.md5videoId = StringUtil.md5(videoId);
        // create inserts a row without checking for duplicates. That is why every caller checks
        // DBHaveData first.
        mDownloadDbHelper.create(downloadinfo);
    }

    /**
     * 从数据库获取当前视频的下载状态
     */
    private int getStatusFromDB(String videoId) {
        // Returns 0 when no row matches. That value matches none of the adapter's labels, but the
        // adapter calls this only after DBHaveData has returned true.
        int status = 0;
        mDownloadDbHelper = new DbHelper<PODownload>(this);
        PODownloads = (ArrayList<PODownload>) mDownloadDbHelper
                .queryForEq(PODownload.class, "videoId", videoId);
        if (PODownloads != null && PODownloads.size() > 0) {
            // With several rows for one videoId, only the first row's status is used.
            status = PODownloads.get(0).status;
        }
        return status;
    }

    /**
     * Forwards the resume to both analytics SDKs after the framework call.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        /** 友盟统计 */
        MobclickAgent.onResume(this);
    }

    /**
     * Forwards the pause to the same two SDKs, matching onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        /** 友盟统计 */
        MobclickAgent.onPause(this);
    }
}

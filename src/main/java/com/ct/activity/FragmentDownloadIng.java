/*
 * Shows the downloads that are not yet finished, read from the local database, and controls a
 * bound download service from that list. onCreateView inflates and caches the view, loads every
 * row whose status is not 400 into downloadingInfos, binds the service, registers a receiver for
 * its broadcasts and starts a five-second timer. On each tick the timer hands the active videoId
 * to handler. handler copies the binder's progress into the matching list entry, asks
 * handler_refresh to redraw, and writes the row to the database when it reaches 100. Messages
 * posted to handler2, which is handed to the adapter, pause, resume or switch the download and
 * count checked rows for batch deletion, while the receiver rereads the database on every
 * broadcast.
 */
package com.ct.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.cn.configdata.DownloadInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.zendezo.DownloadService;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.DownloadAdapter;
import com.cn.update.NetworkState;
import com.cn.calnovan.FileSizeUtil;
import com.cn.calnovan.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ys.util.StringUtil;

/**
 * One instance keeps its inflated view, receiver, service connection and timer across onCreateView
 * calls, and onDestroy is where the receiver, the connection and the timer are released.
 */
public class FragmentDownloadIng extends Fragment implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance and can be read through isShowCheckBox without
     * one. showBottomGroup sets it true and hideBottomGroup sets it false, and edit reads it to
     * decide which way to toggle.
     */
    public static boolean is_checkbox_show = false;

    /**
     * Bottom delete bar, made visible by showBottomGroup and hidden again by hideBottomGroup.
     */
    private  View view_deletebt;
    private ListView listview_downloading;
    private Button bt_delete;
    private Button bt_delete_cancle;

    //所有数据
    private List<DownloadInfo> downloadingInfos;

    /**
     * Shows the total size of the CCdownload folder on external storage, while tv_have shows the
     * free space on that storage. Both are rewritten after each reload, redraw or deletion.
     */
    private TextView tv_downloaded;
    private TextView tv_have;
    /**
     * rl_nodata and rl_havedata are always set together from the list size, so after each reload
     * exactly one of them is visible.
     */
    private View rl_nodata;

    private View rl_havedata;

    /**
     * Created anew in initDataFromDB on each onCreateView, over downloadingInfos and with handler2
     * passed to it.
     */
    private DownloadAdapter adapter;

    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService returns.
     * The timer task checks it for null before using it.
     */
    private DownloadService.DownloadBinder binder;

    /**
     * Intent naming the service for bindServer. The tap handlers build their own intents so they
     * can add a videoId extra when starting the service.
     */
    private Intent service;

    private TextView tv_newcourse;

    //广播接收
    private DownloadedReceiver receiver;

    //当前下载的videoId
    private String currentDownloadId;

    private boolean isBind;

    private ViewGroup parent;
    /**
     * Inflated once and reused. onCreateView detaches it from any old parent before returning it
     * again.
     */
    private View fragmentview;

    /**
     * Non-null after the first bindServer call, so onCreateView binds only once. onDestroy unbinds
     * with this same object.
     */
    private ServiceConnection serviceConnection;
    /**
     * Its label flips between 暂停 and 继续 as the service is paused or resumed from any of the tap
     * paths.
     */
    private Button btn_pause;
    private Button btn_all_delete;


    /**
     * Order matters here: initView must look up the views before the storage labels are written,
     * and listview_downloading must be found before initDataFromDB calls setAdapter on it. The
     * receiver, the service binding and the timer are set up only on the first call, because their
     * guards are fields that outlive the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (fragmentview == null) {
            fragmentview = inflater.inflate(R.layout.fragment_download_main_ing, container, false);
        }
        // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        parent = (ViewGroup) fragmentview.getParent();
        if (parent != null) {
            parent.removeView(fragmentview);
        }

        initView();

        //初始化已缓存大小,总可大小
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The downloaded size is measured over the CCdownload folder under the external
            // storage root. When storage is not mounted, only a toast is shown and the old text
            // stays.
            tv_downloaded.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
        } else {
            Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
        }
        // Free space is read whether or not storage is mounted, since getSDAvailableSize queries
        // the external storage path directly.
        tv_have.setText(getSDAvailableSize());


        listview_downloading = (ListView) fragmentview.findViewById(R.id.listview_downloading);

        // The launching activity may name a videoId to treat as the active download. Without that
        // extra the value is null, and the timer later fills it from the binder.
        currentDownloadId = getActivity().getIntent().getStringExtra("videoId");

        // num goes from 1 to 2 here, so the shared TimerTask is scheduled only once. Scheduling
        // the same TimerTask a second time would throw IllegalStateException.
        if(num==1){
        //每五秒读取一次数据
        timter.schedule(timerTask, 0, 5000);
            num=2;
        }


        //向系统注册广播接收器
        if (receiver == null) {
            receiver = new DownloadedReceiver();
            // Registered on the activity for the action the service broadcasts. onDestroy
            // unregisters this same receiver object.
            getActivity().registerReceiver(receiver, new IntentFilter("demo.service.downloading"));
        }


        //绑定service
        if (serviceConnection == null) {
            bindServer();
        }

        //初始化下载中的数据
        initDataFromDB();

        return fragmentview;
    }

    /**
     * Looks up every view except the list and registers this fragment as click listener for the
     * buttons. bt_delete's tag is seeded with cb_count because onClick reads the selection count
     * back from that tag.
     */
    private void initView() {

        tv_downloaded = (TextView) fragmentview.findViewById(R.id.tv_downloaded);

        view_deletebt = fragmentview.findViewById(R.id.layout_downloading_bottom_deletebt);
        bt_delete = (Button) fragmentview.findViewById(R.id.bt_downloading_delete);
        bt_delete.setOnClickListener(this);
        bt_delete.setTag(cb_count);
        bt_delete_cancle = (Button) fragmentview.findViewById(R.id.bt_cancle_downloading);
        bt_delete_cancle.setOnClickListener(this);
        btn_all_delete=(Button)fragmentview.findViewById(R.id.btn_all_downloading);
        btn_all_delete.setOnClickListener(this);

        rl_nodata = fragmentview.findViewById(R.id.rl_nodata_downloading);
        rl_havedata = fragmentview.findViewById(R.id.rl_havedata_downloading);
        tv_have = (TextView) fragmentview.findViewById(R.id.tv_have);
        tv_newcourse = (TextView) fragmentview.findViewById(R.id.tv_newcourse_downloading);
        tv_newcourse.setOnClickListener(this);

        btn_pause=(Button)fragmentview.findViewById(R.id.btn_pause);
        btn_pause.setOnClickListener(this);

    }

    //绑定service
    private void bindServer() {

        // BIND_AUTO_CREATE creates the service if it is not running. binder is assigned later in
        // onServiceConnected, so it is still null when this method returns.
        service = new Intent(getActivity(), DownloadService.class);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("service disconnected", name + "");

            }
            //绑定service
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires the service's onBind to return a
                // DownloadService.DownloadBinder; any other IBinder throws ClassCastException
                // here.
                binder = (DownloadService.DownloadBinder) service;

            }
        };

        getActivity().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {

        // The unbind, the unregistration and the timer shutdown follow the fragment's lifetime
        // rather than the view's, matching where onCreateView created them.
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(receiver);


        // Cancelling the Timer ends its thread, and a cancelled Timer cannot schedule again. num
        // already keeps this instance from scheduling twice.
        timerTask.cancel();
        timter.cancel();

        isBind = false;

        super.onDestroy();
    }

    //获取当前可用内存
    private String getAvailMemory() {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);// 获取系统服务来获取当前可用的内存大小
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // mi.availMem; 当前系统的可用内存
        return Formatter.formatFileSize(getActivity(), mi.availMem);
    }


    //获取SDcard的可用大小
    private String getSDAvailableSize() {
        // Free bytes are the block size times the number of blocks available to apps. For example,
        // 4096-byte blocks with 250000 free give 1024000000 bytes, which Formatter turns into a
        // short size string for the device locale.
        File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize(); //获取block的SIZE
        long availableBlocks = stat.getAvailableBlocks(); //获取可供程序使用的Block的数量
        return Formatter.formatFileSize(getActivity(), blockSize * availableBlocks);  //显示的是“多少MB”
    }

    //获取服务中的下载信息
    private Timer timter = new Timer();
    /**
     * Stays 1 until the timer has been scheduled, then stays 2 for the rest of this instance.
     */
    private int num=1;

    /**
     * Runs on the Timer's background thread but posts its body to handler, so the body executes on
     * the main thread. It touches no views and only passes the current
     * videoId to handler, so the list and the UI are changed on the main thread. binder stays null
     * until onServiceConnected, which is why it is checked first. When no id was passed in or
     * broadcast, the id is taken from the service.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
            if (binder != null && !binder.isStop()) {

                // A null id is filled from the binder once. It then stays until a broadcast or a
                // tap replaces it, or until a status-200 broadcast clears it.
                if (currentDownloadId == null) {

                    currentDownloadId = binder.getVideoId();
                    Log.v("正在下载视频的名称", currentDownloadId);
                }

                // With no list entries there is nothing to update, so no message is sent. The
                // message goes to the same handler, which processes it in a later turn of the main
                // thread.
                if (currentDownloadId != null && !downloadingInfos.isEmpty()) {
                    Message msg = new Message();
                    msg.obj=currentDownloadId;
                    Log.v("正在下载视频的名称", msg.obj + "");
                    handler.sendMessage(msg);
                }

            }
                }
            });

        }
    };

    /**
     * Its three private fields keep state across ticks: the last matched id, that id's index in
     * downloadingInfos and the last progress value written. Because it is built with the
     * no-argument constructor, it runs on the Looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler() {

        private String handlingVideoId = null;
        private int currentPosition = -1;
        private int currentProgress = 0;

        @Override
        public void handleMessage(Message msg) {

            String videoId = (String) msg.obj;


            // A null id or an empty list skips the whole update, including the progress read from
            // binder.
            if (videoId != null && !downloadingInfos.isEmpty()) {


                // handlingVideoId changes only when the id is found in the list; on a miss it
                // keeps its previous value.
                if (handlingVideoId == null) {
                    resetHandlingVideoId(videoId);
                    Log.v("重新设置更新videoId", videoId);
                }
                if (handlingVideoId != null && !handlingVideoId.equals(videoId)) {
                    resetHandlingVideoId(videoId);
                    Log.v("出现相同videoId", videoId);
                }

                // The position is looked up again on every tick, not just when the id changes,
                // because the list can be reloaded or reordered between ticks. If no entry
                // matches, currentPosition becomes -1 and nothing is updated.
                resetHandlingVideoId(videoId);
                Log.v("无论如何都去取对应的位置", currentPosition+"");
                // binder is used here without a null check. Messages reach this handler only from
                // timerTask, which checks binder before sending.
                int progress = binder.getProgress();

                // A progress of 0 or less, or an id that is not in the list, leaves both the list
                // and the database untouched.
                if (progress > 0 && currentPosition != -1) {

                    //进度未变化时不刷新
                    if (currentProgress == progress) {
                        // Example: two ticks that both read 42 skip the second redraw. The
                        // comparison ignores which video the last value came from, so a different
                        // video first seen at 42 is skipped as well.
                        return;
                    }

                    currentProgress = progress;
                    //最终更新进度条
                    DownloadInfo downloadInfo = downloadingInfos.remove(currentPosition);

                    // These values are read from the binder again, so the stored progress can be
                    // newer than the progress value checked above.
                    downloadInfo.setProgress(binder.getProgress());
                    downloadInfo.setProgressText(binder.getProgressText());

                    //进度为100时更新数据库
                    if(binder.getProgress()==100){
                    RefleshDB_ProgressChang(binder.getProgress(),binder.getProgressText(),videoId);
                    }
                    // Removing the entry and inserting it again at currentPosition replaces it in
                    // place. The list size and the order of every other entry are the same as
                    // before.
                    downloadingInfos.add(currentPosition, downloadInfo);

                    Log.v("更新进度条的位置", currentPosition+"");

                    // What 3 makes handler_refresh redraw from downloadingInfos without reading
                    // the database again.
                    handler_refresh.sendEmptyMessage(3);
                    Log.v("数据为空", "更新");
                }
                super.handleMessage(msg);
            }
        }

        // Takes the first entry whose videoId matches. If nothing matches, handlingVideoId stays
        // as it was and currentPosition is -1.
        private void resetHandlingVideoId(String videoId) {
            currentPosition = -1;
            for (DownloadInfo d : downloadingInfos) {
                if (d.getVideoId().equals(videoId)) {
                    handlingVideoId = videoId;
                    currentPosition = downloadingInfos.indexOf(d);
                    Log.v("获取到对应videoId的位置", currentPosition +""+ d.getTitle());
                    break;
                }
            }
        }
    };

    //点击继续下载
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            //下载已停止
            if (binder.isStop()) {
                Intent service = new Intent(getActivity(), DownloadService.class);
                service.putExtra("videoId",
                        (downloadingInfos.get(position)).getVideoId());
                getActivity().startService(service);

                currentDownloadId = (downloadingInfos.get(position)).getVideoId();

                adapter.xy = true;
                adapter.isEnabled(position);
                return;
            }

            //当前点击条目为正在下载
            if ((downloadingInfos.get(position)).getVideoId().equals(currentDownloadId)) {

                switch (binder.getDownloadStatus()) {

                    //暂停下载
                    case 200:
                        binder.pause();
                        btn_pause.setText("继续");
                        Toast.makeText(getActivity(), "暂停", Toast.LENGTH_SHORT).show();
                        break;

                    //继续下载
                    case 300:
                        adapter.xy = false;
                        adapter.isEnabled(position);

                        binder.download();
                        Toast.makeText(getActivity(), "继续下载", Toast.LENGTH_SHORT).show();

                        adapter.xy = true;
                        adapter.isEnabled(position);

                        btn_pause.setText("暂停");
                        break;
                }

            }

        }
    };



    //隐藏或显示checkbox
    public static boolean isShowCheckBox() {
        // Static accessor, so other classes can read the edit-mode flag without holding a fragment
        // instance.
        return is_checkbox_show;
    }

    //编辑
    public void edit() {

        // Does nothing before the adapter exists or while the list is empty, so edit mode cannot
        // be entered on an empty screen.
        if (adapter == null) return;

        if (adapter.getCount() == 0) return;

        // Leaving edit mode resumes the download only when the binder reports 300, and entering it
        // pauses only at 200. Any other status toggles the mode without touching the download.
        if (is_checkbox_show) {

            hideBottomGroup();
            //继续下载
            if(binder.getDownloadStatus() ==300)
            binder.download();
        } else {
            showBottomGroup();
            //暂停下载
            if(binder.getDownloadStatus()==200)
            binder.pause();
        }
    }

    /**
     * Switches the shared edit label on FragmentDownload to 取消, sets the static flag, and shows
     * the bottom bar and the row checkboxes. adapter must already exist.
     */
    public void showBottomGroup() {
        FragmentDownload.tv_edit.setText("取消");
        is_checkbox_show = true;

        view_deletebt.setVisibility(View.VISIBLE);
        adapter.showCheckBox();

    }

    /**
     * Reverses showBottomGroup and also unchecks every row and zeroes the count. The delete button
     * returns to its plain label with a tag of 0.
     */
    public void hideBottomGroup() {
        FragmentDownload.tv_edit.setText("编辑");
        is_checkbox_show = false;

        view_deletebt.setVisibility(View.GONE);

        adapter.hideCheckBox();

        //重新计数
        cb_count = 0;
        //复选框全部为非选中
        adapter.noCheckAll();

        bt_delete.setText("删除");

        bt_delete.setTag(cb_count);

    }

    /**
     * Number of checked rows. It is mirrored into bt_delete's tag after every change so the delete
     * click can read it.
     */
    private int cb_count = 0;
    /**
     * Time of the last accepted tap in milliseconds. It starts at 0, so the first tap always
     * passes the two-second check.
     */
    private Long lastClick = (long) 0;
    /**
     * Handed to the adapter in initDataFromDB. What 0 and what 1 adjust the checked count, and
     * what 10 carries a row position in obj whose toString must parse as an int.
     */
    private Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:

                    // Example: two checks and then one uncheck move the count 1, 2, 1, so the
                    // button reads 删除(1) and its tag is 1.
                    cb_count++;
                    if (cb_count > 0) {
                        bt_delete.setText("删除(" + cb_count + ")");
                    }
                    bt_delete.setTag(cb_count);

                    break;

                case 1:

                    // If the count falls below zero, the label is left unchanged but the tag still
                    // takes the new value.
                    cb_count--;
                    if (cb_count == 0) {
                        bt_delete.setText("删除");
                    } else if (cb_count > 0) {
                        bt_delete.setText("删除(" + cb_count + ")");
                    }

                    bt_delete.setTag(cb_count);

                    break;
                    
                    case 10:

                // Three cases, chosen by state. With the service stopped, the tapped row is
                // started. When the tapped row is the current one, it is paused or resumed by
                // binder status. Otherwise a row whose stored status is 100 or 300 replaces the
                // current download.
                if (binder.isStop()) {

                // adapter.xy is set false before the two-second check, so a tap rejected by that
                // check returns with xy still false.
                adapter.xy = false;
                adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                // Example: with lastClick at 10000 and a tap at 11500, the gap is 1500, which is
                // within 2000, so the tap is ignored and lastClick is not moved.
                if (System.currentTimeMillis() - lastClick<=2000 ) {
                    Log.v("点击小于两秒","点击小于两秒");
                return;
                }
                    lastClick = System.currentTimeMillis();

                    Log.v("点击处于等待中", "binderstop");

                // The service receives the chosen id as its videoId extra. currentDownloadId is
                // updated right after, so later timer ticks follow the new row.
                Intent service = new Intent(getActivity(), DownloadService.class);

                service.putExtra("videoId",
                        (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId());
                getActivity().startService(service);

                currentDownloadId = (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId();

                adapter.xy = true;
                adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                } else if ((downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId().equals(currentDownloadId)) {


                // Only statuses 200 and 300 act. Any other status leaves the tap without effect
                // and leaves xy as set above.
                switch (binder.getDownloadStatus()) {

                    case 200:

                        adapter.xy = false;
                        adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                        if (System.currentTimeMillis() - lastClick <= 2000) {
                            Log.v("点击小于两秒", "点击小于两秒");
                            return;
                        }
                        lastClick = System.currentTimeMillis();

                        binder.pause();
                        Log.v("点击处于等待中", "binderdownload");

                        Toast.makeText(getActivity(), "暂停", Toast.LENGTH_SHORT).show();

                        adapter.xy = true;
                        adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                        btn_pause.setText("继续");
                        break;

                    case 300:
                        adapter.xy = false;
                        adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                        if (System.currentTimeMillis() - lastClick <= 2000) {
                            Log.v("点击小于两秒", "点击小于两秒");
                            return;
                        }
                        lastClick = System.currentTimeMillis();

                        binder.download();
                        Toast.makeText(getActivity(), "继续下载", Toast.LENGTH_SHORT).show();

                        adapter.xy = true;
                        adapter.isEnabled(Integer.parseInt(msg.obj.toString()));
                        Log.v("点击处于等待中", "binderpause");

                        btn_pause.setText("暂停");

                        break;
                }

                }else if (!(downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId().equals(currentDownloadId)) {

                    //开始下载
                    if ((downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getStatus() == 100) {
                    // The running download is paused and cancelled before the service is started
                    // again with the tapped row's id.
                    adapter.xy = false;
                    adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                    if (System.currentTimeMillis() - lastClick <= 2000) {
                        Log.v("点击小于两秒", "点击小于两秒");
                        return;
                    }
                    lastClick = System.currentTimeMillis();

                    //暂停
                    binder.pause();
                    Log.v("暂停下载", "binderpause");
                    //取消
                    binder.cancel();
                    Log.v("取消下载", "bindercancel");

                    (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId();
                    Log.v("处于等待中的状态被点击", (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getTitle());

                    Intent service = new Intent(getActivity(), DownloadService.class);
                    service.putExtra("videoId",
                            (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId());
                    getActivity().startService(service);


                    currentDownloadId = (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId();
                    adapter.xy = true;
                    adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                    btn_pause.setText("暂停");

                } else if ((downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getStatus() == 300) {


                    // Same sequence as the status-100 branch: the current download is paused and
                    // cancelled, then the service is started with this row. Rows with any other
                    // stored status fall through with no action.
                    adapter.xy = false;
                    adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                        if (System.currentTimeMillis() - lastClick <= 2000) {
                            Log.v("点击小于两秒", "点击小于两秒");
                            return;
                        }
                        lastClick = System.currentTimeMillis();

                        binder.pause();
                        Log.v("暂停下载", "binderpause");
                        binder.cancel();
                        Log.v("取消下载", "bindercancel");

                        binder.getDownloadStatus();
                        Log.v("取消下载后binder的状态", binder.getDownloadStatus()+"");
                    Intent service = new Intent(getActivity(), DownloadService.class);
                    service.putExtra("videoId",
                            (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId());
                    getActivity().startService(service);

                    currentDownloadId = (downloadingInfos.get(Integer.parseInt(msg.obj.toString()))).getVideoId();

                    adapter.xy = true;
                    adapter.isEnabled(Integer.parseInt(msg.obj.toString()));

                        btn_pause.setText("暂停");

                }

                }
            }
        }

    };

    //刷新downloading数据并显示 读取数据
    private List<DownloadInfo> downloadingInfos_linshi;
    Runnable getDBRefresh=new Runnable() {
        @Override
        public void run() {
            ReadDB_downloading();

            handler_refresh.sendEmptyMessage(0);
        }
    };
     Runnable getDBRefresh_Receiver=new Runnable() {
        @Override
        public void run() {
            ReadDB_downloading_Receiver();

            handler_refresh.sendEmptyMessage(1);
        }
    };

    private ArrayList<DownloadInfo> downloadingInfos_Receiver;
    //刷新downloading数据并显示更新数据
    Handler handler_refresh=new Handler(){
        // Runs on the main thread. Messages with what 3 come from handler after a progress change.
        // Each branch toggles the two panels, passes downloadingInfos to adapter.refreshList and
        // rewrites the storage labels.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                //初始化刷新
                case 0:

                    if (downloadingInfos == null) {
                        downloadingInfos = new ArrayList<DownloadInfo>();
                    } else {
                        downloadingInfos.clear();
                        Log.v("handler里面清空数据", "handler里面清空数据");
                    }


                for(int i=0;i<downloadingInfos_linshi.size();i++){
                        if(!downloadingInfos.contains(downloadingInfos_linshi.get(i)))
                           {

                               downloadingInfos.add(downloadingInfos_linshi.get(i));
                               Log.v("把临时数据加载", "把临时数据加载");
                           }
                }



                if (downloadingInfos.size() == 0) {
                    rl_nodata.setVisibility(View.VISIBLE);
                    rl_havedata.setVisibility(View.GONE);
                } else {
                    rl_nodata.setVisibility(View.GONE);
                    rl_havedata.setVisibility(View.VISIBLE);
                }
                adapter.refreshList(downloadingInfos);
                Log.v("线程里面进行判断", "线程里面进行判断");

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    tv_downloaded.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
                } else {
                    Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
                }
                tv_have.setText(getSDAvailableSize());

                    break;
                case 1:

                    if (downloadingInfos == null) {
                        downloadingInfos = new ArrayList<DownloadInfo>();
                    } else {
                        downloadingInfos.clear();
                        Log.v("handler里面清空数据", "handler里面清空数据");
                    }

                    for(int i=0;i<downloadingInfos_Receiver.size();i++){
                        if(!downloadingInfos.contains(downloadingInfos_Receiver.get(i)))
                        {
                            downloadingInfos.add(downloadingInfos_Receiver.get(i));
                            Log.v("downloadingInfos_Receiver", "downloadingInfos_Receiver");
                        }
                    }


                    if (downloadingInfos.size() == 0) {
                        rl_nodata.setVisibility(View.VISIBLE);
                        rl_havedata.setVisibility(View.GONE);
                    } else {
                        rl_nodata.setVisibility(View.GONE);
                        rl_havedata.setVisibility(View.VISIBLE);
                    }
                    adapter.refreshList(downloadingInfos);
                    Log.v("线程里面进行判断", "线程里面进行判断");

                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        tv_downloaded.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
                    } else {
                        Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
                    }
                    tv_have.setText(getSDAvailableSize());

                    break;

                case 3:

                    // Redraws the list as it stands, since handler has already replaced the
                    // changed entry.
                    if (downloadingInfos.size() == 0) {
                        rl_nodata.setVisibility(View.VISIBLE);
                        rl_havedata.setVisibility(View.GONE);
                    } else {
                        rl_nodata.setVisibility(View.GONE);
                        rl_havedata.setVisibility(View.VISIBLE);
                    }
                    adapter.refreshList(downloadingInfos);
                    Log.v("数据不为空跳转到3", "线程里面进行判断");

                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        tv_downloaded.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
                    } else {
                        Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
                    }
                    tv_have.setText(getSDAvailableSize());

                    break;
            }

        }
    };

    //刷新downloading数据并显示
    public void refreshdata_downloading() {

        // Only the two storage labels change here; RefreshDataFromDB is what reloads the list.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tv_downloaded.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
        } else {
            Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
        }

        tv_have.setText(getSDAvailableSize());
    }

    @Override
    public void onClick(View v) {
        // bt_delete's tag drives the delete check, so every path that changes the selection count
        // also rewrites that tag.
        switch (v.getId()) {

            case R.id.btn_pause:

                // Status 200 pauses and 300 resumes, and any other status leaves the button as it
                // is. binder must be connected, because it is used here without a null check.
                switch(binder.getDownloadStatus()){
                    case 200:
                        binder.pause();
                        Log.v("暂停","暂停");
                        btn_pause.setText("继续");
                        break;
                    case 300:
                        binder.download();
                        Log.v("继续", "继续");
                        btn_pause.setText("暂停");
                        break;
                }


                break;
            case R.id.tv_newcourse_downloading:
                Intent intent_newcourse=new Intent(getActivity(),SideslipNewActivity.class);
                startActivity(intent_newcourse);
                break;

            case R.id.btn_all_downloading:

                // The count becomes the adapter's full row count; for example, 5 rows give 删除(5)
                // with a tag of 5.
                adapter.checkAll();

                cb_count = adapter.getCount();
                bt_delete.setText("删除(" + cb_count + ")");
                bt_delete.setTag(cb_count);

                break;

            case R.id.bt_downloading_delete:

                // The tag holds cb_count as an Integer. A count of 0 shows a hint and opens no
                // dialog.
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    Toast.makeText(getActivity(), "请选择要删除的缓存", Toast.LENGTH_SHORT).show();
                    return;
                }

                //dialog
                final AlertDialog dialog3 = new AlertDialog.Builder(getActivity()).create();
                // show() comes before setContentView because an AlertDialog installs its own
                // content when it is first shown, which would replace a layout set earlier.
                dialog3.show();
                Window window3 = dialog3.getWindow();
                window3.setContentView(R.layout.alertdialog);

                TextView tv_title3 = (TextView) window3.findViewById(R.id.tv_title_dialog);
                TextView tv_des3 = (TextView) window3.findViewById(R.id.tv_des_dialog);

                tv_title3.setText("提示");
                tv_des3.setText("确定删除?");

                Button one3 = (Button) window3.findViewById(R.id.btn_alertdialog_one);
                one3.setText("删除");
                one3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog3.dismiss();

                        // Deletion requires a network connection. Without one, only a toast is
                        // shown and nothing is removed.
                        if (new NetworkState(getActivity()).isNetworkConnected()) {
                            boolean all_deleted = true;
                            // Walking from the last index down keeps lower indices valid after
                            // downloadingInfos.remove(i). The same index is used for the adapter
                            // and the list, so both must hold their entries in the same order.
                            for (int i = adapter.getAll().size() - 1; i > -1; i--) {
                                if (adapter.getAll().get(i).is_check) {

                                    DownloadInfo downloadInfo = (DownloadInfo) adapter.getItem(i);
                                    String videoId = downloadInfo.getVideoId();
                                    downloadInfo.getTitle();

                                    //判断是否有服务在运行，且运行的是正要删除的数据，停止
                                    if (binder.isStop()) {
                                    } else {

                                        //正在下载就取消
                                        if (videoId.equals(currentDownloadId)) {
                                            // Cancels only when the service is running and this
                                            // row is the active download. Other checked rows just
                                            // have their files deleted.
                                            binder.cancel();
                                        }
                                    }

                                    // The database rows and the list entry are removed only when
                                    // the file deletion succeeds. A failed row stays and makes
                                    // all_deleted false, so the toast reports failure if any
                                    // single row failed.
                                    Boolean status_delete = FileUtils.deleteFile(videoId);
                                    all_deleted = all_deleted && status_delete;
                                    if (status_delete) {
                                        deleteDataToDB(videoId);
                                        downloadingInfos.remove(i);
                                    }
                                }
                            }
                            Toast.makeText(getActivity(), all_deleted ? "删除成功!" : "删除失败", Toast.LENGTH_SHORT).show();

                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                tv_downloaded.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
                            } else {
                                Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
                            }
                            tv_have.setText(getSDAvailableSize());

                            // Rereading the database rebuilds the list after the removals.
                            // hideBottomGroup then leaves edit mode and resets the count.
                            RefreshDataFromDB();
                            Log.v("删除数据", "删除数据");
                            hideBottomGroup();
                        } else {
                            Toast.makeText(getActivity(), "请先连接网络哦！", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                Button two3 = (Button) window3.findViewById(R.id.btn_alertdialog_two);
                two3.setText("取消");
                two3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog3.dismiss();
                    }
                });


                break;

            case R.id.bt_cancle_downloading:
                hideBottomGroup();

                break;
        }
    }

    //fragment的生命周期
   @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment becomes visible, rows and storage labels are reloaded. When it is
        // hidden, the service's current progress is saved on a new thread, keeping that database
        // write off the main thread.
        if (!hidden) {

            RefreshDataFromDB();
            refreshdata_downloading();

        } else {

            //更新数据库
            new Thread(run_changeProgressToDB).start();


        }

    }

    /**
     * Writes the binder's progress, progress text and videoId through RefleshDB_ProgressChang.
     * binder must be connected whenever the fragment is hidden.
     */
    Runnable run_changeProgressToDB = new Runnable() {
        @Override
        public void run() {
            //更新进度条
            RefleshDB_ProgressChang(binder.getProgress(), binder.getProgressText(), binder.getVideoId());
        }
    };

    //数据库处理
    //从数据库获取数据
    private ArrayList<PODownload> PODownloads;
    /**
     * Recreated on each database call with the current activity as context. PODownloads holds the
     * result of the most recent query.
     */
    private DbHelper<PODownload> mDownloadDbHelper;

    /**
     * Appends every row whose status is not 400 to downloadingInfos without clearing the list, so
     * callers create or clear it first. For example, rows with statuses 200, 400 and 300 add two
     * entries, in the order the query returns them.
     */
    private void ReadDB() {

        Log.v("下载中数据丢失", "读取数据库");
        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
        PODownloads = (ArrayList) mDownloadDbHelper.queryForAll(PODownload.class);

        if (PODownloads != null && PODownloads.size() > 0) {

            for (int i = 0; i < PODownloads.size(); i++) {
                PODownload pd = new PODownload();
                pd = PODownloads.get(i);

                if (pd.status == 400) {
                } else {

                    DownloadInfo di = new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status, pd.createTime, pd.title, pd.courseId, pd.videooldId, pd.userid, pd.isFree, pd.endtime);
                    downloadingInfos.add(di);
                }
            }
        }
    }

    //线程
    private void ReadDB_downloading() {

        Log.v("下载中数据丢失", "读取数据库");
        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
        PODownloads = (ArrayList) mDownloadDbHelper.queryForAll(PODownload.class);

        if (PODownloads != null && PODownloads.size() > 0) {

            for (int i = 0; i < PODownloads.size(); i++) {
                PODownload pd = new PODownload();
                pd = PODownloads.get(i);

                if (pd.status == 400) {
                } else {

                    DownloadInfo di = new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status, pd.createTime, pd.title, pd.courseId, pd.videooldId, pd.userid,pd.isFree,pd.endtime);
                    downloadingInfos_linshi.add(di);

                }
            }

        }
    }

    private void ReadDB_downloading_Receiver() {

        Log.v("下载中数据丢失", "读取数据库ReadDB_downloading_Receiver()");
        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
        PODownloads = (ArrayList) mDownloadDbHelper.queryForAll(PODownload.class);

        if (PODownloads != null && PODownloads.size() > 0) {

            for (int i = 0; i < PODownloads.size(); i++) {
                PODownload pd = new PODownload();
                pd = PODownloads.get(i);

                if (pd.status == 400) {
                } else {

                    DownloadInfo di = new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status, pd.createTime, pd.title, pd.courseId, pd.videooldId, pd.userid,pd.isFree,pd.endtime);
                    downloadingInfos_Receiver.add(di);

                }
            }

        }
    }

    //存储数据
    private void DataToDB() {
        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());

        if (downloadingInfos != null) {

            for (int i = 0; i < downloadingInfos.size(); i++) {

                PODownloads = (ArrayList) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", downloadingInfos.get(i).getVideoId());

                if (PODownloads != null && PODownloads.size() == 0) {

                    PODownload pd = new PODownload();
                    pd.videoId = downloadingInfos.get(i).getVideoId();
                    pd.userid = downloadingInfos.get(i).getUseid();
                    pd.courseId = downloadingInfos.get(i).getUseid();
                    pd.status = 0;
                    pd.progress = downloadingInfos.get(i).getProgress();
                    pd.progressText = downloadingInfos.get(i).getProgressText();
                    pd.createTime = downloadingInfos.get(i).getCreateTime();
                    pd.definition = downloadingInfos.get(i).getDefinition();
                    pd.endtime = downloadingInfos.get(i).getendtime();
                    pd.isFree= downloadingInfos.get(i).getisFree();
                    pd.title = downloadingInfos.get(i).getTitle();
                    pd.md5videoId = StringUtil.md5(downloadingInfos.get(i).getVideoId());
                    mDownloadDbHelper.create(pd);
                }

            }

        }
    }

    private void RefleshDB_ProgressChang( int progress, String progressText,String videoId) {
        // Below 100, only progress and text are updated. At exactly 100, status is also set to 400 (finished).
        // A value above 100 writes nothing. Every row with this videoId is updated.
        if (progress < 100) {
            // Called on the main thread by handler at 100, and on a worker thread by
            // run_changeProgressToDB. Each call opens its own DbHelper.
            mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
            PODownloads = (ArrayList) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", videoId);

            if (PODownloads != null && PODownloads.size() > 0) {

                for (int i = 0; i < PODownloads.size(); i++) {
                    PODownload pd = new PODownload();
                    pd = PODownloads.get(i);

                    pd._id = pd._id;
                    pd.progress = progress;
                    pd.progressText = progressText;
                    mDownloadDbHelper.update(pd);
                }
            }

        } else if (progress ==100) {
            mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
            PODownloads = (ArrayList) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", videoId);
            if (PODownloads != null && PODownloads.size() > 0) {

                for (int i = 0; i < PODownloads.size(); i++) {

                    PODownload pd = new PODownload();
                    pd = PODownloads.get(i);
                    pd._id = pd._id;
                    pd.progress = progress;
                    pd.progressText = progressText;
                    pd.status=400;
                    mDownloadDbHelper.update(pd);
                }

            }
        }
    }

    private void initDataFromDB(){
        Log.v("初始化数据", "初始化数据下载中");
        // A fresh list is created here, and the new adapter receives this list together with
        // handler2 before it is set on the ListView.
        downloadingInfos=new ArrayList<DownloadInfo>();
        ReadDB();

        //显示空页面
        if (downloadingInfos.size() == 0) {
            rl_nodata.setVisibility(View.VISIBLE);
            rl_havedata.setVisibility(View.GONE);
        } else {
            rl_nodata.setVisibility(View.GONE);
            rl_havedata.setVisibility(View.VISIBLE);
        }

        adapter = new DownloadAdapter(getActivity(), downloadingInfos, handler2);

        listview_downloading.setAdapter(adapter);
    }
    private void deleteDataToDB(String videoId) {
        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());

        // Removes every row stored under this videoId, so duplicates are removed too. When no row
        // matches, nothing is changed.
        PODownloads = (ArrayList) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", videoId);

        if (PODownloads != null && PODownloads.size() > 0) {

            for (int i = 0; i < PODownloads.size(); i++) {
                PODownload pd = new PODownload();
                pd = PODownloads.get(i);

                mDownloadDbHelper.remove(pd);
            }

        }
    }

    private void RefreshDataFromDB() {
        if (downloadingInfos == null) {
            downloadingInfos = new ArrayList<DownloadInfo>();
        } else {
            // Clearing in place keeps the same list object, so whatever already holds
            // downloadingInfos sees the reloaded rows.
            downloadingInfos.clear();
        }

        ReadDB();
        Log.v("downloadingInfosRefreshDataFromDB()", downloadingInfos.toString());

        if (downloadingInfos.size() == 0) {
            rl_nodata.setVisibility(View.VISIBLE);
            rl_havedata.setVisibility(View.GONE);
        } else {
            rl_nodata.setVisibility(View.GONE);
            rl_havedata.setVisibility(View.VISIBLE);
        }

        adapter.refreshList(downloadingInfos);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tv_downloaded.setText(FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory() + File.separator + "CCdownload"));
        } else {
            Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
        }
        tv_have.setText(getSDAvailableSize());

    }

    private void RefreshDataFromDB_run() {
        if (downloadingInfos_linshi == null) {
            downloadingInfos_linshi = new ArrayList<DownloadInfo>();
        } else {
            downloadingInfos_linshi.clear();
        }

        Log.v("downloadingInfosRefreshDataFromDB_run()", downloadingInfos.toString());

        new Thread(getDBRefresh).start();

    }

    private void RefreshDataFromDB_Receiver() {
        if (downloadingInfos_Receiver == null) {
            downloadingInfos_Receiver = new ArrayList<DownloadInfo>();
        } else {
            downloadingInfos_Receiver.clear();
        }

        Log.v("downloadingInfosRefreshDataFromDB_run()", downloadingInfos.toString());

        new Thread(getDBRefresh_Receiver).start();

    }
    //广播接收器，用来接收服务发送过来的广播
    private class DownloadedReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for each broadcast. It updates the active id, rereads the
         * database, may start the next download, and then reports errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {



            if (isBind) {
                    bindServer();
            }

            String getDownloadingVideoId = intent.getStringExtra("videoId");
            // A broadcast without a videoId keeps the previous id.
            if(getDownloadingVideoId!=null) currentDownloadId=intent.getStringExtra("videoId");

            int downloadStatus = intent.getIntExtra("status", -1);

            // Status 200 clears the id even if one was just read, so the timer takes it from the
            // binder on its next tick.
            if (downloadStatus == 200) {
                currentDownloadId = null;
            }

            Log.v("recevice", "recevo");

            //刷新数据
            RefreshDataFromDB();

            //下载完成后开始下载列表中的第一个
            if (downloadStatus == 400 && !downloadingInfos.isEmpty()) {
                // The reload has already run and ReadDB skips status-400 rows, so entry 0 is the
                // first unfinished row in database order. If the list is empty after status 400,
                // nothing is started.
                currentDownloadId = (downloadingInfos.get(0)).getVideoId();
                Intent service = new Intent(context, DownloadService.class);
                service.putExtra("videoId", currentDownloadId);
                getActivity().startService(service);
            }

            // A missing errorCode gives -1. A network error shows no toast, and only the
            // process-failure and invalid-request codes have messages.
            int errorCode = intent.getIntExtra("errorCode", -1);
            if (errorCode != ErrorCode.NETWORK_ERROR.Value()) {
                if (errorCode == ErrorCode.PROCESS_FAIL.Value()) {
                    Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                } else if (errorCode == ErrorCode.INVALID_REQUEST.Value()) {
                    Toast.makeText(context, "下载失败，请检查帐户信息", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}

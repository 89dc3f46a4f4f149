/*
 * Shows finished downloads stored in the local database and lets the user play or delete them. It
 * also shows how much the download folder on external storage takes, how much space is free, and
 * the folder's share in a progress bar. ReadDB fills downloadedlist with one map per row, keyed
 * videoId, title, courseId, isfree, time, endtime and userid, and CacheAdapter displays that list.
 * handler2 keeps the check-box count and answers play requests by list position, running login,
 * account, group and expiry checks before starting MediaPlayActivity. Some paid rows instead ask
 * the server through GetVideoAccess and handler. onActivityCreated must build the adapter first,
 * because RefleshDataFromDB, used by the broadcast receiver and the delete paths, only refreshes
 * the existing adapter.
 */
package com.ct.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.configdata.DownloadInfo;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.welrolor.DataSet;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.AsyncBitmapLoader;
import com.cn.renmeto.CacheAdapter;
import com.cn.renmeto.Tools;
import com.cn.update.NetworkState;
import com.cn.calnovan.FileSizeUtil;
import com.cn.calnovan.FileUtils;
import com.cn.calnovan.StringUtils;
import com.cn.calnovan.TimeHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;
import ys.util.StringUtil;

//已缓存列表
public class Fragment_Download extends Fragment implements View.OnClickListener {
    private ViewGroup parent;
    private View fragmentview;
    /**
     * Shared by every instance because it is static. When false, a play request in handler2 runs
     * the login, account and expiry checks; when true, handler2 plays the file at the same index
     * of files instead. The reload methods set it back to false.
     */
    public static Boolean isclose = false;
    private ListView downloadedListView;
    /**
     * Indexed by list position in the isclose branch of handler2, so when that branch runs it must
     * be non-null and line up entry for entry with downloadedlist.
     */
    private File[] files; // 缓存目录下的文件
    /**
     * Fixed at 100 slots and filled by doWork through hasData, so the 101st call to doWork goes
     * past the end and throws ArrayIndexOutOfBoundsException.
     */
    private int[] data = new int[100];
    private Button bt_delete; // 删除按钮
    private Button btn_delete_all; // 全选删除按钮
    private View layout_download_available; // 手机容量

    private ProgressBar hprogressbar; // 手机进度条
    private TextView tv_allrate_download; // 总载入
    private TextView tv_Capacity; // 剩余容量
    /**
     * Bytes in the download folder as measured by showSDCard; together with sdcard_available it
     * sets the progress bar.
     */
    private long download_available; // 下载文件总大小
    private long sdcard_available; // sdcard剩余最大空间
    private RelativeLayout rl_nodata;
    private LinearLayout rl_havedata;
    /**
     * Rows shown by the adapter, one map per finished download. Each reload replaces it with a new
     * list before ReadDB fills it, because ReadDB only appends.
     */
    ArrayList<HashMap<String, Object>> downloadedlist;

    int status = 0;
    // 已保存的数据个数
    int hasData = 0;

    private String userid;
    private String courseId;
    private String videoId;
    private String title;
    private String isfree;
    private String time;
    private String endtime;
    private Boolean isysfree;
    private List<HashMap<String, Object>> rscourses;
    private SharedPreferencesInfo spinfo;

    private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
    /**
     * Row last picked in onItemClickListener; its values are copied into videoId, title, courseId,
     * isfree and time for the play and access steps that follow.
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();
    private CacheAdapter adapter;
    /**
     * True while the list shows check boxes and the bottom delete bar; showBottomGroup and
     * hideBottomGroup are the places in this class that flip it.
     */
    public boolean is_checkbox_show = false;
    // 已选择多少按钮的计数
    private int cb_count = 0;
    private View view_deletebt;// 删除按钮
    // 接受已下载广播
    private DownloadedReceiver receiver;

    /**
     * Receives the messages of every CacheAdapter built here. What 0 and 1 move the selection
     * count up and down, and what 10 carries a list position in obj and asks to play that row. The
     * count is mirrored into the delete button's tag, which the delete click reads to refuse an
     * empty selection.
     */
    private Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // A check always brings the count to at least 1, so the button shows the
                    // number; for example, two checks give 删除(2) and tag 2.
                    cb_count++;
                    if (cb_count > 0) {
                        bt_delete.setText("删除(" + cb_count + ")");
                        bt_delete.setTag(cb_count);
                    }
                    break;
                case 1:
                    // Unchecking the last box brings the count back to 0 and the button drops the
                    // number; the tag is updated in every case.
                    cb_count--;
                    if (cb_count == 0) {
                        bt_delete.setText("删除");

                    } else if (cb_count > 0) {
                        bt_delete.setText("删除(" + cb_count + ")");

                    }
                    bt_delete.setTag(cb_count);
                    break;
                case 10:

                    // With isclose false, the row's values are copied into fields and then checked
                    // against the login, the stored account, the group and the expiry data before
                    // playing.
                    if (!isclose) {

                        pb_loading.setVisibility(View.VISIBLE);

                        int position = (Integer) msg.obj;
                        videoId = downloadedlist.get(position).get("videoId").toString();
                        title = downloadedlist.get(position).get("title").toString();
                        courseId = downloadedlist.get(position).get("courseId").toString();
                        isfree = downloadedlist.get(position).get("isfree").toString();
                        time = downloadedlist.get(position).get("time").toString();
                        userid = downloadedlist.get(position).get("userid").toString();
                        Log.v("creattime", time);
                        SimpleDateFormat sdf;
                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // The cast requires the time entry to be a Date, as ReadDB stores it;
                        // formatted as yyyy-MM-dd it gives the start date that the three-month
                        // fallback below builds on.
                        String gs_time = sdf.format((Date) downloadedlist.get(position).get("time"));
                        Log.v("gs_time", gs_time);
                        // Rows without an endtime get one computed from the time entry, so the
                        // expiry branch below has an end date to compare.
                        if (downloadedlist.get(position).get("endtime") == null) {
                            // 在原有时间上加三个月
                            endtime = TimeHelper.addMonth(gs_time, 3);
                            Log.v("beforeversion", endtime);
                        }
                        else {
                            // 新版本有的如下
                            endtime = downloadedlist.get(position).get("endtime").toString();

                        }

                        // Only a logged-in user can play. A row with videoId 0 is accepted for any
                        // account; other rows only when their userid equals the stored userdate.
                        if (spinfo.loadBoolean("is_login")) { // 登陆情况 能否播放 -- 登陆不一致处理

                            if (videoId.equals("0") || userid.equals(spinfo.loadString("userdate"))) {
                                // GroupID 为 5 全部放行
                                if (spinfo.loadString("GroupID").equalsIgnoreCase("5")) {

                                    pb_loading.setVisibility(View.GONE);
                                    Intent intent = new Intent(getActivity(), MediaPlayActivity.class);
                                    intent.putExtra("videoId", videoId);
                                    intent.putExtra("isLocalPlay", true);
                                    intent.putExtra("videoTitle", title);
                                    intent.putExtra("videourl", "");
                                    startActivity(intent);
                                }
                                // 免费视频 7天内可播放
                                else if (isfree.equalsIgnoreCase("true")) {
                                    // Free rows play while fewer than 7 whole days have passed
                                    // since the time entry, as counted by daysBetween; if parsing
                                    // fails, day stays 0 and the row still plays. Rows loaded by
                                    // ReadDB carry the moment of reading as time, so they count
                                    // from then.
                                    int day = 0;
                                    // 首先判断时间是否过期
                                    java.util.Date smdate = (java.util.Date) downloadedlist.get(position).get("time");
                                    try {
                                        day = StringUtils.daysBetween(smdate, new Date());
                                    }
                                    catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // For example, a day count of 6 plays, while 7 shows the
                                    // expired toast asking the user to delete and download again.
                                    if (day < 7) {
                                        pb_loading.setVisibility(View.GONE);
                                        Intent intent2 = new Intent(getActivity(), MediaPlayActivity.class);
                                        intent2.putExtra("videoId", videoId);
                                        intent2.putExtra("isLocalPlay", true);
                                        intent2.putExtra("videoTitle", title);
                                        intent2.putExtra("videourl", "");
                                        getActivity().startActivity(intent2);
                                    } else {
                                        pb_loading.setVisibility(View.GONE);
                                        Toast.makeText(getActivity(), "免费视频已过期，请删除后重新下载!",
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }

                                } else {
                                    // 首先判断时间是否过期
                                    java.util.Date today = new Date();
                                    Log.v("today", today + "");

                                    Log.v("endtime", endtime + "");

                                    // 如果时间包含T进入新版
                                    if (!endtime.contains("T")) {
                                        // An endtime without T is taken as a plain yyyy-MM-dd
                                        // date. Both strings are zero-padded and fixed-width, so
                                        // comparing them as text orders them by date. The video
                                        // plays only while today sorts strictly before the end
                                        // date, so on the end date itself it already counts as
                                        // expired.
                                        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd");
                                        String today_before = dateformat1.format(new Date());
                                        int shijiancha = today_before.compareTo(endtime);

                                        if (shijiancha < 0) {
                                            pb_loading.setVisibility(View.GONE);
                                            Intent intent2 = new Intent(getActivity(), MediaPlayActivity.class);
                                            intent2.putExtra("videoId", videoId);
                                            intent2.putExtra("isLocalPlay", true);
                                            intent2.putExtra("videoTitle", title);
                                            intent2.putExtra("videourl", "");
                                            getActivity().startActivity(intent2);
                                        } else {
                                            pb_loading.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(), "该购买视频已过期", Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    else {

                                        // An endtime with T has the T replaced by a space and is
                                        // cut to its first 18 characters, which keeps everything
                                        // up to the tens digit of the seconds. Such a value must
                                        // be at least 18 characters long or substring throws.
                                        String end = endtime.replace("T", " ");
                                        end = end.substring(0, 18);
                                        Log.v("endtime", end + "");
                                        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String a1 = dateformat1.format(new Date());
                                        Log.v("today", a1);
                                        // The current time is formatted to 19 characters. When its
                                        // first 18 equal the cut end string, the longer current
                                        // string sorts after it and the row counts as expired; any
                                        // earlier moment plays.
                                        int shijiancha = a1.compareTo(end);

                                        if (a1.compareTo(end) < 0) {
                                            pb_loading.setVisibility(View.GONE);
                                            Intent intent2 = new Intent(getActivity(), MediaPlayActivity.class);
                                            intent2.putExtra("videoId", videoId);
                                            intent2.putExtra("isLocalPlay", true);
                                            intent2.putExtra("videoTitle", title);
                                            intent2.putExtra("videourl", "");
                                            getActivity().startActivity(intent2);
                                        } else {
                                            pb_loading.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(), "该购买视频已过期", Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                }

                            } else {
                                // 登陆不一致
                                pb_loading.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "账号不一致", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // 没登陆情况 需要重新登录
                            pb_loading.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), R.string.hint_nologin, Toast.LENGTH_SHORT).show();
                            // Without a login, the user is sent to LoginActivity only when a
                            // network is available, because user information has to be fetched
                            // online.
                            if (new NetworkState(getActivity()).isNetworkConnected()) {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity(), "需要联网获取用户信息，请先联网", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    else {
                        // With isclose true, the row is played from the file at the same index of
                        // files, and MediaPlayActivity gets videoId 0 instead of the row's own id.
                        File file = files[(Integer) msg.obj];
                        String filepath = file.getName();

                        // A missing file reports length 0, so after this toast it also gets the
                        // size toast below and does not play.
                        if (!file.exists()) {
                            Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
                        }
                        Long size = file.length();// 获取文件大小
                        if (size == 0) {
                            Toast.makeText(getActivity(), "文件大小为0", Toast.LENGTH_SHORT).show();

                        } else {
                            // 新建intent 传递参数

                            pb_loading.setVisibility(View.VISIBLE);

                            int position = (Integer) msg.obj;
                            videoId = downloadedlist.get(position).get("videoId").toString();
                            title = downloadedlist.get(position).get("title").toString();
                            courseId = downloadedlist.get(position).get("courseId").toString();
                            isfree = downloadedlist.get(position).get("isfree").toString();
                            time = downloadedlist.get(position).get("time").toString();
                            // The spinner is shown before startActivity and hidden again right
                            // after it returns, within the same message.
                            Intent intent = new Intent(getActivity(), MediaPlayActivity.class);
                            intent.putExtra("videoId", "0");
                            intent.putExtra("isLocalPlay", true);
                            intent.putExtra("videoTitle", title);
                            intent.putExtra("videourl", "");
                            startActivity(intent);
                            // 关闭加载框

                            pb_loading.setVisibility(View.GONE);
                        }

                    }

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Click handler for a list row. GroupID 5 and free rows play at once; other rows need a
     * network to ask the server through GetVideoAccess; without a login the user is sent to
     * LoginActivity when online. The fields it sets are the ones GetVideoAccess and handler read
     * afterwards.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView) parent;
            // getItemAtPosition returns the adapter's item, which must be one of the
            // downloadedlist maps for this cast to work; a missing key throws on toString.
            map = (HashMap<String, Object>) listView.getItemAtPosition(position);
            videoId = map.get("videoId").toString();
            title = map.get("title").toString();
            courseId = map.get("courseId").toString();
            isfree = map.get("isfree").toString();
            time = map.get("time").toString();
            if (spinfo.loadBoolean("is_login")) {
                if (spinfo.loadString("GroupID").equalsIgnoreCase("5")) {
                    Intent intent = new Intent(getActivity(), MediaPlayActivity.class);
                    intent.putExtra("videoId", videoId);
                    intent.putExtra("isLocalPlay", true);
                    intent.putExtra("videoTitle", title);
                    intent.putExtra("videourl", "");
                    startActivity(intent);
                } else if (isfree.equalsIgnoreCase("true")) {
                    Intent intent = new Intent(getActivity(), MediaPlayActivity.class);
                    intent.putExtra("videoId", videoId);
                    intent.putExtra("isLocalPlay", true);
                    intent.putExtra("videoTitle", title);
                    intent.putExtra("videourl", "");
                    startActivity(intent);
                } else if (new NetworkState(getActivity()).isNetworkConnected()) {
                    // 联网查询观看权限
                    new Thread(GetVideoAccess).start();
                } else {
                    Toast.makeText(getActivity(), "需要联网获取用户信息，请先联网", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.hint_nologin, Toast.LENGTH_SHORT).show();
                if (new NetworkState(getActivity()).isNetworkConnected()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    Toast.makeText(getActivity(), "需要联网获取用户信息，请先联网", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Adds a single delete item in group 20000001; onContextItemSelected acts only on that group
     * id, so the two values must match.
     */
    View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("操作");
            menu.add(20000001, 0, 0, "删除");
        }
    };

    /**
     * Result of the last access query: 1.0 plays, 0.0 shows video_access_msg, and other
     * non-negative values only hide the spinner. It is not reset between queries, so a failed or
     * empty response leaves the previous answer, or the starting 0.0, in place.
     */
    private double video_access = 0.0;
    private String video_access_msg = "";

    // 获取视频观看权限
    public Runnable GetVideoAccess = new Runnable() {
        @Override
        public void run() {
            // Runs on a thread started by onItemClickListener or by handler. It only writes fields
            // and posts message 0, leaving all view work to handler's handleMessage.
            BaseApi baseApi = new BaseApi();
            OrderApi orderApi = new OrderApi();
            try {
                CourseApi courseapi = (CourseApi) baseApi.createApiClient(CourseApi.class);
                Map<String, Object> params = new HashMap<String, Object>();
                // userdate must parse as an int. Otherwise the exception is caught below and no
                // message is posted, so nothing further happens for this click.
                params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
                params.put("vid", courseId);
                params.put("from", 1);
                params.put("sessionkey", spinfo.loadString("token"));
                params.put("app_id", "YOUR_APP_ID");
                orderApi.setSign(params);
                // The session token is sent both inside the parameters and as the call's own
                // argument.
                ApiResponse res = courseapi.getVideoAccess(params, spinfo.loadString("token"));
                if (res.actSucc()) {
                    HashMap<String, Object> videoAccessList = (HashMap<String, Object>) res.getResult("VideoAccess");
                    if (videoAccessList != null) {
                        // result is read as text and parsed as a double, so both 1 and 1.0 work; a
                        // missing result or msg key throws and is caught below.
                        video_access = Double.parseDouble(videoAccessList.get("result").toString());
                        video_access_msg = videoAccessList.get("msg").toString();
                    }
                }
                // A negative result posts no message, so neither playback nor a toast follows.
                if (video_access >= 0.0) {
                    handler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 获取课程详情 判断是否免费
    Runnable getcoursedetail = new Runnable() {
        @Override
        public void run() {
            // Looks up the course by courseId and, when a list comes back, takes isYSFree from its
            // first entry before posting message 1 to handler. A returned list must not be empty,
            // since get(0) runs outside the try.
            BaseApi baseApi = new BaseApi();
            try {
                CourseApi courseApi = (CourseApi) baseApi.createApiClient(CourseApi.class);
                Map<String, Object> mapQry = new HashMap<String, Object>();
                mapQry.put("courseId", Long.parseLong(courseId));
                ApiResponse res = courseApi.getCourse(mapQry, 353, 279);
                res.actMessage();
                rscourses = new ArrayList<HashMap<String, Object>>();
                rscourses = (List<HashMap<String, Object>>) res.getResult("courses");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rscourses != null) {
                isysfree = (Boolean) rscourses.get(0).get("isYSFree");
            }
            // The message is posted even after a failed request, so handler makes the decision.
            // Without course data, isysfree keeps its earlier value.
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Finishes the access checks on the handler's looper. What 0 acts on video_access after
     * GetVideoAccess; what 1 plays at once when the course is free and otherwise starts
     * GetVideoAccess.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Exact comparisons are used, so a result such as 0.5 neither plays nor shows
                    // a toast; the spinner is hidden in every case.
                    if (video_access == 1.0) {
                        Intent intent = new Intent(getActivity(), MediaPlayActivity.class);
                        intent.putExtra("videoId", videoId);
                        intent.putExtra("isLocalPlay", true);
                        intent.putExtra("videoTitle", title);
                        intent.putExtra("videourl", "");
                        startActivity(intent);
                    } else if (video_access == 0.0) {
                        Toast.makeText(getActivity(), video_access_msg, Toast.LENGTH_SHORT).show();
                    }
                    pb_loading.setVisibility(View.GONE);
                    break;
                case 1:
                    // isysfree is a Boolean and may still be null, so the null check comes first
                    // to avoid unboxing null.
                    if (isysfree != null && isysfree) {
                        Intent intent = new Intent(getActivity(), MediaPlayActivity.class);
                        intent.putExtra("videoId", videoId);
                        intent.putExtra("isLocalPlay", true);
                        intent.putExtra("videoTitle", title);
                        intent.putExtra("videourl", "");
                        startActivity(intent);
                        pb_loading.setVisibility(View.GONE);
                        // Leaving the switch here means the access query below runs only for
                        // courses that are not free.
                        break;
                    }
                    new Thread(GetVideoAccess).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the database and posts what 0 to handler_readDB, which builds a new adapter;
     * getDataReadDB_Refresh posts what 1 instead, which reuses the existing adapter.
     */
    Runnable getDataReadDB = new Runnable() {
        @Override
        public void run() {
            // ReadDB appends to downloadedlist, so a fresh list has to be in place before this
            // runs or rows show twice.
            ReadDB();
            handler_readDB.sendEmptyMessage(0);
        }
    };

    Runnable getDataReadDB_Refresh = new Runnable() {
        @Override
        public void run() {
            ReadDB();
            handler_readDB.sendEmptyMessage(1);
        }
    };

    /**
     * Shows the no-data layout for an empty list, or the list layout otherwise. What 1 needs
     * adapter to exist already, since it only refreshes it.
     */
    Handler handler_readDB = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    isclose = false;
                    if (downloadedlist.size() == 0) {
                        rl_nodata.setVisibility(View.VISIBLE);
                    } else {
                        rl_nodata.setVisibility(View.GONE);
                        rl_havedata.setVisibility(View.VISIBLE);
                    }
                    adapter = new CacheAdapter(getActivity(), downloadedlist, handler2);
                    downloadedListView.setAdapter(adapter);
                    break;
                case 1:
                    isclose = false;
                    if (downloadedlist.size() == 0) {
                        rl_nodata.setVisibility(View.VISIBLE);
                    } else {
                        rl_nodata.setVisibility(View.GONE);
                        rl_havedata.setVisibility(View.VISIBLE);
                    }
                    adapter.refreshList(downloadedlist);
                    break;
                default:
                    break;
            }
        }
    };

    private ProgressBar pb_loading;
    private TextView tv_newcourse;

    /**
     * The inflated view is kept in fragmentview and reused across calls. A view can sit in only
     * one parent, so it is first detached from any parent left by an earlier call before being
     * returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null == fragmentview) {
            fragmentview = inflater.inflate(R.layout.fragment_download_main, container, false);

        }
        parent = (ViewGroup) fragmentview.getParent();
        if (null != parent) {
            parent.removeView(fragmentview);
        }
        spinfo = new SharedPreferencesInfo(getActivity());
        // init runs on every call: it looks the views up again, resets the delete button's tag to
        // 0 and refreshes the storage figures.
        init();
        // The receiver is registered once per instance, while receiver is still null, and
        // onDestroy unregisters it. Each matching broadcast reloads the list and the storage
        // figures.
        if (receiver == null) {
            receiver = new DownloadedReceiver();
            getActivity().registerReceiver(receiver, new IntentFilter("demo.service.downloaded"));
        }
        // The list view is looked up after init, which does not use it; initDataFromDB in
        // onActivityCreated later attaches the adapter to it.
        downloadedListView = (ListView) fragmentview.findViewById(R.id.listview_allcourse_download);

        // deleteDataToDB uses this helper without creating its own, so one must exist before any
        // deletion; onResume and ReadDB also replace it.
        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
        return fragmentview;
    }

    /**
     * Fills in the folder size, the free space and the progress bar when an SD card is present.
     * Without one, the block is hidden and a toast is shown.
     */
    private void showSDCard() {
        if (Tools.hasSdcard()) {
            layout_download_available.setVisibility(View.VISIBLE);
            download_available = FileSizeUtil
                    .getDownloadFilesSize(Environment.getExternalStorageDirectory()
                            + File.separator + "CCdownload");
            // The progress below is used divided by used plus free, in thousandths; for example, 1
            // GB used and 3 GB free give 0.25 × 1000 = 250. With both at zero the division gives
            // NaN, which the int cast turns into 0.
            sdcard_available = getSDAvailableSize();
            // 换算为合适的单位显示
            String str_in = "B";
            // Each step divides by 1024 only while the value is above 1024. For example, 3,145,728
            // bytes become 3072 KB and then 3 MB, shown as 3.00MB; exactly 1024 stays 1024.00B
            // because the test is strict.
            double pro_in = download_available;
            if (pro_in > 1024) {
                str_in = "KB";
                pro_in = pro_in / 1024; // KB
                if (pro_in > 1024) {
                    str_in = "MB";
                    pro_in = pro_in / 1024; // MB
                    if (pro_in > 1024) {
                        str_in = "GB";
                        pro_in = pro_in / 1024; // GB
                    }
                }
            }
            // 换算为合适的单位显示
            String str_out = "B";
            double pro_out = sdcard_available;
            if (pro_out > 1024) {
                str_out = "KB";
                pro_out = pro_out / 1024; // KB
                if (pro_out > 1024) {
                    str_out = "MB";
                    pro_out = pro_out / 1024; // MB
                    if (pro_out > 1024) {
                        str_out = "GB";
                        pro_out = pro_out / 1024; // GB
                    }
                }
            }
            // A zero size is written as 0.0KB instead of being formatted, since the pattern ###.00
            // would print .00.
            if (pro_in > 0) {
                tv_allrate_download.setText(new DecimalFormat("###.00").format(pro_in) + str_in);
            } else {
                tv_allrate_download.setText("0.0KB");
            }
            if (pro_out > 0) {
                tv_Capacity.setText(new DecimalFormat("###.00").format(pro_out) + str_out);
            } else {
                tv_Capacity.setText("0.0KB");
            }
            // 已缓存占比
            hprogressbar.setProgress((int) (((download_available / 1.0) / ((sdcard_available
                    + download_available / 1.0) / 1.0)) * 1000));
        } else {
            layout_download_available.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Looks up from fragmentview every view used elsewhere and wires the click listeners, so
     * onCreateView must have inflated it first; it ends by filling in the storage figures.
     */
    private void init() {

        pb_loading = (ProgressBar) fragmentview.findViewById(R.id.fragment_download_pb);
        // 无数据
        tv_newcourse = (TextView) fragmentview.findViewById(R.id.tv_newcourse_download);
        tv_newcourse.setOnClickListener(this);
        rl_nodata = (RelativeLayout) fragmentview.findViewById(R.id.rl_nodata_download);
        // 否则 显示 已缓存列表
        rl_havedata = (LinearLayout) fragmentview.findViewById(R.id.ll_havedata_download);

        view_deletebt = fragmentview.findViewById(R.id.layout_downloaded_bottom_deletebt);
        bt_delete = (Button) fragmentview.findViewById(R.id.bt_downloaded_delete);
        bt_delete.setOnClickListener(this);
        // The tag holds the selection count from the start, because the delete click parses it and
        // would fail on a missing tag.
        bt_delete.setTag(0);
        btn_delete_all = (Button) fragmentview.findViewById(R.id.btn_all_downloaded);
        btn_delete_all.setOnClickListener(this);

        layout_download_available = fragmentview.findViewById(R.id.layout_download_available);
        // 总载入
        tv_allrate_download = (TextView) fragmentview.findViewById(R.id.tv_allrate_download);
        // 剩余容量
        tv_Capacity = (TextView) fragmentview.findViewById(R.id.tv_Capacity_download);

        hprogressbar = (ProgressBar) fragmentview.findViewById(R.id.progressbar_download);
        showSDCard();

    }

    /**
     * Handles three buttons. The empty-list link opens SideslipNewActivity, the select-all button
     * toggles every check box, and the delete button asks for confirmation before deleting the
     * checked rows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_newcourse_download:
                Intent toside = new Intent(getActivity(), SideslipNewActivity.class);
                startActivity(toside);
                break;
            case R.id.btn_all_downloaded:
                // The button's selected state tracks whether everything is checked. Selecting all
                // sets the count to the adapter's row count (5 rows give 删除(5)); deselecting sets
                // it back to 0.
                if (btn_delete_all.isSelected()) {
                    adapter.noCheckAll();

                    cb_count = 0;
                    bt_delete.setText("删除");
                    bt_delete.setTag(cb_count);
                    btn_delete_all.setText("全选");
                    btn_delete_all.setSelected(false);
                } else {
                    adapter.checkAll();
                    cb_count = adapter.getCount();
                    bt_delete.setText("删除" + "(" + cb_count + ")");
                    bt_delete.setTag(cb_count);
                    btn_delete_all.setText("取消全选");
                    btn_delete_all.setSelected(true);
                }

                break;
            case R.id.bt_downloaded_delete:

                // The tag carries the count kept by handler2 and this method, so 0 means nothing
                // is checked and no dialog opens.
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    Toast.makeText(getActivity(), "请选择要删除的缓存", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The custom layout is set on the dialog's window after show, so the texts and
                // buttons below are looked up in that layout.
                final AlertDialog dialog3 = new AlertDialog.Builder(getActivity()).create();
                dialog3.show();
                Window window3 = dialog3.getWindow();
                // 设置窗口的内容页面,alertdialog.xml文件中定义view内容
                window3.setContentView(R.layout.alertdialog);
                TextView tv_title3 = (TextView) window3.findViewById(R.id.tv_title_dialog);
                TextView tv_des3 = (TextView) window3.findViewById(R.id.tv_des_dialog);
                tv_title3.setText("提示");
                tv_des3.setText("确定删除?");
                // 为确认按钮添加事件,执行删除操作
                Button one3 = (Button) window3.findViewById(R.id.btn_alertdialog_one);
                one3.setText("删除");
                one3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog3.dismiss();

                        boolean all_deleted = true;
                        // Rows are walked from the last to the first over adapter.getAll(), and
                        // only checked ones are deleted.
                        for (int i = adapter.getAll().size() - 1; i > -1; i--) {
                            if (adapter.getAll().get(i).is_check) {
                                HashMap<String, Object> adapter_map = new HashMap<String, Object>();
                                adapter_map = (HashMap<String, Object>) adapter.getItem(i);
                                String videoId = adapter_map.get("videoId").toString();
                                String title = adapter_map.get("title").toString();

                                // Rows with videoId 0 are removed by title and others by videoId,
                                // matching how deleteDataToDB finds their database rows. A row
                                // leaves the database only when its file was deleted.
                                if (videoId.equals("0")) {
                                    Boolean is_delete = FileUtils.deleteFileByName(adapter_map.get("title").toString());
                                    Log.v("删除是否成功", is_delete + "");
                                    // all_deleted starts true and turns false on the first failed
                                    // file. For example, three checked rows with one failure
                                    // report 删除失败 while the other two are still removed.
                                    all_deleted = all_deleted && is_delete;
                                    if (is_delete) {

                                        deleteDataToDB(videoId, title);

                                    }

                                } else {

                                    Boolean is_delete = FileUtils.deleteFile(adapter_map.get("videoId").toString());
                                    all_deleted = all_deleted && is_delete;
                                    if (is_delete) {
                                        deleteDataToDB(videoId, title);

                                    }

                                }

                            }
                        }

                        // This toast reports success only when every file deletion returned true.
                        Toast.makeText(getActivity(), all_deleted ? "删除成功!" : "删除失败", Toast.LENGTH_SHORT).show();
                        cb_count = 0;
                        bt_delete.setText("删除");
                        bt_delete.setTag(cb_count);
                        // The list and storage figures are reloaded after the loop so they show
                        // what remains; the count and the button text are reset both before and
                        // after.
                        RefleshDataFromDB();
                        showSDCard();
                        cb_count = 0;
                        bt_delete.setText("删除");
                        bt_delete.setTag(cb_count);
                        // 删除完成后 结束编辑状态
                        Fragment_downloadlist.clickEdit();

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

        }
    }

    /**
     * Toggles edit mode and returns the new state: true when check boxes are now shown, false when
     * hidden. It also returns false, with the delete bar hidden, when there is no adapter or no
     * rows.
     */
    public Boolean edit_downloaded() {
        Boolean b = null;
        if (null == adapter || adapter.getCount() == 0) {
            view_deletebt.setVisibility(View.GONE);
            b = false;
        } else {
            if (is_checkbox_show) {
                b = hideBottomGroup();
            } else {
                b = showBottomGroup();
            }
        }
        return b;
    }

    /**
     * Only the storage figures are refreshed; the list itself is left as it is.
     */
    public void refreshdata() {
        showSDCard();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment is shown again, the list is rebuilt from the database with a new
        // adapter, edit mode is left and the storage figures are refreshed.
        if (!hidden) {
            // 从数据库读取数据 重新排版列表
            initDataFromDB();
            hideBottomGroup();
            showSDCard();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Enters edit mode once; called while already in edit mode it changes nothing, and it always
     * returns true.
     */
    public boolean showBottomGroup() {
        if (!is_checkbox_show) {
            is_checkbox_show = true;
            view_deletebt.setVisibility(View.VISIBLE);
            adapter.showCheckBox();
        }
        return is_checkbox_show;
    }

    /**
     * Leaves edit mode, clearing every check and the count, and always returns false; called
     * outside edit mode it changes nothing.
     */
    public boolean hideBottomGroup() {
        if (is_checkbox_show) {
            is_checkbox_show = false;
            view_deletebt.setVisibility(View.GONE);
            cb_count = 0;
            adapter.noCheckAll();
            adapter.hideCheckBox();
            bt_delete.setText("删除");
            bt_delete.setTag(cb_count);
        }
        return is_checkbox_show;
    }

    /**
     * Stores a random value from 0 to 99 in the next slot of data, pauses the calling thread for
     * 100 ms and returns how many slots are filled, for example 1 after the first call.
     */
    public int doWork() {
        data[hasData++] = (int) (Math.random() * 100); // 保存数据
        try {
            Thread.sleep(100);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        return hasData; // 返回已保存的数据个数
    }

    // 获取可用内存大小
    private String getAvailMemory() {
        // 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // availMem is the free memory reported by ActivityManager, which Formatter turns into a
        // size string with a unit.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 将获取的内存大小规格化
        return Formatter.formatFileSize(getActivity(), mi.availMem);

    }

    // 获取SD卡可用空间大小
    private long getSDAvailableSize() {
        // Free bytes are available blocks times block size, both held as long so large cards do
        // not overflow; for example, 250,000 blocks of 4096 bytes give 1,024,000,000 bytes.
        File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();// 获取SDCard上每个block的SIZE
        Log.v("SD卡剩余容量blockSize", blockSize + "");
        long availableBlocks = stat.getAvailableBlocks();// 获取可供存储的Block的数量
        Log.v("SD卡剩余容量availableBlocks", availableBlocks + "");
        Log.v("SD卡剩余容量formatFileSize", Formatter.formatFileSize(getActivity(), availableBlocks * blockSize));
        return (availableBlocks * blockSize);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 triggers the reload; other results are ignored here.
        if (requestCode == 0) {
            // 重新排版列表

            initDataFromDB();
            hideBottomGroup();
            showSDCard();
        }
    }

    // 内部类 广播接收者 重新获取下载列表
    private class DownloadedReceiver extends BroadcastReceiver {
        /**
         * Every broadcast for the registered action reloads the list into the existing adapter and
         * refreshes the storage figures, so adapter must already have been built by
         * onActivityCreated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // 重新获取列表
            RefleshDataFromDB();
            refreshdata();

        }
    }

    /** 初始化数据 */

    private void initData() {

        downloadedlist = new ArrayList<HashMap<String, Object>>();
        // 读取本地数据库数据 并且判断如果跟文件数不一致 然后进行查询
        if (DataSet.getDownloadInfos() == null) {
        }
        List<DownloadInfo> downloadInfos = DataSet.getDownloadInfos();
        if (null != files && files.length != downloadInfos.size() && downloadInfos.size() == 0
                && !SettingActivity.isclean) {
            isclose = true;
            Log.v("数据列表不见", "数据列表和文件个数不一致");
            ReadDB();
            isclose = false;
            adapter = new CacheAdapter(getActivity(), downloadedlist, handler2);
            downloadedListView.setAdapter(adapter);
        } else {
            isclose = false;
            ReadDB();
            if (downloadedlist.size() == 0) {

                rl_nodata.setVisibility(View.VISIBLE);
            } else {
                rl_nodata.setVisibility(View.GONE);
                rl_havedata.setVisibility(View.VISIBLE);
            }
            adapter = new CacheAdapter(getActivity(), downloadedlist, handler2);
            downloadedListView.setAdapter(adapter);

        }
        DataToDB();

    }

    /** 刷新数据 */
    private void refreshData() {

        downloadedlist = new ArrayList<HashMap<String, Object>>();
        // 读取本地数据库数据 并且判断如果跟文件数不一致 然后进行查询
        if (DataSet.getDownloadInfos() == null) {
        }
        List<DownloadInfo> downloadInfos = DataSet.getDownloadInfos();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // 存在SD卡的情况下

            // 获取指定路径
            String filePath = Environment.getExternalStorageDirectory() + File.separator + "CCdownload";

            files = FileUtils.getDirectory(filePath);
            // 获取文件个数
            if (files == null) {
                Log.v("目录下文件个数", "文件为空,这个是refreshData");
            } else {
                Log.v("目录下文件个数", "文件个数" + files.length);

            }

        }
        if (null != files && files.length != downloadInfos.size() && downloadInfos.size() == 0) {

            ReadDB();
            isclose = false;
            adapter = new CacheAdapter(getActivity(), downloadedlist, handler2);
            downloadedListView.setAdapter(adapter);
        } else {
            isclose = false;
            if (null != downloadInfos && downloadInfos.size() != 0) {
                for (DownloadInfo downloadInfo : downloadInfos) {
                    if (downloadInfo.getStatus() == 400) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("videoId", downloadInfo.getVideoId());
                        map.put("title", downloadInfo.getTitle());
                        map.put("courseId", downloadInfo.getCourseId());
                        map.put("isfree", downloadInfo.getisFree());
                        map.put("time", downloadInfo.getCreateTime());
                        map.put("endtime", downloadInfo.getendtime());
                        map.put("userid", downloadInfo.getUseid());
                        downloadedlist.add(map);
                    }
                }
                if (downloadedlist.size() == 0) {

                    rl_nodata.setVisibility(View.VISIBLE);
                } else {
                    rl_nodata.setVisibility(View.GONE);
                    rl_havedata.setVisibility(View.VISIBLE);
                }
            } else {
                rl_nodata.setVisibility(View.VISIBLE);
                rl_havedata.setVisibility(View.GONE);

            }

        }
        adapter.refreshList(downloadedlist);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Only items from the group added in onCreateContextMenuListener are handled; others
        // return false so the event can go on to other handlers.
        if (item.getGroupId() == 20000001) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = menuInfo.position;
            HashMap<String, Object> adapter_map = new HashMap<String, Object>();
            adapter_map = (HashMap<String, Object>) adapter.getItem(position);

            // 删除文件
            FileUtils.deleteFile(adapter_map.get("videoId").toString());
            // 删除缓存列表 从数据列表中删除
            DataSet.removeDownloadInfo(adapter_map.get("videoId").toString());
            // The file and the DataSet entry are removed by videoId, then the list is reloaded
            // from the database. The returned visibility hint marks the item as consumed only
            // while this fragment is visible to the user.
            RefleshDataFromDB();
            return getUserVisibleHint();
        }
        return false;
    }

    /**
     * Unregisters the receiver from onCreateView, so onCreateView must have run; unregistering a
     * receiver that was never registered throws.
     */
    @Override
    public void onDestroy() {
        // 反注册广播
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

        // 总载入
        // 剩余容量
        showSDCard();
        // A new helper replaces the earlier one on every resume; only the storage figures are
        // refreshed here, not the list.
        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());

    }

    /**
     * 把缓存列表中数据库里没有的数据存入数据库
     */
    private void DataToDB() {

        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());

        if (downloadedlist != null) {
            for (int i = 0; i < downloadedlist.size(); i++) {
                // 查询
                PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId",
                        downloadedlist.get(i).get("videoId").toString());

                if (PODownloads != null && PODownloads.size() == 0) {
                    // 插入
                    PODownload pd = new PODownload();
                    pd.videoId = downloadedlist.get(i).get("videoId").toString();
                    pd.userid = downloadedlist.get(i).get("userid").toString();
                    pd.courseId = downloadedlist.get(i).get("courseId").toString();
                    pd.status = 1;
                    pd.progress = 100;

                    if (isclose) {
                        pd.createTime = new Date();
                    } else {
                        try {
                            pd.createTime = ConverToDate(downloadedlist.get(i).get("time").toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    pd.definition = 0;
                    pd.endtime = downloadedlist.get(i).get("endtime").toString();
                    pd.isFree = (downloadedlist.get(i).get("isfree").toString());
                    pd.title = downloadedlist.get(i).get("title").toString();
                    pd.md5videoId = StringUtil.md5(downloadedlist.get(i).get("videoId").toString());
                    // 保存
                    mDownloadDbHelper.create(pd);
                }

            }
        }

    }

    /**
     * Result of the latest query, shared by ReadDB, DataToDB and deleteDataToDB. Each of them
     * overwrites it, so it is valid only right after its own query.
     */
    private ArrayList<PODownload> PODownloads;
    private DbHelper<PODownload> mDownloadDbHelper;

    /**
     * Appends one map per database row whose status is 400 to downloadedlist without clearing it;
     * for example, rows with status 400, 400 and 1 add two maps. The time entry is the moment of
     * reading, not a stored date.
     */
    private void ReadDB() {

        mDownloadDbHelper = new DbHelper<PODownload>(getActivity());
        // A new helper replaces mDownloadDbHelper on each read, so later deletes use the newest
        // one.
        PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "status", 400);
        if (PODownloads != null && PODownloads.size() > 0) {
            for (int i = 0; i < PODownloads.size(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                PODownload pd = new PODownload();
                pd = PODownloads.get(i);
                map.put("videoId", pd.videoId);
                map.put("title", pd.title);
                map.put("courseId", pd.courseId);
                map.put("isfree", pd.isFree);
                map.put("time", new Date());
                map.put("endtime", pd.endtime);
                map.put("userid", pd.userid);
                downloadedlist.add(map);
            }

        }

    }

    private void DBToData() {

    }

    private void DeleteDB() {

    }

    /**
     * Parses a yyyy-MM-dd string with a new SimpleDateFormat on each call. Text in any other form
     * throws ParseException, and the default lenient parsing rolls a value such as month 13 over
     * into the next year.
     */
    public static Date ConverToDate(String strDate) throws Exception {

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.parse(strDate);
    }

    // 从数据库读取数据 重新排版列表
    private void initDataFromDB() {
        // Builds the list from the database and a new CacheAdapter for it, switching between the
        // empty and filled layouts; this is where the adapter that later reloads refresh is first
        // created.
        downloadedlist = new ArrayList<HashMap<String, Object>>();

        ReadDB();

        if (downloadedlist.size() == 0) {

            rl_nodata.setVisibility(View.VISIBLE);
        } else {
            rl_nodata.setVisibility(View.GONE);
            rl_havedata.setVisibility(View.VISIBLE);
        }
        adapter = new CacheAdapter(getActivity(), downloadedlist, handler2);
        downloadedListView.setAdapter(adapter);

    }

    // 删除数据库里面数据
    private void deleteDataToDB(String videoId, String title) {

        // Rows with videoId 0 are found by title and all others by videoId, and every match is
        // removed, so duplicate rows for one video all go. It relies on mDownloadDbHelper having
        // been created earlier.
        if (videoId.equals("0")) {
            // 查询指定地方
            PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "title", title);
        } else {
            // 查询指定地方
            PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", videoId);

        }

        if (PODownloads != null && PODownloads.size() > 0) {
            for (int i = 0; i < PODownloads.size(); i++) {
                PODownload pd = new PODownload();
                pd = PODownloads.get(i);

                mDownloadDbHelper.remove(pd);
            }

        }
    }

    // 读取缓存文件排版
    private void RefleshDataFromDB() {
        // Same reload as initDataFromDB, but it keeps the existing adapter and calls refreshList,
        // so adapter must already exist; it also sets isclose back to false.
        downloadedlist = new ArrayList<HashMap<String, Object>>();

        ReadDB();
        isclose = false;

        if (downloadedlist.size() == 0) {

            rl_nodata.setVisibility(View.VISIBLE);
        } else {
            rl_nodata.setVisibility(View.GONE);
            rl_havedata.setVisibility(View.VISIBLE);
        }
        adapter.refreshList(downloadedlist);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Building the list here creates the adapter that the receiver, the delete dialog and the
        // context menu later refresh.
        initDataFromDB();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}

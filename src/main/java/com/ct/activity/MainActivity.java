/*
 * Hosts the app's main screen: a left drawer menu over a single FragmentMain, a check for a newer
 * app version, and reconciliation of saved download records with the files on external storage.
 * onCreate starts the work. Background Runnables (version check, avatar fetch, file rename) send
 * message codes to the handler, which does the view work on the main thread: 0 builds views and
 * the fragment, 1 and 2 refresh the drawer header with or without an avatar, and 3 may offer an
 * update. The drawer views are static, so other classes can call controlMenu and refreshDisplay,
 * but only after init has run. The bound download service's binder pauses transfers when the user
 * chooses to exit during active downloads.
 */
package com.ct.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.DownloadInfo;
import com.cn.configdata.Fileconfig;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.DrawerLayout;
import com.cn.zenvatro.DbHelper;
import com.cn.zendezo.DownloadService;
import com.cn.welrolor.DataSet;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.renmeto.Tools;
import com.cn.update.NetworkState;
import com.cn.update.UpdateService;
import com.cn.calnovan.FileUtils;
import com.ct.activity.FragmentMain.OnPageMainRefreshListener;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.util.StringUtil;

public class MainActivity extends FragmentActivity implements OnClickListener,
		OnPageMainRefreshListener {

	/**
	 * Installed version code, read in onCreate. The version-check log sends it, and handler case 3
	 * compares it with service_code.
	 */
	int version_code = 0;
    /**
     * Static so that the static controlMenu and refreshDisplay can reach them without an instance.
     * They stay null until init runs from handler message 0, so those methods assume init has
     * already happened.
     */
    private static DrawerLayout layout_drawer;
    private static View layout_menu_left;
    private static ImageView iv_menu_face;
    private static TextView tv_menu_login;
    private TextView tv_menu_new, tv_menu_hot;
    
    /**
     * Created first thing in onCreate, before the update thread or handler message 0 read it. Keys
     * read here include is_login, userdate, username and first_run.
     */
    private SharedPreferencesInfo spinfo;
    
     private Intent service;
     private ServiceConnection serviceConnection;
     /**
      * Set only in onServiceConnected, so it is null until the asynchronous bind completes. The
      * exit dialog checks it before pausing.
      */
     private DownloadService.DownloadBinder binder;
     /**
      * Entries of the CCdownload directory filled by getFile. It stays unchanged when storage is
      * not mounted.
      */
     private File[] files;
     /**
      * Records taken from DataSet by getsql and turned into rows by DataToDB_isnotclose.
      */
     List<DownloadInfo> downloadInfos;
     /**
      * Intermediate rows, one map per download. Their string keys match the PODownload fields that
      * DataToDB copies.
      */
     private ArrayList<HashMap<String, Object>> downloadedlist;
     private ArrayList<PODownload> PODownloads;
     private DbHelper<PODownload> mDownloadDbHelper;
     /**
      * Records with status 200, collected by getDBToDownloadInfo. A non-empty list makes back
      * press ask before exiting.
      */
     private List<DownloadInfo> downloadingInfos;
    /**
     * 后台更新版本相关数据
     */
    private String apk_url, update_desc;
    /**
     * Filled together with apk_url from the version response and passed on to UpdateService.
     */
    private String item_id;

    /**
     * Runs on a worker thread started by handler message 0. It renames every .mp4 entry directly
     * inside CCdownload on external storage to a .tm name, and any exception is swallowed.
     */
    Runnable edit_mp4 = new Runnable() {
		
		@Override
		public void run() {
			try {

				
					if (Tools.hasSdcard()) { // 判断sd是否可用
						File f = new File(Environment.getExternalStorageDirectory() + "/".concat("CCdownload")
								.concat("/"));
						if(f.exists()){
							// Only the top level is listed; subdirectories are not searched, and
							// only paths ending in .mp4 are touched.
							File files[] = f.listFiles();
							if (files != null) {
							for (int i = 0; i < files.length; i++) {
								Log.v("files",files[i].getPath());
								String path=files[i].getPath();
								if(path.endsWith(".mp4")){
									// String.replace changes every ".mp4" in the whole path, e.g.
									// .../CCdownload/lesson.mp4 becomes .../CCdownload/lesson.tm.
									String newpath=path.replace(".mp4", ".tm");
									File newfile=new File(newpath);
									File file=new File(path);
							        // The boolean result of renameTo is not checked, so a file
							        // that cannot be renamed simply keeps its name.
							        file.renameTo(newfile);
								}
								
							}
							}
						}
					
					}
				
					

			} catch (Exception e) {

			}
		}
	};
	
	/**
	 * Latest version reported by the server, with dots removed. It stays 0 until a response is
	 * parsed, so case 3 never shows a dialog without one.
	 */
	private int service_code = 0;

	/**
	 * 获取后台更新版本
	 */
	private Runnable get_update_run = new Runnable() {

		@Override
		public void run() {

            // Runs on a worker thread that onCreate starts only when a network is connected. It
            // sends one ys.app.viewLog request with a log map and reads a versions result from the
            // reply.
            ApiInfo apiInfo = new ApiInfo();
            apiInfo.setAppKey("YOUR_APP_KEY");
            apiInfo.setAppSecret("YOUR_APP_SECRET");
            apiInfo.setUrl("https://api.service.example/Handler.ashx");

            ActReqHandler arh = new ActReqHandler(apiInfo);

            try {
                ActionRequest req = arh.addRequest("ys.app.viewLog");

                Map<String, Object> kv = new HashMap<String, Object>();
                // A logged-in user is identified by the numeric userdate preference. parseLong
                // throws on a non-numeric value; the catch below absorbs it and no update check
                // completes.
                if(spinfo.loadBoolean("is_login"))
                    kv.put("userId", Long.parseLong(spinfo.loadString("userdate")));
                else
                    kv.put("userId", 0);
                kv.put("version", version_code);
                kv.put("terminal", "android");
                // Build.VERSION.SDK is the platform API level as a string.
                kv.put("runtime", android.os.Build.VERSION.SDK);
                kv.put("source", "app");
                kv.put("type", "ANDROID");
                req.addParam("log", kv);
                arh.execute();
                // The response is read only after execute returns. A null response or a missing
                // versions result ends the run without sending any message.
                ActionResponse res = req.response();
                if (res != null) {
                    ActionResult rsVersions = res.getResult("versions");
                    if (rsVersions != null) {
                        // Only the first row of versions is used. A missing key makes toString
                        // throw before message 3 is sent.
                        Map<String, Object> map = rsVersions.getMap(0);
                        item_id=map.get("itemId").toString();
                        apk_url = map.get("downloadUrl").toString();
                        // Dots are stripped before parsing: "2.1.3" becomes 213. Case 3 compares
                        // these digit strings as plain integers, so "2.10" (210) ranks above "2.9"
                        // (29).
                        service_code = Integer.parseInt(map.get("version").toString()
                                .replace(".", ""));
                        update_desc = map.get("desc").toString();
                        // The dialog must be created on the main thread, so the result is handed
                        // to the handler instead.
                        handler.sendEmptyMessage(3);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

		}

	};
    
    /**
     * Created with the activity on the main thread, so its messages run there. Worker Runnables
     * route all view work through it.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
                // init must come before initFragment and before any refreshDisplay, because it
                // binds the static views those rely on.
                init();
                initFragment();
				new Thread(edit_mp4).start();
				break;
			case 1:
                // face_bitmap was written by the get_face thread before it sent this message.
                refreshDisplay(spinfo.loadBoolean("is_login"),spinfo.loadString("username"), face_bitmap);
                break;
            case 2:
                refreshDisplay(spinfo.loadBoolean("is_login"),spinfo.loadString("username"), null);

                break;
            case 3:
                // Only a strictly greater server number opens the dialog; an equal or lower value
                // does nothing.
                if (service_code > version_code) {
                    showNoticeDialog();
                }
                break;
            }
		}
	};

	/**
	 * 侧滑类型
	 */
    private int combos_count = 10;
    /**
     * tv_combos, tv_combos_ids, combo_fenleiid and combo_name are parallel arrays indexed 0 to
     * combos_count-1. They must keep ten entries in matching order, or init and onClick would
     * index past an end or pair a title with the wrong id.
     */
    private TextView[] tv_combos = new TextView[combos_count];
    private int[] tv_combos_ids = new int[] { R.id.tv_menu_combo01,
            R.id.tv_menu_combo02, R.id.tv_menu_combo03, R.id.tv_menu_combo04,
            R.id.tv_menu_combo05, R.id.tv_menu_combo06, R.id.tv_menu_combo07,
            R.id.tv_menu_combo08, R.id.tv_menu_combo09, R.id.tv_menu_combo10 };
    /**
     * Each value is stored as the matching view's tag in init and sent as the id extra on click.
     */
    private String[] combo_fenleiid = new String[] { "106", "119", "110","109","108","107","105","103","102","101"};

    private int[] combo_name = new int[] { R.string.slidingmenu_president,
            R.string.slidingmenu_e_commerce, R.string.slidingmenu_marketing,
            R.string.slidingmenu_synthesize, R.string.slidingmenu_occupational,
            R.string.slidingmenu_purchasing, R.string.slidingmenu_customer,
            R.string.slidingmenu_hr, R.string.slidingmenu_production,
            R.string.slidingmenu_financial };
    

    private Bitmap face_bitmap;
    /**
     * Started from init only when logged in. It builds a 150 by 150 image URL from the userdate
     * value, downloads and rounds the image, then sends 1 on success or 2 when no bitmap came
     * back.
     */
    Runnable get_face = new Runnable() {
        @Override
        public void run() {

            String path = GetApplicationMessage.CreatCourseImageUrl(
                    spinfo.loadString("userdate"), 150, 150, 6);
            face_bitmap = GetApplicationMessage
                    .toRoundCorner(
                            GetApplicationMessage.getHttpOriginalBitmap(path), 1.0F);

            if (face_bitmap != null)
                handler.sendEmptyMessage(1);
            else
                handler.sendEmptyMessage(2);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registered with MyApplication, whose exit() is called on both back-press exit paths.
		MyApplication.getInstance().addActivity(this);
        PushAgent.getInstance(this).onAppStart();

        spinfo = new SharedPreferencesInfo(this);
        Fileconfig.screenWidth = GetApplicationMessage.screenWidth(this);
        XGPushManager.registerPush(this);

		getIntent().getBooleanExtra("is_login", false);
		// Read before the update thread starts, because that thread sends this value and case 3
		// compares against it.
		version_code = GetApplicationMessage.getVersionCode(this);


        // Creates the working folders up front. mkdirs also makes missing parents, and its result
        // is ignored.
        File filetopic = new File("/sdcard/yingsheng2.0/");
        if (!filetopic.exists()) {
            filetopic.mkdirs();
        }


        File fileportrait = new File("/sdcard/yingsheng2.0/fileportrait/");
        if (!fileportrait.exists()) {
            fileportrait.mkdirs();
        }

        File filemicro = new File(
                Environment.getExternalStorageDirectory(),
                "/yingsheng2.0/micro/");
        if (!filemicro.exists()) {
            filemicro.mkdirs();}

        // Without a connection the check never starts and service_code stays 0.
        if (new NetworkState(this).isNetworkConnected())
            new Thread(get_update_run).start();
        //初始化downanager
        DataSet.init(this);
        // The bind completes later through the connection callback, so binder can still be null
        // during an early back press.
        bindServer();
        // Runs on the main thread, before the UI exists, so the database reconcile finishes before
        // any view is built.
        haveDataFromDB();
        // View setup is queued as message 0 and runs after onCreate returns.
        handler.sendEmptyMessage(0);
    }


	private void showNoticeDialog() {
		// show() runs before the custom layout is set because the dialog installs its default
		// content when first shown, which would replace an earlier setContentView.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_dialog_style_01);
		TextView tv_title=(TextView)window.findViewById(R.id.tv_title_alertdialog);
		tv_title.setText(this.getResources().getString(R.string.hint_update_hint));
		TextView tv_desc=(TextView)window.findViewById(R.id.tv_desc_alertdialog);
		tv_desc.setText(update_desc);
		Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
		one.setText(this.getResources().getString(R.string.hint_update));
		one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the URL and item id are handed over; the download itself happens in
				// UpdateService, and this dialog just closes.
				Intent updateIntent = new Intent(MainActivity.this,
						UpdateService.class);
				updateIntent.putExtra("downloadUrl", apk_url);
				updateIntent.putExtra("itemId",item_id);
				startService(updateIntent);
				dialog.dismiss();
			}
		});
		Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
		two.setText(this.getResources().getString(R.string.hint_update_soon));
		two.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void initFragment() {
		// Called once from message 0. Each call adds a new FragmentMain instance into
		// fragment_main.
		addFragment(Fragment.instantiate(this, FragmentMain.class.getName()));
	}

	private void addFragment(Fragment f) {
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_main, f).commit();
	}

	private void init() { // 初始化变量
		// Binds the static drawer views and wires every menu entry to onClick.
		layout_drawer = (DrawerLayout) findViewById(R.id.layout_drawer);
		layout_menu_left = findViewById(R.id.layout_menu_left);
		iv_menu_face = (ImageView) findViewById(R.id.iv_menu_face);
		tv_menu_login = (TextView) findViewById(R.id.tv_menu_login);
		tv_menu_login.setOnClickListener(this);
		tv_menu_new = (TextView) findViewById(R.id.tv_menu_new);
		tv_menu_new.setOnClickListener(this);
		tv_menu_hot = (TextView) findViewById(R.id.tv_menu_hot);
		tv_menu_hot.setOnClickListener(this);
        for (int i = 0; i < combos_count; i++) {
            tv_combos[i] = (TextView) findViewById(tv_combos_ids[i]);
            tv_combos[i].setOnClickListener(this);
            // Each combo gets its title from combo_name and its id tag from combo_fenleiid at the
            // same index.
            tv_combos[i].setText(this.getResources().getString(combo_name[i]));
            tv_combos[i].setTag(combo_fenleiid[i]);
        }

        // When logged in, the header waits for the avatar thread to report. Otherwise it shows the
        // default face and the not-logged-in label at once.
        if (spinfo.loadBoolean("is_login")) {
            new Thread(get_face).start();
        } else {
            refreshDisplay(spinfo.loadBoolean("is_login"),spinfo.loadString("username"), null);
        }
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opening the options menu toggles the drawer instead; returning false keeps the menu
		// itself from appearing.
		controlMenu();
		return false;
	}

	@Override
	public void onClick(View v) {
		// Combo entries are matched first by id. The tag set in init supplies the id extra, and
		// the view's trimmed text supplies the title.
		for (int i = 0; i < combos_count; i++) {
			if (v.getId() == tv_combos_ids[i]) {
				controlMenu();
				Intent intent = new Intent(MainActivity.this,
						SideslipComboActivity.class);
				intent.putExtra("id", v.getTag().toString());
				intent.putExtra("title", tv_combos[i].getText().toString()
						.trim());
				MainActivity.this.startActivity(intent);
                return;
            }
        }

        switch (v.getId()) {

            case R.id.tv_menu_login:
                controlMenu();
                if (spinfo.loadBoolean("is_login")) {
                    // A logged-in user is switched to FragmentMain's selection 3 instead of being
                    // sent to login.
                    FragmentMain.selectedFragment(3);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.tv_menu_new:
                controlMenu();
				startActivity(new Intent(this, SideslipNewActivity.class));
                break;
            case R.id.tv_menu_hot:
                controlMenu();
				startActivity(new Intent(this, SideslipHotActivity.class));
                break;
        }
    }

	public static void controlMenu() {
		// Toggles the left drawer: a visible drawer closes, a hidden one opens. Every menu click
		// calls this first, so the drawer closes before navigating.
		if (layout_drawer.isDrawerVisible(layout_menu_left))
			layout_drawer.closeDrawer(layout_menu_left);
		else
			layout_drawer.openDrawer(layout_menu_left);
	}

    public static void refreshDisplay(final boolean is_login,final String username, Bitmap bitmap) {
        // Any exception is swallowed, so a call made before init bound the views changes nothing
        // on screen.
        try {
            if (is_login) {
                if (bitmap == null) {
                    iv_menu_face.setImageResource(R.drawable.userface_my214);
                } else {
                    iv_menu_face.setImageBitmap(bitmap);
                }
                tv_menu_login.setText(username);
            } else {
                iv_menu_face.setImageResource(R.drawable.userface_my214);
                tv_menu_login.setText("未登录");
            }
        } catch (Exception ex) {
        }

    }

	@Override
	public void onPageMainRefreshed() {
	}
	
	  /**
	   * Time of the last back press that showed the exit hint. It starts at 0, so the first such
	   * press always shows the hint.
	   */
	  long exitTime ;
		@Override  
	   public boolean onKeyDown(int keyCode, KeyEvent event) {  
	       // Back-press order: unfinished downloads ask before exiting; otherwise a home webview
	       // with history goes back; otherwise two presses within 2000 ms exit.
	       if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
	           //退出程序
	    	//先查询下载库看有没有未完成的任务，如果有直接退出提示将停止下载
	        	downloadingInfos=new ArrayList<DownloadInfo>();
	    		// Rebuilds downloadingInfos from the database with only status 200 records.
	    		getDBToDownloadInfo();
		        if(downloadingInfos!=null&&downloadingInfos.size()>0){
		        	Log.v("下载列表中有东西",+downloadingInfos.size()+"下载数量");
		        	final AlertDialog dialog = new AlertDialog.Builder(this).create();
		    		dialog.show();
		    		Window window = dialog.getWindow();
		    		window.setContentView(R.layout.alertdialog);
		    		TextView tv_title=(TextView)window.findViewById(R.id.tv_title_dialog);
		    		TextView tv_des=(TextView)window.findViewById(R.id.tv_des_dialog);
	    		    tv_title.setText("提示");
	    		    tv_des.setText("退出APP，将会停止所有课程下载任务，是否继续?");
		    		Button one = (Button) window.findViewById(R.id.btn_alertdialog_one);
		    		one.setText("是");
		    		one.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				Log.v("退出", "直接退出程序");
							// If the service has not connected yet, binder is null and pausing is
							// skipped.
							if(binder!=null){  
							binder.pause();  
							}  
							Log.v("退出", "暂停下载");
							// State is saved before finish so the stopped downloads are kept;
							// onDestroy saves again.
							DataSet.saveData();
	                        finish();  
	                        MyApplication.getInstance().exit();
	                        dialog.dismiss();
		    			}
		    		});
		    		Button two = (Button) window.findViewById(R.id.btn_alertdialog_two);
		    		two.setText("否");
		    		two.setOnClickListener(new View.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(View v) {
		    				dialog.dismiss();
		    			}
		    		});
		        	
		        }else{
		        	// Back navigates inside the page only when FragmentMain.now_flag is 1 and the
		        	// home webview has history.
		        	if(FragmentHome.canWebviewGoBack()&&FragmentMain.now_flag==1){
		        		FragmentHome.webview.goBack();
		      	   }else{
		      		   // Example: presses at 10000 and 11500 ms; the first shows the hint and
		      		   // stores 10000, the second comes 1500 ms later and exits, while a press at
		      		   // 12500 would show the hint again.
		      		   if((System.currentTimeMillis()-exitTime) > 2000){    
		                       Toast.makeText(this, this.getResources().getString(R.string.hint_exit), Toast.LENGTH_SHORT).show();
		                       exitTime = System.currentTimeMillis();
		                   } else {
		                	   finish();
		                       MyApplication.getInstance().exit();
		                   }
		      	   }
		        }
	        // The back key is consumed on every branch, so the default handling never finishes the
	        // activity.
	        return true;  
	       }  
	       return super.onKeyDown(keyCode, event);  
	   }   
	  
	  private void bindServer() { 
			service=new Intent(MainActivity.this, DownloadService.class);
	    	// Keeps the connection in a field so onDestroy can unbind with the same object.
	    	serviceConnection=new ServiceConnection(){
				@Override
				public void onServiceDisconnected(ComponentName name) {
					Log.i("service disconnected", name+"");
				}
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					  binder=(DownloadService.DownloadBinder)service;
				}
			};
			// BIND_AUTO_CREATE starts DownloadService if it is not running, so it lives at least
			// as long as this binding.
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE); 
		}
	  
	  @Override  
		protected void onDestroy() {  
		    unbindService(serviceConnection);  
		    //存内存
			DataSet.saveData();
		    super.onDestroy();  
		    
		}
	private void initData_MainActivity(){
		// Does the same reconcile as haveDataFromDB's empty branch, but only when the first_run
		// flag is false.
		if(!spinfo.loadBoolean("first_run")){
			if(isDataClose()){
				DataToDB_isclose();
			}else{
				DataToDB_isnotclose();
			}
		}
	}
	
	private Boolean isDataClose(){ //判断数据是否丢失
		// True only when DataSet holds no records, CCdownload contains at least one entry, and
		// SettingActivity.isclean is false. For example, 3 files and 0 records gives true, while 3
		// files and 2 records gives false.
		Boolean b=false;
		getFile();
		getsql();
		// A null list from DataSet is replaced by an empty one, so later code can call size() and
		// iterate safely.
		if(downloadInfos==null) downloadInfos=new ArrayList<DownloadInfo>();
		if(files != null && files.length!=downloadInfos.size()&&downloadInfos.size()==0&&!SettingActivity.isclean){
			b=true;
			Log.v("数据丢失", "数据丢失");
		}else{
			b=false;
		}
		return b;
	}
	
	private void getFile(){ //获得文件
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			// Builds the same CCdownload path as edit_mp4 but uses File.separator. Entries come
			// from FileUtils.getDirectory.
			String filePath = Environment.getExternalStorageDirectory() + File.separator+"CCdownload";
			this.files = FileUtils.getDirectory(filePath);//这里是文件目录
            if(files==null)
            	Log.v("目录下文件个数", "文件为空这里是creatview");
            else
            	Log.v("目录下文件个数", "文件个数" + files.length);
			
		}
	}
	
	private void getsql(){
		if(DataSet.getDownloadInfos()==null){ //数据不存在
			Log.v("数据不存在", "DataSet.getDownloadInfos()==null");
		}		
		// Takes DataSet's list as is; a null value is only logged here.
		downloadInfos = DataSet.getDownloadInfos();	
	}
	
	 private void DataToDB_isclose(){ //数据丢失
		 // One row per file, with "0" placeholders and status 400. A videoId of "0" makes DataToDB
		 // match each row by title, which is the file name.
		 downloadedlist=new ArrayList<HashMap<String, Object>>();
		 // files is non-null here because isDataClose returns true only when it is.
		 for(int i=0;i<files.length;i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("videoId", "0");
				map.put("title", files[i].getName());
				map.put("courseId", "0");
				map.put("isfree", "0");
				map.put("time", "0");
				map.put("endtime", "0");
				map.put("status", 400);
				map.put("userid", spinfo.loadString("userdate"));
				downloadedlist.add(map);
			 }
		 DataToDB();
    }

	 private void DataToDB_isnotclose() {
		 try {
                // Copies each DataSet record field by field. isDataClose has already replaced a
                // null list before this branch is chosen.
                downloadedlist=new ArrayList<HashMap<String, Object>>();
	                 for (DownloadInfo downloadInfo : downloadInfos) {
	      				HashMap<String, Object> map = new HashMap<String, Object>();
	      				map.put("status", downloadInfo.getStatus());
	      				map.put("videoId", downloadInfo.getVideoId());
	      				map.put("title", downloadInfo.getTitle());
	      				map.put("courseId",downloadInfo.getCourseId());
	      				map.put("isfree", downloadInfo.getisFree());
	      				map.put("time", downloadInfo.getCreateTime());
	      				map.put("endtime", downloadInfo.getendtime());
	      				map.put("userid", downloadInfo.getUseid());
	      				downloadedlist.add(map);
	              	}
	                 DataToDB();
         } catch (Exception e) {
         }
	}

	 private void DataToDB(){
		 try {
			 // Inserts one PODownload per row unless a matching record exists, so repeated runs do
			 // not duplicate records. Rows whose videoId is "0" are matched by title, and all
			 // others by videoId.
			 mDownloadDbHelper = new DbHelper<PODownload>(MainActivity.this);
             if(downloadedlist!=null){
             for(int i=0;i<downloadedlist.size();i++){
           	  		if(downloadedlist.get(i).get("videoId").toString().equals("0")){//VideoId为0的时候取title判断
           	  			PODownloads=(ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "title", downloadedlist.get(i).get("title").toString());
           	    		if(PODownloads!=null&&PODownloads.size()==0){
           	    			PODownload pd = new PODownload();
           	    			pd.videoId = downloadedlist.get(i).get("videoId").toString();
           	    			pd.userid = downloadedlist.get(i).get("userid").toString();
           					pd.courseId = downloadedlist.get(i).get("courseId").toString();
           					pd.status = Integer.parseInt(downloadedlist.get(i).get("status").toString());
           					// Every restored record is stored as fully downloaded at the current
           					// time, with definition 0.
           					pd.progress = 100;
           					pd.createTime = new Date();
           					pd.definition =0;
           					pd.endtime=downloadedlist.get(i).get("endtime").toString();
           					pd.isFree=downloadedlist.get(i).get("isfree").toString();
           					pd.title=downloadedlist.get(i).get("title").toString();
           					// The md5 key is computed from the row's videoId string.
           					pd.md5videoId = StringUtil.md5(downloadedlist.get(i).get("videoId").toString());
           					mDownloadDbHelper.create(pd);
           	    		}
           	  		}else{//VideoId不为0的时候直接判断
           	  		     PODownloads=(ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", downloadedlist.get(i).get("videoId").toString());
           	 	    		if(PODownloads!=null&&PODownloads.size()==0){
           	 	    			PODownload pd = new PODownload();
           	 	    			pd.videoId = downloadedlist.get(i).get("videoId").toString();
           	 	    			pd.userid = downloadedlist.get(i).get("userid").toString();
           						pd.courseId = downloadedlist.get(i).get("courseId").toString();
           						pd.status = Integer.parseInt(downloadedlist.get(i).get("status").toString());
           						pd.progress = 100;
           						pd.createTime = new Date();
           						pd.definition =0;
           						pd.endtime=downloadedlist.get(i).get("endtime").toString();
           						pd.isFree=downloadedlist.get(i).get("isfree").toString();
           						pd.title=downloadedlist.get(i).get("title").toString();
           						pd.md5videoId = StringUtil.md5(downloadedlist.get(i).get("videoId").toString());
           						mDownloadDbHelper.create(pd);
           	 	    		}
           	  		}
             }
         }
         } catch (Exception e) {
        	 // Any failure stops the loop; rows already created stay in the database.
        	 Log.e("DataToDB", "restore download records failed", e);
         }
		
	}
	 private void getDBToDownloadInfo(){
		 // Only records with status 200 become DownloadInfo entries, copied field by field in
		 // constructor order.
		 downloadingInfos=new ArrayList<DownloadInfo>();
		mDownloadDbHelper = new DbHelper<PODownload>(MainActivity.this); //检查数据库是否存在数据
		PODownloads=(ArrayList<PODownload>) mDownloadDbHelper.queryForAll(PODownload.class);
		if(PODownloads!=null&&PODownloads.size()>0){
			for(int i=0;i<PODownloads.size();i++){
				PODownload pd = new PODownload();
			    pd=PODownloads.get(i);
			    if(pd.status==200){
					DownloadInfo di=new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status ,pd.createTime, pd.title, pd.courseId, pd.videooldId, pd.userid, pd.isFree, pd.endtime);
				    downloadingInfos.add(di);
			    }
		  }
		}
	 }
	 
    private void haveDataFromDB() {   
  	  try{
  		mDownloadDbHelper = new DbHelper<PODownload>(MainActivity.this); //检查数据库是否存在数据
  		// Only when the table is empty does this rebuild rows, from files when DataSet is empty or
  		// else from DataSet. Any exception, such as files being null, is swallowed.
  		PODownloads=(ArrayList<PODownload>) mDownloadDbHelper.queryForAll(PODownload.class);
  		if(PODownloads!=null&&PODownloads.size()>0){//存在就看文件夹和数据库的是否一致
  			getFile();
  			if(files.length!=PODownloads.size()){
      		 }
  		}else{ //不存在就看是否丢失
  	    	if(isDataClose()){
	  	    	DataToDB_isclose();
  	    	}else{
  	    		DataToDB_isnotclose();
  	    	}
  		}
  		
  	  }catch (Exception e) {
		
  	  }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each analytics onResume pairs with the onPause calls below to time the screen's session.
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    }
}

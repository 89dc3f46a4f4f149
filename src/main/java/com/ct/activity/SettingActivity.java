/*
 * Settings screen that toggles a Wi-Fi-only preference, checks for an app update, clears
 * downloaded files and download records, and offers email, phone and about entries. onCreate binds
 * to DownloadService so the clear-cache action can cancel a running download through the binder,
 * then posts message 0, whose handler wires up the views. The binder stays null until the
 * connection callback arrives, and onDestroy releases the binding made in onCreate. Clearing the
 * cache deletes the download directory on external storage, then empties the DataSet download list
 * and the PODownload table, in that order, and sets the static isclean flag.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.DownloadInfo;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.zendezo.DownloadService;
import com.cn.welrolor.DataSet;
import com.cn.welrolor.PODownload;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.cn.update.VersionUpdate;
import com.cn.calnovan.FileUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * setting up the interface
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	private View layout_titlebar;
	private CheckBox slipButton;
	private View layout_version;
	private View layout_email;
	private View layout_clean_cache;
	private View layout_about;
	private View layout_tel;
	private TextView tv_version;
	private ProgressBar pb_loading;
	/**
	 * Preference store holding the only_wifi flag that the checkbox reads and writes.
	 */
	private SharedPreferencesInfo spinfo;
	/**
	 * Both are created and filled only inside cleanDB.
	 */
	private DbHelper<PODownload> mDownloadDbHelper;
	private ArrayList<PODownload> PODownloads;
	private ServiceConnection serviceConnection;
	/**
	 * Set in onServiceConnected and null until then; the clear-cache action checks it for null
	 * before use.
	 */
	private DownloadService.DownloadBinder binder;
	private Intent service;
	/**
	 * Set to true only after a successful clear. This class never resets it, and because it is
	 * public and static it outlives this activity instance.
	 */
	public static Boolean isclean=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		MyApplication.getInstance().addActivity(this);// Add the current
														// Activity to
														// MyApplication

		PushAgent.getInstance(this).onAppStart();// Statistics Push click
													// activities

		spinfo = new SharedPreferencesInfo(this);
		// Binding starts here. The unbindService call in onDestroy depends on the
		// serviceConnection that bindServer creates.
		bindServer();

		// View setup runs later on the main thread, in handler case 0.
		handler.sendEmptyMessage(0);

	}

	private void bindServer() {

		service = new Intent(this, DownloadService.class);
		serviceConnection = new ServiceConnection() {// Connectivity between
														// Actvity and
														// Service connected

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Called by the system when the service dies unexpectedly
				Log.i("service disconnected", name + "");

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (DownloadService.DownloadBinder) service;

			}
		};

		// BIND_AUTO_CREATE starts the service if it is not running. The connection callback
		// arrives asynchronously, so binder can still be null when the user taps an entry.
		bindService(service, serviceConnection, BIND_AUTO_CREATE);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Only message 0 is handled; it runs init on the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {

			case 0:
				init();
				break;
			}
		}
	};

	private void init() {

		pb_loading = (ProgressBar) findViewById(R.id.pb_setting);

		layout_titlebar = findViewById(R.id.layout_titlebar);
		layout_titlebar.setOnClickListener(this);

		slipButton = (CheckBox) findViewById(R.id.cb_setting_wifi);

		/* Switch button onchange watch event */
		slipButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {

					// The stored flag always mirrors the checkbox state after each change.
					spinfo.saveBoolean("only_wifi", true);

				} else {

					spinfo.saveBoolean("only_wifi", false);
				}

			}
		});

		layout_version = findViewById(R.id.layout_version);
		layout_version.setOnClickListener(this);

		tv_version = (TextView) findViewById(R.id.tv_version);
		// Any $ in the layout's version text is replaced with the installed version name; if the
		// text has no $, it is only trimmed.
		tv_version.setText(tv_version.getText().toString().trim().replace("$", GetApplicationMessage.getVersionName(this)));

		layout_clean_cache = findViewById(R.id.layout_clean_cache);
		layout_clean_cache.setOnClickListener(this);

		layout_email = findViewById(R.id.layout_email);
		layout_email.setOnClickListener(this);

		layout_about = findViewById(R.id.layout_about);
		layout_about.setOnClickListener(this);

		layout_tel = findViewById(R.id.layout_tel);
		layout_tel.setOnClickListener(this);

		// The stored value is applied after the listener is registered, so a change in checked
		// state here writes the same value back to only_wifi. When nothing is stored yet, the
		// first state depends on the default that loadBoolean returns.
		if (spinfo.loadBoolean("only_wifi") == true) {

			slipButton.setChecked(true);
		} else {
			slipButton.setChecked(false);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_titlebar:

			finish();

			break;

		case R.id.layout_version:

			// Get Internet Connection Manager Information
			NetworkState ns = new NetworkState(this);
			// 判断是否联网
			boolean connectionState = ns.isNetworkConnected();
			// if is networking
			if (connectionState) {

				// The update check receives the progress bar and runs only when a network
				// connection is reported.
				VersionUpdate version = new VersionUpdate(this, pb_loading);
				version.checkUpdate();
			} else {
				// do some thing if no the network
				Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.layout_clean_cache:

			/**
			 * Clear the cache: delete the download directory and database records
			 */
			final AlertDialog dialogd = new AlertDialog.Builder(this).create();

			// show() comes before setContentView so the custom layout replaces the content the
			// dialog installs when it is shown; the email and phone dialogs below follow the same
			// order.
			dialogd.show();

			Window windowd = dialogd.getWindow();

			windowd.setContentView(R.layout.alertdialog);

			TextView tv_titled = (TextView) windowd.findViewById(R.id.tv_title_dialog);

			TextView tv_desd = (TextView) windowd.findViewById(R.id.tv_des_dialog);

			tv_titled.setText("确定要清掉吗");
			tv_desd.setText("您是否要删除所有下载的文件");

			Button oned = (Button) windowd.findViewById(R.id.btn_alertdialog_one);
			oned.setText("是");
			oned.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogd.dismiss();
					
					
					//查看SDCARD是否存在
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){													
						String filePath = Environment.getExternalStorageDirectory() + "/CCdownload";
						// The clear continues only if FileUtils reports the directory as deleted.
						// A false result shows the nothing-to-clear message and leaves the
						// download list and the table as they were.
						Boolean delete = FileUtils.deleteDirectory(filePath);	
						
						String s = Environment.getExternalStorageDirectory() + "/CCdownload" + File.separator + "ys.dm";		
						if (delete) {
							
							
							// A download is cancelled only when the service is bound and its
							// binder reports that it is not stopped.
							if (binder != null && !binder.isStop()) {
								binder.cancel();	
							}
							
							List<DownloadInfo> downloadinfos = DataSet.getDownloadInfos();
							// The size is read once before the loop, and each entry is removed by
							// its video id.
							int size = downloadinfos.size();
							Log.v("下载列表的size", new StringBuilder(String.valueOf(size)).toString());
							for (int i=0;i<size;i++){
								DataSet.removeDownloadInfo(downloadinfos.get(i).getVideoId());
							}
							
							
							// Database rows are removed after the in-memory list, and isclean is
							// set only on this success path.
							cleanDB();
							isclean=true;
							Toast.makeText(SettingActivity.this, "数据清除成功", Toast.LENGTH_SHORT).show();
						
							
						} else {
							Toast.makeText(SettingActivity.this, "无任何需要清除的数据", Toast.LENGTH_SHORT).show();
							
						}
					}else{
						Toast.makeText(SettingActivity.this, "储存卡去哪儿了？无法储存哦！", Toast.LENGTH_SHORT).show();
						

					}
					
							
				}
			});
			Button twod = (Button) windowd.findViewById(R.id.btn_alertdialog_two);
			twod.setText("否");
			twod.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogd.dismiss();
				}
			});
			break;
		case R.id.layout_email:
			/**
			 * send an email
			 */

			final AlertDialog dialog = new AlertDialog.Builder(this).create();

			dialog.show();

			Window window = dialog.getWindow();

			window.setContentView(R.layout.alert_dialog_style_01);

			TextView tv_title = (TextView) window.findViewById(R.id.tv_title_alertdialog);
			tv_title.setText(getResources().getString(R.string.hint_email_title));
			TextView tv_desc = (TextView) window.findViewById(R.id.tv_desc_alertdialog);
			tv_desc.setText(getResources().getString(R.string.hint_email_message));

			Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
			one.setText(getResources().getString(R.string.hint_yes));
			one.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The recipient comes from a string resource, the subject is fixed and the
					// body is empty. The chooser lets the user pick the sending app, and the
					// dialog closes after it is launched.
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.setType("plain/text");
					String emailSubject = "客服邮箱";
					String emailBody = "";
					// Recipient address
					email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { SettingActivity.this.getResources().getString(R.string.set_email) });
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
					email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
					// Let the user choose the mail app
					startActivity(Intent.createChooser(email, SettingActivity.this.getResources().getString(R.string.hint_email_soft_choose)));
					dialog.dismiss();
				}
			});

			Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
			two.setText(getResources().getString(R.string.hint_no));
			two.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			break;

		case R.id.layout_tel:
			/**
			 * call the support services
			 */

			final AlertDialog dialog_tel = new AlertDialog.Builder(this).create();

			dialog_tel.show();

			Window window_tel = dialog_tel.getWindow();

			window_tel.setContentView(R.layout.alert_dialog_style_01);

			TextView tv_title_tel = (TextView) window_tel.findViewById(R.id.tv_title_alertdialog);
			tv_title_tel.setText(getResources().getString(R.string.hint_tel_title));
			TextView tv_desc_tel = (TextView) window_tel.findViewById(R.id.tv_desc_alertdialog);
			tv_desc_tel.setText(getResources().getString(R.string.hint_tel_message));

			Button one_tel = (Button) window_tel.findViewById(R.id.bt_one_alertdialog);
			one_tel.setText(getResources().getString(R.string.hint_yes));
			one_tel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String number = "4001234567";
					// ACTION_CALL places the call directly instead of opening the dialer, and
					// Android allows this only when the app holds the call-phone permission.
					SettingActivity.this.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
					dialog_tel.dismiss();
				}
			});

			Button two_tel = (Button) window_tel.findViewById(R.id.bt_two_alertdialog);
			two_tel.setText(getResources().getString(R.string.hint_no));
			two_tel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_tel.dismiss();
				}
			});

			break;

		case R.id.layout_about:
			// about
			Intent intent00 = new Intent(this, AboutActivity.class);
			startActivity(intent00);
			break;

		default:
			break;

		}

	}

	/**
	 * Clear the database
	 */
	private void cleanDB() {

		// A new helper is created on each call. Every PODownload row returned is removed one at a
		// time, and a null or empty result returns without any change.
		mDownloadDbHelper = new DbHelper<PODownload>(this);
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper.queryForAll(PODownload.class);
		if (PODownloads != null && PODownloads.size() > 0) {
			for (int i = 0; i < PODownloads.size(); i++) {
				PODownload pd = new PODownload();
				pd = PODownloads.get(i);
				mDownloadDbHelper.remove(pd);
			}
		} else {
			return;
		}

	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);// Baidu statistics
		MobclickAgent.onResume(this);// Umeng statistics

	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);// Baidu statistics
		MobclickAgent.onPause(this);// Umeng statistics

	}

	@Override
	protected void onDestroy() {
		// Unbinding before super.onDestroy releases the connection made in bindServer, which
		// relies on bindServer having run in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}
}

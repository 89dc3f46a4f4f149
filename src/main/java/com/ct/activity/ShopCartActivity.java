/*
 * Shows the cart rows saved locally for the stored user as a selectable list, and lets the user
 * delete selected rows or send them to payment. onCreate posts message 0 to handler, which binds
 * views, attaches an adapter over the shared data list and starts an AsyncTask load. The load
 * publishes POCarts and data with matching indices, and message 2 or 3 refreshes the adapter.
 * Delete and pay read selection flags from the adapter by position and map them back to POCarts by
 * the same index. Paying goes through a login check whose callback, action_handler, opens
 * PayActivity, and a matching result deletes the paid rows and reloads.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.dalrotor.OnDismissCallback;
import com.cn.dalrotor.ShopCartAdapter;
import com.cn.dalrotor.SwingBottomInAnimationAdapter;
import com.cn.dalrotor.SwipeDismissAdapter;
import com.cn.welrolor.POCart;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.LoginState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShopCartActivity extends Activity implements View.OnClickListener,
		OnDismissCallback {
	// 基础数据
	private DbHelper<POCart> mCartDbHelper;
	/**
	 * Cart rows from the last load. Position i here is the same item as position i in data and in
	 * the adapter, which delete and pay depend on. The field is null until the first load
	 * finishes.
	 */
	private ArrayList<POCart> POCarts;
	/**
	 * Row maps the adapter displays, keyed type, id, title, teacher, price and path. It starts
	 * empty so the adapter can be built before the first load, and each load replaces it with a
	 * new list.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	// 购物车界面控件
	private View layout_back, layout_nodata;
	private TextView tv_edit;
	private ListView listview;
	private ShopCartAdapter mGoogleCardsAdapter;
	private ProgressBar pb_loading;
	private int image_width, image_height;

	/**
	 * Passed to LoginState in init(). Message 0 marks the user logged out and opens the login
	 * screen; message 1 opens PayActivity with the carts the pay button collected.
	 */
	Handler action_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Clearing is_login makes the next pay press go straight to LoginActivity without
				// a token check.
				spinfo.saveBoolean("is_login", false);
				startActivity(new Intent(ShopCartActivity.this,
						LoginActivity.class));
				Toast.makeText(ShopCartActivity.this,
						getResources().getString(R.string.hint_nologin),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Intent intent = new Intent(ShopCartActivity.this,
						PayActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("pay_list", pay_POCarts);
				intent.putExtra("from", "cart");
				intent.putExtras(mBundle);
				// Request code 10 is matched in onActivityResult, where result code 10 removes
				// these carts.
				startActivityForResult(intent, 10);
				break;
			default:
				break;
			}
		}
	};

	// 删除、付费界面控件
	private View layout_state_normal, layout_state_edit;
	private TextView tv_price_pay;
	private Button bt_pay, bt_delete, bt_cancel;
	private CheckBox cb_checkall;
	/**
	 * Last total read from the adapter when message 1 is handled; it is only used for the price
	 * label.
	 */
	private double total_price = 0;
	private LoginState loginState;

	/**
	 * Created in onCreate before message 0 is handled, so init() and the load task can read the
	 * token and user values from it.
	 */
	SharedPreferencesInfo spinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the carts sent to PayActivity if the activity was recreated while payment was
		// open, so onActivityResult can still remove them.
		if (savedInstanceState != null
				&& savedInstanceState.getSerializable("pay_list") != null) {
			pay_POCarts = (ArrayList<POCart>) savedInstanceState.getSerializable("pay_list");
		}
		setContentView(R.layout.activity_shopcart);
		MyApplication.getInstance().addActivity(ShopCartActivity.this);
		PushAgent.getInstance(ShopCartActivity.this).onAppStart();
		spinfo = new SharedPreferencesInfo(ShopCartActivity.this);
		// Setup runs through the handler rather than inline; message 0 binds views, builds the
		// adapter and starts the first load.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Runs the database query off the main thread, then posts message 2 (rows found) or 3 (none)
	 * to handler, which hides the spinner and refreshes the adapter. Called at startup, after a
	 * delete and after a successful payment result.
	 */
	private void initData() {
		new AsyncTask<Object, Object, Object>() {
			// Filled in the background and handed to the fields in onPostExecute.
			private ArrayList<POCart> loadedCarts;
			private ArrayList<HashMap<String, String>> loadedData;

			@Override
			protected Object doInBackground(Object... arg0) {
				mCartDbHelper = new DbHelper<POCart>(getApplicationContext());
				// Loads only the cart rows whose userid equals the stored "userdate" value; data
				// is rebuilt from them in the same order, in locals that onPostExecute publishes.
				ArrayList<POCart> POCarts = (ArrayList<POCart>) mCartDbHelper.queryForEq(
						POCart.class, "userid",
						spinfo.loadString("userdate"));
				loadedCarts = POCarts;
				if (POCarts != null) {
					// A new list: the adapter keeps showing the old one until refresh() on the main thread.
					ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
					loadedData = data;
					for (int i = 0; i < POCarts.size(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("type", POCarts.get(i).courseType);
						map.put("id", POCarts.get(i).courseId);
						map.put("title", POCarts.get(i).title);
						map.put("teacher", POCarts.get(i).instrName);
						map.put("price", POCarts.get(i).price);
						if (POCarts.get(i).courseType.equalsIgnoreCase("a")) {
							map.put("path", GetApplicationMessage
									.CreatCourseImageUrl(POCarts.get(i).courseId,353,279,1));
						} else if (POCarts.get(i).courseType
								.equalsIgnoreCase("b")) {
							map.put("path", GetApplicationMessage
									.CreatCourseImageUrl(POCarts.get(i).courseId,182,152,3));
						} else if (POCarts.get(i).courseType
								.equalsIgnoreCase("c")) {
							map.put("path", GetApplicationMessage
									.CreatCourseImageUrl(POCarts.get(i).courseId,480,345,4));
						}
						// In the new list i always equals data.size(), so this appends. Index
						// i in data matches index i in POCarts, and the delete and pay loops rely
						// on that.
						data.add(i, map);
						Log.v("数据", map.toString());
					}
					// Returned as an Integer. onPostExecute compares it with equals(0), so an
					// empty result list and a null result both take the no-data path.
					return POCarts.size();
				} else {
					return 0;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// Both fields change only here, on the main thread where click handlers read them.
				// If the query gave null, POCarts becomes null while data keeps its previous list.
				POCarts = loadedCarts;
				if (loadedData != null) {
					data = loadedData;
				}
				if (result.equals(0)) {
					layout_nodata.setVisibility(View.VISIBLE);
					handler.sendEmptyMessage(3);
				} else {
					layout_nodata.setVisibility(View.GONE);
					handler.sendEmptyMessage(2);
				}
			}

			@Override
			protected void onPreExecute() {
				pb_loading.setVisibility(View.VISIBLE);
			}

		}.execute("");

	}

	private void initDalroTor() {
		listview = (ListView) findViewById(R.id.googlecardslv_shopcart);
		// Thumbnail width is 28% of the screen and height 76% of that width. For example, 1080 px
		// gives 302 by 229 after truncation.
		image_width = (int) (GetApplicationMessage.screenWidth(this) * 0.28);
		image_height = (int) (image_width * 0.76);
		mGoogleCardsAdapter = new ShopCartAdapter(ShopCartActivity.this, data,
				image_width, image_height, handler);
		// The card adapter is wrapped for swipe handling, with this activity as dismiss callback,
		// then wrapped for the entry animation, which is given the list view.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				new SwipeDismissAdapter(mGoogleCardsAdapter,
						ShopCartActivity.this));
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the tapped position to the adapter's selection. That position is also the
				// index into data and POCarts.
				mGoogleCardsAdapter.checkOne(position);
			}
		});

		// Seeds the adapter with one index per row of data. At startup data is still empty, so the
		// list stays empty until the load refreshes it.
		mGoogleCardsAdapter.addAll(getItems());
	}

	/**
	 * Builds the row indices from zero to size minus one; for example, three rows give [0, 1, 2].
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); ++i) {
			items.add(i);
		}

		return items;
	}

	/**
	 * Scratch list reused by delete, pay and the payment result; each use clears it first.
	 */
	private List<POCart> temp = new ArrayList<POCart>();
	/**
	 * Carts handed to PayActivity. onSaveInstanceState keeps them across recreation so a later
	 * payment result can remove them.
	 */
	private ArrayList<POCart> pay_POCarts = new ArrayList<POCart>();

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
	}

	/**
	 * Main-thread handler, also passed to ShopCartAdapter. 0 runs setup; 1 syncs the check-all
	 * box, buttons and price with the current selection; 2 and 3 end a load with or without rows.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Order matters: initData's onPreExecute shows pb_loading, found in init(), and
				// the messages its result sends refresh mGoogleCardsAdapter, built in
				// initDalroTor().
				init();
				initDalroTor();
				initData();
				break;
			case 1:
				// When setChecked changes the box state it fires the check-all listener. So
				// reaching full selection also runs checkAll(true), and dropping to none runs
				// checkAll(false).
				if (mGoogleCardsAdapter.getSelectedCount() == mGoogleCardsAdapter
						.getCount()) {
					cb_checkall.setChecked(true);
				}
				if (mGoogleCardsAdapter.getSelectedCount() > 0) {
					bt_delete.setEnabled(true);
					bt_delete.setText(getResources().getString(R.string.delete)
							+ "("
							+ mGoogleCardsAdapter.getSelectedCount()
							+ ")");
					bt_pay.setEnabled(true);
					// For example, with two rows selected the delete label gets "(2)" appended and
					// the pay label gets "(2)" prefixed.
					bt_pay.setText("("+mGoogleCardsAdapter.getSelectedCount()+")"+getResources().getString(R.string.pay));
				} else {
					cb_checkall.setChecked(false);
					bt_delete.setEnabled(false);
					bt_delete.setText(getResources().getString(R.string.delete)
							);
					bt_pay.setEnabled(false);
					bt_pay.setText(getResources().getString(R.string.pay));
				}

				// The total comes from the adapter, not from POCarts, and is shown after the
				// code_coin string; a total of 12.5 shows as that prefix followed by 12.5.
				total_price = mGoogleCardsAdapter.getTotalPrice();
				tv_price_pay.setText(getResources().getString(R.string.code_coin) + total_price);
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				layout_nodata.setVisibility(View.GONE);
				mGoogleCardsAdapter.refresh(data);
				break;
			case 3:
				pb_loading.setVisibility(View.GONE);
				layout_nodata.setVisibility(View.VISIBLE);
				mGoogleCardsAdapter.refresh(data);
				break;
			default:
				break;
			}
		}
	};

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		tv_edit = (TextView) findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_shopcart);
		loginState = new LoginState(ShopCartActivity.this, pb_loading,
				spinfo.loadString("token"), action_handler);
		layout_nodata = findViewById(R.id.layout_nodata);
		layout_state_normal = findViewById(R.id.layout_state_normal);
		tv_price_pay = (TextView) findViewById(R.id.tv_price_pay);
		bt_pay = (Button) findViewById(R.id.bt_pay);
		bt_pay.setOnClickListener(this);
		layout_state_edit = findViewById(R.id.layout_state_edit);
		bt_delete = (Button) findViewById(R.id.bt_delete);
		bt_delete.setOnClickListener(this);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(this);

		cb_checkall = (CheckBox) findViewById(R.id.cb_checkall);
		// With no rows, checking unchecks at once. That re-enters this listener with false and
		// runs checkAll(false).
		cb_checkall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (data.size() == 0) {
						cb_checkall.setChecked(false);
					} else {
						mGoogleCardsAdapter.checkAll(true);
					}
				} else {
					mGoogleCardsAdapter.checkAll(false);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		// The tv_edit label doubles as mode state. While it shows the edit label, a press enters
		// edit mode; once it shows the check-all label, a press checks every row through
		// cb_checkall's listener.
		case R.id.tv_edit:
			if (data.size() == 0) {
				Toast.makeText(
						ShopCartActivity.this,
						getResources().getString(R.string.hint_no_edit),
						Toast.LENGTH_SHORT).show();
			} else {
				if (tv_edit.getText().toString()
						.equals(getResources().getString(R.string.edit))) {
					tv_edit.setText(getResources().getString(R.string.checkall));
					layout_state_edit.setVisibility(View.VISIBLE);
					layout_state_normal.setVisibility(View.GONE);
				} else if (tv_edit.getText().toString()
						.equals(getResources().getString(R.string.checkall))) {
					cb_checkall.setChecked(true);
				}
			}

			break;
		case R.id.bt_delete:
			if (mGoogleCardsAdapter.getSelectedCount() <= 0) {
				Toast.makeText(ShopCartActivity.this,
						getResources().getString(R.string.hint_check_one),
						Toast.LENGTH_SHORT).show();
			} else {
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_dialog_style_01);
				TextView tv_title = (TextView) window
						.findViewById(R.id.tv_title_alertdialog);
				tv_title.setText(getResources().getString(R.string.hint));
				TextView tv_desc = (TextView) window
						.findViewById(R.id.tv_desc_alertdialog);
				tv_desc.setText(getResources().getString(R.string.hint_delete));
				Button one = (Button) window
						.findViewById(R.id.bt_one_alertdialog);
				one.setText(getResources().getString(R.string.delete));
				one.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pb_loading.setVisibility(View.VISIBLE);
						temp.clear();
						// Walks from the last row down so data.remove(i) never shifts a lower
						// index not yet visited. POCarts is untouched in this loop, so
						// POCarts.get(i) still matches. For example, selections at 1 and 3 of four
						// rows collect cart 3, then cart 1.
						for (int i = mGoogleCardsAdapter.getAll().size() - 1; i > -1; i--) {
							if (mGoogleCardsAdapter.getAll().get(i).is_check) {
								temp.add(POCarts.get(i));
								data.remove(i);
							}

						}
						// Each collected cart is deleted from the database and from POCarts, which
						// leaves temp empty.
						Iterator<POCart> iter = temp.iterator();
						while (iter.hasNext()) {
							POCart p = iter.next();
							iter.remove();
							mCartDbHelper.remove(p);
							POCarts.remove(p);
						}
						Toast.makeText(
								ShopCartActivity.this,
								getResources().getString(
										R.string.hint_delete_success),
								Toast.LENGTH_SHORT).show();
						// Refreshes with the trimmed data at once, then reloads from the database.
						// The reload sets POCarts and data to fresh lists and hides the spinner
						// shown above.
						mGoogleCardsAdapter.refresh(data);
						initData();
						dialog.dismiss();
					}

				});
				Button two = (Button) window
						.findViewById(R.id.bt_two_alertdialog);
				two.setText(getResources().getString(R.string.cancel));
				two.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}

				});
			}

			break;
		case R.id.bt_cancel:
			tv_edit.setText(getResources().getString(R.string.edit));
			layout_state_edit.setVisibility(View.GONE);
			layout_state_normal.setVisibility(View.VISIBLE);
			break;
		case R.id.bt_pay:
			if (mGoogleCardsAdapter.getSelectedCount() <= 0) {
				Toast.makeText(ShopCartActivity.this,
						getResources().getString(R.string.hint_check_one),
						Toast.LENGTH_SHORT).show();
			} else {
				temp.clear();
				// Collects selected carts in list order, with index i of the adapter's list mapped
				// to POCarts.get(i). For example, rows 0 and 2 selected give [cart 0, cart 2].
				for (int i = 0; i < mGoogleCardsAdapter.getAll()
						.size(); i++) {
					if (mGoogleCardsAdapter.getAll().get(i).is_check) {
						temp.add(POCarts.get(i));
					}

				}
				// Copied into pay_POCarts, the list action_handler sends on to PayActivity.
				pay_POCarts.clear();
				for (POCart p : temp) {
					pay_POCarts.add(p);
				}
				// With is_login set, LoginState checks the stored token and reports back through
				// action_handler. Without it, the login screen opens and nothing is sent to
				// payment.
				if(spinfo.loadBoolean("is_login")){
					loginState.checkLoginState(1,spinfo.loadString("token"));
				}else{
					startActivity(new Intent(ShopCartActivity.this,LoginActivity.class));
					Toast.makeText(ShopCartActivity.this,getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT).show();
				
				}
				
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data_b) {
		super.onActivityResult(requestCode, resultCode, data_b);
		switch (requestCode) {
		case 10:
			// Result code 10 from PayActivity removes the carts that were sent to it in
			// pay_POCarts.
			if (resultCode == 10) {
				temp.clear();
				temp.addAll(pay_POCarts);
				// mCartDbHelper is only created by the load task, so after recreation it may not
				// exist yet here.
				if (mCartDbHelper == null) {
					mCartDbHelper = new DbHelper<POCart>(getApplicationContext());
				}
				Iterator<POCart> iter = temp.iterator();
				while (iter.hasNext()) {
					POCart p = iter.next();
					iter.remove();
					mCartDbHelper.remove(p);
					if (POCarts != null) {
						POCarts.remove(p);
					}
				}
				// Before setup has run, the first load reads the database after these removals.
				if (mGoogleCardsAdapter != null) {
					initData();
				}
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putSerializable("pay_list", pay_POCarts);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the same calls in onPause.
		StatService.onResume(this);
		MobclickAgent.onResume(ShopCartActivity.this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(ShopCartActivity.this);
	}
}

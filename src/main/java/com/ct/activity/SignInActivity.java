/*
 * Runs a daily sign-in screen: it loads the user's streak and points rules from an order API on
 * worker threads, shows the ladder of rewards, lets the user sign in, and then fetches and
 * activates a sign-in prize. Each request runs in a Runnable on a new Thread and reports back by
 * message codes to handler, which updates the views on the main thread. The flow is ordered:
 * message 0 builds the views and starts the streak request, message 1 redraws the ladder and, once
 * today is signed, starts the prize request, and a sign-in success refreshes user info through
 * userhandler. The streak and rule fields are shared between the worker threads and the handler.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.GuaGuaKa;
import com.cn.melritra.control.GuaGuaKaBack;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.cn.update.UserInfo;
import com.cn.calnovan.TimeHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.order.OrderApi;

public class SignInActivity extends Activity implements OnClickListener {

	/**
	 * Six value labels that the setValue up and down methods write after each step, one label per
	 * tuning field.
	 */
	private TextView tv01, tv02, tv03, tv04, tv05, tv06;

	/**
	 * Main-thread dispatcher for every worker result. Codes 0 to 2 belong to the streak request, 5
	 * and 6 to sign-in, 7 and 8 to prize lookup, and 9 to 11 to prize activation.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
                case 0://初始化界面数据
				init();
				initData();
				break;

			case 1:
				// The shown score comes from the stored "userfen" preference, not from the streak
				// response.
				tv_fen.setText(spinfo.loadString("userfen"));

				// When toDayHave is 1 the spinner stays visible, because get_prize ends it later
				// with message 7 or 8.
				if (toDayHave == 0) {
					layout_sign_in.setEnabled(true);
					is_loading = false;
					pb_loading.setVisibility(View.GONE);
				} else if (toDayHave == 1) {
					layout_sign_in.setEnabled(false);
					new Thread(get_prize).start();
				}

				// Runs in both branches, so the ladder, title, rules and sign-in text always match
				// the freshly parsed fields.
				showCombo();
				break;
				
			case 2:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				// The obj is set only when the server returned a result other than 1. Empty sends
				// leave it null, so the generic failure text is shown instead.
				String str_mag1 = (String) msg.obj;
				if (str_mag1 == null || str_mag1.equals("")) {
					Toast.makeText(SignInActivity.this,
							getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SignInActivity.this, str_mag1, Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 5:
				Toast.makeText(SignInActivity.this,
						getResources().getString(R.string.hint_sign_in_success),
						Toast.LENGTH_SHORT).show();

				// Loading is not cleared here. It stays on until userhandler reports, or until a
				// rerun streak request reaches message 1 or 2.
				UserInfo userinfo = new UserInfo(
						SignInActivity.this,
						(String) spinfo.loadString("token"),
						pb_loading, userhandler);
				userinfo.getUserInfo();
				break;

			case 6:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				// Same handling as case 2, but for a failed sign-in request from
				// add_personal_data.
				String str_mag3 = (String) msg.obj;
				if (str_mag3 == null || str_mag3.equals("")) {
					Toast.makeText(SignInActivity.this,
							getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SignInActivity.this, str_mag3, Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 7://获取签到奖品
				is_loading = false;
				// hasPrize reads today_prize and isGetPrize, which get_prize wrote before it
				// posted this message.
				pb_loading.setVisibility(View.GONE);
				hasPrize();
				break;
			case 8://获取签到奖品失败
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SignInActivity.this, "获取奖品数据失败,请返回重新进入重试", Toast.LENGTH_SHORT).show();
				break;
				
			case 9://激活奖品
				// hasPrize hands this handler to ggk_sign only while the prize is not yet taken,
				// so this activation path starts from that view.
				is_loading = true;
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(activate_prize).start();
				break;

			case 10://激活奖品成功
				// Shares its refresh path with case 5. Activation does not set isGetPrize here, so
				// the prize view is refreshed only if the streak request reruns and reaches
				// get_prize again.
				UserInfo userinfo2 = new UserInfo(
						SignInActivity.this,
						(String) spinfo.loadString("token"),
						pb_loading, userhandler);
				userinfo2.getUserInfo();
				break;
				
			case 11://激活奖品失败
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SignInActivity.this, "获取奖品失败,请检查网络,返回重试", Toast.LENGTH_SHORT).show();
				break;

			}

		};
	};

	/**
	 * Preference store read for the user id ("userdate"), the token, the user name and the score.
	 */
	private SharedPreferencesInfo spinfo;
	/**
	 * Number of consecutive days signed, parsed from the response field "daysCount".
	 */
	private int daysCount;
	/**
	 * 0 means today is not signed and 1 means it is. Most branches test only these two values.
	 */
	private int toDayHave;

	/**
	 * Points for the first day of a streak.
	 */
	private int simpleFen;
	/**
	 * Extra points added at each ladder step.
	 */
	private int ladderFen;
	/**
	 * Days needed to climb one ladder step. It is the divisor in showCombo, and the down-stepper
	 * keeps it at 1 or more.
	 */
	private int ladderDays;
	/**
	 * Highest ladder step, which caps the reward.
	 */
	private int ladderMultiple;
	private String year_month;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		MyApplication.getInstance().addActivity(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		spinfo = new SharedPreferencesInfo(this);

		tv01 = (TextView) findViewById(R.id.tv_value01);
		tv02 = (TextView) findViewById(R.id.tv_value02);
		tv03 = (TextView) findViewById(R.id.tv_value03);
		tv04 = (TextView) findViewById(R.id.tv_value04);
		tv05 = (TextView) findViewById(R.id.tv_value05);
		tv06 = (TextView) findViewById(R.id.tv_value06);
		
		// Posting the message instead of calling init directly makes the view setup and network
		// start run after onCreate returns.
		handler.sendEmptyMessage(0);
	}

	private View layout_back, layout_sign_in;
	private TextView tv_combo_title, tv_fen;// 标题
	private TextView tv_signin_title, tv_signin_content;// 签到提示
	/**
	 * tv_combos and tv_combo_counts are parallel arrays filled from combo_ids and combo_count_ids.
	 * The loop in init relies on all four having length 7.
	 */
	private TextView[] tv_combos = new TextView[7];
	private int[] combo_ids = { R.id.tv_combo01, R.id.tv_combo02,
			R.id.tv_combo03, R.id.tv_combo04, R.id.tv_combo05, R.id.tv_combo06, R.id.tv_combo07 };
	private TextView[] tv_combo_counts = new TextView[7];

	private int[] combo_count_ids = { R.id.tv_combo_count01,
			R.id.tv_combo_count02, R.id.tv_combo_count03, R.id.tv_combo_count04,
			R.id.tv_combo_count05, R.id.tv_combo_count06, R.id.tv_combo_count07 };
	/**
	 * Rebuilt by each showCombo call and then read by showHint. It holds one map per ladder step,
	 * with keys data_fen, label_fen and is_sign.
	 */
	ArrayList<HashMap<String, Object>> laderFens = new ArrayList<HashMap<String, Object>>();
	private TextView tv_rule_content;// 签到规则
	private Button bt_prize_fin;
	private TextView tv_prize_history;// 签到记录
	/**
	 * Set by get_prize from the "zt" flag. True means today's prize was already claimed.
	 */
	private boolean isGetPrize = false;
	private ProgressBar pb_loading;

	/**
	 * Binds the views and listeners. It must run before initData, whose loading path touches
	 * pb_loading.
	 */
	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);

		tv_fen = (TextView) findViewById(R.id.tv_fen);

		layout_sign_in = findViewById(R.id.layout_sign_in);
		layout_sign_in.setOnClickListener(this);

		pb_loading = (ProgressBar) findViewById(R.id.pb_sign_in);

		tv_combo_title = (TextView) findViewById(R.id.tv_combo_title);
		for (int i = 0; i < tv_combos.length; i++) {
			tv_combos[i] = (TextView) findViewById(combo_ids[i]);
			tv_combo_counts[i] = (TextView) findViewById(combo_count_ids[i]);
		}
		tv_signin_title = (TextView) findViewById(R.id.tv_signin_title);
		tv_signin_title.getPaint().setFakeBoldText(true);
		tv_signin_content = (TextView) findViewById(R.id.tv_signin_content);

		ggk_sign_back = (GuaGuaKaBack) findViewById(R.id.ggk_sign_back);

		ggk_sign_back.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops parent views from taking over the touch stream, so drags stay on this
				// view. Returning false leaves its own touch handling active.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		ggk_sign = (GuaGuaKa) findViewById(R.id.ggk_sign);

		ggk_sign.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				// Action value 0 is ACTION_DOWN, so the hint shows once per press, not on every
				// move, and only while today is unsigned.
				if (toDayHave == 0 && event.getAction() == 0) {
					Toast.makeText(SignInActivity.this, getResources().getString(R.string.hint_signin), Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});

		bt_prize_fin = (Button) findViewById(R.id.bt_prize_fin);
		bt_prize_fin.setOnClickListener(this);
		tv_prize_history = (TextView) findViewById(R.id.tv_prize_history);
		tv_prize_history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignInActivity.this,
						SignInHistoryActivity.class);
				startActivity(intent);
			}
		});

		tv_rule_content = (TextView) findViewById(R.id.tv_rule_content);
	}

	//设置签到状态
	public void setValue1Up(View view) {
		// Toggles toDayHave from 0 to 1 only. The matching down method goes back from 1 to 0.
		if (toDayHave == 0) {
			toDayHave++;
			tv01.setText(toDayHave + "");
			showCombo();
		}
	}

	/**
	 * The up steppers have no upper bound. Each step redraws the whole ladder through showCombo.
	 */
	public void setValue2Up(View view) {
		daysCount++;
		tv02.setText(daysCount + "");
		showCombo();
	}

	public void setValue3Up(View view) {
		simpleFen++;
		tv03.setText(simpleFen + "");
		showCombo();
	}

	public void setValue4Up(View view) {
		ladderFen++;
		tv04.setText(ladderFen + "");
		showCombo();
	}

	public void setValue5Up(View view) {
		ladderDays++;
		tv05.setText(ladderDays + "");
		showCombo();
	}

	public void setValue6Up(View view) {
		ladderMultiple++;
		tv06.setText(ladderMultiple + "");
		showCombo();
	}

	public void setValue1Down(View view) {
		if (toDayHave == 1) {
			toDayHave--;
			tv01.setText(toDayHave + "");
			showCombo();
		}
	}

	public void setValue2Down(View view) {
		// daysCount floors at 0. The other down steppers floor at 1, which keeps ladderDays from
		// reaching zero before the division in showCombo.
		if (daysCount > 0) {
			daysCount--;
		} else {
			daysCount = 0;
		}
		tv02.setText(daysCount + "");

		showCombo();
	}

	public void setValue3Down(View view) {
		if (simpleFen > 1) {
			simpleFen--;
		} else {
			simpleFen = 1;
		}
		tv03.setText(simpleFen + "");
		showCombo();
	}

	public void setValue4Down(View view) {
		if (ladderFen > 1) {
			ladderFen--;
		} else {
			ladderFen = 1;
		}
		tv04.setText(ladderFen + "");
		showCombo();
	}

	public void setValue5Down(View view) {
		if (ladderDays > 1) {
			ladderDays--;
		} else {
			ladderDays = 1;
		}
		tv05.setText(ladderDays + "");
		showCombo();
	}

	public void setValue6Down(View view) {
		if (ladderMultiple > 1) {
			ladderMultiple--;
		} else {
			ladderMultiple = 1;
		}
		tv06.setText(ladderMultiple + "");
		showCombo();
	}

	/**
	 * Builds ladderMultiple+1 step entries and shows a 7-slot window of them. The window starts at
	 * the highest signed step that still leaves six steps after it. It then marks the signed
	 * slots, writes the day count under the last signed slot and builds the next-reward title.
	 */
	private void showCombo() {
		laderFens.clear();

		int combo_start_index = 0;
		// Example: simpleFen 5, ladderFen 2, ladderDays 3, ladderMultiple 8, daysCount 10. This
		// gives values 5, 7, ..., 21, and steps 0 to 3 are signed because 3*i < 10.
		for (int i = 0; i <= ladderMultiple; i++) {
			HashMap<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put("data_fen", (simpleFen + ladderFen * i) + "");
			hashmap.put("label_fen", "+" + (simpleFen + ladderFen * i));
			if ((ladderDays * i) < daysCount) {
				hashmap.put("is_sign", true);
				// In the example only steps up to 8-6=2 can start the window, so combo_start_index
				// ends at 2 and the slots show +9 to +21.
				if (i <= (ladderMultiple - 6)) {
					combo_start_index = i;
				}
			} else {
				hashmap.put("is_sign", false);
			}
			laderFens.add(hashmap);
		}

		int combo_end_index = 0;
		for (int i = 0; i < tv_combos.length; i++) {
			// In the example, slots 0 and 1 map to the signed steps 2 and 3, so they are selected,
			// and combo_end_index becomes 1.
			if ((i + combo_start_index) < laderFens.size()) {
				tv_combos[i].setText(laderFens.get(i + combo_start_index)
						.get("label_fen").toString());
				if ((Boolean) laderFens.get(i + combo_start_index).get(
						"is_sign")) {
					tv_combos[i].setSelected(true);
					combo_end_index = i;
				} else {
					tv_combos[i].setSelected(false);
				}
			} else {
				// When there are fewer than seven steps, the extra slots repeat the top reward.
				// They are selected by comparing the slot index itself against daysCount.
				tv_combos[i].setText(laderFens.get(laderFens.size() - 1)
						.get("label_fen").toString());
				if ((ladderDays * i) < daysCount) {
					tv_combos[i].setSelected(true);
					combo_end_index = i;
				} else {
					tv_combos[i].setSelected(false);
				}
			}
			tv_combo_counts[i].setText("");
		}
		// Only one count label is filled. In the example, slot 1 shows "10天".
		tv_combo_counts[combo_end_index].setText(daysCount + "天");

		// Integer division: 10/3 gives 3, so the next reward is 5+2*3=11. Any value past the top
		// step is capped at 5+2*8=21.
		int myMultiple = daysCount / ladderDays;
		int myNextFen = simpleFen + ladderFen * myMultiple;
		if (myNextFen > (simpleFen + ladderFen * ladderMultiple)) {
			myNextFen = (simpleFen + ladderFen * ladderMultiple);
		}
		SpannableString combo_title = new SpannableString("");
		if (toDayHave == 0) {
			combo_title = new SpannableString("今天" + "签到将获得" + myNextFen + "Y币");
		} else if (toDayHave == 1) {
			combo_title = new SpannableString("明天" + "签到将获得" + myNextFen + "Y币");
		}
		// The span starts after the seven-character prefix and stops before the last character, so
		// it colors the number and the character right after it.
		combo_title.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6600")), 7, combo_title.length() - 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_combo_title.setText(combo_title);

		showHint();
		hasSignin();
	}

	private void showHint() {
		// Days covered by the ladder. In the example, 3*8+1 gives 25.
		int combos = ((ladderDays * ladderMultiple) + 1);
		String signin_hint = "";
		signin_hint += "1、连续签到" + combos + "天的积分依次为:";
		for (int i = 0; i < laderFens.size(); i++) {
			signin_hint += laderFens.get(i).get("data_fen").toString() + "Y币、";
		}
		// Drops the trailing separator from the joined list before ending the sentence. laderFens
		// always holds at least one entry here, because the build loop runs for i=0 even when
		// ladderMultiple is 0.
		signin_hint = signin_hint.substring(0, signin_hint.length() - 1) + "。\n";
		signin_hint += "2、连续签到第" + (combos + 1) + "天起，每天可获积分都是"+ laderFens.get(laderFens.size() - 1).get("data_fen").toString() + "Y币。\n";
		signin_hint += "3、签到若有中断，则积分重新从" + laderFens.get(0).get("data_fen")
				.toString() + "Y币起计算。";

		tv_rule_content.setText(signin_hint);
	}

	/**
	 * Switches the sign-in title text and shows the extra content only when toDayHave is 1.
	 */
	private void hasSignin() {

		if (toDayHave == 1) {

			tv_signin_title.setText(getResources().getString(
					R.string.signin_success));
			tv_signin_content.setVisibility(View.VISIBLE);
		} else {
			tv_signin_title.setText(getResources().getString(
					R.string.signin_default));
			tv_signin_content.setVisibility(View.GONE);
		}
	}

	private GuaGuaKa ggk_sign;
	private GuaGuaKaBack ggk_sign_back;

	/**
	 * Loads today's prize text into ggk_sign and tells it whether today is signed. A claimed prize
	 * is revealed along with the finish button. Otherwise the view gets handler so it can post the
	 * activation message.
	 */
	private void hasPrize() {
		ggk_sign.setPrize(today_prize);
		if (toDayHave == 1) {
			ggk_sign.hasSign(true);
		} else {
			ggk_sign.hasSign(false);
		}
		if (isGetPrize) {
			ggk_sign.showPrize();
			bt_prize_fin.setVisibility(View.VISIBLE);
		} else {
			ggk_sign.sendHandler(handler);
			bt_prize_fin.setVisibility(View.GONE);
		}
	}

	/**
	 * Stamps year_month and starts the streak request only when a network is present. Offline, the
	 * spinner is never shown and no message follows.
	 */
	private void initData() {
		year_month = TimeHelper.getCurrentYear() + "-"
				+ TimeHelper.getCurrentMonth();
		NetworkState networkstate = new NetworkState(SignInActivity.this);
		if (networkstate.isNetworkConnected()) {
			is_loading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_personal_data).start();
		} else {
			Toast.makeText(SignInActivity.this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Worker for the streak and points rules. It writes the six fields and posts 1 on success. A
	 * response with a result other than 1 posts 2 with the server's msg. A null response, a failed
	 * action or any exception posts a bare 2.
	 */
	Runnable get_personal_data = new Runnable() {
		public void run() {
			final BaseApi baseApi = new BaseApi();
            try {
                OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
                Map<String, Object> params = new HashMap<String, Object>();

                // A non-numeric stored "userdate" throws here. The catch below then sends
                // message 2, which ends loading.
                params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
                params.put("jifen_id", "2");
                params.put("app_id", "100003");
                baseApi.setSign(params);
                ApiResponse res = orderApi.getUserSuccessiveDays(params,
                        (String) spinfo.loadString("token"));
                if (res == null) {
                    handler.sendEmptyMessage(2);
                } else {
                    if (res.actSucc()) {
                        Log.v("获取今日是否签到",res.getResult("UserSuccessiveDays").toString());
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> UserSuccessiveDays = (HashMap<String, Object>) res.getResult("UserSuccessiveDays");
                        // Only result 1 counts as success. A missing field or a non-numeric value
                        // throws into the catch below and becomes message 2.
                        if (Integer.parseInt(UserSuccessiveDays.get("result").toString()) == 1) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> getobj = (HashMap<String, Object>) res.getResult("obj");
                            // Appending "" turns the map values into strings for parseInt. A
                            // missing key becomes "null" and throws.
                            daysCount = Integer.parseInt(getobj.get("daysCount") + "");
                            toDayHave = Integer.parseInt(getobj.get("toDayHave") + "");

                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> fenobj = (HashMap<String, Object>) res.getResult("JiFen");
                            simpleFen = Integer.parseInt(fenobj.get("jifen") + "");
                            ladderFen = Integer.parseInt(fenobj.get("ladder_fen") + "");
                            ladderDays = Integer.parseInt(fenobj.get("ladder_days") + "");
                            ladderMultiple = Integer.parseInt(fenobj.get("ladder_multiple") + "");
                            handler.sendEmptyMessage(1);

                        } else {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = UserSuccessiveDays.get("msg").toString();
                            handler.sendMessage(msg);
                        }

                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(2);
            }
		}
	};
	
	private String today_prize="";
	private int today_prize_type=0;
	private int today_prize_jf=0;
	/**
	 * Worker for today's sign-in prize. It sets today_prize, isGetPrize, today_prize_type and
	 * today_prize_jf, then posts 7, and every failure path posts 8.
	 */
	Runnable get_prize = new Runnable() {
		public void run() {

			final BaseApi baseApi = new BaseApi();
            try {
                OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
                params.put("sessionkey", spinfo.loadString("token"));
                params.put("jfid", 2);
                params.put("app_id", "100003");
                baseApi.setSign(params);
                ApiResponse res = orderApi.getUserJiFenPrize(params,
                        (String) spinfo.loadString("token"));
                if (res == null) {
                    handler.sendEmptyMessage(8);
                } else {
                    if (res.actSucc()) {
                        Log.v("签到抽奖",res.getResult("SignInLottery").toString());
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> SignInLottery = (HashMap<String, Object>) res
                                .getResult("SignInLottery");

                        if (Integer.parseInt(SignInLottery.get("result").toString()) == 1) {
                            today_prize=SignInLottery.get("msg").toString();
                            // A "zt" of 0 means the prize is unclaimed, and any other number means
                            // it is claimed.
                            if (Integer.parseInt(SignInLottery.get("zt").toString())==0) {
                                isGetPrize=false;
                            }else {
                                isGetPrize=true;
                            }
                            today_prize_type=Integer.parseInt(SignInLottery.get("prizetype").toString());
                            today_prize_jf=Integer.parseInt(SignInLottery.get("jf").toString());
                            handler.sendEmptyMessage(7);
                        } else {
                            handler.sendEmptyMessage(8);
                        }
                    } else {
                        handler.sendEmptyMessage(8);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(8);
            }

        }};
	
	/**
	 * Worker that confirms the prize award. It posts 10 only when ConfirmAward's result is 1, and
	 * posts 11 for a null response, a failed action, any other result or an exception.
	 */
	Runnable activate_prize = new Runnable() {
		public void run() {

			final BaseApi baseApi = new BaseApi();
            try {
                OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("userid",Integer.parseInt( spinfo.loadString("userdate")));
                params.put("sessionkey",spinfo.loadString("token"));
                params.put("app_id","100003");
                baseApi.setSign(params);
                ApiResponse res = orderApi.getUserJiFenPrizeAward(params,
                        (String)spinfo.loadString("token"));
                if (res==null) {
                    handler.sendEmptyMessage(11);
                }else {
                    if (res.actSucc()) {
                        Log.v("激活奖品",res.getResult("ConfirmAward").toString());
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> ConfirmAward=(HashMap<String, Object>) res.getResult("ConfirmAward");

                        if (Integer.parseInt(ConfirmAward.get("result").toString())==1) {
                            handler.sendEmptyMessage(10);
                        }else {
                            handler.sendEmptyMessage(11);
                        }
                    }else {
                        handler.sendEmptyMessage(11);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(11);
            }

        }};
	/**
	 * Number parsed from AddUserJiFen's "obj" after a successful sign-in.
	 */
	private long add_fen;
	/**
	 * Worker for the sign-in itself, started from onClick. It posts 5 on result 1, 6 with the
	 * server's msg on any other result, and a bare 6 on every other failure.
	 */
	Runnable add_personal_data = new Runnable() {
		public void run() {
			final BaseApi baseApi = new BaseApi();
            try {
                OrderApi orderApi = (OrderApi) baseApi.createApiClient(OrderApi.class);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
                params.put("jifen_id", "2");
                params.put("app_id", "100003");
                params.put("act_name", "签到");
                params.put("money", 0);
                params.put("session_key", spinfo.loadString("token"));
                params.put("user_name", spinfo.loadString("username"));
                // Unlike the other requests, this one signs the parameters with
                // generateSignWithChinese and stores the value under "sign" itself, instead of
                // calling setSign.
                params.put("sign", baseApi.generateSignWithChinese(params));
                ApiResponse res = orderApi.addUserJiFen(params,
                        (String) spinfo.loadString("token"));
                if (res == null) {
                    handler.sendEmptyMessage(6);
                } else {
                    if (res.actSucc()) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> AddUserJiFen = (HashMap<String, Object>) res.getResult("AddUserJiFen");
                        Log.v("签到", AddUserJiFen.toString());
                        if (Integer.parseInt(AddUserJiFen.get("result").toString()) == 1) {
                            add_fen = Long.parseLong(AddUserJiFen.get("obj").toString());
                            handler.sendEmptyMessage(5);
                        } else {
                            Message msg = new Message();
                            msg.what = 6;
                            msg.obj = AddUserJiFen.get("msg").toString();
                            handler.sendMessage(msg);
                        }
                    } else {
                        handler.sendEmptyMessage(6);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(6);
            }
		}
	};

	/**
	 * Set while a request is running. Only the sign-in click checks it, so it blocks repeated
	 * sign-in requests.
	 */
	private boolean is_loading = false;
	/**
	 * Passed to UserInfo in cases 5 and 10. Message 0 reruns the streak request, which ends with
	 * code 1 or 2 and so clears loading. Message 1 clears loading with a failure toast.
	 */
	Handler userhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				new Thread(get_personal_data).start();
				break;
			case 1:
				is_loading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SignInActivity.this, "更新用户信息失败,请重新登录",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.layout_sign_in:
			// Ignores taps while any tracked request is running.
			if (is_loading) {
				break;
			}
			NetworkState networkstate = new NetworkState(SignInActivity.this);
			if (networkstate.isNetworkConnected()) {
				is_loading = true;
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(add_personal_data).start();
			} else {
				Toast.makeText(SignInActivity.this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.bt_prize_fin:
			// Opens the next screen once a claimed prize has made this button visible.
			startActivity(new Intent(SignInActivity.this, SystematicHomeActivity.class));
			break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports screen resume and pause to both analytics agents, paired with the onPause calls
		// below.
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

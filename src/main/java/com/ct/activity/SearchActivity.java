/*
 * Search screen that loads a comma-separated hot-keyword list from a remote JSON file on a worker
 * thread and shows 15 random picks in a KeywordsFlow view. The fetched keywords are cached in
 * SharedPreferencesInfo under a "modified" stamp and read back when the remote list comes back
 * empty. The worker reports through handler messages 1 or 2; message 0 does the setup, and message
 * 3, sent when the flow view is clicked, refills the flow. Tapping a keyword, or typing text and
 * pressing the button, opens SearchDetailActivity with that word as "key".
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.AdJsonData;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.KeywordsFlow;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Map;
import java.util.Random;

public class SearchActivity extends Activity implements View.OnClickListener,
		TextWatcher {
	private EditText et_input;
	private SharedPreferencesInfo spinfo;
	private Map<String, String> list;
	private String keywords;
	private Button bt_search;
	private KeywordsFlow keywordsflow;
	String[] data_hot;
	private ProgressBar pb_loading;

	private static final int STRING_SEARCH = R.string.search;
	private static final int STRING_CANCEL = R.string.cancel;
	public String URL_KEYWORD = "http://www.sample.example/" + "app/"
			+ "hotkeywords.json";

	private boolean isloading = false;
	/**
	 * Writes to the cache only when the fetched "modified" stamp differs from the stored one; an
	 * empty stamp is not saved, though the keywords still are.
	 */
	Runnable get_keyword = new Runnable() {

		@Override
		public void run() {
			try {
				list = (new AdJsonData()).getKeyWordJSONArray(URL_KEYWORD);
				String sj = list.get("modified");
				keywords = list.get("keywords");
				if (!sj.equals(spinfo.loadString("string_keyword_modified"))) {
					if (!sj.equals(""))
						spinfo.saveString("string_keyword_modified", sj);
					spinfo.saveString("string_keywords", keywords);
				}
				// An empty fetched list falls back to the cached one; message 2 is sent only when
				// both are empty.
				if (keywords.equals(""))
					keywords = spinfo.loadString("string_keywords");
				if (keywords.equals(""))
					handler.sendEmptyMessage(2);
				else
					handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Messages 1 and 2 come from get_keyword and both clear the loading state; message 1 also
	 * splits the keywords on commas and builds the flow.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initData();
				break;
			case 1:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				data_hot = keywords.split(",");
				initKeyWordsFlow();
				break;
			case 2:
				isloading = false;
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(SearchActivity.this,
						getResources().getString(R.string.hint_getkeyword),
						Toast.LENGTH_SHORT).show();
				break;
			// Clears the flow and feeds it a new random 15 from the same data_hot array, in the
			// same order of calls as initKeyWordsFlow.
			case 3:
				keywordsflow.rubKeywords();
				feedKeywordsFlow(keywordsflow, data_hot);
				keywordsflow.go2Show(1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * arr must not be empty, since Random.nextInt rejects a bound of zero.
	 */
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow,
			String[] arr) {
		Random random = new Random();
		// Picks 15 times with replacement, so a word can appear more than once and a list shorter
		// than 15 still fills all 15 slots.
		for (int i = 0; i < 15; i++) {
			int ran = random.nextInt(arr.length);
			String tmp = arr[ran];
			keywordsFlow.feedKeyword(tmp);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// 添加Activity到堆栈
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		// Setup runs later from handleMessage, after spinfo has been created above for the worker
		// to use.
		handler.sendEmptyMessage(0);
	}

	private void init() {
		pb_loading = (ProgressBar) findViewById(R.id.pb_search);
		et_input = (EditText) findViewById(R.id.et_input);
		et_input.addTextChangedListener(this);
		bt_search = (Button) findViewById(R.id.bt_search);
		bt_search.setOnClickListener(this);
		// The tag, not the text, drives onClick; starting with the cancel string makes the button
		// close the screen while the input is empty.
		bt_search.setTag(getResources().getString(R.string.cancel));
	}

	private void initData() {
		if ((new NetworkState(this)).isNetworkConnected()) {
			isloading = true;
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(get_keyword).start();
		} else
			Toast.makeText(SearchActivity.this,
					getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_search:
			// The tag is compared to the current resource strings, so it must be set from the same
			// resources as in afterTextChanged.
			if (v.getTag().equals(getResources().getString(R.string.cancel)))
				finish();
			else if (v.getTag().equals(getResources().getString(R.string.search))) {
				String keyword = et_input.getText().toString().trim();
				Intent intent = new Intent(SearchActivity.this,
						SearchDetailActivity.class);
				intent.putExtra("key", keyword);
				startActivity(intent);
			}
			break;
		// A click on the flow view itself, not on a keyword, asks the handler to show a fresh
		// random set.
		case R.id.kwf_search:
			handler.sendEmptyMessage(3);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Input made only of spaces counts as empty, so the button turns back to cancel.
		if (s.length() == 0 || s.toString().trim().equals("")) {
			bt_search.setText(getResources().getString(R.string.cancel));
			bt_search.setTag(getResources().getString(R.string.cancel));
		} else {
			bt_search.setText(getResources().getString(R.string.search));
			bt_search.setTag(getResources().getString(R.string.search));
		}
	}

	private void initKeyWordsFlow() {
		keywordsflow = (KeywordsFlow) findViewById(R.id.kwf_search);
		keywordsflow.setDuration(800l);
		keywordsflow.setOnItemClickListener(keywordlistener);
		feedKeywordsFlow(keywordsflow, data_hot);
		keywordsflow.go2Show(1);
		// Keyword taps go to keywordlistener; this listener only gets clicks on the flow view as a
		// whole.
		keywordsflow.setOnClickListener(this);
	}

	android.view.View.OnClickListener keywordlistener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only TextView children carry a keyword; their displayed text is passed on unchanged
			// as the search key.
			if (v instanceof TextView) {
				String keyword = ((TextView) v).getText().toString();
				Intent intent = new Intent(SearchActivity.this,
						SearchDetailActivity.class);
				intent.putExtra("key", keyword);
				startActivity(intent);
			}
		}
	};

	public void onResume() {
		super.onResume();
		StatService.onResume(SearchActivity.this);
		MobclickAgent.onResume(SearchActivity.this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(SearchActivity.this);
		MobclickAgent.onPause(SearchActivity.this);
	}
}

/*
 * Shows the home screen: a remote main page loads in a WebView, and links in that page that
 * contain "adaction" are turned into navigation between app screens. onCreateView inflates the
 * layout once and posts message 0. That message wires the views and sets up the WebView, and if
 * the network is connected it starts two background threads. One thread probes the page with an
 * HTTP HEAD request and the other fetches a list of promotions. Both report back through handler
 * codes 1 to 5, which switch the loading, error and promotion views on the handler's thread.
 * Stored preferences decide whether one-time dialogs appear and whether a link opens a feature
 * screen or the login screen.
 */
package com.ct.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cn.configdata.AdJsonData;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.update.LoginState;
import com.cn.update.NetworkState;
import com.cn.update.VersionUpdate;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the menu, search, history and error views registered in init
 * all route to the single onClick method below.
 */
public class FragmentHome extends Fragment implements View.OnClickListener {

    private ImageButton ibt_menu_home;
    private View layout_search;
    private ImageButton ibt_history;
    private LoginState loginState;
    private SharedPreferencesInfo spinfo;

    private ProgressBar pb_loading;
    private View layout_error;
    private ImageView iv_network, iv_data, iv_activity_520;

    /**
     * Static so that canWebviewGoBack can read it without an instance; it holds whichever WebView
     * initWebview assigned last, and it stays null until initWebview has run.
     */
    public static WebView webview;
    private WebSettings webSettings;
    private View fragmentview;
    private ViewGroup parent;

    /**
     * Created with the fragment, so it is bound to the Looper of the constructing thread; the
     * background runnables send codes here instead of touching views themselves.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // init must run before initWebview, because initWebview and its link handler use
                // the pb_loading and spinfo fields that init assigns.
                case 0:
                    init();
                    initWebview();
                    break;

                // Sent only when the HEAD probe returned 200: the spinner and every error view are
                // hidden before the real page load starts.
                case 1:
                    pb_loading.setVisibility(View.GONE);
                    layout_error.setVisibility(View.GONE);
                    iv_data.setVisibility(View.GONE);
                    iv_network.setVisibility(View.GONE);

                    // The random suffix makes each request URL differ (for example "?37.52..."),
                    // and LOAD_NO_CACHE is also set, so every load fetches the page from the
                    // network.
                    webview.loadUrl("http://m.videoapp.example/main-indexapp.htm?" + Math.random() * 100);
                    break;

                // Sent by onReceivedError and by a probe that did not return 200; tapping
                // layout_error retries through onClick.
                case 2://数据错误
                    pb_loading.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    iv_data.setVisibility(View.VISIBLE);
                    break;

                case 3://网络错误
                    pb_loading.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    iv_network.setVisibility(View.VISIBLE);
                    break;

                // The stored flag is saved before the dialog is shown, so the dialog appears only
                // once while the preference persists, however it is dismissed; the promotion icon
                // is shown on every enabled fetch.
                case 4:
                    if (!spinfo.loadBoolean("has_activity520_show")) {
                        spinfo.saveBoolean("has_activity520_show", true);
                        showActivityDialog();
                    }
                    iv_activity_520.setVisibility(View.VISIBLE);
                    break;
                // Sent when the matching entry's enabled value is not 1 or when no entry has
                // matched.
                case 5:
                    iv_activity_520.setVisibility(View.GONE);
                    break;
            }
        }

        ;
    };

    /**
     * Passed to LoginState in init. Only what == 1 is acted on, and it opens the history screen;
     * this is the same code 1 that onClick passes to checkLoginState for the history button.
     */
    Handler action_handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    startActivity(new Intent(getActivity(), HistoryActivity.class));
                    break;
            }
        }
    };

    public interface OnPageHomeRefreshListener {
        public void onPageHomeRefreshed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached across onCreateView calls, so the same view tree and WebView
        // are reused when the fragment's view is created again.
        if (fragmentview == null) {
            fragmentview = inflater.inflate(R.layout.fragment_home, container,
                    false);
        }

        // A cached view may still be attached to its previous container, and a view can have only
        // one parent, so it is detached before being returned; adding it to a new parent while
        // still attached would throw IllegalStateException.
        parent = (ViewGroup) fragmentview.getParent();
        if (parent != null) {
            parent.removeView(fragmentview);
        }
        // Posting message 0 delays init until after onCreateView returns. Each call re-runs init
        // and initWebview, so listeners are registered again and the background threads start
        // again.
        handler.sendEmptyMessage(0);

        return fragmentview;
    }

    /**
     * Builds the promotion dialog from a custom layout. It is reached only from handler code 4,
     * which follows a fill of hashmap_activity with enabled set to 1, so title and url are present
     * when the enter image is tapped.
     */
    private void showActivityDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // The dialog is shown first, and only then is its window content replaced with the custom
        // layout, which is why the views are looked up through the window.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog_activity);
        View layout_alert_outside = window
                .findViewById(R.id.layout_alert_outside);
        layout_alert_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView enter = (ImageView) window
                .findViewById(R.id.bt_enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent520 = new Intent(getActivity(), WebViewActivity520.class);
                // Takes the same lock that get_activity holds while writing, so the title and url
                // read here come from one complete fill rather than a fill in progress.
                synchronized (hashmap_activity) {
                    intent520.putExtra("title", hashmap_activity.get("title").toString());
                    intent520.putExtra("url", hashmap_activity.get("url").toString());
                }
                startActivity(intent520);
                dialog.dismiss();
            }
        });
    }

    /**
     * If the user is logged in, enter opens sign-in directly. Otherwise it opens login with
     * request code 2, and onActivityResult case 2 opens sign-in once login has been recorded. Exit
     * and taps outside only dismiss the dialog.
     */
    private void showSingInHint() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog_signin);
        View layout_alert_outside = window
                .findViewById(R.id.layout_alert_outside);
        layout_alert_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ImageView enter = (ImageView) window
                .findViewById(R.id.bt_enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinfo.loadBoolean("is_login")) {
                    startActivity(new Intent(getActivity(), SignInActivity.class));
                } else {
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 2);
                }
                dialog.dismiss();
            }
        });
        Button exit = (Button) window
                .findViewById(R.id.bt_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on every view creation, posted by message 0. It assigns spinfo and the view fields that
     * the handler, the link handler and onClick all depend on.
     */
    private void init() {

        // Every later preference check in this fragment goes through this instance, so nothing
        // that reads spinfo may run before this line.
        spinfo = new SharedPreferencesInfo(getActivity());
        // The flag is saved before the hint is shown, so the sign-in hint appears once while the
        // stored preference lasts.
        if (!spinfo.loadBoolean("has_run_218")) {
            spinfo.saveBoolean("has_run_218", true);
            showSingInHint();
        }

        ibt_menu_home = (ImageButton) fragmentview
                .findViewById(R.id.ibt_menu_home);
        ibt_menu_home.setOnClickListener(this);

        layout_search = fragmentview.findViewById(R.id.layout_search);
        layout_search.setOnClickListener(this);

        ibt_history = (ImageButton) fragmentview.findViewById(R.id.ibt_history);
        ibt_history.setOnClickListener(this);

        pb_loading = (ProgressBar) fragmentview.findViewById(R.id.pb_home);
        // The token is read once here; onClick passes a freshly read token to checkLoginState each
        // time the history button is pressed.
        loginState = new LoginState(getActivity(), pb_loading, spinfo.loadString("token"), action_handler);

        layout_error = fragmentview.findViewById(R.id.layout_error);
        layout_error.setOnClickListener(this);

        iv_network = (ImageView) fragmentview.findViewById(R.id.iv_network);
        iv_data = (ImageView) fragmentview.findViewById(R.id.iv_data);
        iv_activity_520 = (ImageView) fragmentview.findViewById(R.id.iv_activity_520);
        // The icon only becomes visible through handler code 4, so by the time it can be tapped,
        // hashmap_activity already holds a title and url.
        iv_activity_520.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent520 = new Intent(getActivity(), WebViewActivity520.class);
                synchronized (hashmap_activity) {
                    intent520.putExtra("title", hashmap_activity.get("title").toString());
                    intent520.putExtra("url", hashmap_activity.get("url").toString());
                }
                startActivity(intent520);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void initWebview() {
        webview = (WebView) fragmentview.findViewById(R.id.wv_home);

        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Web databases are stored in the app-private "database" directory; JavaScript and DOM
        // storage are enabled for the loaded page.
        String dir = getActivity().getDir("database", Context.MODE_PRIVATE)
                .getPath();
        webSettings.setDatabasePath(dir);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // LOAD_NO_CACHE makes every page load go to the network instead of using cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The search covers the whole URL and not just the query. Only the text from the
                // first "adaction" onward is parsed.
                int actionindex = url.indexOf("adaction");

                if (actionindex >= 0) {
                    // Collect the key=value pairs following "adaction" into admap
                    admap.clear();
                    // For example, "...?adaction=openapp&view=class&classid=7" gives
                    // "adaction=openapp&view=class&classid=7". That splits into adaction→openapp,
                    // view→class and classid→7, which opens DetailActivity with id "7".
                    String str_actioncode = url.substring(actionindex);
                    if (str_actioncode.indexOf("=") > 0) {
                        String[] str_parameter = str_actioncode.split("&");
                        String[][] str_key_value = new String[str_parameter.length][2];
                        for (int i = 0; i < str_parameter.length; i++) {
                            // Pieces without '=', or with '=' first, are skipped. The -1 limit
                            // keeps empty values, so "key=" maps to "". For "a=b=c" only the first
                            // two parts are used, giving a→b.
                            if (str_parameter[i].indexOf("=") > 0) {
                                str_key_value[i] = str_parameter[i].split("=", -1);
                                admap.put(str_key_value[i][0], str_key_value[i][1]);
                            }
                        }
                    }
                    // A missing key makes get return null, and toString then throws. The catch
                    // below swallows it, and the method still returns true, so the tap does
                    // nothing.
                    try {
                        // Any adaction value other than openapp (compared ignoring case) falls
                        // through to the update check in the outer else branch.
                        if (admap.get("adaction").toString().equalsIgnoreCase("openapp")) {
                            if (admap.get("view").toString().equalsIgnoreCase("class")) {
                                Intent intent = new Intent(getActivity(), DetailActivity.class);
                                intent.putExtra("id", admap.get("classid").toString());
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("combo")) {
                                Intent intent = new Intent(getActivity(), SystematicActivity.class);
                                intent.putExtra("tag", admap.get("tag").toString());
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("fav")) {
                                Intent intent = new Intent(getActivity(), LimitActivity.class);
                                intent.putExtra("id", admap.get("id").toString());
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("pic")) {

                            } else if (admap.get("view").equalsIgnoreCase("web")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                // The full original URL, adaction parameters included, is handed
                                // to WebViewActivity.
                                intent.putExtra("url", url);
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("combohome")) {
                                startActivity(new Intent(getActivity(), SystematicHomeActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("combolist")) {
                                Intent intent = new Intent(getActivity(), SystematicListActivity.class);
                                intent.putExtra("id", admap.get("id").toString());
                                // URLDecoder.decode turns %XX sequences and '+' back into
                                // characters before the title is passed on.
                                intent.putExtra("title", URLDecoder.decode(admap.get("title").toString()));
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("freemore")) {
                                startActivity(new Intent(getActivity(), FreeMoreActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("favmore")) {
                                startActivity(new Intent(getActivity(), LimitMoreActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("vip")) {
                                startActivity(new Intent(getActivity(), VipActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("main")) {
                                // Reloads the main page in this WebView with a fresh random
                                // suffix, as handler code 1 does.
                                view.loadUrl("http://m.videoapp.example/main-indexapp.htm?" + Math.random() * 100);
                            } else if (admap.get("view").equalsIgnoreCase("new")) {
                                startActivity(new Intent(getActivity(), SideslipNewActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("hot")) {
                                startActivity(new Intent(getActivity(), SideslipHotActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("outside")) {
                                // The whole URL goes out as an ACTION_VIEW intent, so the system
                                // picks an outside app to open it.
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("askhome")) {
                                Intent intent_askhome = new Intent(getActivity(), AskHomeActivity.class);
                                intent_askhome.putExtra("to", "ask");
                                startActivity(intent_askhome);
                            } else if (admap.get("view").equalsIgnoreCase("asknew")) {
                                Intent intent_askhome = new Intent(getActivity(), AskHomeActivity.class);
                                intent_askhome.putExtra("to", "new");
                                startActivity(intent_askhome);
                            } else if (admap.get("view").equalsIgnoreCase("askdetail")) {
                                Intent intent = new Intent(getActivity(), AskDetailActivity.class);
                                intent.putExtra("id", admap.get("queid").toString());
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("askcat")) {
                                Intent intent = new Intent(getActivity(), AskComboActivity.class);
                                intent.putExtra("id", admap.get("id").toString());
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("askcenter")) {
                                // A logged-in user gets request code 1, whose results
                                // onActivityResult case 1 routes. Otherwise login opens with no
                                // result expected, so the link has to be tapped again after
                                // logging in.
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivityForResult(new Intent(getActivity(), AskCenterActivity.class), 1);
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }

                            } else if (admap.get("view").equalsIgnoreCase("asksearch")) {
                                Intent intent_askhome = new Intent(getActivity(), AskHomeActivity.class);
                                intent_askhome.putExtra("to", "ask");
                                intent_askhome.putExtra("search", true);
                                intent_askhome.putExtra("search_key", URLDecoder.decode(admap.get("key").toString()));
                                startActivity(intent_askhome);
                            } else if (admap.get("view").equalsIgnoreCase("askadd")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    // Request code 0 lets onActivityResult case 0 open the newly
                                    // written question when the write screen returns 11.
                                    startActivityForResult(new Intent(getActivity(), AskWriteActivity.class), 0);
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("classcat")) {
                                Intent intent = new Intent(getActivity(), SideslipComboActivity.class);
                                intent.putExtra("id", admap.get("id").toString());
                                intent.putExtra("title", URLDecoder.decode(admap.get("title").toString()));
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("search")) {
                                Intent intent = new Intent(getActivity(), SearchDetailActivity.class);
                                intent.putExtra("key", URLDecoder.decode(admap.get("key").toString()));
                                startActivity(intent);
                            } else if (admap.get("view").equalsIgnoreCase("signin")) {
                                // Like several views below, this checks the is_login preference.
                                // If it is true the feature opens; otherwise login opens with no
                                // follow-up.
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), SignInActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("alreadybuy")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), PurchasedActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("collection")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), CollectActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("history")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), HistoryActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("push")) {
                                startActivity(new Intent(getActivity(), PushActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("exchange")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), ExchangeActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("shopcart")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), ShopCartActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("order")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), OrderActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("appset")) {
                                startActivity(new Intent(getActivity(), SettingActivity.class));
                            } else if (admap.get("view").equalsIgnoreCase("feedback")) {
                                if (spinfo.loadBoolean("is_login")) {
                                    startActivity(new Intent(getActivity(), Activity_Feedback.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            } else if (admap.get("view").equalsIgnoreCase("about")) {
                                startActivity(new Intent(getActivity(), AboutActivity.class));
                            } else {
                                NetworkState network = new NetworkState(getActivity());
                                if (network.isNetworkConnected()) {
                                    VersionUpdate version_update = new VersionUpdate(getActivity(), pb_loading);
                                    version_update.checkUpdate();
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.hint_updata), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            NetworkState network = new NetworkState(getActivity());
                            if (network.isNetworkConnected()) {
                                VersionUpdate version_update = new VersionUpdate(getActivity(), pb_loading);
                                version_update.checkUpdate();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.hint_updata), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error in the WebView, including errors from later in-page navigation,
                // switches to the data-error layout through handler code 2.
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner is shown when each page starts and hidden when it finishes, so
                // navigation inside the WebView also toggles it.
                pb_loading.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pb_loading.setVisibility(View.VISIBLE);
            }

        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }
        });

        NetworkState network = new NetworkState(getActivity());
        // The probe and the promotion fetch run on separate threads at the same time, so their
        // handler codes can arrive in either order. Without a connection, only code 3 is sent.
        if (network.isNetworkConnected()) {
            pb_loading.setVisibility(View.VISIBLE);
            new Thread(load_url).start();
            new Thread(get_activity).start();
        } else {
            handler.sendEmptyMessage(3);
        }

    }

    /**
     * Written by get_activity and read by the promotion dialog and icon, always under a lock on
     * this map. It is never cleared, so keys from an earlier match stay after later fetches.
     */
    HashMap<String, String> hashmap_activity = new HashMap<String, String>();
    /**
     * The id of the promotion entry to pick out of the fetched list.
     */
    private int activity_number = 3;
    /**
     * Runs on a background thread. It fetches the promotion list, copies the entry whose id equals
     * activity_number into hashmap_activity, and then sends code 4 or 5.
     */
    Runnable get_activity = new Runnable() {

        @Override
        public void run() {
            try {

                new AdJsonData();
                Map<String, String> list = AdJsonData
                        .getActivityJSONArray("http://www.videoapp.example/app/activity.json");
                String activty = list.get("activity");
                String s = list.get("modified");
                // The "activity" value is JSON array text; parsing it throws if it is missing or
                // malformed, and the catch then ends the run without sending a message.
                JSONArray jsonarray = new JSONArray(activty);

                synchronized (hashmap_activity) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject json = jsonarray.getJSONObject(i);

                    // A non-numeric id throws NumberFormatException, which abandons the loop and
                    // leaves the icon as it was. If several entries match, the last one wins.
                    if (Integer.parseInt(json.get("id").toString()) == activity_number) {
                        hashmap_activity.put("id", json.get("id").toString());
                        hashmap_activity.put("title", json.get("title").toString());
                        hashmap_activity.put("url", json.get("url").toString());
                        hashmap_activity.put("descri", json.get("descri").toString());
                        hashmap_activity.put("enabled", json.get("enabled").toString());
                    }
                }

                // For example, enabled "1" sends 4 (show the icon and maybe the dialog), while "0"
                // or an empty map sends 5 (hide the icon).
                if (hashmap_activity.size() > 0) {
                    if (Integer.parseInt(hashmap_activity.get("enabled").toString()) == 1) {
                        handler.sendEmptyMessage(4);
                    } else {
                        handler.sendEmptyMessage(5);
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }
                }

            } catch (Exception e) {
                // No handler message is sent on failure, so the promotion icon keeps its previous
                // visibility.
                e.printStackTrace();
            }
        }
    };
    /**
     * Holds the key/value pairs of the most recent adaction link; it is refilled on every
     * intercepted URL.
     */
    private Map<String, String> admap = new HashMap<String, String>();

    /**
     * The HEAD request runs on a background thread because Android does not allow network access
     * on the main thread. Only status 200 leads to the page load; any other status, or -1 after an
     * IOException, shows the data error.
     */
    Runnable load_url = new Runnable() {
        @Override
        public void run() {
            Message model_msg = new Message();
            if (getRespStatus("http://m.videoapp.example/main-indexapp.htm") == 200) {//判断url是否有效
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(2);
            }
        }

    };

    /**
     * Returns true only when the WebView has history and is not showing the main page. The
     * startsWith test ignores the random suffix, so "...main-indexapp.htm?12.3" returns false even
     * with history behind it.
     */
    public static boolean canWebviewGoBack() {
        String url = webview.getUrl();
        return webview.canGoBack() && url != null && !url.startsWith("http://m.videoapp.example/main-indexapp.htm");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Retry starts the same two threads that initWebview starts, after checking the
            // network again.
            case R.id.layout_error:
                NetworkState network = new NetworkState(getActivity());
                if (network.isNetworkConnected()) {
                    pb_loading.setVisibility(View.VISIBLE);
                    new Thread(load_url).start();
                    new Thread(get_activity).start();
                } else {
                    handler.sendEmptyMessage(3);
                }
                break;

            case R.id.ibt_menu_home:
                MainActivity.controlMenu();
                break;

            case R.id.layout_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;

            case R.id.ibt_history:
                // A stored login is rechecked through LoginState with request code 1, which
                // action_handler maps to the history screen. Without a login, the login screen
                // opens along with a toast.
                if (spinfo.loadBoolean("is_login")) {
                    loginState.checkLoginState(1, spinfo.loadString("token"));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    Toast.makeText(getActivity(), getResources().getString(R.string.hint_nologin), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the HEAD response status, or -1 when the request throws an IOException. Each call
     * creates its own client and shuts down its connection manager in finally.
     */
    private int getRespStatus(String url) {
        int code = -1;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpHead httpreq = new HttpHead(url);
            HttpResponse response = httpclient.execute(httpreq);
            code = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return code;
    }

    /**
     * Routes results from screens started with request codes 0, 1 and 2 in this fragment; 11 and
     * 12 are result codes that the ask screens return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0://问问界面 写问题
                if (resultCode == 11) {
                    Intent intent = new Intent(getActivity(), AskDetailActivity.class);
                    // Case 0 expects the write screen to return an Intent whose "id" extra holds
                    // the new question's id.
                    intent.putExtra("id", data.getStringExtra("id"));
                    startActivity(intent);
                }
                break;
            case 1://问问界面 我的问题
                if (resultCode == 11) {
                    Intent intent_askhome = new Intent(getActivity(), AskHomeActivity.class);
                    intent_askhome.putExtra("to", "ask");
                    startActivity(intent_askhome);
                } else if (resultCode == 12) {
                    Intent intent_askhome = new Intent(getActivity(), AskHomeActivity.class);
                    intent_askhome.putExtra("to", "new");
                    startActivity(intent_askhome);
                }
                break;
            case 2://主页弹出签到提示
                // This checks the stored login flag instead of resultCode, so sign-in opens
                // whenever login has been recorded, whatever result the login screen returned.
                if (spinfo.loadBoolean("is_login")) {
                    startActivity(new Intent(getActivity(), SignInActivity.class));
                }
                break;

        }
    }
}

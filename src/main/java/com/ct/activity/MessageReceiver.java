/*
 * Handles push callbacks from the XGPushBaseReceiver base class. When a notification is shown, its
 * id, title, content, action type and activity are copied into an XGNotification with a local
 * timestamp. The record is stored through NotificationService, and a fixed action intent is
 * broadcast. When a notification is clicked, the JSON custom content is read for its "to" and "id"
 * keys, and the matching screen is opened. The register, unregister and tag callbacks only build
 * local status strings, and text messages log one custom "key" value.
 */
package com.ct.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送数据接收
 */
public class  MessageReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "TPushReceiver";
	/**
	 * Built once and reused for every shown notification; it carries no extras, so a receiver
	 * learns only that a new record exists and must reload to see it.
	 */
	private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		// Nothing is saved or broadcast unless both arguments are present.
		if (context == null || notifiShowedRlt == null) {
			return;
		}
		XGNotification notific = new XGNotification();
		notific.setMsg_id(notifiShowedRlt.getMsgId());
		notific.setTitle(notifiShowedRlt.getTitle());
		notific.setContent(notifiShowedRlt.getContent());
		notific.setNotificationActionType(notifiShowedRlt
				.getNotificationActionType());
		notific.setActivity(notifiShowedRlt.getActivity());
		// Device time in the default time zone, formatted to whole seconds as year-month-day
		// hour:minute:second.
		notific.setUpdate_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(Calendar.getInstance().getTime()));
		// The save call returns before the broadcast goes out, so a listener that reloads from
		// NotificationService on the broadcast runs after the save.
		NotificationService.getInstance(context).save(notific);
		context.sendBroadcast(intent);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode != 0) {
			text = "反注册失败" + errorCode;
		}
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}

	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Action type 0 is a click and 2 is a clear; a cleared notification returns here without
		// opening anything, while a click or any other type goes on to routing.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击啦。。。。。
			// APP自己处理点击的相关动作
			text = "通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除啦。。。。
			// APP自己处理通知被清除后的相关动作
			text = "通知被清除 :" + message;
			return;
		}
		// 在广播接收者里启动界面需要 FLAG_ACTIVITY_NEW_TASK
		context = new ContextWrapper(context) {
			public void startActivity(Intent intent) {
				super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		};
		// 获取自定义key-value

		String customContent = message.getCustomContent();
		// Null or empty custom content means the click opens no screen from here.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				// to和id为前台配置的key
				if (!obj.isNull("id")) {
					String to = obj.getString("to");
					String id = obj.getString("id");
					// The first four targets match ignoring case and the rest match exactly, so
					// "Course" opens DetailActivity but "Search" matches nothing; an unknown
					// target opens nothing.
					if (to.equalsIgnoreCase("course")) {
						Intent intent_course = new Intent(context,
								DetailActivity.class);
						intent_course.putExtra("id", id);
						context.startActivity(intent_course);
					} else if (to.equalsIgnoreCase("combo")) {
						Intent to_combo = new Intent(context,
								SystematicActivity.class);
						// The same id travels under a different extra name per screen: "id",
						// "tag", "url" or "key".
						to_combo.putExtra("tag", id);
						context.startActivity(to_combo);
					} else if (to.equalsIgnoreCase("fav")) {
						Intent to_Fav = new Intent(context,
								LimitActivity.class);
						to_Fav.putExtra("id", id);
						context.startActivity(to_Fav);
					} else if (to.equalsIgnoreCase("web")) {
						Intent to_web = new Intent(context,
								WebViewActivity.class);
						to_web.putExtra("url", id);
						context.startActivity(to_web);
					} else if(to.equals("search")){
						Intent intent_tosearch = new Intent(context,SearchDetailActivity.class);
						intent_tosearch.putExtra("key", id);
						context.startActivity(intent_tosearch);
					} else if(to.equals("hot")){
						// These list screens take no extra, so the id is read but not passed on.
						context.startActivity(new Intent(context,SideslipHotActivity.class));
					} else if(to.equals("new")){
						context.startActivity(new Intent(context,SideslipNewActivity.class));
					} else if(to.equals("freevoid")){
						context.startActivity(new Intent(context,FreeMoreActivity.class));
					} else if(to.equals("combohome")){
						context.startActivity(new Intent(context,SystematicHomeActivity.class));
					} else if(to.equals("favlist")){
						context.startActivity(new Intent(context,LimitMoreActivity.class));
					} else if(to.equals("main")){
						context.startActivity(new Intent(context,MainActivity.class));
					} else if(to.equals("asknew")){
						Intent intent = new Intent(context,AskHomeActivity.class);
						// This branch passes the fixed value "new" rather than the id.
						intent.putExtra("to", "new");
						context.startActivity(intent);
					} else if(to.equals("askdetail")){
						Intent intent = new Intent(context,AskDetailActivity.class);
						intent.putExtra("id", id);
						context.startActivity(intent);
					}
				}
			} catch (JSONException e) {
				// A malformed payload is printed and otherwise ignored; the click then has no
				// effect here.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			// The token is read only when errorCode is 0.
			text = message + "注册成功";
			// 在这里拿token
			String token = message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// 获取自定义key-value
		String msg = "收到消息:" + message.toString();
		// Same parsing as the click handler, but only the "key" entry is read and written to the
		// debug log; a malformed payload is printed and ignored.
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				// key为前台配置的key
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d("TPushReceiver", "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}

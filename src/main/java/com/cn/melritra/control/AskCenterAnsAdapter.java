/*
 * Specializes AnswerAdapter with its own row layout and message code, and leaves the user part of
 * each row unbound.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 问答中心“我的回答”列表：回答的日期、文字或语音条；点语音条发消息 18，obj 为位置
 */
public class AskCenterAnsAdapter extends AnswerAdapter {

	public AskCenterAnsAdapter(Context context, ArrayList<HashMap<String, String>> data, int audio_width_min, int audio_width_max, Handler handler) {
		super(context, data, audio_width_min, audio_width_max, handler);
		layout = R.layout.activity_ask_center_ans_item;
		what = 18;
	}

	/**
	 * Empty, so nothing user-related is written to a row; the views keep whatever the layout or a
	 * recycled row holds.
	 */
	@Override
	void bindUser(ViewHolder viewHolder, int position) {
	}
}

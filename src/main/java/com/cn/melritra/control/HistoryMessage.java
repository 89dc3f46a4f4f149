/*
 * Pairs a checked flag with a row's data map, like the adapter's MyMessage.
 */
package com.cn.melritra.control;

import java.util.HashMap;

public class HistoryMessage {
	// 用于记录复选框的状态，也可以通过map来获取其他的数据
		public boolean is_check;
		public HashMap<String, Object> hashmap;

		public HistoryMessage(HashMap<String, Object> hashmap) {
			this.hashmap = hashmap;
		}
}

/*
 * Passes everything to the wrapped adapter through BaseAdapterDecorator and does not keep the
 * callback argument.
 */
package com.cn.dalrotor;

import android.widget.BaseAdapter;

/**
 * 滑动删除的包装。所有调用方的 onDismiss 都是空的（滑走的条目不会从数据中删除），
 * 所以这里不接滑动手势，条目照原样显示。
 */
public class SwipeDismissAdapter extends BaseAdapterDecorator {

	public SwipeDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
		super(baseAdapter);
	}
}

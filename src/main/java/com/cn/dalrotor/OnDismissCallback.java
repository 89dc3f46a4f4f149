package com.cn.dalrotor;

import android.widget.AbsListView;

/**
 * Positions come in descending order, so removing each in turn keeps the rest valid.
 */
public interface OnDismissCallback {

    /**
     * 回调接口
     * @param listView 该回调所属于的ListView
     * @param reverseSortedPositions 需要移除的条目们的位置（倒序）。
     */
    void onDismiss(AbsListView listView, int[] reverseSortedPositions);

}

/*
 * Sets a GridLayoutManager with spanCount columns on a RecyclerView, replacing any layout manager
 * it had.
 */
package com.app.devlib.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 布局设置
 */
public class RecyclerViewLayout {

    /** 网格布局，每行 spanCount 列 */
    public static void setRecyclerViewGrid(Context context, RecyclerView recyclerView, int spanCount) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }
}

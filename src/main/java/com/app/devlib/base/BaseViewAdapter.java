/*
 * Holds the Context for list adapters whose rows are BaseViewHolder, and defines the callback a
 * data item uses to ask for its own row to be redrawn.
 */
package com.app.devlib.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表适配器基类
 */
public abstract class BaseViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context context;

    public BaseViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * 单条数据更新后刷新对应的行
     */
    public interface OnItemRefreshListener {
        void onItemRefresh(BaseBean bean);
    }
}

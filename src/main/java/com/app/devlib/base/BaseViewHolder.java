/*
 * Row holder that keeps the Context and the owning adapter for subclasses; subclasses override
 * refreshUi to bind one item, and by default it binds nothing.
 */
package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表行基类，refreshUi 绑定一行的数据
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected BaseViewAdapter adapter;

    public BaseViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
        super(itemView);
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Searches under the given parent, not itemView, so it can look inside any nested view of the
     * row.
     */
    public <T extends View> T getView(View parent, int id) {
        return parent.findViewById(id);
    }

    public void refreshUi(int position, BaseBean entity) {
    }
}

/*
 * Dialog that lists the boxes returned by BoxBiz.getBoxs in a horizontal list filled by
 * MoreBoxAdapter. The close button dismisses the dialog, and what happens when a box is tapped is
 * up to the adapter.
 */
package com.app.ral.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.biz.BoxBiz;
import com.app.ral.R;
import com.app.ral.adapter.MoreBoxAdapter;

/**
 * 多盒子选择：列出账号下的盒子，点选即切换
 */
public class MoreBoxDialog extends Dialog {
    /**
     * Kept so that the adapter and the request receive the Activity itself rather than the
     * dialog's own context.
     */
    private final Activity activity;

    public MoreBoxDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_box_dialog);
        RecyclerView box_listview = findViewById(R.id.box_listview);
        box_listview.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // 适配器要用 Activity 作 context（它把 context 当 BaseActivity 用）
        MoreBoxAdapter adapter = new MoreBoxAdapter(activity);
        box_listview.setAdapter(adapter);
        findViewById(R.id.close_btn).setOnClickListener(v -> dismiss());
        // A null result leaves the list empty, and no error is shown.
        BoxBiz.getBoxs(activity, (code, msg, data) -> {
            if (data != null) {
                adapter.setList(data);
            }
        });
    }
}

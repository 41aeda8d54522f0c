/*
 * Shows a paged list of notices inside a side panel. initDatas requests page 1, and each scroll
 * that reaches the bottom of the list asks loadPage for the next page. Each result is appended to
 * the shared notices list. NoticeAdapter reads that list directly for its count and rows, and the
 * empty-text view is shown or hidden from its size. The loading and hasMore flags keep requests
 * from overlapping and stop them once a page comes back empty. The close button asks the hosting
 * panel to close through a local broadcast.
 */
package com.app.ral.notice;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.NoticeBean;
import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息通知（右侧面板）：分页加载通知，滑到底加载下一页
 */
public class NoticeActivity extends BaseCompatFragment {
    /**
     * Only grows, by whole pages appended in arrival order; the adapter indexes it by position, so
     * it must be changed before notifyDataSetChanged is called.
     */
    private final List<NoticeBean> notices = new ArrayList<>();
    private RecyclerView notice_listview;
    private TextView empty_tv;
    /**
     * Next page number to request, starting at 1; advanced only when a request returns non-null
     * data.
     */
    private int page = 1;
    /**
     * loading blocks a second request while one is pending; hasMore becomes false once a page
     * returns an empty list, and from then on loadPage does nothing.
     */
    private boolean loading, hasMore = true;

    @Override
    public int getContentView() {
        return R.layout.notice_layout;
    }

    @Override
    public void initViews() {
        notice_listview = findViewById(R.id.notice_listview);
        empty_tv = findViewById(R.id.empty_tv);
        notice_listview.setLayoutManager(new LinearLayoutManager(getActivity()));
        notice_listview.setAdapter(new NoticeAdapter(getActivity()));
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(this);
        notice_listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) being false
                // means the bottom is reached; repeated events at the bottom are absorbed by the
                // guard in loadPage.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    loadPage();
                }
            }
        });
    }

    @Override
    public void initDatas() {
        loadPage();
    }

    private void loadPage() {
        // Skips the call while a request is outstanding or after the last page was seen.
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        // When data is null, page and hasMore stay unchanged while loading is cleared, so the next
        // scroll to the bottom retries the same page.
        BoxBiz.getNoticeList(getActivity(), page, (code, msg, data) -> {
            loading = false;
            if (data != null) {
                // Example: if page 3 returns an empty list, hasMore turns false and page becomes
                // 4, and no further request is made.
                hasMore = !data.isEmpty();
                notices.addAll(data);
                page++;
                notice_listview.getAdapter().notifyDataSetChanged();
            }
            // Runs even when data is null, so a failed first load still shows the empty text.
            empty_tv.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The "action" extra of 1 is the close request that the host panel listens for.
        if (v.getId() == R.id.close_btn) {
            // 通知宿主 RightDialogFragment 关闭（action 1）
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                    new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
        }
    }

    /**
     * Holds no list of its own; it reads the enclosing fragment's notices.
     */
    class NoticeAdapter extends BaseViewAdapter {

        public NoticeAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NoticeViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.notice_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.refreshUi(position, notices.get(position));
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        class NoticeViewHolder extends BaseViewHolder {
            TextView notice_title_tv;
            TextView notice_time_tv;
            TextView notice_content_tv;

            public NoticeViewHolder(Context context, BaseViewAdapter adapter, View item) {
                super(context, adapter, item);
                notice_title_tv = getView(item, R.id.notice_title_tv);
                notice_time_tv = getView(item, R.id.notice_time_tv);
                notice_content_tv = getView(item, R.id.notice_content_tv);
            }

            @Override
            public void refreshUi(int position, BaseBean entity) {
                super.refreshUi(position, entity);
                NoticeBean notice = (NoticeBean) entity;
                notice_title_tv.setText(notice.title);
                notice_time_tv.setText(notice.createTime);
                notice_content_tv.setText(notice.content);
            }
        }
    }
}

/*
 * Loads the help list from the backend and shows each entry as a tappable row that opens a dialog
 * with that entry's content. onCreate wires the back and retry buttons and starts the first load;
 * loadHelpList and showItems then move the screen between four mutually exclusive states: loading,
 * error, empty and content. Retry calls the same loadHelpList again, so a retry goes back through
 * the loading state.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.databinding.ItemHelpDividerBinding;
import com.lanvomex.rycldw.databinding.ItemHelpRowBinding;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 使用帮助: 从后台加载帮助列表, 点击条目查看内容。加载中 / 失败可重试 / 空列表各有显示。
 */
public class HelpActivity extends BaseActivity {

    private View loadingView;
    private View errorView;
    private View tvEmpty;
    private View contentScrollView;
    private LinearLayout helpContentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        loadingView = findViewById(R.id.loadingView);
        errorView = findViewById(R.id.errorView);
        tvEmpty = findViewById(R.id.tvEmpty);
        contentScrollView = findViewById(R.id.contentScrollView);
        helpContentContainer = findViewById(R.id.helpContentContainer);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnRetry).setOnClickListener(v -> loadHelpList());
        loadHelpList();
    }

    /**
     * Makes exactly one of the four state views visible and hides the rest with GONE, so every
     * state change passes through here rather than toggling views one by one.
     */
    private void showState(View visible) {
        for (View view : new View[]{loadingView, errorView, tvEmpty, contentScrollView}) {
            view.setVisibility(view == visible ? View.VISIBLE : View.GONE);
        }
    }

    private void loadHelpList() {
        showState(loadingView);
        ApiClient.getHelpApiService().getHelpList().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The callback can arrive after the user has left; touching views of a finishing
                // or destroyed activity is avoided by returning early.
                if (isFinishing() || isDestroyed()) return;
                ApiResponse res = response.body();
                // Only a successful HTTP reply whose body reports success and carries a list
                // counts as data. Anything else, including a null body from a non-2xx reply, shows
                // the retry view.
                if (response.isSuccessful() && res != null && res.isSuccess() && res.getData() instanceof List) {
                    showItems((List<?>) res.getData());
                } else {
                    showState(errorView);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                LogUtil.e("HelpActivity", "加载帮助失败: " + t.getMessage());
                showState(errorView);
            }
        });
    }

    private void showItems(List<?> items) {
        // Clears rows from a previous load so a retry does not append duplicates.
        helpContentContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Object item : items) {
            // Entries that are not maps are skipped silently. A list with no maps therefore ends
            // on the empty view.
            if (!(item instanceof Map)) continue;
            Map<?, ?> entry = (Map<?, ?>) item;
            String title = String.valueOf(entry.get("title"));
            Object content = entry.get("content");
            // A divider is added before every row except the first, so three entries give five
            // children: row, divider, row, divider, row.
            if (helpContentContainer.getChildCount() > 0) {
                ItemHelpDividerBinding.inflate(inflater, helpContentContainer, true);
            }
            ItemHelpRowBinding row = ItemHelpRowBinding.inflate(inflater, helpContentContainer, true);
            row.tvTitle.setText(title);
            // title and content are captured per entry, so each row opens its own text. A null
            // content shows an empty message.
            row.getRoot().setOnClickListener(v -> new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                    .setTitle(title)
                    .setMessage(content != null ? content.toString() : "")
                    .setPositiveButton("确定", null)
                    .show());
        }
        // Any child at all means at least one row was added, which selects the content view over
        // the empty text.
        showState(helpContentContainer.getChildCount() > 0 ? contentScrollView : tvEmpty);
    }
}

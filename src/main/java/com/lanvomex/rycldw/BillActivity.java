/*
 * Lists the user's orders for a chosen month or date range, with a header total and order count,
 * and a shared panel that shows loading, empty, login and network-error messages. The filter
 * starts at the current month; BillFilterDialog feeds applyFilter, which sets either currentMonth
 * or the start/end pair and reloads. loadBills runs from onResume until a load has finished, and
 * again on pull-to-refresh, a new filter or a tap on the error panel. Each request is numbered,
 * and a callback is dropped when the activity is closing or a newer request has started.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvomex.rycldw.adapter.OrderAdapter;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.dialog.BillFilterDialog;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.DateUtils;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillActivity extends BaseActivity {

    private static final String TAG = "BillActivity";

    private ImageView btnBack;
    private LinearLayout tvBillFilterEntry;
    private TextView tvBillCurrentRange;
    private TextView tvBillTotalAmount;
    private TextView tvBillOrderCount;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvBills;
    private View layoutBillEmpty;
    private TextView tvBillStateMessage;

    private OrderAdapter orderAdapter;

    private String currentMonth;
    private Date currentRangeStart;
    private Date currentRangeEnd;
    /**
     * Set once a request's callback has run, on success or failure; onResume then skips reloading,
     * and each manual reload clears it first.
     */
    private boolean billsDataLoaded = false;
    // Numbers each loadBills request; only the newest one's answer is applied.
    private int billsRequest = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);

        bindViews();
        setupListeners();
        setupRecyclerView();

        currentMonth = DateUtils.nowYearMonth();
        updateFilterEntryText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen after a finished load keeps the shown list instead of fetching
        // again.
        if (!billsDataLoaded) {
            loadBills();
        }
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        tvBillFilterEntry = findViewById(R.id.tvBillFilterEntry);
        tvBillCurrentRange = findViewById(R.id.tvBillCurrentRange);
        tvBillTotalAmount = findViewById(R.id.tvBillTotalAmount);
        tvBillOrderCount = findViewById(R.id.tvBillOrderCount);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        rvBills = findViewById(R.id.rvBills);
        layoutBillEmpty = findViewById(R.id.layoutBillEmpty);
        tvBillStateMessage = findViewById(R.id.tvBillStateMessage);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());
        tvBillFilterEntry.setOnClickListener(v -> showFilterDialog());
        swipeRefresh.setOnRefreshListener(() -> {
            billsDataLoaded = false;
            loadBills();
        });
        setupRetryListener();
    }

    // 网络错误时点击空状态区域重新加载
    private void setupRetryListener() {
        layoutBillEmpty.setOnClickListener(v -> {
            // A tap retries only when the panel shows the network-error text; loading, empty and
            // login messages ignore it.
            if (tvBillStateMessage.getText().toString().equals(getString(R.string.bill_net_error))) {
                billsDataLoaded = false;
                loadBills();
            }
        });
    }

    private void setupRecyclerView() {
        orderAdapter = new OrderAdapter();
        rvBills.setLayoutManager(new LinearLayoutManager(this));
        rvBills.setAdapter(orderAdapter);
    }

    private void showFilterDialog() {
        BillFilterDialog dialog = new BillFilterDialog(this);
        Bundle args = new Bundle();
        args.putString("currentMonth", currentMonth);
        if (currentRangeStart != null) {
            // Range bounds are passed as day strings, and a bound that is unset is left out of the
            // bundle.
            args.putString("fromDate", DateUtils.formatDayString(currentRangeStart));
        }
        if (currentRangeEnd != null) {
            args.putString("toDate", DateUtils.formatDayString(currentRangeEnd));
        }
        dialog.setArguments(args);
        dialog.setOnAppliedListener(this::applyFilter);
        dialog.show();
    }

    private void applyFilter(String month, String from, String to) {
        // A non-empty month wins and clears the range; a range needs both ends non-empty; any
        // other input resets to the current month.
        if (month != null && !month.isEmpty()) {
            currentMonth = month;
            currentRangeStart = null;
            currentRangeEnd = null;
        } else if (from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
            currentMonth = null;
            currentRangeStart = DateUtils.parseShortDateString(from);
            currentRangeEnd = DateUtils.parseShortDateString(to);
        } else {
            currentMonth = DateUtils.nowYearMonth();
            currentRangeStart = null;
            currentRangeEnd = null;
        }
        updateFilterEntryText();
        billsDataLoaded = false;
        loadBills();
    }

    private void updateFilterEntryText() {
        if (currentMonth != null) {
            // The month string gets a first-of-month day appended so the day parser can read it
            // before it is formatted for the header.
            Date monthDate = DateUtils.parseShortDateString(currentMonth + "-01");
            tvBillCurrentRange.setText(DateUtils.formatYearMonthCN(monthDate));
        } else if (currentRangeStart != null && currentRangeEnd != null) {
            tvBillCurrentRange.setText(
                    DateUtils.formatShortDate(currentRangeStart) + " ~ " + DateUtils.formatShortDate(currentRangeEnd));
        } else {
            tvBillCurrentRange.setText(getString(R.string.bill_default_range));
        }
    }

    private void loadBills() {
        // Without a login no request is sent; the panel shows a login prompt, and billsDataLoaded
        // stays false, so the next onResume checks again.
        if (!PreferenceUtil.isLoggedIn(this)) {
            showBillState(getString(R.string.bill_empty));
            tvBillStateMessage.setText("请先登录");
            swipeRefresh.setRefreshing(false);
            return;
        }
        showBillState(getString(R.string.bill_loading));
        // The retry tap is removed while the request is in flight and put back by
        // setupRetryListener in each callback that passes the staleness check.
        layoutBillEmpty.setOnClickListener(null);
        String authHeader = PreferenceUtil.getAuthHeader(this);
        String month = currentMonth;
        String from = currentRangeStart != null ? DateUtils.formatDayString(currentRangeStart) : null;
        String to = currentRangeEnd != null ? DateUtils.formatDayString(currentRangeEnd) : null;
        // Bumping the counter makes every earlier request stale. For example, a refresh during a
        // filter load gets request 2, so the reply for request 1 returns early.
        final int request = ++billsRequest;
        ApiClient.getRegistrationApiService().getOrders(authHeader, month, from, to)
                .enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // An early return leaves billsDataLoaded, the retry listener and the spinner
                // untouched; for a stale reply, the newer request settles them.
                if (isFinishing() || isDestroyed() || request != billsRequest) return;
                try {
                    // Success needs an HTTP 2xx, a parsed body and the body's own success flag;
                    // anything else, or an exception while handling it, shows the network-error
                    // state.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        List<Map<String, Object>> orders = toOrderList(response.body().getOrders());
                        orders = filterOrdersIfNeeded(orders);
                        // The adapter and header are refreshed even for an empty list, so rows and
                        // totals from a previous result do not linger.
                        orderAdapter.setOrders(orders);
                        updateHeaderTotal(orders);
                        if (orders.isEmpty()) {
                            showBillState(getString(R.string.bill_empty));
                        } else {
                            showBillState(null);
                        }
                    } else {
                        LogUtil.e(TAG, "loadBills response failed - code=" + response.code());
                        showBillState(getString(R.string.bill_net_error));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "loadBills 解析失败", e);
                    showBillState(getString(R.string.bill_net_error));
                }
                // Marked loaded on both success and error, so onResume will not retry a failed
                // load; recovery is by pull-to-refresh or by tapping the error panel.
                billsDataLoaded = true;
                setupRetryListener();
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed() || request != billsRequest) return;
                LogUtil.e(TAG, "loadBills onFailure: " + t.getMessage());
                showBillState(getString(R.string.bill_net_error));
                billsDataLoaded = true;
                setupRetryListener();
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    private List<Map<String, Object>> filterOrdersIfNeeded(List<Map<String, Object>> orders) {
        if (orders == null || orders.isEmpty()) {
            return orders;
        }
        return orders;
    }

    /**
     * Keeps only elements that are Maps, cast without checking their key types; other elements are
     * skipped, and a null list becomes an empty one.
     */
    private List<Map<String, Object>> toOrderList(List<?> raw) {
        if (raw == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = new ArrayList<>(raw.size());
        for (Object o : raw) {
            if (o instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) o;
                list.add(map);
            }
        }
        return list;
    }

    private void updateHeaderTotal(List<Map<String, Object>> orders) {
        BigDecimal total = BigDecimal.ZERO;
        if (orders != null) {
            for (Map<String, Object> item : orders) {
                // Amounts are summed as BigDecimal parsed from their text, and a missing or
                // non-numeric amount is skipped. Values whose text is 12.5 and 3 give 15.5, shown
                // as ¥15.5; toPlainString keeps the result out of exponent notation.
                Object amountObj = item.get("amount");
                if (amountObj == null) {
                    continue;
                }
                try {
                    BigDecimal value = new BigDecimal(amountObj.toString());
                    total = total.add(value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        tvBillTotalAmount.setText("¥" + total.toPlainString());
        // The count includes every order in the list, even those whose amount was skipped in the
        // total.
        tvBillOrderCount.setText(getString(R.string.bill_order_count, orders == null ? 0 : orders.size()));
    }

    private void showBillState(String message) {
        // A null message means results: hide the panel and show the list; any other message shows
        // the panel with that text and hides the list.
        if (message == null) {
            layoutBillEmpty.setVisibility(View.GONE);
            rvBills.setVisibility(View.VISIBLE);
        } else {
            tvBillStateMessage.setText(message);
            layoutBillEmpty.setVisibility(View.VISIBLE);
            rvBills.setVisibility(View.GONE);
        }
    }

}

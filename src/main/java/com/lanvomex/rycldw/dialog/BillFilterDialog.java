/*
 * Shows a bottom sheet where the user filters bills either by one month, picked from a list of the
 * last 24 months, or by a from/to day range, and reports the choice to an OnAppliedListener on
 * confirm. Starting values arrive as a Bundle through setArguments; onCreate copies them into the
 * initial* and selected* fields, builds the views and month list, then applyInitialState picks the
 * starting tab. The dialog's selectedMonth, selectedFromDate and selectedToDate are shared state
 * written by month clicks, the date pickers, reset and confirm. Picking a date clears the month,
 * picking a month clears both dates, and on confirm a set month is checked before the range.
 */
package com.lanvomex.rycldw.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillFilterDialog extends BottomSheetDialog {

    /**
     * Every call from this dialog sets exactly one mode: either a month with both dates null, or a
     * null month with both dates set.
     */
    public interface OnAppliedListener {
        /**
         * @param month    yyyy-MM
         * @param fromDate yyyy-MM-dd
         * @param toDate   yyyy-MM-dd
         */
        void onApply(String month, String fromDate, String toDate);
    }

    private TextView tabMonthLabel, tabRangeLabel;
    private View tabMonthIndicator, tabRangeIndicator;
    private LinearLayout tabMonthWrap, tabRangeWrap, layoutRangePicker;
    private RecyclerView rvBillMonths;

    /**
     * The initial* fields only decide which tab and selection the dialog opens with; the selected*
     * fields are what confirm applies, and they change as the user picks.
     */
    private String initialMonth;     // 初始 yyyy-MM
    private String initialFromDate;  // 初始 yyyy-MM-dd (开始)
    private String initialToDate;    // 初始 yyyy-MM-dd (结束)

    private String selectedFromDate; // 用户当前选中的开始
    private String selectedToDate;   // 用户当前选中的结束

    private TextView tvRangeFrom, tvRangeTo;
    private TextView btnReset, btnConfirm;

    /**
     * Held until onCreate reads it, because setArguments may be called before any views exist.
     */
    private Bundle savedArgs;

    private String selectedMonth; // yyyy-MM
    private OnAppliedListener listener;
    /**
     * Non-null only once onCreate has run; setArguments uses this to tell whether the views exist
     * yet.
     */
    private MonthAdapter monthAdapter;

    /**
     * Both the initial* fields, on which applyInitialState branches, and the selected* fields come
     * from args.
     */
    private void applyInitialStateFromArgs(Bundle args) {
        // Null args leave all state unchanged; keys that are absent read as null, so with all
        // three absent applyInitialState falls back to the current month.
        if (args == null) return;

        selectedMonth    = initialMonth    = args.getString("currentMonth");
        selectedFromDate = initialFromDate = args.getString("fromDate");         // 未选则为 null
        selectedToDate   = initialToDate   = args.getString("toDate");

        // 如果此时列表已经初始化，刷新一次选中态与日期输入
        applyInitialState();
    }

    public BillFilterDialog(@NonNull Context context) { super(context); }

    public BillFilterDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Before onCreate it only stores the bundle; once the month adapter exists it also applies the
     * values to the shown views right away.
     */
    public void setArguments(Bundle args) {
        this.savedArgs = args;
        // 如果对话框已创建，立即刷新初始态
        if (monthAdapter != null) {
            applyInitialStateFromArgs(args);
        }
    }

    public void setOnAppliedListener(OnAppliedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            // 设置底部导航栏为白色
            getWindow().setNavigationBarColor(getContext().getColor(R.color.white));
        }

        setContentView(R.layout.dialog_bill_filter);

        // 从 savedArgs 取初始值（若 arguments 注入已赋过值，则以此为准）
        if (savedArgs != null) {
            // These overwrite earlier initial values; without savedArgs the initial* fields keep
            // what they had, which is null on a first show and leads to the current-month
            // fallback.
            initialMonth    = savedArgs.getString("currentMonth");
            initialFromDate = savedArgs.getString("fromDate");
            initialToDate   = savedArgs.getString("toDate");
        }

        // 初始化当前选择
        // 这里优先保留“月份”初始值；若传了日期范围则稍后在 applyInitialState() 决定
        selectedMonth    = initialMonth;
        selectedFromDate = initialFromDate;
        selectedToDate   = initialToDate;

        // Order matters: setupMonthList needs rvBillMonths from bindViews, and applyInitialState
        // needs monthAdapter and the tab views, which would otherwise still be null.
        bindViews();
        setupMonthList();
        setupListeners();
        // 根据初始值刷新 UI
        applyInitialState();
    }

    private void bindViews() {
        tabMonthLabel     = findViewById(R.id.tabMonthLabel);
        tabRangeLabel     = findViewById(R.id.tabRangeLabel);
        tabMonthIndicator = findViewById(R.id.tabMonthIndicator);
        tabRangeIndicator = findViewById(R.id.tabRangeIndicator);
        tabMonthWrap      = findViewById(R.id.tabMonthWrap);
        tabRangeWrap      = findViewById(R.id.tabRangeWrap);

        rvBillMonths  = findViewById(R.id.rvBillMonths);
        layoutRangePicker = findViewById(R.id.layoutRangePicker);

        tvRangeFrom = findViewById(R.id.tvRangeFrom);
        tvRangeTo   = findViewById(R.id.tvRangeTo);
        btnReset    = findViewById(R.id.btnBillFilterReset);
        btnConfirm  = findViewById(R.id.btnBillFilterConfirm);
    }

    private void setupMonthList() {
        List<String> months = buildMonthOptions();
        monthAdapter = new MonthAdapter(months);
        rvBillMonths.setLayoutManager(new LinearLayoutManager(getContext()));
        rvBillMonths.setAdapter(monthAdapter);
    }

    /** 最近24月，从当前月往前推 */
    private List<String> buildMonthOptions() {
        List<String> months = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < 24; i++) {
            // Each pass clones now so the month offsets don't add up; i = 0 gives the current
            // month and i = 23 gives 23 months back, so the list runs newest first.
            Calendar cal = (Calendar) now.clone();
            cal.add(Calendar.MONTH, -i);
            months.add(DateUtils.formatYearMonthEN(cal.getTime()));
        }
        return months;
    }

    private void setupListeners() {
        tabMonthWrap.setOnClickListener(v -> switchTab(true));
        tabRangeWrap.setOnClickListener(v -> switchTab(false));

        tvRangeFrom.setOnClickListener(v -> showDatePicker(true));
        tvRangeTo.setOnClickListener(v -> showDatePicker(false));

        btnReset.setOnClickListener(v -> resetSelection());
        btnConfirm.setOnClickListener(v -> applyAndDismiss());
    }

    private void applyInitialState() {
        // 若用户进入时传了具体“月份”，优先按月份展示
        if (initialMonth != null && !initialMonth.isEmpty()) {
            switchTab(true);
            // If initialMonth is not among the 24 entries, the adapter position stays -1, so
            // nothing is highlighted and no scroll happens; selectedMonth still holds it, so
            // confirm applies it anyway.
            monthAdapter.setSelectedMonth(initialMonth);
            // 滚动到当前选中月份
            int pos = monthAdapter.getSelectedPosition();
            if (pos >= 0) rvBillMonths.scrollToPosition(pos);
            return;
        }

        // 否则若传了完整日期范围，则预填两个日期并聚焦“时间选择”
        if (initialFromDate != null && !initialFromDate.isEmpty()
                && initialToDate != null && !initialToDate.isEmpty()) {
            switchTab(false);
            // 清空按月选择，避免误应用
            selectedMonth = null;
            monthAdapter.setSelectedMonth(null);
            updateRangePickerText();
            return;
        }

        // Fallback：默认本月
        switchTab(true);
        // Setting selectedMonth here, not only the highlight, makes confirm send the current month
        // when no filter came in.
        selectedMonth = DateUtils.nowYearMonth();
        monthAdapter.setSelectedMonth(selectedMonth);
    }

    /**
     * Only restyles the two tabs and swaps which panel is visible; the selected* fields are left
     * alone, so a month still selected is what confirm applies even while the range tab is shown.
     */
    private void switchTab(boolean byMonth) {
        if (byMonth) {
            tabMonthLabel.setTextColor(getContext().getColor(R.color.primary_blue_on_container));
            tabMonthLabel.setTypeface(null, Typeface.BOLD);
            tabMonthIndicator.setBackgroundColor(getContext().getColor(R.color.primary_blue));

            tabRangeLabel.setTextColor(getContext().getColor(R.color.text_secondary));
            tabRangeLabel.setTypeface(null, Typeface.NORMAL);
            tabRangeIndicator.setBackgroundColor(getContext().getColor(android.R.color.transparent));

            rvBillMonths.setVisibility(View.VISIBLE);
            layoutRangePicker.setVisibility(View.GONE);
        } else {
            tabMonthLabel.setTextColor(getContext().getColor(R.color.text_secondary));
            tabMonthLabel.setTypeface(null, Typeface.NORMAL);
            tabMonthIndicator.setBackgroundColor(getContext().getColor(android.R.color.transparent));

            tabRangeLabel.setTextColor(getContext().getColor(R.color.primary_blue_on_container));
            tabRangeLabel.setTypeface(null, Typeface.BOLD);
            tabRangeIndicator.setBackgroundColor(getContext().getColor(R.color.primary_blue));

            rvBillMonths.setVisibility(View.GONE);
            layoutRangePicker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the month tab with the current month chosen, and both dates cleared and shown as
     * the placeholder.
     */
    private void resetSelection() {
        selectedMonth = DateUtils.nowYearMonth();
        selectedFromDate = null;
        selectedToDate = null;
        monthAdapter.setSelectedMonth(selectedMonth);
        tvRangeFrom.setText("请选择");
        tvRangeTo.setText("请选择");
        switchTab(true);
    }

    private void applyAndDismiss() {
        // 优先使用“按月”
        if (selectedMonth != null && !selectedMonth.isEmpty()) {
            // With no listener the dialog still closes and the choice goes nowhere.
            if (listener != null) listener.onApply(selectedMonth, null, null);
            dismiss();
            return;
        }
        // 其次使用“时间选择”
        if (selectedFromDate != null && !selectedFromDate.isEmpty()
                && selectedToDate != null && !selectedToDate.isEmpty()) {
            // For yyyy-MM-dd strings, as the listener documents, comparing character by character
            // matches calendar order: month 09 sorts before 10 because '0' < '1'. Equal dates
            // pass, and on a reversed range the dialog stays open.
            if (selectedFromDate.compareTo(selectedToDate) > 0) {
                Toast.makeText(getContext(), "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show();
                return;
            }
            if (listener != null) listener.onApply(null, selectedFromDate, selectedToDate);
            dismiss();
            return;
        }
        // 都未选择则兜底用本月
        String def = DateUtils.nowYearMonth();
        if (listener != null) listener.onApply(def, null, null);
        dismiss();
    }

    /**
     * The picker opens on the day already chosen for that end, or on today if none is set or it
     * fails to parse.
     */
    private void showDatePicker(boolean isFrom) {
        Calendar c = Calendar.getInstance();
        String base = isFrom ? selectedFromDate : selectedToDate;
        if (base != null && !base.isEmpty()) {
            Date d = DateUtils.parseShortDateString(base);
            if (d != null) c.setTime(d);
        }
        int y = c.get(Calendar.YEAR);
        // Calendar months are 0-based, as DatePickerDialog expects, so m passes through unchanged.
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dp = new DatePickerDialog(getContext(), (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // picked is set to 00:00:00.000 of the chosen day and today to 23:59:59.000, so any
            // day up to today passes; tomorrow at midnight is after today's 23:59:59 and is
            // refused.
            picked.set(year, month, day, 0, 0, 0);
            picked.set(Calendar.MILLISECOND, 0);

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 23);
            today.set(Calendar.MINUTE, 59);
            today.set(Calendar.SECOND, 59);
            today.set(Calendar.MILLISECOND, 0);
            if (picked.after(today)) {
                Toast.makeText(getContext(), "不能选择未来日期", Toast.LENGTH_SHORT).show();
                return;
            }

            String sel = DateUtils.formatDayString(picked.getTime());
            // Choosing a date drops any month, so confirm takes the range branch.
            selectedMonth = null;
            monthAdapter.setSelectedMonth(null);
            if (isFrom) selectedFromDate = sel;
            else selectedToDate = sel;
            updateRangePickerText();
        }, y, m, d);
        // Also caps the picker itself at the current time, so future days cannot be chosen in the
        // first place.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.show();
    }

    private void updateRangePickerText() {
        tvRangeFrom.setText(formatRangeText(selectedFromDate));
        tvRangeTo.setText(formatRangeText(selectedToDate));
    }

    /**
     * Returns the placeholder for empty or unparsable input, otherwise the short form followed by
     * the raw string in parentheses.
     */
    private String formatRangeText(String yyyyMMdd) {
        if (yyyyMMdd == null || yyyyMMdd.isEmpty()) return "请选择";
        Date d = DateUtils.parseShortDateString(yyyyMMdd);
        if (d == null) return "请选择";
        return DateUtils.formatShortDate(d) + " (" + yyyyMMdd + ")";
    }

    /** 月份列表适配器 */
    private class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.MonthVH> {
        private final List<String> months;
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPos = -1;
        /**
         * Inside the adapter this hides the dialog's field of the same name, which is why the
         * click handler writes the dialog's through BillFilterDialog.this.
         */
        private String selectedMonth; // yyyy-MM

        public MonthAdapter(List<String> months) { this.months = months; }

        /**
         * Only rows whose highlight can change are rebound: going from row 3 to row 5 notifies 3
         * and 5, while null or a month not in the list gives -1 and notifies only the old row.
         */
        public void setSelectedMonth(String ym) {
            this.selectedMonth = ym;
            int old = selectedPos;
            selectedPos = (ym == null) ? -1 : months.indexOf(ym);
            if (old >= 0 && old != selectedPos) notifyItemChanged(old);
            if (selectedPos >= 0) notifyItemChanged(selectedPos);
        }

        public int getSelectedPosition() { return selectedPos; }

        @NonNull @Override
        public MonthVH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            // The cast requires item_bill_month's root view to be a TextView.
            TextView tv = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bill_month, parent, false);
            return new MonthVH(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull MonthVH holder, int pos) {
            String ym = months.get(pos);
            // yyyy-MM -> Date(那天的1号)
            Date d = DateUtils.parseShortDateString(ym + "-01");
            holder.tv.setText(DateUtils.formatYearMonthCN(d));

            // Highlight is decided by comparing the row's string with selectedMonth, not by
            // position.
            boolean sel = ym.equals(selectedMonth);
            holder.tv.setBackgroundResource(sel ? R.drawable.bg_bill_month_selected : R.drawable.bg_bill_month_unselected);
            holder.tv.setTextColor(holder.itemView.getContext().getColor(sel ? R.color.white : R.color.text_primary));

            // Set again on every bind so it captures the ym of the row now shown; it writes the
            // dialog's month before updating the adapter's highlight.
            holder.itemView.setOnClickListener(v -> {
                BillFilterDialog.this.selectedMonth = ym;
                setSelectedMonth(ym);
                // 用户主动点年月，清空日期选择
                selectedFromDate = null;
                selectedToDate   = null;
            });
        }

        @Override public int getItemCount() { return months.size(); }

        class MonthVH extends RecyclerView.ViewHolder {
            final TextView tv;
            public MonthVH(@NonNull TextView t) { super(t); tv = t; }
        }
    }
}

/*
 * Shows one device's location history for a single chosen day, either as a list or as a track
 * drawn by a map page in a WebView. onCreate reads the device id from the intent, wires the views,
 * selects today and calls loadData, which fetches that day's points, drops duplicates into
 * locationRecords and sorts them by descending id. The RecyclerView adapter holds that same list,
 * so results appear through notifyDataSetChanged once a request settles. drawTrackOnMap sends the
 * same list to the page as JSON, but only once the user has switched to map mode and the map has
 * been initialized. The date picker and the list/map buttons change the selected day and
 * isListView, which both loadData's callbacks and updateViewToggle read.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.lanvomex.rycldw.adapter.LocationHistorySimpleAdapter;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.LocationRecord;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 轨迹回放页面
 * 显示设备历史轨迹数据
 */
public class TrackPlaybackActivity extends BaseActivity {

    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000; the long last factor makes the product
     * a long.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    /**
     * Size of the picker's selectable window in days, counting today: with 30, the first allowed
     * day is 29 days before today.
     */
    private static final long TRACK_HISTORY_DAYS = 30;

    private ImageButton btnBack;
    private TextView tvDate;
    private MaterialButton btnMap;
    private MaterialButton btnList;
    private CardView listContainer;
    private FrameLayout containerFrame;
    private RecyclerView recyclerHistory;
    private WebView webView;

    private LocationHistorySimpleAdapter adapter;
    /**
     * True shows the list and hides the WebView; it starts true, so the map page is only
     * initialized when the user first switches to the map.
     */
    private boolean isListView = true;
    /**
     * Keeps loadData from starting a second request; it is set before the request is queued and
     * cleared at the top of both callbacks.
     */
    private boolean isLoading = false;
    /**
     * Set once, on the first switch to map mode, just before initializeMap is run in the page;
     * until then drawTrackOnMap does nothing.
     */
    private boolean isMapInitialized = false;

    /**
     * The selected day as calendar numbers; selectedMonth is 1-based (January = 1), unlike
     * Calendar.MONTH, so conversions add or subtract 1.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    private String deviceId;
    /**
     * The adapter is built around this same list, so it is cleared and refilled in place and never
     * reassigned.
     */
    private final List<LocationRecord> locationRecords = new ArrayList<>();
    /**
     * Duplicate-check keys for the records now in locationRecords; loadData clears both together.
     */
    private final Set<String> recordKeys = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_playback);

        // Without a device id the screen has nothing to show, so the activity ends before any view
        // is set up, and the return skips the rest of onCreate.
        deviceId = getIntent().getStringExtra("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            Toast.makeText(this, "设备编号无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The views must be looked up before the adapter, the WebView settings and the listeners
        // are attached to them.
        initViews();
        setupRecyclerView();
        setupWebView();
        setupClickListeners();

        // 设置默认日期为今天
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        // Adding 1 turns Calendar's 0-based month into the 1-based value kept in selectedMonth.
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        updateDateDisplay();
        loadData();
        // This runs last; since isListView starts true, it only styles the buttons and shows the
        // list, leaving the map uninitialized.
        updateViewToggle();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvDate = findViewById(R.id.tvDate);
        btnMap = findViewById(R.id.btnMap);
        btnList = findViewById(R.id.btnList);
        listContainer = findViewById(R.id.listContainer);
        containerFrame = findViewById(R.id.containerFrame);
        recyclerHistory = findViewById(R.id.recyclerHistory);
        webView = findViewById(R.id.webView);
    }

    private void setupRecyclerView() {
        // The adapter receives locationRecords itself, so in-place changes to the list show after
        // notifyDataSetChanged.
        adapter = new LocationHistorySimpleAdapter(locationRecords, deviceId);
        recyclerHistory.setLayoutManager(new LinearLayoutManager(this));
        recyclerHistory.setAdapter(adapter);
    }

    private void setupWebView() {
        // 仅调试版启用 WebView 的 JS 调试
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on because the page is driven through evaluateJavascript calls to
        // initializeMap and drawTrack.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        // The last setter wins, so wide viewport and overview mode end up off despite the true
        // values set just above.
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        // A page with an HTTPS origin may not load plain HTTP resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        // Exposes WebAppInterface's @JavascriptInterface methods to page scripts under the name
        // android.
        webView.addJavascriptInterface(new WebAppInterface(), "android");

        // 处理触摸事件，确保地图可以正常交互
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewParent parent = v.getParent();
                if (parent != null) {
                    // Stops parent views from claiming the gesture, so drags reach the map;
                    // returning false lets the WebView still handle the event itself.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // 从 assets 读取 HTML，baseUrl 使用 HTTPS
        String html = readAssetFile("track_map.html");
        // Loading the asset text with a base URL gives the page that HTTPS origin, and relative
        // URLs in it resolve against it.
        webView.loadDataWithBaseURL("https://trackmap.example/", html, "text/html", "utf-8", null);
    }

    /**
     * Reads a whole asset into a UTF-8 string, with the buffer sized from available(); on an
     * IOException it logs and returns an empty string, which the WebView then loads as an empty
     * page.
     */
    private String readAssetFile(String filename) {
        try {
            InputStream is = getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            LogUtil.e("TrackPlaybackActivity", "读 assets/" + filename + " 失败: " + e.getMessage());
            return "";
        }
    }

    private void setupClickListeners() {
        btnBack.setOnClickListener(v -> finish());

        btnMap.setOnClickListener(v -> {
            // A click on the mode already shown returns early, so updateViewToggle and the map
            // drawing run only on an actual switch.
            if (!isListView) return;
            isListView = false;
            updateViewToggle();
        });

        btnList.setOnClickListener(v -> {
            if (isListView) return;
            isListView = true;
            updateViewToggle();
        });

        tvDate.setOnClickListener(v -> showDatePicker());
    }

    /**
     * Fills the active button with the primary color and makes the other transparent with a
     * primary outline, then swaps which container is visible.
     */
    private void updateViewToggle() {
        if (isListView) {
            btnList.setBackgroundColor(getResources().getColor(R.color.primary, null));
            btnList.setTextColor(getResources().getColor(android.R.color.white, null));
            btnList.setStrokeColorResource(R.color.primary);
            // A 1dp stroke converted to pixels and rounded: at density 2.75, 1*2.75+0.5 = 3.25,
            // cast to 3px.
            btnList.setStrokeWidth((int) (1 * getResources().getDisplayMetrics().density + 0.5f));
            btnMap.setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
            btnMap.setTextColor(getResources().getColor(R.color.primary, null));
            btnMap.setStrokeColorResource(R.color.primary);
            btnMap.setStrokeWidth((int) (1 * getResources().getDisplayMetrics().density + 0.5f));
            webView.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        } else {
            btnMap.setBackgroundColor(getResources().getColor(R.color.primary, null));
            btnMap.setTextColor(getResources().getColor(android.R.color.white, null));
            btnMap.setStrokeColorResource(R.color.primary);
            btnMap.setStrokeWidth((int) (1 * getResources().getDisplayMetrics().density + 0.5f));
            btnList.setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
            btnList.setTextColor(getResources().getColor(R.color.primary, null));
            btnList.setStrokeColorResource(R.color.primary);
            btnList.setStrokeWidth((int) (1 * getResources().getDisplayMetrics().density + 0.5f));
            listContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // Posted so it runs after the visibility change, on the UI thread. The map is
            // initialized once, and the current records are drawn again on every switch to map
            // mode.
            containerFrame.post(() -> {
                if (!isMapInitialized) {
                    isMapInitialized = true;
                    // The typeof check makes this a no-op if the page does not define
                    // initializeMap; isMapInitialized is set anyway, so the call is not retried.
                    webView.evaluateJavascript("if(typeof initializeMap === 'function') { initializeMap(); }", null);
                }
                drawTrackOnMap();
            });
        }
    }

    /**
     * Sends all records to the page in one drawTrack call whose argument is a JSON string; with no
     * records it sends an empty array, so the page clears the track.
     */
    private void drawTrackOnMap() {
        // Skipped while the list is shown or before the first initialization; updateViewToggle
        // draws again on the next switch to the map.
        if (isListView || !isMapInitialized) {
            return;
        }
        
        try {
            // 将全部轨迹点转换为 JSON 数组传给页面绘制
            JSONArray pointsArray = new JSONArray();
            
            if (!locationRecords.isEmpty()) {
                for (LocationRecord record : locationRecords) {
                    JSONObject point = new JSONObject();
                    point.put("lng", record.getLongitude());
                    point.put("lat", record.getLatitude());
                    pointsArray.put(point);
                }
            }
            
        // The JSON goes inside a single-quoted JavaScript string, so any single quote in it is
        // escaped, and the page receives text such as [{"lng":1.5,"lat":2.5}] to parse.
        String script = String.format("drawTrack('%s');", 
            pointsArray.toString().replace("'", "\\'"));
        webView.evaluateJavascript(script, null);
        } catch (JSONException e) {
            LogUtil.e("TrackPlaybackActivity", "构建轨迹JSON失败: " + e.getMessage());
        }
    }

    private void updateDateDisplay() {
        tvDate.setText(String.format(Locale.getDefault(), "%d年%d月%d日", 
                selectedYear, selectedMonth, selectedDay));
    }

    private void showDatePicker() {
        long today = MaterialDatePicker.todayInUtcMilliseconds();
        // First selectable day: 29 * 86,400,000 = 2,505,600,000 ms before today's UTC midnight, so
        // the window holds 30 days including today.
        long startMillis = today - (TRACK_HISTORY_DAYS - 1) * MILLIS_PER_DAY;

        CalendarConstraints.DateValidator startValidator = DateValidatorPointForward.from(startMillis);
        CalendarConstraints.DateValidator endValidator = DateValidatorPointBackward.before(today);
        // The combined validator allows only days between startMillis and today, while setStart
        // and setEnd bound the months the calendar shows.
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(startMillis)
                .setEnd(today)
                .setValidator(CompositeDateValidator.allOf(Arrays.asList(startValidator, endValidator)))
                .build();

        // The picker always opens on today, not on the day currently selected.
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("选择日期")
                .setSelection(today)
                .setTheme(R.style.Theme_Overlay_App_MaterialCalendar)
                .setCalendarConstraints(constraints)
                .build();

        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                // The selection is the picked day's UTC midnight in milliseconds, so it is read
                // back in UTC.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(selection);
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH) + 1;
                selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                // loadData then fetches the new day; if a request is still running, the isLoading
                // check leaves it to that request's callback.
                updateDateDisplay();
                loadData();
            }
        });

        picker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Fetches up to 5000 history points for deviceId in a window from the selected day's midnight
     * to the next midnight, written as local-time strings, then rebuilds locationRecords from the
     * answer.
     */
    private void loadData() {
        // While a request is in flight, further calls return without clearing or reloading; its
        // answer then loads the day picked meanwhile. isLoading is reset in every branch below.
        if (isLoading) {
            return;
        }

        // Cleared before the request goes out; the adapter and map only learn of the change when
        // the request settles or the token check fails.
        locationRecords.clear();
        recordKeys.clear();

        isLoading = true;

        String token = PreferenceUtil.getToken(this);
        // With no token no request is sent; the list is shown empty and isLoading is released so a
        // later call can try again.
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            isLoading = false;
            adapter.notifyDataSetChanged();
            return;
        }

        // 获取指定日期的开始和结束时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String startTime = String.format(Locale.US, "%d-%02d-%02d 00:00:00", 
                selectedYear, selectedMonth, selectedDay);
        Calendar nextDay = Calendar.getInstance();
        // clear() drops the time of day, and add rolls over month and year ends: day 31 of month
        // 12 becomes day 1 of month 1 of the next year.
        nextDay.clear();
        nextDay.set(selectedYear, selectedMonth - 1, selectedDay);
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        String endTime = String.format(Locale.US, "%d-%02d-%02d 00:00:00", 
                nextDay.get(Calendar.YEAR), nextDay.get(Calendar.MONTH) + 1, nextDay.get(Calendar.DAY_OF_MONTH));

        int limit = 5000;
        // A copy of the requested day; the callbacks compare it with the current selection to tell
        // whether the user picked another day meanwhile.
        final int year = selectedYear, month = selectedMonth, day = selectedDay;

        ApiClient.getDeviceApiService()
                .getAppGpsHistory("Bearer " + token, deviceId, startTime, endTime, limit)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Released before any early return, so a later loadData is never blocked.
                        isLoading = false;
                        // No UI work once the activity is going away.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (year != selectedYear || month != selectedMonth || day != selectedDay) {
                            // 请求期间又选了别的日期：丢弃本次结果，加载新日期
                            loadData();
                            return;
                        }

                        // Only an HTTP success with a body whose own success flag is set counts;
                        // anything else shows an error message.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            List<?> history = response.body().getHistory();
                            if (history != null) {
                                for (Object obj : history) {
                                    try {
                                        // Each history entry is expected to arrive as a Map of
                                        // fields; any other entry is skipped.
                                        if (!(obj instanceof Map)) continue;
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> map = (Map<String, Object>) obj;

                                        Object idObj = map.get("id");
                                        // numberToDouble accepts numbers or numeric strings and
                                        // falls back to 0.
                                        double lat = numberToDouble(map.get("latitude"), 0);
                                        double lng = numberToDouble(map.get("longitude"), 0);
                                        // Entries whose latitude and longitude are both 0,
                                        // including ones where both are missing or unparseable,
                                        // are skipped.
                                        if (lat == 0 && lng == 0) continue;

                                        float speed = (float) numberToDouble(map.get("speed"), 0);
                                        int sat = (int) numberToDouble(map.get("satelliteCount"), 0);

                                        Object reportTimeObj = map.get("reportTime");
                                        String reportTimeStr = reportTimeObj != null ? reportTimeObj.toString() : "";

                                        // The key is the position to 6 decimals plus the raw
                                        // report time: lng 116.4, lat 39.9 at report time T gives
                                        // 116.400000_39.900000_T, and a later entry with the same
                                        // key is dropped.
                                        String key = String.format(Locale.getDefault(),
                                                "%.6f_%.6f_%s", lng, lat, reportTimeStr);
                                        if (recordKeys.contains(key)) continue;
                                        recordKeys.add(key);

                                        LocationRecord record = new LocationRecord();
                                        record.setLatitude(lat);
                                        record.setLongitude(lng);
                                        // These fields are fixed values, not read from the entry.
                                        record.setSendStatus(LocationRecord.SEND_STATUS_ALL_SUCCESS);
                                        record.setAccuracy(0f);
                                        record.setSatelliteCount(sat);
                                        record.setSpeed(speed);
                                        record.setLocationFailed(false);
                                        // A record without a numeric id keeps whatever id a new
                                        // LocationRecord starts with.
                                        if (idObj instanceof Number) {
                                            record.setId(((Number) idObj).longValue());
                                        }
                                        // String times are parsed with the shared sdf, in the
                                        // device's local time zone.
                                        record.setSendTime(parseReportTimeMs(reportTimeObj, sdf));
                                        locationRecords.add(record);
                                    } catch (Exception e) {
                                        LogUtil.e("TrackPlaybackActivity", "解析历史数据失败: " + e.getMessage());
                                    }
                                }
                                
                                // 按id降序排序（id越大，点越新）
                                Collections.sort(locationRecords, (r1, r2) -> {
                                    long id1 = r1.getId();
                                    long id2 = r2.getId();
                                    // The arguments are swapped so larger ids come first: ids 3,
                                    // 7, 5 sort to 7, 5, 3.
                                    return Long.compare(id2, id1);
                                });
                                
                                // 如果地图已初始化，绘制轨迹
                                if (!isListView && isMapInitialized) {
                                    drawTrackOnMap();
                                }
                            }
                        } else {
                            // Shows the server's message when there is a body, otherwise a generic
                            // failure text.
                            String msg = response.body() != null ? response.body().getMessage() : "获取数据失败";
                            Toast.makeText(TrackPlaybackActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // 清空的记录也要反映到地图上
                            drawTrackOnMap();
                        }
                        // Reached from both branches, so the list shows either the new records or
                        // the cleared list.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        isLoading = false;
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // The same stale-day check as onResponse: a failure from an outdated
                        // request is not reported, and the newer day is loaded instead.
                        if (year != selectedYear || month != selectedMonth || day != selectedDay) {
                            loadData();
                            return;
                        }
                        LogUtil.e("TrackPlaybackActivity", "加载数据失败: " + t.getMessage());
                        Toast.makeText(TrackPlaybackActivity.this, "加载数据失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        // The list and map are refreshed so they show the cleared state after the
                        // failure.
                        adapter.notifyDataSetChanged();
                        drawTrackOnMap();
                    }
                });
    }

    /**
     * Converts a decoded JSON value to a double: a Number directly, anything else through its
     * string form, so "12.5" gives 12.5, while null or "abc" give defaultValue.
     */
    private static double numberToDouble(Object obj, double defaultValue) {
        if (obj == null) return defaultValue;
        if (obj instanceof Number) return ((Number) obj).doubleValue();
        try {
            return Double.parseDouble(obj.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A Number is taken as epoch milliseconds as it is. A String is cut to 19 characters, the
     * length of the yyyy-MM-dd HH:mm:ss pattern, so any suffix such as fractional seconds is
     * ignored. A null, unparseable or other value yields the current time.
     */
    private static long parseReportTimeMs(Object reportTimeObj, SimpleDateFormat reportTimeFormat) {
        if (reportTimeObj == null) {
            return System.currentTimeMillis();
        }
        if (reportTimeObj instanceof Number) {
            return ((Number) reportTimeObj).longValue();
        }
        if (reportTimeObj instanceof String) {
            String s = (String) reportTimeObj;
            if (s.length() > 19) {
                s = s.substring(0, 19);
            }
            try {
                return reportTimeFormat.parse(s).getTime();
            } catch (ParseException e) {
                return System.currentTimeMillis();
            }
        }
        return System.currentTimeMillis();
    }

    // JavaScript接口类
    private class WebAppInterface {
        @JavascriptInterface
        public void onMapReady() {
        }

        @JavascriptInterface
        public void showToast(String message) {
            runOnUiThread(() -> {
                Toast.makeText(TrackPlaybackActivity.this, message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webView is still null when onCreate ended early for a missing device id, so each
        // lifecycle hook checks it.
        if (webView != null) {
            // Resumes the WebView processing that onPause suspended.
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // Frees the WebView's resources; it must not be used after this.
            webView.destroy();
        }
    }
}

/*
 * Collects a device's ID, plate number, password, device type, optional group and up to two
 * optional server endpoints, then checks that the device is not already bound before opening
 * RegisterPayActivity with everything as Intent extras. On creation, the spinners start with a
 * placeholder entry. The user's group and server lists are then fetched asynchronously, and the
 * spinners are rebuilt when each list arrives. Spinner listeners keep the current* fields and the
 * server text fields in step with the selections. On confirm, the input is validated locally and
 * snapshotted into fields, and a network check decides whether to navigate.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.DeviceIdConfig;
import com.lanvomex.rycldw.util.DeviceType;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 进入设备信息页面
 */
public class EnterDeviceInfoActivity extends BaseActivity {

    private ImageButton btnBack;
    private EditText etDeviceId;
    private EditText etPlateNumber;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etServerAddress1;
    private EditText etServerPort1;
    private EditText etServerAddress2;
    private EditText etServerPort2;
    /**
     * Derived from the device type and kept in step by the type spinner listener, so it always
     * matches currentDeviceType; it travels to the next screen as a string.
     */
    private String currentLocationInterval = String.valueOf(DeviceType.intervalByType("person"));
    private String currentDeviceType = "person";  // 默认人员
    /**
     * These current* fields are set only after validateAndSubmit passes, and are read later by
     * navigateToPayActivity from the async bound-check callback, so edits made while the check is
     * in flight are not sent.
     */
    private String currentDeviceId;
    private String currentPlateNumber;
    private String currentPassword;
    private String currentServerAddress1;
    private String currentServerPort1;
    private String currentServerAddress2;
    private String currentServerPort2;

    // 设备类型下拉框
    private Spinner spinnerDeviceType;
    private ArrayAdapter<String> deviceTypeAdapter;

    // 分组下拉框
    private Spinner spinnerGroup;
    private ArrayAdapter<String> groupAdapter;
    /**
     * Null means no group; navigateToPayActivity turns null into -1L.
     */
    private Long currentGroupId = null;  // 选中的分组ID

    // 服务器下拉框（服务器1和服务器2使用不同实例）
    private Spinner spinnerServer1;
    private Spinner spinnerServer2;
    /**
     * Each server spinner gets its own adapter and its own list copy, because ArrayAdapter works
     * on the list it is given and a shared list would tie the two spinners' contents together.
     */
    private ArrayAdapter<String> serverAdapter1;
    private ArrayAdapter<String> serverAdapter2;

    // 分组列表
    private List<Map<String, Object>> groupList = new ArrayList<>();

    // 服务器列表
    private List<Map<String, Object>> serverList = new ArrayList<>();

    /**
     * 设备编码合法性校验：
     * 1) 必填
     * 2) 11位数字,或12位数字(首位不能为0)
     * 3) 等于 12345678901 视为系统演示设备,不可注册
     * 4) 含连续4个及以上相同数字(如 1111 / 88888 等)视为特殊设备
     * 5) 含连续递增/递减序列(如 0123 / 9876 等任意位置出现)视为特殊设备
     */
    /** 系统专属的演示设备编号：该编号为示例设备，禁止用户注册。 */
    private static final String DEMO_DEVICE_ID = "12345678901";

    /** 匹配连续4个及以上相同数字,如 1111 / 88888 / 00000000 等 */
    private static final Pattern CONSECUTIVE_SAME_DIGIT =
            Pattern.compile("(\\d)\\1{3,}");

    /** 匹配连续递增/递减的4位数字序列,如 0123 / 9876 等 */
    private static final Pattern CONSECUTIVE_SEQ_DIGIT = Pattern.compile(
            "(?:" +
            // 升序：连续+1的4位数字
            "0123|1234|2345|3456|4567|5678|6789|" +
            // 降序：连续-1的4位数字
            "9876|8765|7654|" +
            "6543|5432|4321|" +
            "3210" +
            ")");

    /**
     * initViews must run before setupListeners because the listeners use views found there;
     * initViews also starts both list requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_device_info);

        initViews();
        setupListeners();
    }

    /**
     * Views are looked up first, then each spinner gets a placeholder adapter, so that the network
     * callbacks always have a spinner to rebuild.
     */
    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        etDeviceId = findViewById(R.id.etDeviceId);
        etPlateNumber = findViewById(R.id.etPlateNumber);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        etServerAddress1 = findViewById(R.id.etServerAddress1);
        etServerPort1 = findViewById(R.id.etServerPort1);
        etServerAddress2 = findViewById(R.id.etServerAddress2);
        etServerPort2 = findViewById(R.id.etServerPort2);
        spinnerDeviceType = findViewById(R.id.spinnerDeviceType);
        spinnerGroup = findViewById(R.id.spinnerGroup);
        spinnerServer1 = findViewById(R.id.spinnerServer1);
        spinnerServer2 = findViewById(R.id.spinnerServer2);

        // 设置设备类型下拉框
        setupDeviceTypeSpinner();
        // 设置分组下拉框
        setupGroupSpinner();
        // 设置服务器下拉框
        setupServerSpinners();

        // 加载分组数据（使用token）
        loadGroups();
        // 加载服务器数据（使用token）
        loadServers();
    }

    /**
     * 设置设备类型下拉框
     */
    private void setupDeviceTypeSpinner() {
        // 显示文本统一来自 DeviceType.DISPLAY_LABELS
        deviceTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, DeviceType.DISPLAY_LABELS);
        // The preselected index comes from the same type key as currentDeviceType's default, so
        // what is shown and what is stored agree before any user choice.
        deviceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDeviceType.setAdapter(deviceTypeAdapter);

        spinnerDeviceType.setSelection(DeviceType.indexOfType("person"));

        spinnerDeviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes ALL_TYPES directly, so ALL_TYPES and DISPLAY_LABELS must
                // stay in the same order and length.
                currentDeviceType = DeviceType.ALL_TYPES[position];
                currentLocationInterval = String.valueOf(DeviceType.intervalByType(currentDeviceType));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection, falls back to the same person default used at field
                // initialisation.
                currentDeviceType = "person";
                currentLocationInterval = String.valueOf(DeviceType.intervalByType("person"));
            }
        });
    }

    /**
     * 设置分组下拉框
     */
    private void setupGroupSpinner() {
        List<String> groupNames = new ArrayList<>();
        groupNames.add("不分组");  // 默认选项

        groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groupNames);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGroup.setAdapter(groupAdapter);

        spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is always the "不分组" placeholder, which updateGroupSpinner keeps at
                // the front.
                if (position == 0) {
                    currentGroupId = null;  // 不分组
                } else {
                    // Spinner positions are one ahead of groupList; for example position 2 maps to
                    // groupList index 1.
                    int groupIndex = position - 1;
                    // Guards against a position beyond the loaded list, such as when the spinner
                    // still shows stale entries.
                    if (groupIndex < groupList.size()) {
                        Object groupIdObj = groupList.get(groupIndex).get("id");
                        // Only a numeric id is accepted; any Number subtype, for example 7.0, is
                        // stored as the long 7.
                        if (groupIdObj instanceof Number) {
                            currentGroupId = ((Number) groupIdObj).longValue();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentGroupId = null;
            }
        });
    }

    /**
     * 加载分组列表
     */
    private void loadGroups() {
        // Without a saved token no request is made, and the spinner keeps only its placeholder.
        String token = PreferenceUtil.getToken(this);
        LogUtil.i("EnterDeviceInfoActivity", "loadGroups() called, token isEmpty: " + TextUtils.isEmpty(token));
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // The token is sent in the Authorization-style "Bearer <token>" form expected by
        // getUserGroups.
        String bearerToken = "Bearer " + token;

        // 调用获取用户分组列表接口
        ApiClient.getDeviceApiService().getUserGroups(bearerToken)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Retrofit delivers this callback on the main thread, so the spinner can
                        // be updated directly below.
                        LogUtil.i("EnterDeviceInfoActivity", "loadGroups onResponse: " + response.isSuccessful() + ", code: " + response.code());
                        // 检查 Activity 是否已销毁
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // A non-2xx code or an empty body leaves the previous group list and
                        // spinner unchanged.
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse apiResponse = response.body();
                            Object data = apiResponse.getData();

                            // Data that is not a list is ignored and the existing groups stay in
                            // place.
                            if (data instanceof List) {
                                List<Object> rawList = (List<Object>) data;
                                // Clearing before refilling stops a repeated load from appending
                                // duplicate groups.
                                groupList.clear();

                                for (Object item : rawList) {
                                    // Non-map items are dropped before the spinner is built from
                                    // groupList, so positions still line up with groupList.
                                    if (item instanceof Map) {
                                        groupList.add((Map<String, Object>) item);
                                    }
                                }

                                // 更新下拉框数据
                                updateGroupSpinner();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // Failure is only logged; the user can still choose "不分组".
                        LogUtil.e("EnterDeviceInfoActivity", "获取分组列表失败: " + t.getMessage());
                    }
                });
    }

    /**
     * 更新分组下拉框
     */
    private void updateGroupSpinner() {
        // The names list mirrors groupList one to one after the placeholder, which the selection
        // listener's position - 1 lookup depends on.
        List<String> groupNames = new ArrayList<>();
        groupNames.add("不分组");  // 默认选项

        for (Map<String, Object> group : groupList) {
            Object groupName = group.get("groupName");
            // A missing name becomes an empty entry instead of being skipped, so later groups keep
            // their indexes.
            groupNames.add(groupName != null ? groupName.toString() : "");
        }

        // A fresh adapter is set instead of mutating the old one, and the listener set in
        // setupGroupSpinner stays attached to the spinner.
        groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groupNames);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGroup.setAdapter(groupAdapter);
        LogUtil.i("EnterDeviceInfoActivity", "updateGroupSpinner done, spinner adapter set");
    }

    /**
     * 设置服务器下拉框
     */
    private void setupServerSpinners() {
        // Both server spinners start from this one placeholder list; the second gets a copy.
        List<String> serverNames = new ArrayList<>();
        serverNames.add("请选择服务器");  // 默认选项

        serverAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverNames);
        serverAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer1.setAdapter(serverAdapter1);
        spinnerServer1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a server copies its address and port into the server 1 text fields,
                // which the user can still edit before submitting.
                applyServerSelectionToFields(position, etServerAddress1, etServerPort1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        serverAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(serverNames));
        serverAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer2.setAdapter(serverAdapter2);
        spinnerServer2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same as server 1 but fills the server 2 fields, so the two endpoints can come
                // from different entries.
                applyServerSelectionToFields(position, etServerAddress2, etServerPort2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the given address and port fields from serverList[position - 1]; position 0, the
     * "请选择服务器" placeholder, leaves whatever the user typed untouched.
     */
    private void applyServerSelectionToFields(int position, EditText addressEditText, EditText portEditText) {
        if (position <= 0) {
            return;
        }

        int serverIndex = position - 1;
        // A position past the loaded list is ignored rather than throwing.
        if (serverIndex >= serverList.size()) {
            return;
        }

        Map<String, Object> server = serverList.get(serverIndex);
        Object address = server.get("serverAddress");
        Object port = server.get("serverPort");

        // A missing address clears the field to empty.
        addressEditText.setText(address != null ? address.toString() : "");
        // A numeric port is printed as a whole number, so 8080.0 becomes "8080"; any other
        // non-null value is printed with toString.
        if (port instanceof Number) {
            portEditText.setText(String.valueOf(((Number) port).longValue()));
        } else {
            portEditText.setText(port != null ? port.toString() : "");
        }
    }

    /**
     * 加载服务器列表
     */
    private void loadServers() {
        // Mirrors loadGroups: no token means no request, and the server spinners keep only their
        // placeholder.
        String token = PreferenceUtil.getToken(this);
        LogUtil.i("EnterDeviceInfoActivity", "loadServers() called, token isEmpty: " + TextUtils.isEmpty(token));
        if (TextUtils.isEmpty(token)) {
            return;
        }

        String bearerToken = "Bearer " + token;

        // 调用获取用户服务器列表接口
        ApiClient.getDeviceApiService().getUserServers(bearerToken)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        LogUtil.i("EnterDeviceInfoActivity", "loadServers onResponse: " + response.isSuccessful() + ", code: " + response.code());
                        // 检查 Activity 是否已销毁
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse apiResponse = response.body();
                            Object data = apiResponse.getData();

                            if (data instanceof List) {
                                List<Object> rawList = (List<Object>) data;
                                // Cleared before refilling so repeated loads do not duplicate
                                // entries; non-map items are skipped so spinner positions still
                                // map to serverList with an offset of one.
                                serverList.clear();

                                for (Object item : rawList) {
                                    if (item instanceof Map) {
                                        serverList.add((Map<String, Object>) item);
                                    }
                                }

                                // 更新下拉框数据
                                updateServerSpinners();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // Failure is only logged; the server fields can still be filled in by
                        // hand.
                        LogUtil.e("EnterDeviceInfoActivity", "获取服务器列表失败: " + t.getMessage());
                    }
                });
    }

    /**
     * 更新服务器下拉框
     */
    private void updateServerSpinners() {
        // One shared name list is built, with the placeholder first and a blank name for an entry
        // without serverName, so positions stay aligned with serverList.
        List<String> serverNames = new ArrayList<>();
        serverNames.add("请选择服务器");  // 默认选项

        for (Map<String, Object> server : serverList) {
            Object serverName = server.get("serverName");
            serverNames.add(serverName != null ? serverName.toString() : "");
        }

        serverAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverNames);
        serverAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer1.setAdapter(serverAdapter1);

        // The second adapter again gets its own copy of the names list.
        serverAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(serverNames));
        serverAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer2.setAdapter(serverAdapter2);
        LogUtil.i("EnterDeviceInfoActivity", "updateServerSpinners done, adapters set");
    }

    private void setupListeners() {
        // Back closes the screen without validation or saving anything.
        btnBack.setOnClickListener(v -> finish());

        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            validateAndSubmit();
        });
    }

    private void validateAndSubmit() {
        // All inputs are trimmed, so the length and equality checks below ignore surrounding
        // spaces.
        String deviceId = etDeviceId.getText().toString().trim();
        String plateNumber = etPlateNumber.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();
        String serverAddress1 = etServerAddress1.getText().toString().trim();
        String serverPort1 = etServerPort1.getText().toString().trim();
        String serverAddress2 = etServerAddress2.getText().toString().trim();
        String serverPort2 = etServerPort2.getText().toString().trim();

        // 验证设备编号
        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(this, "请输入设备编号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The format rule itself lives in DeviceIdConfig; the toast states the rule to the user.
        if (!DeviceIdConfig.isValid(deviceId)) {
            Toast.makeText(this, "设备编号为11位数字,或12位数字(首位不能为0)", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked before the pattern rules so this ID gets its own message, even though it also
        // contains the run 1234.
        if (DEMO_DEVICE_ID.equals(deviceId)) {
            Toast.makeText(this, "该设备编号为系统演示设备，不可注册", Toast.LENGTH_SHORT).show();
            return;
        }
        // Finds a run of one digit repeated at least four times anywhere, for example 13888890123
        // through 8888.
        if (CONSECUTIVE_SAME_DIGIT.matcher(deviceId).find()) {
            Toast.makeText(this, "该设备编号为特殊设备，请联系管理员注册", Toast.LENGTH_SHORT).show();
            return;
        }
        // Finds any listed four-digit ascending or descending run anywhere, for example
        // 13801234567 through 0123; both special-device rules show the same message.
        if (CONSECUTIVE_SEQ_DIGIT.matcher(deviceId).find()) {
            Toast.makeText(this, "该设备编号为特殊设备，请联系管理员注册", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证设备密码
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入设备密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The length is counted after trimming, so "  12345 " with 5 characters is rejected.
        if (password.length() < 6) {
            Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证确认密码
        if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, "请再次输入设备密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The comparison is exact and case-sensitive on the trimmed strings.
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证服务器地址(选填，填写时校验)
        if (!TextUtils.isEmpty(serverAddress1) || !TextUtils.isEmpty(serverPort1)) {
            // Server settings are optional, but once either the address or the port is filled both
            // are validated together; a non-null return is the error text, shown with the server
            // number.
            String err1 = PreferenceUtil.validateServerAddress(serverAddress1, serverPort1);
            if (err1 != null) {
                Toast.makeText(this, "服务器1: " + err1, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (!TextUtils.isEmpty(serverAddress2) || !TextUtils.isEmpty(serverPort2)) {
            String err2 = PreferenceUtil.validateServerAddress(serverAddress2, serverPort2);
            if (err2 != null) {
                Toast.makeText(this, "服务器2: " + err2, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 保存数据供后续使用
        currentDeviceId = deviceId;
        // The plate number is not validated and may be empty.
        currentPlateNumber = plateNumber;
        currentPassword = password;
        currentServerAddress1 = serverAddress1;
        currentServerPort1 = serverPort1;
        currentServerAddress2 = serverAddress2;
        currentServerPort2 = serverPort2;

        // 验证通过后,检查设备是否已被绑定
        checkDeviceBound(deviceId);
    }

    /**
     * 检查设备是否已被绑定
     * @param deviceId 设备编号
     */
    private void checkDeviceBound(String deviceId) {
        // The device ID is checked remotely only after every local rule has passed, so invalid
        // input never reaches the server.
        LogUtil.i("EnterDeviceInfoActivity", "检查设备绑定状态: " + deviceId);

        // 准备请求参数
        Map<String, String> requestParams = new HashMap<>();
        // The request body carries only the deviceId key.
        requestParams.put("deviceId", deviceId);

        // 调用API检查设备是否已绑定
        ApiClient.getDeviceApiService().checkDeviceBound(requestParams)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // 检查 Activity 是否已销毁
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // A non-2xx code or an empty body goes to the generic failure toast at the
                        // end.
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse apiResponse = response.body();
                            // A success flag in the body means the device is free to register, and
                            // only then does the flow continue.
                            if (apiResponse.isSuccess()) {
                                // 设备未被绑定,继续流程
                                LogUtil.i("EnterDeviceInfoActivity", "设备未被绑定，继续录入流程");
                                navigateToPayActivity();
                            } else {
                                // 设备不可录入,显示提示信息
                                String message = apiResponse.getMessage();
                                // A message containing "已被绑定" gets a specific, longer toast; any
                                // other refusal shows the server's message after a prefix.
                                if (message != null && message.contains("已被绑定")) {
                                    Toast.makeText(EnterDeviceInfoActivity.this, "该设备已被其他手机号绑定，请更换设备编号", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(EnterDeviceInfoActivity.this, "该设备无法录入: " + message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(EnterDeviceInfoActivity.this, "检查设备绑定状态失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // The Activity state is checked before any toast so nothing is shown after
                        // the screen has closed.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        LogUtil.e("EnterDeviceInfoActivity", "检查设备绑定状态网络错误: " + t.getMessage());
                        // An unreachable server gets a longer network message; other errors get a
                        // short retry prompt.
                        if (LogUtil.isServerUnreachable(t)) {
                            Toast.makeText(EnterDeviceInfoActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(EnterDeviceInfoActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 跳转到支付页面
     */
    private void navigateToPayActivity() {
        LogUtil.i("EnterDeviceInfoActivity", "验证通过，准备跳转到支付页面");
        // The phone extra is always sent as an empty string from this screen.
        String phone = "";

        LogUtil.i("EnterDeviceInfoActivity", "navigateToPayActivity: currentDeviceType=" + currentDeviceType +
                     ", currentGroupId=" + currentGroupId);

        // All values come from the snapshot fields set in validateAndSubmit, plus the type,
        // interval and group that the spinners track.
        Intent intent = new Intent(this, RegisterPayActivity.class);
        intent.putExtra("phone", phone);  // 手机号留空
        intent.putExtra("device_id", currentDeviceId);
        intent.putExtra("plate_number", currentPlateNumber);
        // The two flags tell RegisterPayActivity which entry path was used: not the bind-device
        // screen, but this one.
        intent.putExtra("from_bind_device", false);  // 标记不是从绑定设备页面来的
        intent.putExtra("from_enter_device", true);  // 标记是从输入设备页面来的

        // 传递其他设备信息
        intent.putExtra("device_password", currentPassword);
        intent.putExtra("server_address", currentServerAddress1);
        intent.putExtra("server_port", currentServerPort1);
        intent.putExtra("server_address_2", currentServerAddress2);
        intent.putExtra("server_port_2", currentServerPort2);
        intent.putExtra("location_interval", currentLocationInterval);
        intent.putExtra("device_type", currentDeviceType);
        // 传递分组ID（-1L 表示不分组）
        intent.putExtra("group_id", currentGroupId != null ? currentGroupId : -1L);

        // This Activity is not finished here, so Back from the pay screen returns to the filled-in
        // form.
        startActivity(intent);
    }
}

/*
 * Lets the user view and change the two receive servers (address and port) of one device, taken
 * from an intent extra or else the stored current device. On creation it starts two independent
 * requests: one fetches the user's server list to fill two spinners, where a choice copies that
 * server's address and port into the matching fields; the other fetches the device detail to
 * prefill the fields and cache them per device. On confirm the fields are validated, written to
 * the per-device cache and sent to the server, and a success broadcasts a reload request inside
 * the app and closes the screen.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModifyServerAddressActivity extends BaseActivity {
    private ImageButton btnBack;
    private EditText etServerAddress1;
    private EditText etServerPort1;
    private EditText etServerAddress2;
    private EditText etServerPort2;
    private Spinner spinnerServer1;
    private Spinner spinnerServer2;
    private Button btnConfirm;
    /**
     * Resolved once in onCreate and used as the key for every cached preference and every request
     * on this screen; it is never empty once onCreate passes its check.
     */
    private String deviceId;
    /**
     * Raw server entries from the list request, kept in the same order as the spinner names, so
     * entry i appears at spinner position i + 1 because position 0 is the placeholder.
     */
    private List<Map<String, Object>> serverList = new ArrayList<>();
    /**
     * Both adapters are replaced whenever the server list arrives; each spinner holds its own
     * adapter and list, so changing one does not affect the other.
     */
    private ArrayAdapter<String> serverAdapter1;
    private ArrayAdapter<String> serverAdapter2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_server_address);

        // 获取传递的设备ID
        deviceId = getIntent().getStringExtra("device_id");
        // A null or empty extra falls back to the stored current device.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = PreferenceUtil.getCurrentDeviceId(this);
        }

        // The fallback can still be null or empty; the screen then closes before any view or
        // request is set up, so the later methods can rely on having a device ID.
        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(this, "设备信息无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be bound before listeners and spinners are attached. The two loads are
        // asynchronous and may finish in either order; the list only rebuilds the spinners and the
        // detail only writes the text fields, so neither overwrites the other's result.
        initViews();
        setupListeners();
        setupServerSpinners();
        loadServers();
        loadCurrentServerInfo();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        etServerAddress1 = findViewById(R.id.etServerAddress1);
        etServerPort1 = findViewById(R.id.etServerPort1);
        etServerAddress2 = findViewById(R.id.etServerAddress2);
        etServerPort2 = findViewById(R.id.etServerPort2);
        spinnerServer1 = findViewById(R.id.spinnerServer1);
        spinnerServer2 = findViewById(R.id.spinnerServer2);
        btnConfirm = findViewById(R.id.btnConfirm);

        // Set once here; the device ID does not change while the screen is open.
        TextView tvDeviceId = findViewById(R.id.tvDeviceId);
        tvDeviceId.setText("设备编号: " + deviceId);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        btnConfirm.setOnClickListener(v -> saveServerInfo());
    }

    /**
     * 设置服务器下拉选择
     */
    private void setupServerSpinners() {
        List<String> serverNames = new ArrayList<>();
        // Until the list arrives each spinner offers only this placeholder, and selecting it
        // leaves the fields untouched.
        serverNames.add("请选择服务器");

        serverAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverNames);
        serverAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer1.setAdapter(serverAdapter1);

        // A selection reported at position 0, the placeholder, is ignored by
        // applyServerSelectionToFields, so it never clears what is already in the fields.
        spinnerServer1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyServerSelectionToFields(position, etServerAddress1, etServerPort1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 不处理
            }
        });

        // A copy of the names, so each adapter owns a separate list instead of sharing one.
        serverAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(serverNames));
        serverAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer2.setAdapter(serverAdapter2);

        spinnerServer2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyServerSelectionToFields(position, etServerAddress2, etServerPort2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 不处理
            }
        });
    }

    private void applyServerSelectionToFields(int position, EditText targetAddress, EditText targetPort) {
        // Spinner position p maps to serverList index p - 1; position 0, or a position past the
        // list such as 5 when only 3 servers are loaded, writes nothing. For example, position 2
        // reads serverList.get(1).
        if (position <= 0 || (position - 1) >= serverList.size()) {
            return;
        }

        Map<String, Object> server = serverList.get(position - 1);
        Object serverAddress = server.get("serverAddress");
        Object serverPort = server.get("serverPort");

        targetAddress.setText(serverAddress != null ? serverAddress.toString() : "");
        // A numeric port such as 8080.0 goes through longValue and is written as 8080; any other
        // value uses its string form, and null becomes empty.
        if (serverPort instanceof Number) {
            targetPort.setText(String.valueOf(((Number) serverPort).longValue()));
        } else {
            targetPort.setText(serverPort != null ? serverPort.toString() : "");
        }
    }

    /**
     * 加载服务器列表
     */
    private void loadServers() {
        String token = PreferenceUtil.getToken(this);
        // Without a token no request is made and the spinners keep only the placeholder.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        String bearer = "Bearer " + token;
        Call<ApiResponse> call = ApiClient.getDeviceApiService().getUserServers(bearer);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // 检查Activity状态，防止已销毁的Activity处理回调
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    // A body whose data is not a list is ignored, and the previous list and
                    // spinners stay as they were.
                    if (apiResponse.getData() instanceof List) {
                        List<?> dataList = (List<?>) apiResponse.getData();
                        // The list is cleared only once new data has arrived. Entries that are not
                        // maps are skipped, so serverList holds only maps, and the names built
                        // from it stay aligned with its indices.
                        serverList.clear();
                        for (Object obj : dataList) {
                            if (obj instanceof Map) {
                                serverList.add((Map<String, Object>) obj);
                            }
                        }
                        updateServerSpinners();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                LogUtil.e("ModifyServerAddressActivity", "获取服务器列表失败: " + t.getMessage());
            }
        });
    }

    /**
     * 更新服务器下拉框
     */
    private void updateServerSpinners() {
        List<String> serverNames = new ArrayList<>();
        serverNames.add("请选择服务器");
        // A server without a name still gets an empty entry, so that position i + 1 keeps matching
        // serverList index i.
        for (Map<String, Object> server : serverList) {
            Object name = server.get("serverName");
            serverNames.add(name != null ? name.toString() : "");
        }

        // Setting a new adapter puts each spinner back on the placeholder, so text already in the
        // fields is kept until the user picks a server.
        serverAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverNames);
        serverAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer1.setAdapter(serverAdapter1);

        serverAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(serverNames));
        serverAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer2.setAdapter(serverAdapter2);
    }

    /**
     * 加载当前服务器配置
     */
    private void loadCurrentServerInfo() {
        // Without a token the fields stay empty and nothing is cached.
        String token = PreferenceUtil.getToken(this);
        if (TextUtils.isEmpty(token)) {
            return;
        }

        String bearer = "Bearer " + token;
        Call<ApiResponse> call = ApiClient.getDeviceApiService().getDeviceDetail(bearer, deviceId);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // 检查Activity状态，防止已销毁的Activity处理回调
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    // Only a successful body with the success flag set changes the fields; any
                    // other outcome leaves them as they are.
                    if (apiResponse.isSuccess()) {
                        String address1 = apiResponse.getReceiveAddress1();
                        Integer port1 = apiResponse.getReceivePort1();
                        String address2 = apiResponse.getReceiveAddress2();
                        Integer port2 = apiResponse.getReceivePort2();
                        etServerAddress1.setText(address1 != null ? address1 : "");
                        // A null, zero or negative port is shown as an empty field; for example,
                        // port1 = 0 leaves etServerPort1 blank.
                        etServerPort1.setText(port1 != null && port1 > 0 ? String.valueOf(port1) : "");
                        etServerAddress2.setText(address2 != null ? address2 : "");
                        etServerPort2.setText(port2 != null && port2 > 0 ? String.valueOf(port2) : "");
                        // The cache takes the raw values: a null address or port is passed as
                        // null, while a port of 0 is stored as "0" even though the field shows
                        // nothing.
                        PreferenceUtil.saveLocationServer1Host(ModifyServerAddressActivity.this, deviceId, address1);
                        PreferenceUtil.saveLocationServer1Port(ModifyServerAddressActivity.this, deviceId,
                                port1 != null ? String.valueOf(port1) : null);
                        PreferenceUtil.saveLocationServer2Host(ModifyServerAddressActivity.this, deviceId, address2);
                        PreferenceUtil.saveLocationServer2Port(ModifyServerAddressActivity.this, deviceId,
                                port2 != null ? String.valueOf(port2) : null);
                        LogUtil.i("ModifyServerAddressActivity", "从API加载服务器配置: server1=" + address1 + ":" + port1 
                                + ", server2=" + address2 + ":" + port2);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Guarded the same way as onResponse, although only a log line follows.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e("ModifyServerAddressActivity", "加载服务器配置失败: " + t.getMessage());
            }
        });
    }

    private void saveServerInfo() {
        // Values are trimmed before validation, caching and sending, so a field holding only
        // spaces counts as empty.
        String address1 = etServerAddress1.getText().toString().trim();
        String port1Text = etServerPort1.getText().toString().trim();
        String address2 = etServerAddress2.getText().toString().trim();
        String port2Text = etServerPort2.getText().toString().trim();

        // 验证服务器1输入
        if (!TextUtils.isEmpty(address1) || !TextUtils.isEmpty(port1Text)) {
            String validationError = PreferenceUtil.validateServerAddress(address1, port1Text);
            if (validationError != null) {
                Toast.makeText(this, "服务器1: " + validationError, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 验证服务器2输入
        if (!TextUtils.isEmpty(address2) || !TextUtils.isEmpty(port2Text)) {
            String validationError = PreferenceUtil.validateServerAddress(address2, port2Text);
            if (validationError != null) {
                Toast.makeText(this, "服务器2: " + validationError, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 验证服务器2：要么都配置，要么都不配置
        boolean hasServer2Address = !TextUtils.isEmpty(address2);
        boolean hasServer2Port = !TextUtils.isEmpty(port2Text);
        
        // After validation, server 2 must have both an address and a port, or neither; for
        // example, an address with an empty port stops here without caching or sending.
        if (hasServer2Address && !hasServer2Port) {
            Toast.makeText(this, "请填写完整的服务器2信息，或清空服务器2", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasServer2Address && hasServer2Port) {
            Toast.makeText(this, "请填写完整的服务器2信息，或清空服务器2", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled to block a second submit while the request runs. Every later exit path enables
        // it again, including a missing token and both callbacks, unless the screen is already
        // closing.
        btnConfirm.setEnabled(false);

        // 缓存服务器配置到本地
        PreferenceUtil.saveLocationServer1Host(this, deviceId, address1);
        PreferenceUtil.saveLocationServer1Port(this, deviceId, port1Text);
        PreferenceUtil.saveLocationServer2Host(this, deviceId, address2);
        PreferenceUtil.saveLocationServer2Port(this, deviceId, port2Text);
        LogUtil.i("ModifyServerAddressActivity", "保存服务器配置到本地: server1=" + address1 + ":" + port1Text 
                + ", server2=" + address2 + ":" + port2Text);

        // The per-device cache is written before this check, so the entered values are kept
        // locally even when there is no token and no request is sent.
        String token = PreferenceUtil.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            btnConfirm.setEnabled(true);
            return;
        }

        String bearer = "Bearer " + token;
        
        // Empty fields are sent as null values rather than empty strings, and ports are sent as
        // integers parsed from the trimmed text.
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("receiveAddress1", TextUtils.isEmpty(address1) ? null : address1);
        params.put("receivePort1", TextUtils.isEmpty(port1Text) ? null : Integer.parseInt(port1Text));
        params.put("receiveAddress2", TextUtils.isEmpty(address2) ? null : address2);
        params.put("receivePort2", TextUtils.isEmpty(port2Text) ? null : Integer.parseInt(port2Text));

        Call<ApiResponse> call = ApiClient.getDeviceApiService().updateServerAddress(bearer, params);
        
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // 检查Activity状态，防止已销毁的Activity处理回调
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                // Enabled again before the outcome is checked, so the user can retry after a
                // rejected save.
                btnConfirm.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    // Only a body with the success flag closes the screen; a rejected save shows
                    // the server's message and keeps the entered values.
                    if (apiResponse.isSuccess()) {
                        LogUtil.i("ModifyServerAddressActivity", "服务器配置保存成功");
                        Toast.makeText(ModifyServerAddressActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        
                        // 发送广播通知重新加载服务器配置
                        Intent intent = new Intent("com.lanvomex.rycldw.RELOAD_CUSTOM_SERVERS");
                        // Limited to this app's own package, so only receivers inside the app get
                        // the reload request.
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        
                        finish();
                    } else {
                        Toast.makeText(ModifyServerAddressActivity.this, 
                            "保存失败: " + apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ModifyServerAddressActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                // The message depends on LogUtil.isServerUnreachable: an unreachable server gets a
                // longer toast asking the user to check the network, and any other failure gets a
                // short generic one.
                btnConfirm.setEnabled(true);
                LogUtil.e("ModifyServerAddressActivity", "保存服务器配置网络错误: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(ModifyServerAddressActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ModifyServerAddressActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

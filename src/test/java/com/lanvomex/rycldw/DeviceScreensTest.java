/*
 * Exercises the device screens, starting each test on DeviceManagerActivity with the seed account
 * logged in through a real login call. Helpers read the device's detail straight from the backend,
 * so assertions check what an editor saved rather than what a screen shows. The tests cover
 * binding a second device through the register and payment flow, mounting a device so
 * WorkcardForegroundService connects, and number validation. They also cover the detail screen's
 * contents, each editor on the edit screen, and unbinding. tearDown closes the driver after every
 * test.
 */
package com.lanvomex.rycldw;

import android.view.ViewGroup;
import android.widget.Spinner;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    /**
     * Differs from Fixtures.DEVICE, so binding it gives the list two entries, as the count check
     * expects.
     */
    private static final String NEW_DEVICE = "13957608164";

    private AppDriver app;
    /**
     * The raw token from login, without the Bearer prefix: detail() adds the prefix, and
     * phoneLoggedIn stores the token as is.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        Fixtures.fresh();
        Fixtures.privacyAccepted();
        Map<String, String> login = new HashMap<>();
        login.put("phone", Fixtures.PHONE);
        login.put("password", Fixtures.PASSWORD);
        // A token the backend issued is needed, since an unknown one logs the app out as soon as a
        // screen calls the backend.
        token = ApiClient.getAuthApiService().loginPassword(login).execute().body().getToken();
        Fixtures.phoneLoggedIn(token);
        app = new AppDriver().launch();
        // Every test starts on the device list: the mine tab, its device-manage row, then a pump
        // so the list can load.
        app.click(R.id.nav_mine).click(R.id.rowMineDeviceManage).pump(500);
    }

    @After
    public void tearDown() {
        app.close();
    }

    private ApiResponse detail() throws Exception {
        // Reads the seed device's detail from the backend, so assertions see what the screens
        // saved.
        return ApiClient.getDeviceApiService().getDeviceDetail("Bearer " + token, Fixtures.DEVICE).execute().body();
    }

    /**
     * Clicks the first row of the device list, waits up to 3000 ms for DeviceDetailActivity, then
     * pumps so the detail can load.
     */
    private void openFirstDevice() {
        ((ViewGroup) app.view(R.id.recyclerDevices)).getChildAt(0).performClick();
        app.until(() -> app.top() instanceof DeviceDetailActivity, 3000).pump(500);
    }

    @Test
    public void aBoundDeviceIsListedBesideTheFirst() {
        // Binds NEW_DEVICE by entering id, plate and matching passwords, passing the fee screen
        // and paying from the wallet balance; each until waits for the next screen before anything
        // is clicked on it.
        app.click(R.id.layoutAddDevice).type(R.id.etDeviceId, NEW_DEVICE).type(R.id.etPlateNumber, "粤B00001")
                .type(R.id.etPassword, "112233").type(R.id.etConfirmPassword, "112233").click(R.id.btnConfirm)
                .until(() -> app.top() instanceof RegisterPayActivity, 3000).click(R.id.btnNext)
                .until(() -> app.top() instanceof PaymentMethodActivity, 3000).pump(500)
                .click(R.id.layoutBalanceContent).click(R.id.btnAlipay)
                .until(() -> app.top() instanceof DeviceManagerActivity, 5000).pump(500);

        assertTrue(app.screenTexts(), app.screenTexts().contains(NEW_DEVICE));
        assertTrue(app.screenTexts().contains(Fixtures.DEVICE));
        // The all-tab label counts both devices.
        assertTrue(app.screenTexts().contains("全部(2)"));
    }

    @Test
    public void aDeviceMountedFromTheListReportsToItsOwnLocationServer() {
        ((ViewGroup) app.view(R.id.recyclerDevices)).getChildAt(0).findViewById(R.id.tvSessionAction).performClick();
        // The service's static flag shows the first location server connection came up; the 10 s
        // limit leaves room for connecting.
        app.until(() -> WorkcardForegroundService.isLocationServer1Connected, 10000);

        assertEquals(DeviceManagerActivity.class, app.top().getClass());
        // The running service's private intervalSeconds must be 30 for the seed device;
        // ReflectionHelpers reads it without an accessor.
        assertEquals(Integer.valueOf(30), ReflectionHelpers.getField(
                app.service(WorkcardForegroundService.class), "intervalSeconds"));
    }

    @Test
    public void specialAndMalformedNumbersAreRefused() {
        // The first number meets the special-device refusal, whose toast text is compared
        // verbatim.
        app.click(R.id.layoutAddDevice).type(R.id.etDeviceId, "13911112345").click(R.id.btnConfirm);
        assertEquals("该设备编号为特殊设备，请联系管理员注册", ShadowToast.getTextOfLatestToast());
        // 1395760816 has ten digits, one short of NEW_DEVICE's eleven, so the format toast shows
        // and neither attempt leaves EnterDeviceInfoActivity.
        app.type(R.id.etDeviceId, "1395760816").click(R.id.btnConfirm);
        assertEquals("设备编号为11位数字,或12位数字(首位不能为0)", ShadowToast.getTextOfLatestToast());
        assertEquals(EnterDeviceInfoActivity.class, app.top().getClass());
    }

    @Test
    public void theDetailShowsTheDevicesSpecsAndPosition() throws Exception {
        Map<String, String> device = new HashMap<>();
        device.put("deviceId", Fixtures.DEVICE);
        device.put("devicePassword", Fixtures.DEVICE_PASSWORD);
        // The position report goes out under the token from the device's own login, not under the
        // account's token.
        String deviceToken = ApiClient.getAuthApiService().loginDevice(device).execute().body().getToken();
        Map<String, Object> report = new HashMap<>();
        report.put("deviceId", Fixtures.DEVICE);
        report.put("latitude", 22.543096);
        report.put("longitude", 114.057865);
        // sendTime is now, so the report counts as the device's latest position.
        report.put("sendTime", System.currentTimeMillis());
        ApiClient.getDeviceApiService().saveJtt808SendStatus("Bearer " + deviceToken, report).execute();

        openFirstDevice();
        String texts = app.screenTexts();
        assertTrue(texts, texts.contains("粤B·7Q261"));
        assertTrue(texts.contains("人员"));
        assertTrue(texts.contains("外勤一组"));
        // Only the first ten characters of the backend's expiration time are expected on screen.
        assertTrue(texts.contains(detail().getExpirationTime().substring(0, 10)));
        // The position shows up after the other texts, so it is waited for rather than read from
        // texts.
        app.until(() -> app.screenTexts().contains("22.543096, 114.057865"), 3000);
    }

    @Test
    public void eachEditorChangesItsValueAtTheBackend() throws Exception {
        openFirstDevice();
        // btnEdit opens the edit screen, whose rows each open one editor; every save is pumped
        // before detail() reads the backend.
        app.click(R.id.btnEdit);

        app.click(R.id.layoutModifyLocationInterval).pump(300).type(R.id.etLocationInterval, "45").click(R.id.btnSave).pump(300);
        assertEquals(Integer.valueOf(45), detail().getLocationInterval());

        app.click(R.id.layoutModifyDeviceType).pump(300);
        ((Spinner) app.view(R.id.spinnerDeviceType)).setSelection(1);
        app.click(R.id.btnSave).pump(300);
        assertEquals("vehicle", detail().getDeviceType());
        assertEquals(Long.valueOf(1), detail().getGroupId());

        app.click(R.id.layoutModifyDeviceGroup).pump(500);
        ((Spinner) app.view(R.id.spinnerGroup)).setSelection(2);
        app.click(R.id.btnSave).pump(300);
        assertEquals("车队", detail().getGroupName());
        assertEquals("vehicle", detail().getDeviceType());

        app.click(R.id.layoutModifyDevicePassword).type(R.id.etNewPassword, "778899")
                .type(R.id.etConfirmPassword, "778899").click(R.id.btnSave).pump(300);
        assertEquals("778899", detail().getDevicePassword());

        app.click(R.id.layoutLoginStrategy).pump(300).click(R.id.switchAllowMultiLogin).click(R.id.btnSave).pump(300);
        assertFalse(detail().getAllowMultiLogin());

        app.click(R.id.layoutModifyServerAddress).pump(300).type(R.id.etServerAddress1, "jt.gps.example.cn")
                .type(R.id.etServerPort1, "7611").click(R.id.btnConfirm).pump(300);
        assertEquals("jt.gps.example.cn", detail().getReceiveAddress1());

        app.click(R.id.btnBack).pump(300);
        // recreate rebuilds the top activity, so the texts checked next come from a fresh load,
        // not from state the editors left behind.
        app.top().recreate();
        app.pump(500);
        assertTrue(app.screenTexts(), app.screenTexts().contains("车队"));
        assertTrue(app.screenTexts().contains("车辆"));
    }

    @Test
    public void unbindingRemovesTheDevice() {
        openFirstDevice();
        // Delete asks for confirmation; the positive answer unbinds, and back returns to the list,
        // which must no longer show the device.
        app.click(R.id.btnEdit).click(R.id.btnDeleteDevice).answerDialog(BUTTON_POSITIVE).pump(300);
        app.click(R.id.btnBack).pump(500);

        assertEquals(DeviceManagerActivity.class, app.top().getClass());
        assertFalse(app.screenTexts(), app.screenTexts().contains(Fixtures.DEVICE));
    }
}

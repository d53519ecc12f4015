/*
 * Account flows tested end to end through the UI with AppDriver, against the backend and platform
 * held by StandIns. The flows are device login and its refusals, the expiry and missing-device
 * notices, registration, login by password and by code, switching devices, changing the password
 * and phone, help, and logout. Each test starts from Fixtures.fresh() with the privacy policy
 * already accepted. Tests assert on screen texts, toasts and PreferenceUtil state, and read
 * verification codes from standIns.backend with lastCode(phone, purpose). Some checks skip the UI
 * and call ApiClient services synchronously, to see what the backend itself now accepts.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import stubs.StandIns;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Used to register, and as the number changed to. The registration test relies on the backend
     * not knowing it yet.
     */
    private static final String NEW_PHONE = "13612345670";

    private StandIns standIns;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        standIns = Fixtures.fresh();
        // No test here answers the policy dialog, unlike StartApp; the policy is marked accepted
        // before launch.
        Fixtures.privacyAccepted();
        app = new AppDriver().launch();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Asks the backend directly, outside the app, whether this phone and password log in.
     * execute() runs the call synchronously on the test thread, and the body's isSuccess() is the
     * answer.
     */
    private boolean backendAccepts(String phone, String password) throws Exception {
        Map<String, String> login = new HashMap<>();
        login.put("phone", phone);
        login.put("password", password);
        return ApiClient.getAuthApiService().loginPassword(login).execute().body().isSuccess();
    }

    /**
     * Fills in and submits the device login form reached from btnDeviceLogin. It pumps only 500 ms
     * and doesn't wait for Home, so callers that expect success add their own until().
     */
    private void loginDevice(String deviceId, String password) {
        app.click(R.id.btnDeviceLogin).type(R.id.etDeviceId, deviceId).type(R.id.etDevicePassword, password)
                .click(R.id.btnLogin).pump(500);
    }

    private void loginByPassword() {
        app.click(R.id.nav_mine).click(R.id.btnPhoneLogin).type(R.id.etPhone, Fixtures.PHONE)
                .type(R.id.etPassword, Fixtures.PASSWORD).click(R.id.btnLogin)
                .until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(500);
    }

    @Test
    public void deviceLoginReachesHomeWithThatDevice() {
        app.click(R.id.nav_mine);
        loginDevice(Fixtures.DEVICE, Fixtures.DEVICE_PASSWORD);
        app.until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(500);

        // The screen texts are the failure message, so a failing assert shows what was actually on
        // screen.
        assertTrue(app.screenTexts(), app.screenTexts().contains("设备编号：" + Fixtures.DEVICE));
        BottomNavigationView tabs = app.top().findViewById(R.id.bottom_navigation);
        assertFalse(tabs.getMenu().findItem(R.id.nav_mine).isVisible());
        assertEquals(PreferenceUtil.LOGIN_METHOD_DEVICE, PreferenceUtil.getLoginMethod(Fixtures.context()));
        assertEquals(Fixtures.DEVICE, PreferenceUtil.getLoggedInDeviceList(Fixtures.context()).get(0));
    }

    @Test
    public void deviceLoginRefusesEmptyFieldsBadIdsAndWrongPasswords() {
        app.click(R.id.nav_mine);
        // Each refusal is read from the latest toast. The form stays filled between steps, so only
        // one field is wrong at a time.
        loginDevice("", Fixtures.DEVICE_PASSWORD);
        assertEquals("请输入设备编号", ShadowToast.getTextOfLatestToast());
        // Ten digits break the 11-or-12-digit rule that the toast text states.
        app.type(R.id.etDeviceId, "0123456789").click(R.id.btnLogin);
        assertEquals("设备编号为11位数字,或12位数字(首位不能为0)", ShadowToast.getTextOfLatestToast());
        app.type(R.id.etDeviceId, Fixtures.DEVICE).type(R.id.etDevicePassword, "").click(R.id.btnLogin);
        assertEquals("请输入设备密码", ShadowToast.getTextOfLatestToast());
        // This is the one step that pumps, giving the reply time to arrive. The user stays on
        // LoginDeviceActivity and nothing is saved as logged in.
        app.type(R.id.etDevicePassword, "000000").click(R.id.btnLogin).pump(500);

        assertEquals("设备密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginDeviceActivity.class, app.top().getClass());
        assertFalse(PreferenceUtil.isLoggedIn(Fixtures.context()));
    }

    @Test
    public void theDeviceLoginShowsTheExpiredAndMissingNotices() {
        // Started through the application context, hence FLAG_ACTIVITY_NEW_TASK. AppDriver picks
        // the intent up on the next pump and pushes LoginDeviceActivity.
        Intent expired = new Intent(Fixtures.context(), LoginDeviceActivity.class)
                .putExtra("show_auth_expired_dialog", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Fixtures.context().startActivity(expired);
        app.pump(300);
        assertTrue(app.screenTexts().contains("该设备不在有效期内，请购买后继续使用"));

        app.answerDialog(BUTTON_POSITIVE);
        // With CLEAR_TOP plus SINGLE_TOP and a LoginDeviceActivity already on the stack, AppDriver
        // hands this intent to that instance through newIntent. The missing notice must therefore
        // come from the running instance, not from a new one.
        Fixtures.context().startActivity(new Intent(Fixtures.context(), LoginDeviceActivity.class)
                .putExtra("show_device_missing_dialog", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        app.pump(300);
        assertTrue(app.screenTexts(), app.screenTexts().contains("该设备已被删除或不可用，如需继续使用请联系管理员"));
    }

    @Test
    public void anExpiredDeviceLoggedInFromMineEndsOnTheDeviceLoginPageWhenTheServiceTellsFirst() throws Exception {
        // Using performClick() on view() skips click()'s pump. The sleep loop after it waits for
        // the HTTP calls to end without running the looper, so the login reply is only handled
        // once the test pumps again.
        app.click(R.id.nav_mine).click(R.id.btnDeviceLogin).type(R.id.etDeviceId, "13957608176")
                .type(R.id.etDevicePassword, "666888").view(R.id.btnLogin).performClick();
        while (AppDriver.callsInFlight() > 0) Thread.sleep(20);
        // The login's reply waits on the main looper. The backend's four workers are kept reading
        // requests that never end, so Mine's expiry check waits until the service's JT/T 808
        // refusal has logged the device out.
        List<Socket> held = new ArrayList<>();
        // A single byte per socket starts a request that never completes. The test counts on
        // exactly four backend workers.
        for (int i = 0; i < 4; i++) {
            held.add(new Socket("127.0.0.1", standIns.backendPort));
            held.get(i).getOutputStream().write('P');
        }
        // Closing the sockets frees the workers. The releaser runs it, and finally runs it again;
        // closing an already closed socket has no effect.
        Runnable release = () -> held.forEach(socket -> { try { socket.close(); } catch (IOException ignored) { } });
        // Polls every 10 ms, first until the login is saved and then until it is cleared again.
        // Only then does it free the backend.
        Thread releaser = new Thread(() -> {
            while (!PreferenceUtil.isLoggedIn(Fixtures.context())) LockSupport.parkNanos(10_000_000);
            while (PreferenceUtil.isLoggedIn(Fixtures.context())) LockSupport.parkNanos(10_000_000);
            release.run();
        });
        releaser.setDaemon(true);
        releaser.start();
        try {
            // until() runs the looper, which delivers the held login reply, and waits up to 10 s
            // for 设备已过期 to show.
            app.until(() -> app.screenTexts().contains("设备已过期"), 10000).pump(1000);
            assertEquals(LoginDeviceActivity.class, app.top().getClass());
            assertTrue(app.screenTexts(), app.screenTexts().contains("设备已过期"));
        } finally {
            release.run();
        }
    }

    @Test
    public void anExpiredDeviceFoundAfterLeavingMineShowsTheMineTabAlone() throws Exception {
        // Sets up a phone login without the UI. The token comes from a direct backend login, and
        // is stored along with the phone, the login method, and the device the test name calls
        // expired.
        Map<String, String> login = new HashMap<>();
        login.put("phone", "13700137000");
        login.put("password", "123456");
        PreferenceUtil.saveToken(Fixtures.context(), ApiClient.getAuthApiService().loginPassword(login).execute().body().getToken());
        PreferenceUtil.savePhone(Fixtures.context(), "13700137000");
        PreferenceUtil.saveLoginMethod(Fixtures.context(), PreferenceUtil.LOGIN_METHOD_PHONE);
        PreferenceUtil.saveCurrentDeviceId(Fixtures.context(), "13957608176");
        // Mine checks the device; the user goes back to Home before the answer comes
        app.view(R.id.nav_mine).performClick();
        app.view(R.id.nav_home).performClick();
        app.pump(500);

        // Once the answer is in, the selection ends on Mine even though Home was tapped last, and
        // Home's 上班状态 text is not shown.
        assertEquals(R.id.nav_mine, ((BottomNavigationView) app.view(R.id.bottom_navigation)).getSelectedItemId());
        assertFalse(app.screenTexts(), app.screenTexts().contains("上班状态"));
    }

    @Test
    public void aNewAccountIsRegisteredAndShownOnTheMineTab() {
        // The register code is read from the backend once RegisterAccountVerifyActivity is on top.
        // The new account then shows its number and zero devices.
        app.click(R.id.nav_mine).click(R.id.btnPhoneLogin).click(R.id.tvRegister)
                .type(R.id.etPhone, NEW_PHONE).type(R.id.etPassword, "abc123").type(R.id.etConfirmPassword, "abc123")
                .click(R.id.btnSendCode).until(() -> app.top() instanceof RegisterAccountVerifyActivity, 5000)
                .type(R.id.etVerifyCode, standIns.backend.lastCode(NEW_PHONE, "register")).click(R.id.btnConfirm)
                .until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(500);

        assertTrue(app.screenTexts(), app.screenTexts().contains(NEW_PHONE));
        assertTrue(app.screenTexts().contains("设备数量：0"));
    }

    @Test
    public void phoneLoginByPasswordAndByCodeShowsTheAccount() {
        loginByPassword();
        assertTrue(app.screenTexts(), app.screenTexts().contains(Fixtures.PHONE));
        assertTrue(app.screenTexts().contains("100.00"));

        // Logs out via the title and logout row, then logs in again by a code of purpose login.
        // The account's single device shows as 设备数量：1.
        app.click(R.id.tvTitle).click(R.id.layoutLogout).answerDialog(BUTTON_POSITIVE).pump(300);
        assertTrue(app.screenTexts().contains("手机号登录"));
        app.click(R.id.btnPhoneLogin).type(R.id.etPhone, Fixtures.PHONE).click(R.id.btnSendCode).pump(300)
                .type(R.id.etVerifyCode, standIns.backend.lastCode(Fixtures.PHONE, "login")).click(R.id.btnLogin)
                .until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(500);
        assertTrue(app.screenTexts(), app.screenTexts().contains("设备数量：1"));
    }

    @Test
    public void theSwitchListOffersDevicesLoggedInBefore() throws Exception {
        String other = "13957608150";
        // Adds a second device to the fixtures' account through the API. The monthly fee is paid
        // first, and then the same map, now also holding devicePassword, binds the device.
        String owner = "Bearer " + ApiClient.getAuthApiService().loginPassword(login()).execute().body().getToken();
        Map<String, Object> fee = new HashMap<>();
        fee.put("deviceId", other);
        fee.put("paymentType", "monthly");
        ApiClient.getWalletApiService().payDeviceFee(owner, fee).execute();
        fee.put("devicePassword", "222333");
        ApiClient.getDeviceApiService().bindDevice(owner, fee).execute();

        app.click(R.id.nav_mine);
        loginDevice(other, "222333");
        app.until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(500);
        // Logging out of the first device session from the settings icon, then logging in as
        // Fixtures.DEVICE, leaves both devices in the logged-in list.
        app.click(R.id.ivSettings).click(R.id.btnLogout).answerDialog(BUTTON_POSITIVE).pump(500);
        app.click(R.id.nav_mine);
        loginDevice(Fixtures.DEVICE, Fixtures.DEVICE_PASSWORD);
        app.until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(500);

        // The switch list must name the other device. Its first row is tapped as that device, and
        // the final assert checks that it became the current one.
        app.click(R.id.layoutDeviceId).until(() -> app.top() instanceof SwitchDeviceActivity, 5000);
        assertTrue(app.screenTexts(), app.screenTexts().contains(other));
        ((android.view.ViewGroup) app.view(R.id.recyclerView)).getChildAt(0).performClick();
        app.until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(500);
        assertEquals(other, PreferenceUtil.getCurrentDeviceId(Fixtures.context()));
    }

    /**
     * Login body for the fixtures' phone and password, used for the owner token above.
     */
    private static Map<String, String> login() {
        Map<String, String> login = new HashMap<>();
        login.put("phone", Fixtures.PHONE);
        login.put("password", Fixtures.PASSWORD);
        return login;
    }

    @Test
    public void phoneNumberAndPasswordChangesTakeEffectAtTheBackend() throws Exception {
        loginByPassword();
        // The password change is confirmed with a code of purpose modify. backendAccepts then
        // proves the backend itself takes the new password.
        app.click(R.id.tvTitle).click(R.id.layoutModifyPassword).type(R.id.etNewPassword, "newpass1")
                .type(R.id.etConfirmPassword, "newpass1").click(R.id.btnConfirm)
                .until(() -> app.top() instanceof ModifyPasswordVerifyActivity, 5000)
                .type(R.id.etVerifyCode, standIns.backend.lastCode(Fixtures.PHONE, "modify")).click(R.id.btnConfirm)
                .until(() -> app.top() instanceof HomeContainerActivity, 5000);
        assertTrue(backendAccepts(Fixtures.PHONE, "newpass1"));

        // The phone change uses a code of purpose change, sent to the new number. Afterwards the
        // new number logs in with the new password, and PreferenceUtil stores it.
        app.click(R.id.nav_mine).click(R.id.tvTitle).click(R.id.layoutChangePhone).type(R.id.etNewPhone, NEW_PHONE)
                .click(R.id.btnConfirm).until(() -> app.top() instanceof ChangePhoneVerifyActivity, 5000)
                .type(R.id.etVerifyCode, standIns.backend.lastCode(NEW_PHONE, "change")).click(R.id.btnConfirm)
                .until(() -> app.top() instanceof HomeContainerActivity, 5000);
        assertTrue(backendAccepts(NEW_PHONE, "newpass1"));
        assertEquals(NEW_PHONE, PreferenceUtil.getPhone(Fixtures.context()));
    }

    @Test
    public void helpListsTheBackendsEntries() {
        // The help entries come from the backend, so two of their titles are looked for on
        // HelpActivity.
        app.click(R.id.nav_mine).click(R.id.rowMineHelp).pump(500);

        assertEquals(HelpActivity.class, app.top().getClass());
        assertTrue(app.screenTexts(), app.screenTexts().contains("如何开始上报定位"));
        assertTrue(app.screenTexts().contains("如何续费"));
    }

    @Test
    public void logoutFromSettingsReturnsToTheLoggedOutMineTab() {
        loginByPassword();
        // A settings logout stays on HomeContainerActivity, shows the logged-out layout, and
        // clears the login.
        app.click(R.id.btnSettings).click(R.id.btnLogout).answerDialog(BUTTON_POSITIVE).pump(500);

        assertEquals(HomeContainerActivity.class, app.top().getClass());
        assertEquals(View.VISIBLE, app.view(R.id.layoutNotLoggedIn).getVisibility());
        assertFalse(PreferenceUtil.isLoggedIn(Fixtures.context()));
    }
}

/*
 * Tests renewal, wallet recharge, batch renewal and bill listing against the backend from
 * StandIns, with the seed account logged in and the app on the mine tab. Balance and expiry are
 * read from the backend through the wallet and device services, so each test compares backend
 * state before and after a flow. Two helpers walk from the device manager to
 * PaymentMethodActivity: one for a single device with a chosen plan, one for a batch holding the
 * seed device. PayTask.answerNextPayForTest scripts the Alipay answer and, optionally, the
 * backend's paid notice. Without it, an Alipay payment comes back unpaid.
 */
package com.lanvomex.rycldw;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import stubs.StandIns;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private StandIns standIns;
    private AppDriver app;
    /**
     * Held with the Bearer prefix, ready for the service calls.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        standIns = Fixtures.fresh();
        Fixtures.privacyAccepted();
        Map<String, String> login = new HashMap<>();
        login.put("phone", Fixtures.PHONE);
        login.put("password", Fixtures.PASSWORD);
        token = "Bearer " + ApiClient.getAuthApiService().loginPassword(login).execute().body().getToken();
        // "Bearer " is seven characters, so substring(7) stores the raw token, as phone login
        // leaves it.
        Fixtures.phoneLoggedIn(token.substring(7));
        app = new AppDriver().launch();
        app.click(R.id.nav_mine).pump(300);
    }

    @After
    public void tearDown() {
        app.close();
    }

    private String balance() throws Exception {
        return ApiClient.getWalletApiService().getBalance(token).execute().body().getBalance();
    }

    private String expiration() throws Exception {
        return ApiClient.getDeviceApiService().getDeviceDetail(token, Fixtures.DEVICE).execute().body()
                .getExpirationTime();
    }

    /** Device manager, the seed device's detail, renew, a plan, then the payment screen. */
    private void openRenewalPayment(int plan) {
        app.click(R.id.rowMineDeviceManage).pump(500);
        ((ViewGroup) app.view(R.id.recyclerDevices)).getChildAt(0).performClick();
        app.until(() -> app.top() instanceof DeviceDetailActivity, 3000).pump(500).click(R.id.btnRenewDevice)
                .until(() -> app.top() instanceof RegisterPayActivity, 3000).click(plan).click(R.id.btnNext)
                .until(() -> app.top() instanceof PaymentMethodActivity, 3000).pump(500);
    }

    /** Device manager, batch mode, the seed device, confirm, then the payment screen. */
    private void openBatchRenewalPayment() {
        app.click(R.id.rowMineDeviceManage).pump(500).click(R.id.btnBatchSelect);
        ((ViewGroup) app.view(R.id.recyclerDevices)).getChildAt(0).performClick();
        app.click(R.id.btnBatchRenewal).until(() -> app.top() instanceof BatchRenewalConfirmActivity, 3000)
                .click(R.id.btnConfirm).until(() -> app.top() instanceof PaymentMethodActivity, 3000).pump(500);
    }

    @Test
    public void aRenewalPaidFromTheWalletExtendsTheDeviceAndLowersTheBalance() throws Exception {
        String before = expiration();
        openRenewalPayment(R.id.cardMonthlyContainer);
        // The balance row selects wallet payment, and btnAlipay then submits the payment.
        app.click(R.id.layoutBalanceContent).click(R.id.btnAlipay)
                .until(() -> app.top() instanceof DeviceDetailActivity, 5000);

        // 100.00 minus one month's 3.00 leaves 97.00.
        assertEquals("97.00", balance());
        // Expiry moves exactly one calendar month, compared on the first ten characters parsed as
        // a date.
        assertEquals(LocalDate.parse(before.substring(0, 10)).plusMonths(1).toString(), expiration().substring(0, 10));
    }

    @Test
    public void tooLittleBalanceShowsHowMuchIsMissing() throws Exception {
        Map<String, Object> fee = new HashMap<>();
        fee.put("deviceId", Fixtures.DEVICE);
        fee.put("paymentType", "yearly");
        // Three yearly fees of 30.00 leave 10.00, so a yearly renewal at 30.00 lacks 20.00.
        for (int i = 0; i < 3; i++) {
            ApiClient.getWalletApiService().payDeviceFee(token, fee).execute();
        }
        openRenewalPayment(R.id.cardYearlyContainer);

        assertTrue(app.screenTexts(), app.screenTexts().contains("余额不足,差 ¥20.00"));
        assertEquals(View.VISIBLE, app.view(R.id.btnRechargeFromPayment).getVisibility());
    }

    @Test
    public void anUnpaidAlipayAnswerCancelsAndChangesNothing() throws Exception {
        String before = expiration();
        openRenewalPayment(R.id.cardMonthlyContainer);
        // With no answer scripted and the wallet not chosen, the Alipay answer is unpaid, so
        // expiry and balance stay.
        app.click(R.id.btnAlipay).pump(500);

        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(before, expiration());
        assertEquals("100.00", balance());
    }

    @Test
    public void anUnpaidRechargeLeavesTheBalance() throws Exception {
        app.click(R.id.cardWallet).pump(500).click(R.id.btnRecharge).pump(300);
        assertTrue(app.screenTexts(), app.screenTexts().contains("100.00"));
        Dialog recharge = AppDriver.dialog();
        recharge.findViewById(R.id.btnPreset50).performClick();
        // Toasts are cleared, so the count afterwards covers only the confirm click.
        ShadowToast.reset();
        recharge.findViewById(R.id.btnConfirmRecharge).performClick();
        app.pump(800);

        // cancelled: no failure message, the dialog stays for another try
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(recharge.isShowing());
        assertTrue(recharge.findViewById(R.id.btnConfirmRecharge).isEnabled());
        assertEquals("100.00", balance());
    }

    @Test
    public void aPaidAlipayAnswerRegistersAndMarksThePaymentPaid() throws Exception {
        String before = expiration();
        openRenewalPayment(R.id.cardMonthlyContainer);
        // The scripted 9000 answer comes with backend.alipayPaid, so the backend records the
        // payment; the balance stays 100.00 because the wallet paid nothing.
        PayTask.answerNextPayForTest("9000", standIns.backend::alipayPaid);
        app.click(R.id.btnAlipay).until(() -> app.top() instanceof DeviceDetailActivity, 5000);

        assertNotEquals(before, expiration());
        assertEquals("100.00", balance());
    }

    @Test
    public void aPaidAnswerWithoutAlipaysNoticeCreditsNothing() throws Exception {
        String before = expiration();
        openRenewalPayment(R.id.cardMonthlyContainer);
        // Same 9000 answer but no paid notice, so the order stays unpaid at the backend and the
        // app stays on PaymentMethodActivity.
        PayTask.answerNextPayForTest("9000", null);
        app.click(R.id.btnAlipay).pump(800);

        assertEquals("更新付款状态失败: 未支付", ShadowToast.getTextOfLatestToast());
        assertEquals(PaymentMethodActivity.class, app.top().getClass());
        assertEquals(before, expiration());
    }

    @Test
    public void batchRenewalChargesEachSelectedDevice() throws Exception {
        openBatchRenewalPayment();
        app.click(R.id.layoutBalanceContent).click(R.id.btnAlipay).pump(500);

        // One device renewed monthly takes 3.00 from 100.00, leaving 97.00.
        assertTrue(app.screenTexts(), app.screenTexts().contains("已成功续费 1 台设备"));
        assertEquals("97.00", balance());
    }

    @Test
    public void aDeviceTheBatchRenewalFailedForKeepsItsExpiryInTheList() throws Exception {
        openBatchRenewalPayment();
        // meanwhile the balance goes to another device, down to 1.00
        Map<String, Object> fee = new HashMap<>();
        fee.put("deviceId", "13900000001");
        // 3 × 30.00 plus 3 × 3.00 is 99.00, leaving 1.00, too little for the selected renewal.
        for (String type : new String[]{"yearly", "yearly", "yearly", "monthly", "monthly", "monthly"}) {
            fee.put("paymentType", type);
            ApiClient.getWalletApiService().payDeviceFee(token, fee).execute();
        }
        app.click(R.id.layoutBalanceContent).click(R.id.btnAlipay)
                .until(() -> app.top() instanceof DeviceManagerActivity, 5000).pump(500);

        // The failed device's row must still show the backend's unchanged expiry, formatted as
        // DateUtils formats it.
        assertTrue(app.screenTexts(), app.screenTexts().contains("过期时间：" + DateUtils.formatExpirationDate(expiration())));
    }

    @Test
    public void billsListAMonthsAndARangesOrders() throws Exception {
        Map<String, Object> fee = new HashMap<>();
        fee.put("deviceId", Fixtures.DEVICE);
        fee.put("paymentType", "monthly");
        ApiClient.getWalletApiService().payDeviceFee(token, fee).execute();
        fee.put("paymentType", "yearly");
        // The monthly 3.00 and yearly 30.00 together make the 33.00 expected on the bill screen.
        ApiClient.getWalletApiService().payDeviceFee(token, fee).execute();

        app.click(R.id.rowMineOrder).pump(500);
        assertTrue(app.screenTexts(), app.screenTexts().contains("共 2 笔"));
        assertTrue(app.screenTexts().contains("¥33.00"));

        app.click(R.id.tvBillFilterEntry);
        Dialog filter = AppDriver.dialog();
        ((ViewGroup) filter.findViewById(R.id.rvBillMonths)).getChildAt(1).performClick();
        filter.findViewById(R.id.btnBillFilterConfirm).performClick();
        app.pump(500);
        assertTrue(app.screenTexts(), app.screenTexts().contains(Fixtures.context().getString(R.string.bill_empty)));

        app.click(R.id.tvBillFilterEntry);
        filter = AppDriver.dialog();
        filter.findViewById(R.id.tabRangeWrap).performClick();
        LocalDate today = LocalDate.now();
        // Both ends of the range are set to today, so the range covers both orders again.
        for (int id : new int[]{R.id.tvRangeFrom, R.id.tvRangeTo}) {
            filter.findViewById(id).performClick();
            DatePickerDialog picker = (DatePickerDialog) AppDriver.dialog();
            // updateDate takes a zero-based month, hence the minus one.
            picker.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
            picker.getButton(BUTTON_POSITIVE).performClick();
            app.pump(100);
        }
        filter.findViewById(R.id.btnBillFilterConfirm).performClick();
        app.pump(500);
        assertTrue(app.screenTexts(), app.screenTexts().contains("共 2 笔"));
    }
}

/*
 * Checks the app's Retrofit services against the backend that StandIns starts. A direct password
 * login supplies a token, which the wallet and device calls send as a Bearer header, and the
 * seed's values come back. The second test plants a token the backend never issued. It then lets
 * the mine tab's requests meet the rejection, and expects the app to clear its login and open the
 * phone login screen.
 */
package com.lanvomex.rycldw;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.fresh();
    }

    @Test
    public void callsThroughApiClientReachTheStandIn() throws Exception {
        Map<String, String> login = new HashMap<>();
        login.put("phone", Fixtures.PHONE);
        login.put("password", Fixtures.PASSWORD);
        // execute() runs the call synchronously on the test thread, so the body is read without
        // waiting for callbacks.
        AuthResponse auth = ApiClient.getAuthApiService().loginPassword(login).execute().body();
        assertTrue(auth.isSuccess());

        ApiResponse balance = ApiClient.getWalletApiService().getBalance("Bearer " + auth.getToken()).execute().body();
        assertEquals("100.00", balance.getBalance());
        ApiResponse devices = ApiClient.getDeviceApiService().getDevices("Bearer " + auth.getToken()).execute().body();
        assertEquals(Fixtures.DEVICE, devices.getDevices().get(0).getDeviceId());
        // getData is untyped, hence the cast before counting the three help entries.
        assertEquals(3, ((List<?>) ApiClient.getHelpApiService().getHelpList().execute().body().getData()).size());
    }

    @Test
    public void aRejectedTokenLogsOutAndOpensTheLoginScreen() {
        Fixtures.privacyAccepted();
        // Saved as if phone login had issued it, but the backend has no such token and rejects it.
        Fixtures.phoneLoggedIn("no-longer-valid");
        AppDriver app = new AppDriver().launch();

        // The logout is checked only after LoginNewPhoneActivity is on top, with a 5000 ms limit
        // on the wait.
        app.click(R.id.nav_mine).until(() -> app.top() instanceof LoginNewPhoneActivity, 5000);
        assertFalse(PreferenceUtil.isLoggedIn(Fixtures.context()));
        app.close();
    }
}

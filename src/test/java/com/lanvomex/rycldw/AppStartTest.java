/*
 * Drives the app's start under Robolectric: each test resets app and backend state through
 * Fixtures.fresh, optionally marks the privacy policy accepted, then launches through AppDriver
 * and checks which activity is on top and which texts the screen shows. Tab switches are checked
 * by clicking the bottom navigation ids and comparing screen texts before and after. One test
 * starts HomeContainerActivity itself with the select_mine extra instead of calling launch. Every
 * test closes its driver except the declining one, where no activity remains.
 */
package com.lanvomex.rycldw;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.fresh();
    }

    @Test
    public void launcherHandsOverToHomeWhoseTabsSwitch() {
        Fixtures.privacyAccepted();
        AppDriver app = new AppDriver().launch();

        assertEquals(HomeContainerActivity.class, app.top().getClass());
        // Passing the screen texts as the message makes a failing assertion print everything the
        // screen showed.
        assertTrue(app.screenTexts(), app.screenTexts().contains("设备编号：12345678901"));
        app.click(R.id.nav_mine);
        assertTrue(app.screenTexts().contains("手机号登录"));
        assertFalse(app.screenTexts().contains("设备编号"));
        app.click(R.id.nav_home);
        assertTrue(app.screenTexts().contains("设备编号：12345678901"));
        app.close();
    }

    @Test
    public void tappingHomeAgainWhenLoggedOutKeepsTheDefaultDeviceNumber() {
        Fixtures.privacyAccepted();
        AppDriver app = new AppDriver().launch();

        app.click(R.id.nav_home);
        assertTrue(app.screenTexts(), app.screenTexts().contains("设备编号：12345678901"));
        app.close();
    }

    @Test
    public void homeAskedForTheMineTabOpensOnMine() {
        Fixtures.privacyAccepted();
        AppDriver app = new AppDriver();
        // Starting from the application context rather than from an activity calls for
        // FLAG_ACTIVITY_NEW_TASK.
        Fixtures.context().startActivity(new Intent(Fixtures.context(), HomeContainerActivity.class)
                .putExtra("select_mine", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // With no launch call, pump(300) is what lets the started activity come up before its
        // texts are read.
        app.pump(300);

        assertTrue(app.screenTexts(), app.screenTexts().contains("手机号登录"));
        assertFalse(app.screenTexts().contains("设备编号"));
        app.close();
    }

    @Test
    public void decliningThePrivacyPolicyClosesTheApp() {
        AppDriver app = new AppDriver().launch();
        // Without privacyAccepted, launch stops at the privacy policy dialog, whose title is then
        // among the screen texts.
        assertTrue(app.screenTexts().contains(Fixtures.context().getString(R.string.privacy_policy_title)));

        app.answerDialog(BUTTON_NEGATIVE);
        // No activity on top shows that the negative answer finished the app, not only the dialog.
        assertNull(app.top());
    }
}

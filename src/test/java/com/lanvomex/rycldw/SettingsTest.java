package com.lanvomex.rycldw;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.lanvomex.rycldw.service.WorkcardForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        Fixtures.fresh();
        Fixtures.privacyAccepted();
        app = new AppDriver().grant(Manifest.permission.ACCESS_FINE_LOCATION).launch();
        app.click(R.id.nav_mine).click(R.id.btnSettings);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void updateCheckAndKeepAliveGuideAnswer() {
        app.click(R.id.layoutCheckUpdate).pump(500);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        app.click(R.id.layoutKeepAliveGuide);
        assertTrue(app.screenTexts(), app.screenTexts().contains("后台保活设置指引"));
    }

    private static void fix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(114.0);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) Fixtures.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    @Test
    public void theUnlockedKalmanSwitchSmoothsTheServicesFixes() {
        for (int tap = 0; tap < 5; tap++) {
            app.click(R.id.tvPermissionStatusTitle);
        }
        app.click(R.id.switchKalmanFilter).until(() -> app.service(WorkcardForegroundService.class) != null, 3000);

        fix(22.0);
        app.pump(200);
        // the service asks the GPS provider for one fix a minute
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        fix(23.0);
        app.pump(200);
        double latitude = WorkcardForegroundService.getLastLocation().getLatitude();
        assertTrue("smoothed " + latitude, latitude > 22.0 && latitude < 23.0);
    }
}

package com.lanvomex.rycldw;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvomex.rycldw.service.WorkcardForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.TimeUnit;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandIns standIns;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        standIns = Fixtures.fresh();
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

    @Test
    public void anUpdateAnsweredAfterTheAppClosedIsLeftUnshown() throws Exception {
        standIns.backend.release("0.1.16", false);
        app.view(R.id.layoutCheckUpdate).performClick();
        while (AppDriver.callsInFlight() > 0) Thread.sleep(20);
        // the answer waits on the main thread while the user closes the app
        app.close();
        assertNull(AppDriver.dialog());
    }

    /** Android's download manager ends the update dialog's download with this status. */
    private void downloadEnds(int status) {
        Fragment dialog = ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("update_dialog");
        long id = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "updateManager"), "downloadId");
        DownloadManager downloads = (DownloadManager) Fixtures.context().getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        app.pump(600);
    }

    @Test
    public void aMandatoryUpdateIsRetriedAfterAFailedDownloadAndStaysOverTheInstaller() throws Exception {
        standIns.backend.release("0.1.16", true);
        app.click(R.id.layoutCheckUpdate).pump(300);
        Dialog update = AppDriver.dialog();
        update.findViewById(R.id.btnDownload).performClick();
        downloadEnds(DownloadManager.STATUS_FAILED);
        assertEquals(View.VISIBLE, update.findViewById(R.id.btnDownload).getVisibility());

        update.findViewById(R.id.btnDownload).performClick();
        File apk = new File(Fixtures.context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        downloadEnds(DownloadManager.STATUS_SUCCESSFUL);
        update.findViewById(R.id.btnInstall).performClick();
        app.pump(300);
        // the user backs out of the installer: the forced update still stands
        assertTrue(update.isShowing());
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

/*
 * Walks the app through a whole session under Robolectric, printing AppDriver.describe() after
 * each step: first start and policy, phone login, restart, logout and device login, a simulated
 * GPS location, and the location history. Every action is followed by a pump, so the printed
 * screen shows what the app made of replies that had already arrived. The run ends by dumping
 * everything standIns.platform received.
 */
package com.lanvomex.rycldw;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Jt808PlatformStandIn;
import stubs.StandIns;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the app under Robolectric, started from its launcher and used the
 * way a user would, against the stand-ins of stubs/. It prints, step by step, the activity on top
 * and the texts on screen (and in a dialog), then what the JT/T 808 platform stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private AppDriver app;

    private void show(String step) {
        System.out.println("\n== " + step + " ==\n" + app.describe());
    }

    @Test
    public void start() throws Exception {
        StandIns standIns = Fixtures.fresh();
        // Location permissions, background included, are granted before launch; the install-time
        // ones are granted in the AppDriver constructor.
        app = new AppDriver().grant(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        app.launch().pump(1000);
        show("first start from the launcher: Home tab, privacy policy");
        app.answerDialog(BUTTON_POSITIVE).pump(1000);
        show("policy accepted");
        app.click(R.id.nav_mine).pump(500);
        show("Mine tab, logged out");

        // until() fails the run if HomeContainerActivity isn't on top within 5 s. The extra 1.5 s
        // pump lets follow-up work settle before printing.
        app.click(R.id.btnPhoneLogin).type(R.id.etPhone, Fixtures.PHONE).type(R.id.etPassword, Fixtures.PASSWORD)
                .click(R.id.btnLogin).until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(1500);
        show("logged in by phone " + Fixtures.PHONE);

        // close() destroys every activity and service, so the next launch() starts the launcher
        // activity from scratch, as a cold start would.
        app.close();
        app.launch().pump(1000);
        show("app closed and started again: the stand-in's newer policy");
        app.answerDialog(BUTTON_POSITIVE).pump(1000);

        // Logs out from the Mine tab via its title, the logout row, and the positive button of the
        // confirmation dialog.
        app.click(R.id.nav_mine).click(R.id.tvTitle).click(R.id.layoutLogout).answerDialog(BUTTON_POSITIVE).pump(500);
        app.click(R.id.btnDeviceLogin).type(R.id.etDeviceId, Fixtures.DEVICE)
                .type(R.id.etDevicePassword, Fixtures.DEVICE_PASSWORD).click(R.id.btnLogin)
                .until(() -> app.top() instanceof HomeContainerActivity, 5000).pump(1500);
        show("logged out, then logged in as device " + Fixtures.DEVICE + " (shift on)");

        LocationManager locationManager = (LocationManager) Fixtures.context().getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder status = new GnssStatus.Builder();
        // Seven GPS satellites, all with ephemeris and almanac. Only svid 1 to 6 are flagged as
        // used in the fix, so the status reports six used out of seven.
        for (int svid = 1; svid <= 7; svid++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 35f, 40f, 120f, true, true, svid <= 6,
                    false, 0f, false, 0f);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.543096);
        fix.setLongitude(114.057865);
        fix.setAccuracy(8f);
        // Both timestamps are taken now: the wall clock, and the shadowed elapsed clock that
        // AppDriver already moved an hour ahead.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Waits up to 15 s for any message with id 0x0200 to reach standIns.platform. received()
        // is checked between 50 ms pumps.
        app.until(() -> standIns.platform.received().stream().anyMatch(r -> r.msgId == 0x0200), 15000).pump(1500);
        show("a GPS fix from Android's location provider, reported");

        app.click(R.id.btnViewLastLocation).pump(1000);
        show("location history");

        System.out.println("\n== what the JT/T 808 platform stand-in received ==");
        // Each Received is printed with its own toString.
        for (Jt808PlatformStandIn.Received received : standIns.platform.received()) {
            System.out.println(received);
        }
        app.close();
    }
}

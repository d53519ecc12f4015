package com.lanvomex.rycldw;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.DateSelector;
import com.google.android.material.datepicker.MaterialDatePicker;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.LocationRecord;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.LocationHistoryUtil;
import com.lanvomex.rycldw.util.MotionDetector;
import com.lanvomex.rycldw.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubs.Jt808PlatformStandIn;
import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    private StandIns standIns;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        standIns = Fixtures.fresh();
        Fixtures.privacyAccepted();
        app = new AppDriver().grant(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION).launch();
        app.click(R.id.nav_mine).click(R.id.btnDeviceLogin).type(R.id.etDeviceId, Fixtures.DEVICE)
                .type(R.id.etDevicePassword, Fixtures.DEVICE_PASSWORD).click(R.id.btnLogin)
                .until(() -> WorkcardForegroundService.isManagementServerConnected
                        && WorkcardForegroundService.isLocationServer1Connected, 10000);
    }

    @After
    public void tearDown() {
        app.close();
    }

    private int reports() {
        return (int) standIns.platform.received().stream().filter(r -> r.msgId == 0x0200).count();
    }

    private void feedFix(double latitude, double longitude) {
        feedFix(latitude, longitude, 0f);
    }

    private void feedFix(double latitude, double longitude, float bearing) {
        LocationManager locationManager = (LocationManager) Fixtures.context().getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 6; svid++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 35f, 40f, 120f, true, true, svid <= 5,
                    false, 0f, false, 0f);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(6f);
        fix.setBearing(bearing);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
    }

    @Test
    public void aFixIsReportedToThePlatformAndListedAsAcked() {
        feedFix(22.543096, 114.057865);
        app.until(() -> reports() == 2, 10000);

        Jt808PlatformStandIn.Received report = standIns.platform.received().stream()
                .filter(r -> r.msgId == 0x0200).findFirst().get();
        assertEquals(Fixtures.DEVICE, report.deviceId);
        assertEquals(22.543096, report.latitude, 1e-6);
        assertEquals(114.057865, report.longitude, 1e-6);
        assertEquals(5, report.satellites);
        app.until(() -> LocationHistoryUtil.getAllRecords(Fixtures.context(), Fixtures.DEVICE).stream()
                .anyMatch(r -> r.getSendStatus() == LocationRecord.SEND_STATUS_ALL_SUCCESS && r.getId() > 0), 5000);
        assertTrue(app.screenTexts(), app.screenTexts().contains("卫星良好(5/6)"));
        assertTrue(app.screenTexts().contains("已开启"));

        app.click(R.id.btnViewLastLocation);
        assertEquals(LocationHistoryActivity.class, app.top().getClass());
        assertTrue(app.screenTexts(), app.screenTexts().contains("经度: 114.057865, 纬度: 22.543096"));
    }

    @Test
    public void aFixSouthAndWestIsReportedInItsHemispheres() {
        feedFix(-33.868820, -70.650000);
        app.until(() -> reports() == 2, 10000);

        Jt808PlatformStandIn.Received report = standIns.platform.received().stream()
                .filter(r -> r.msgId == 0x0200).findFirst().get();
        assertEquals(-33.868820, report.latitude, 1e-6);
        assertEquals(-70.650000, report.longitude, 1e-6);
    }

    @Test
    public void aTurnIsFollowedWithAFixEverySecond() {
        feedFix(22.5431, 114.0578, 0f);
        app.until(() -> reports() == 2, 10000);
        // the next fix comes a reporting interval later, heading east
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        feedFix(22.5434, 114.0581, 90f);
        app.pump(300);

        WorkcardForegroundService service = app.service(WorkcardForegroundService.class);
        assertEquals(MotionDetector.State.MOVING_TURNING,
                ((MotionDetector) ReflectionHelpers.getField(service, "motionDetector")).getState());
        assertEquals(Integer.valueOf(1000), ReflectionHelpers.getField(service, "requestedIntervalMs"));
    }

    @Test
    public void aStationaryPhoneIsNotReportedByTheAlarmWithinItsLongerInterval() throws Exception {
        feedFix(22.5431, 114.0578);
        app.until(() -> reports() == 2, 10000);
        // the stationary-detect sensor fires, as Android would deliver it
        Object detector = ReflectionHelpers.getField(app.service(WorkcardForegroundService.class), "activityDetector");
        TriggerEvent still = ReflectionHelpers.callConstructor(TriggerEvent.class,
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        still.sensor = ShadowSensor.newInstance(Sensor.TYPE_STATIONARY_DETECT);
        ((TriggerEventListener) ReflectionHelpers.getField(detector, "triggerListener")).onTrigger(still);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        AlarmManager alarms = (AlarmManager) Fixtures.context().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        app.pump(500);
        assertEquals(2, reports());
    }

    @Test
    public void trackPlaybackListsTheDaysReports() {
        feedFix(22.543096, 114.057865);
        app.until(() -> reports() == 2, 10000).pump(500);

        openTrackPlayback();
        assertTrue(app.screenTexts(), app.screenTexts().contains("经度: 114.057865, 纬度: 22.543096"));
        WebView map = app.top().findViewById(R.id.webView);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, map.getSettings().getMixedContentMode());
    }

    private void openTrackPlayback() {
        Fixtures.context().startActivity(new Intent(Fixtures.context(), TrackPlaybackActivity.class)
                .putExtra("device_id", Fixtures.DEVICE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        app.pump(1000);
    }

    /** Picks a day (UTC midnight; null: the picker's today) in the track's date picker, the looper held. */
    @SuppressWarnings("unchecked")
    private void pickTrackDay(Long dayUtc) {
        app.top().findViewById(R.id.tvDate).performClick();
        FragmentManager fragments = ((FragmentActivity) app.top()).getSupportFragmentManager();
        fragments.executePendingTransactions();
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) fragments.findFragmentByTag("datePicker");
        if (dayUtc != null) {
            ((DateSelector<Long>) ReflectionHelpers.getField(picker, "dateSelector")).select(dayUtc);
        }
        picker.requireDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
    }

    @Test
    public void aDayPickedWhileAnotherDayLoadsIsTheDayListed() {
        feedFix(22.543096, 114.057865);
        app.until(() -> reports() == 2, 10000).pump(500);
        openTrackPlayback();

        pickTrackDay(MaterialDatePicker.todayInUtcMilliseconds() - 24 * 3600_000L);
        pickTrackDay(null);
        app.pump(1000);
        assertTrue(app.screenTexts(), app.screenTexts().contains("经度: 114.057865, 纬度: 22.543096"));
    }

    @Test
    public void theDayPickedForTheTrackIsShownOnAPhoneBehindUtc() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            openTrackPlayback();
            pickTrackDay(null);
            app.pump(300);
            LocalDate today = LocalDate.now();
            assertEquals(today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日",
                    ((TextView) app.view(R.id.tvDate)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void manualUploadSendsAnotherReportAndStopsTheSpinner() {
        feedFix(22.5431, 114.0578);
        app.until(() -> reports() == 2, 10000);

        app.click(R.id.btnUploadLocation);
        app.until(() -> reports() == 4, 10000).pump(500);
        assertEquals(View.GONE, app.top().findViewById(R.id.progressBar).getVisibility());
        assertEquals(2, LocationHistoryUtil.getAllRecords(Fixtures.context(), Fixtures.DEVICE).size());
    }

    @Test
    public void shiftOffStopsTheServiceAndItsConnections() {
        app.click(R.id.layoutShiftSwitch).pump(500);

        assertNull(app.service(WorkcardForegroundService.class));
        assertFalse(WorkcardForegroundService.isManagementServerConnected);
        assertFalse(WorkcardForegroundService.isLocationServer1Connected);
    }

    @Test
    public void anExpiredDeviceIsStoppedAndLoggedOutWithTheExpiredNotice() {
        standIns.backend.expire(Fixtures.DEVICE);
        feedFix(22.5431, 114.0578);

        app.until(() -> app.top() instanceof LoginDeviceActivity, 10000);
        assertTrue(app.screenTexts(), app.screenTexts().contains("设备已过期"));
        assertFalse(PreferenceUtil.isLoggedIn(Fixtures.context()));
        assertNull(app.service(WorkcardForegroundService.class));
    }

    @Test
    public void aDeviceItsOwnerDeletedIsLoggedOutWithTheMissingNotice() throws Exception {
        Map<String, String> login = new HashMap<>();
        login.put("phone", Fixtures.PHONE);
        login.put("password", Fixtures.PASSWORD);
        String owner = "Bearer " + ApiClient.getAuthApiService().loginPassword(login).execute().body().getToken();
        ApiClient.getDeviceApiService().unbindDevice(owner, Fixtures.DEVICE).execute();

        feedFix(22.5431, 114.0578);
        app.until(() -> app.top() instanceof LoginDeviceActivity, 10000);
        assertTrue(app.screenTexts(), app.screenTexts().contains("设备已不可用"));
        assertFalse(PreferenceUtil.isLoggedIn(Fixtures.context()));
    }

    @Test
    public void newServerAddressesReconnectLocationServerOne() throws Exception {
        Jt808PlatformStandIn other = new Jt808PlatformStandIn(standIns.backend);
        int port = other.start(0);
        Intent edit = new Intent(Fixtures.context(), ModifyServerAddressActivity.class)
                .putExtra("device_id", Fixtures.DEVICE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Fixtures.context().startActivity(edit);
        app.pump(500).type(R.id.etServerAddress1, "127.0.0.1").type(R.id.etServerPort1, String.valueOf(port))
                .click(R.id.btnConfirm);

        app.until(() -> other.received().stream().anyMatch(r -> r.msgId == 0x0102), 10000)
                .until(() -> WorkcardForegroundService.isLocationServer1Connected, 5000);
        List<Jt808PlatformStandIn.Received> received = other.received();
        assertEquals(Fixtures.DEVICE, received.get(0).deviceId);
        other.stop();
    }
}

/*
 * Robolectric tests of TrackingService. They cover rejecting inaccurate fixes, uploading good
 * ones, stopping when the server session ends, waiting out a start with location off, and the STOP
 * action. After login each test takes the start intent the app issued and builds the service from
 * it. Fixes are then fed through the shadow LocationManager. The results are read from the
 * service's static message field and from the server's last fix for user 7.
 */
package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Test public void uploadsGoodFixesAndStopsWhenTheSessionEnds() throws Exception {
        final Farm farm = new Farm(Farm.DRIVER);
        farm.login();
        final Intent start = shadowOf(Farm.app()).getNextStartedService();
        final LocationManager locations = Farm.app().getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final ServiceController<TrackingService> service =
                Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        Farm.await(() -> TrackingService.message.startsWith("Güncel GPS konumu bekleniyor"));

        // A fix with 250 m accuracy is rejected with the low-accuracy message; the later fix with
        // 12 m accuracy is accepted.
        shadowOf(locations).simulateLocation(fix(39.9, 32.8, 250f));
        Farm.idleFor(100);
        assertTrue(TrackingService.message.startsWith("Konum doğruluğu düşük"));
        Farm.idleFor(5_000);
        shadowOf(locations).simulateLocation(fix(39.92077, 32.85411, 12f));
        Farm.idleFor(10_000);
        Farm.await(() -> farm.server.lastFix(7) != null);
        // The server stores the form fields as sent, so the latitude arrives with eight decimals
        // and vehicle id 31 is a value the app itself sent.
        assertEquals("39.92077000", farm.server.lastFix(7).get("lat"));
        assertEquals("31", farm.server.lastFix(7).get("vehicle_id"));
        Farm.await(() -> "Konum sunucuya gönderildi".equals(TrackingService.message));

        // The session ends on the server: the next check stops the service.
        Farm.endSession(start.getStringExtra("cookie"));
        // The long idle leaves time for the service's next session check.
        Farm.idleFor(15_000);
        Farm.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Oturum sona erdi; tekrar giriş yapın", TrackingService.message);
    }

    @Test public void locationOffAtStartSettlesAndUploadsOnceItIsOn() throws Exception {
        final Farm farm = new Farm(Farm.DRIVER);
        farm.login();
        final Intent start = shadowOf(Farm.app()).getNextStartedService();
        final LocationManager locations = Farm.app().getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(false);
        Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        // The location-off message is set immediately on start, before any idling.
        assertEquals("Telefonun konum/GPS ayarını açın", TrackingService.message);
        Farm.await(() -> TrackingService.message.startsWith("Konumunuz kapalı"));

        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix(39.92077, 32.85411, 12f));
        Farm.idleFor(15_000);
        Farm.await(() -> farm.server.lastFix(7) != null);
        assertEquals("39.92077000", farm.server.lastFix(7).get("lat"));
    }

    @Test public void theStopActionStopsTrackingForGood() throws Exception {
        new Farm(Farm.DRIVER);
        final TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // onStartCommand is called directly with a STOP intent; no start intent from a login is
        // involved.
        service.onStartCommand(new Intent(TrackingService.STOP), 0, 1);
        assertTrue(TrackingService.userStopped);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix has an
     * age of zero whichever clock the service measures it by.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}

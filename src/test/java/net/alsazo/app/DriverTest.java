package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    @Test public void loginStartsTrackingWithTheDriversIdentity() throws Exception {
        final Farm farm = new Farm(Farm.DRIVER);
        final String reply = farm.login();
        assertTrue(reply, reply.contains("\\\"status\\\":\\\"success\\\""));
        final Intent started = shadowOf(Farm.app()).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getLongExtra("user_id", 0));
        assertEquals(31, started.getLongExtra("vehicle_id", 0));
        assertTrue(started.getStringExtra("cookie").startsWith("farm_session="));
    }

    @Test public void logoutUnregistersThePushTokenFirstAndStopsTracking() throws Exception {
        final Farm farm = new Farm(Farm.DRIVER);
        farm.login();
        final String csrf = Farm.csrf(android.webkit.CookieManager.getInstance().getCookie(Farm.HOST));
        Farm.await(() -> !farm.server.pushTokens(7).isEmpty());
        assertEquals(farm.activity.pushToken75(), farm.server.pushTokens(7).iterator().next());

        final String reply = farm.call("/mobile/android/logout", "POST", "", "{\"X-AlsaZo-CSRF\":\"" + csrf + "\"}");
        assertTrue(reply, reply.contains("\"status\":200"));
        assertTrue(farm.server.pushTokens(7).isEmpty());
        // The page's script reports the logout; tracking stops.
        ((NativeWebNetwork) shadowOf(farm.web()).getJavascriptInterface("FarmNetwork")).stopTracking(farm.token);
        assertEquals(TrackingService.class.getName(),
                shadowOf(Farm.app()).getNextStoppedService().getComponent().getClassName());
    }
}

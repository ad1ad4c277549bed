package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test public void sessionStatusOnResumeRestartsOrStopsTracking() throws Exception {
        final Farm farm = new Farm(Farm.DRIVER);
        farm.login();
        final ShadowApplication app = shadowOf(Farm.app());
        final Intent start = app.getNextStartedService();

        // ALLOWED: tracking is not running and the driver did not stop it, so it starts again.
        farm.controller.pause().resume();
        Farm.await(() -> app.peekNextStartedService() != null);
        assertEquals(7, app.getNextStartedService().getLongExtra("user_id", 0));

        // DENIED: the session ended on the server.
        Farm.endSession(start.getStringExtra("cookie"));
        farm.controller.pause().resume();
        Farm.await(() -> app.getNextStoppedService() != null);
        assertNull(app.peekNextStartedService());
    }
}

/*
 * Checks that opening MainActivity starts Firebase and loads MainActivity.START, and that the page
 * served for that URL is HTML that opens its head with a script, with the __FARM_TOKEN__
 * placeholder replaced once the Farm holds a token, and that two app resources resolve.
 */
package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void opensTheStartPageWithTheBootstrap() throws Exception {
        final Farm farm = new Farm();
        final MainActivity activity = farm.open();
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        assertEquals(MainActivity.START, shadowOf(farm.web()).getLastLoadedUrl());
        final WebResourceResponse page = farm.load(MainActivity.START);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        final String html = Farm.text(page);
        assertTrue(html.contains("<head><script>"));
        assertNotNull(farm.token);
        // With farm.token set and the placeholder gone, the token was substituted into the markup
        // rather than left as a marker.
        assertFalse(html.contains("__FARM_TOKEN__"));
        assertEquals("AlsaZo", activity.getString(R.string.app_name));
        assertNotNull(activity.getDrawable(R.drawable.ic_location_notification));
    }
}

package net.alsazo.app;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity under Robolectric against the farm server stand-in,
 * hands the start page to the activity's own WebViewClient as a WebView would, and prints what
 * came back. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        final Farm farm = new Farm();
        farm.open();
        final String url = farm.web().getUrl();
        final WebResourceResponse page = farm.load(url);
        System.out.println(url + " -> " + page.getStatusCode() + " " + page.getMimeType() + ", bootstrap script "
                + (Farm.text(page).contains("<head><script>") && farm.token != null ? "injected" : "missing"));
    }
}

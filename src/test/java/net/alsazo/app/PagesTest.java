package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Test public void redirectedOwnPageIsReloadedAtItsFinalUrl() throws Exception {
        final Farm farm = new Farm();
        farm.open();
        assertEquals(204, farm.load(Farm.HOST + "/mobile/android/go").getStatusCode());
        Farm.await(() -> MainActivity.START.equals(shadowOf(farm.web()).getLastLoadedUrl()));
    }

    @Test public void failedLoadsShowTheNativeFailureWhoseRetryReloads() throws Exception {
        final Farm farm = new Farm();
        final MainActivity activity = farm.open();
        // An allowed asset host that does not resolve here: the main-frame fetch fails natively.
        assertEquals(503, farm.load("https://unpkg.com/").getStatusCode());
        Farm.await(() -> activity.failure.getVisibility() == View.VISIBLE);
        assertEquals(PageFailure.message(WebViewClient.ERROR_HOST_LOOKUP), activity.failureText.getText().toString());
        activity.failure.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.failure.getVisibility());

        // A WebView error of a subframe is ignored; one of the current page is shown.
        final WebViewClient client = shadowOf(farm.web()).getWebViewClient();
        final String page = farm.web().getUrl();
        client.onReceivedError(farm.web(), Farm.request(page, false), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals(View.GONE, activity.failure.getVisibility());
        client.onReceivedError(farm.web(), Farm.request(page, true), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals(View.VISIBLE, activity.failure.getVisibility());
        assertEquals(PageFailure.message(WebViewClient.ERROR_TIMEOUT), activity.failureText.getText().toString());
        activity.failure.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.failure.getVisibility());
        assertEquals(2, shadowOf(farm.web()).getReloadInvocations());
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error"; }
        };
    }
}

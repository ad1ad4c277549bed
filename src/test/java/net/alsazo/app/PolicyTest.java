package net.alsazo.app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private static final String OWN = "https://app-server.example";

    @Test public void webNetworkPolicyKeepsTheBridgeAndRedirectsOnAllowedHosts() {
        for (String path : new String[] { "/mobile/app/x", "/mobile/work/device75", "/mobile/android/login",
                "/mobile/android/logout", "/mobile/android/session-status", "/mobile/android/app/update-location" })
            assertTrue(path, WebNetworkPolicy.api(OWN + path, "POST"));
        for (String url : new String[] { OWN + "/mobile/app/%2e%2e/x", OWN + "/mobile/app/../admin",
                OWN + "/mobile/app/a\\b", OWN + "/mobile/android/other", "http://app-server.example/mobile/app/x",
                "https://app-server.example:8443/mobile/app/x", "https://u@app-server.example/mobile/app/x",
                "https://unpkg.com/mobile/app/x" })
            assertFalse(url, WebNetworkPolicy.api(url, "GET"));
        assertFalse(WebNetworkPolicy.api(OWN + "/mobile/app/x", "PUT"));
        assertTrue(WebNetworkPolicy.page(OWN + "/mobile/android/"));
        assertFalse(WebNetworkPolicy.page(OWN + "/indir/android/"));
        assertTrue(WebNetworkPolicy.get("https://fonts.gstatic.com/a.woff"));
        assertFalse(WebNetworkPolicy.get("https://example.org/"));
        assertTrue(WebNetworkPolicy.redirect(OWN + "/a", OWN + "/b"));
        assertFalse(WebNetworkPolicy.redirect(OWN + "/a", "https://unpkg.com/b"));
        assertTrue(WebNetworkPolicy.redirect("https://unpkg.com/a", "https://cdn.jsdelivr.net/b"));
        assertFalse(WebNetworkPolicy.redirect("https://unpkg.com/a", OWN + "/b"));
    }

    @Test public void pageFailuresBelongOnlyToTheirMainFrame() {
        assertTrue(PageFailure.belongsToPage(true, OWN + "/mobile/android/?a=1#x", OWN + "/mobile/android/?a=1"));
        assertFalse(PageFailure.belongsToPage(true, OWN + "/mobile/android/?a=2", OWN + "/mobile/android/?a=1"));
        assertFalse(PageFailure.belongsToPage(false, OWN + "/mobile/android/", OWN + "/mobile/android/"));
        assertFalse(PageFailure.belongsToPage(true, null, OWN));
        assertTrue(PageFailure.message(-99).startsWith("Sayfa yüklenemedi."));
    }

    @Test public void sessionAndLocationRules() {
        assertEquals(SessionPolicy.Decision.DENIED, SessionPolicy.decide(401, true, 10, "c"));
        assertEquals(SessionPolicy.Decision.DENIED, SessionPolicy.decide(403, null, 0, null));
        assertEquals(SessionPolicy.Decision.DENIED, SessionPolicy.decide(200, false, 10, "c"));
        assertEquals(SessionPolicy.Decision.UNAVAILABLE, SessionPolicy.decide(500, true, 10, "c"));
        assertEquals(SessionPolicy.Decision.UNAVAILABLE, SessionPolicy.decide(200, null, 10, "c"));
        assertEquals(SessionPolicy.Decision.UNAVAILABLE, SessionPolicy.decide(200, true, 0, "c"));
        assertEquals(SessionPolicy.Decision.UNAVAILABLE, SessionPolicy.decide(200, true, 10, ""));
        assertEquals(SessionPolicy.Decision.ALLOWED, SessionPolicy.decide(200, true, 10, "c"));

        assertTrue(LocationPolicy.usable(90, -180, 200f, 60_000));
        assertFalse(LocationPolicy.usable(39, 32, 200.5f, 0));
        assertFalse(LocationPolicy.usable(39, 32, 5f, 60_001));
        assertFalse(LocationPolicy.usable(39, 32, 5f, -1));
        assertFalse(LocationPolicy.usable(Double.NaN, 32, 5f, 0));
        assertFalse(LocationPolicy.usable(90.5, 32, 5f, 0));
    }

    @Test public void updateReleasesMustBeValidTrustedAndFromTheSameSigner() {
        final String hash = "ab".repeat(32), apk = OWN + "/indir/android/releases/alsazo-31.apk";
        assertTrue(UpdatePolicy.valid(31, 30, 26, 1, hash, apk));
        assertFalse(UpdatePolicy.valid(31, 32, 26, 1, hash, apk));
        assertFalse(UpdatePolicy.valid(31, 30, 25, 1, hash, apk));
        assertFalse(UpdatePolicy.valid(31, 30, 26, UpdatePolicy.MAX_BYTES + 1, hash, apk));
        assertFalse(UpdatePolicy.valid(31, 30, 26, 1, hash.substring(1), apk));
        for (String url : new String[] { apk + "?x=1", "http://app-server.example/indir/android/releases/alsazo-31.apk",
                "https://app-server.example:444/indir/android/releases/alsazo-31.apk",
                OWN + "/indir/android/alsazo-31.apk", OWN + "/indir/android/releases/other-31.apk" })
            assertFalse(url, UpdatePolicy.trustedApk(url));
        assertTrue(UpdatePolicy.identityMatches("p", "p", 3, 3, Set.of("a", "b"), Set.of("b", "a")));
        assertFalse(UpdatePolicy.identityMatches("p", "p", 3, 3, Set.of(), Set.of()));
        assertFalse(UpdatePolicy.identityMatches("p", "p", 3, 4, Set.of("a"), Set.of("a")));
        assertEquals("00ff7f", UpdatePolicy.hex(new byte[] { 0, -1, 127 }));
        assertTrue(UpdatePolicy.required(30, 31));
        assertFalse(UpdatePolicy.newer(31, 31));
    }

    @Test public void updateArtifactsAreCheckedWhileCopied() throws Exception {
        final byte[] apk = new byte[40_000];
        final String hash = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        final List<Integer> progress = new ArrayList<>();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        UpdateArtifact.copy(new ByteArrayInputStream(apk), out, apk.length, hash.toUpperCase(), () -> false, progress::add);
        assertEquals(apk.length, out.size());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        for (Object[] bad : new Object[][] { { apk.length - 1L, hash }, { apk.length + 1L, hash },
                { (long) apk.length, "00".repeat(32) }, { 0L, hash } }) {
            try {
                UpdateArtifact.copy(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), (Long) bad[0],
                        (String) bad[1], () -> false, v -> { });
                fail("accepted " + bad[0]);
            } catch (java.io.IOException expected) { }
        }
        try {
            UpdateArtifact.copy(new ByteArrayInputStream(apk), out, apk.length, hash, () -> true, v -> { });
            fail("not cancelled");
        } catch (java.io.InterruptedIOException expected) { }
    }

    @Test public void updateChecksNeverOverlap() {
        final UpdateCheckCycle cycle = new UpdateCheckCycle();
        assertFalse(cycle.start(false));
        cycle.foreground();
        assertTrue(cycle.start(false));
        assertFalse(cycle.pending());
        assertFalse(cycle.start(true));
        cycle.finish();
        assertTrue(cycle.start(true));
    }
}

/*
 * Robolectric test of the in-app push-to-talk radio. It covers the key injected into the page
 * script, joining once the microphone permission is granted, playing a clip from a second driver,
 * holding to talk, leaving, and keeping preferences for a later controller. The test drives the
 * RadioController registered as the FarmRadio65 JavaScript interface with JSON commands. It checks
 * the effects through the server's member and message lists and through the last JavaScript
 * evaluated in the web view. The second driver takes part only through raw HTTP calls to the radio
 * API.
 */
package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Reads a JSON member with a regex instead of a parser. The value runs up to the next quote,
     * comma or closing brace, so this works for tokens, keys and numbers but not for strings that
     * contain those characters. A missing member fails the test with the whole JSON as the
     * message.
     */
    private static String field(String json, String name) {
        final Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }

    /** The second driver talks from another phone: join, claim and upload a clip. */
    private static void secondDriverTalks(byte[] clip) throws Exception {
        final String login = Farm.http("POST", "/mobile/android/login", null, "application/x-www-form-urlencoded",
                "username=mehmet&password=tarla-2".getBytes(StandardCharsets.UTF_8));
        // The second space-separated word of the login reply is used as the session cookie for the
        // calls that follow.
        final String cookie = login.split(" ")[1];
        // The state call supplies the radio CSRF value, which every later POST sends as
        // X-Radio-CSRF.
        final String csrf = field(Farm.http("GET", "/radio64/api?action=state", cookie, null, null), "csrf");
        final String form = "application/x-www-form-urlencoded";
        // Join returns a member token. Claim with that token returns the key showing that this
        // member holds the channel, and the upload must carry both values.
        final String token = field(Farm.http("POST", "/radio64/api", cookie, form,
                "action=join".getBytes(StandardCharsets.UTF_8), "X-Radio-CSRF", csrf), "token");
        final String key = field(Farm.http("POST", "/radio64/api", cookie, form,
                ("action=claim&token=" + token).getBytes(StandardCharsets.UTF_8), "X-Radio-CSRF", csrf), "key");
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Builds the multipart body by hand with boundary b: the plain fields come first, with
        // request_key r1 naming this upload, and the audio part comes last.
        for (String[] f : new String[][] { { "action", "upload" }, { "token", token }, { "key", key }, { "request_key", "r1" } })
            body.write(("--b\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write("--b\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"voice.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        body.write(clip);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        // Only the status prefix of the reply is checked.
        assertTrue(Farm.http("POST", "/radio64/api", cookie, "multipart/form-data; boundary=b", body.toByteArray(),
                "X-Radio-CSRF", csrf).startsWith("200"));
    }

    private static boolean shown(Farm farm, String text) {
        // Only the last evaluated script is searched, so text that was shown earlier and then
        // replaced is no longer found.
        return String.valueOf(shadowOf(farm.web()).getLastEvaluatedJavascript()).contains(text);
    }

    @Test public void joinsPlaysTalksAndLeaves() throws Exception {
        final Farm farm = new Farm(Farm.DRIVER);
        // Every media source reports a 300 ms duration and no preparation delay, so a clip
        // finishes playing after a short idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        farm.login();
        // Each activation injects the script with a fresh key.
        farm.controller.pause().resume();
        // The injected script carries the key as a quoted run of 72 hex digits and dashes, and
        // every command must present this key.
        final Matcher injected = Pattern.compile("'([0-9a-f-]{72})'").matcher(shadowOf(farm.web()).getLastEvaluatedJavascript());
        assertTrue(injected.find());
        final String key = injected.group(1);
        final RadioController radio = (RadioController) shadowOf(farm.web()).getJavascriptInterface("FarmRadio65");

        radio.command(key, "{\"action\":\"join\"}");
        Farm.idleFor(200);
        // Join first asks for RECORD_AUDIO with request code 650. Robolectric records the request
        // but does not answer it, so the grant is delivered by hand.
        assertEquals(650, shadowOf(farm.activity).getLastRequestedPermission().requestCode);
        shadowOf(Farm.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        farm.activity.onRequestPermissionsResult(650, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Farm.await(() -> farm.server.radioMembers().contains(7L) && shown(farm, "Ahmet Yılmaz"));
        // A command with the wrong key must be ignored, so the driver is still a member
        // afterwards.
        radio.command("wrong", "{\"action\":\"leave\"}");
        Farm.idleFor(50);
        assertTrue(farm.server.radioMembers().contains(7L));

        // A clip from the second driver is polled, downloaded and played.
        secondDriverTalks(new byte[3000]);
        // The idle gives the controller time to notice, fetch and start the new clip from the
        // second driver.
        Farm.idleFor(3000);
        Farm.await(() -> shown(farm, "Mehmet Kaya konuşuyor."));
        // Once the 300 ms clip has ended, the status text goes back to the ready message.
        Farm.idleFor(400);
        assertTrue(shown(farm, "Kanal hazır."));

        // Hold to talk: claim, record (the microphone writes the file), release tail, upload.
        radio.command(key, "{\"action\":\"start\"}");
        Farm.await(() -> shown(farm, "\"recording\":true"));
        // Exactly one take file with the radio65- prefix must exist. The test fills it with 5000
        // bytes, and the server's 7:5000 entry later shows that this file was uploaded.
        final File[] takes = farm.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("radio65-"));
        assertEquals(1, takes.length);
        Files.write(takes[0].toPath(), new byte[5000]);
        radio.command(key, "{\"action\":\"end\"}");
        Farm.idleFor(600);
        // The take is deleted once the upload's reply is read, which may be after the server stored it.
        Farm.await(() -> farm.server.radioMessages().contains("7:5000") && !takes[0].exists());

        // Preferences are sent before leaving, so a fresh controller can later be shown to restore
        // them.
        radio.command(key, "{\"action\":\"preferences\",\"muted\":true,\"listenOnly\":false,\"volume\":40}");
        radio.command(key, "{\"action\":\"leave\"}");
        Farm.await(() -> !farm.server.radioMembers().contains(7L));
        radio.command(key, "{\"action\":\"join\"}");
        Farm.await(() -> farm.server.radioMembers().contains(7L));
        // Pausing the activity alone must also take the driver out of the channel.
        farm.controller.pause();
        Farm.await(() -> !farm.server.radioMembers().contains(7L));

        // The preferences are kept for a new controller.
        new RadioController(farm.activity).activate();
        Farm.idleFor(150);
        assertTrue(shown(farm, "\"muted\":true") && shown(farm, "\"volume\":40"));
    }
}

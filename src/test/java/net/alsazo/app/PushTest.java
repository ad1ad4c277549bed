/*
 * Robolectric tests for push messaging: registering the device token with the server, subscribing
 * to the public topic, showing incoming messages as notifications, and creating Firebase from
 * saved options when the application started none. Each test first builds a Farm and then uses its
 * activity, controller and server. Pause and resume cycles on the controller trigger the session
 * checks that decide whether a token is sent. The server's pushTokens(7) shows what was registered
 * for the logged-in driver, whose id is 7.
 */
package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test public void registersTheTokenOnceInSixHoursAndSubscribesThePublicTopic() throws Exception {
        final Farm farm = new Farm(Farm.DRIVER);
        farm.login();
        // Registration happens in the background after login, so the test waits until the server
        // holds a token for user 7 instead of asserting at once.
        Farm.await(() -> !farm.server.pushTokens(7).isEmpty());
        // The token the activity reports through pushToken75 must be the single token the server
        // holds.
        final String token = farm.activity.pushToken75();
        assertEquals(token, farm.server.pushTokens(7).iterator().next());
        // The topic set is read from the firebase_messaging preferences; if no set was stored,
        // getStringSet returns the null default and contains throws, so the test fails with an
        // exception rather than an assertion.
        assertTrue(farm.activity.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
                .getStringSet("topics", null).contains("alsazo_public79"));

        // The server forgets the token; a session check within six hours does not send it again.
        final String cookie = android.webkit.CookieManager.getInstance().getCookie(Farm.HOST);
        final String csrf = Farm.csrf(cookie);
        // Unregistering over HTTP with the session cookie and its CSRF header removes the token on
        // the server only, so any resend by the app would show up as a non-empty set.
        Farm.http("POST", "/mobile/work/device75", cookie, "application/x-www-form-urlencoded",
                ("action=unregister&token=" + token).getBytes(StandardCharsets.UTF_8), "X-AlsaZo-CSRF", csrf);
        farm.controller.pause().resume();
        // Each round idles and also sleeps 50 ms of real time, about half a second in all, so a
        // resend has every chance to reach the server before the set is checked for being empty.
        for (int i = 0; i < 10; i++) { Farm.idleFor(10); Thread.sleep(50); }
        assertTrue(farm.server.pushTokens(7).isEmpty());

        // A new token from the host is registered at the next check.
        farm.activity.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).edit()
                .putString("token", "rotated-token").commit();
        // The rotated value is written to the preferences and announced through onNewToken before
        // the resume that triggers the next check.
        Robolectric.buildService(Push75Service.class).create().get().onNewToken("rotated-token");
        farm.controller.pause().resume();
        Farm.await(() -> farm.server.pushTokens(7).contains("rotated-token"));
    }

    @Test public void incomingMessagesAreShownAsNotifications() throws Exception {
        new Farm(Farm.DRIVER);
        // The service is built directly; the Farm sets up the environment, and no login takes
        // place.
        final Push75Service service = Robolectric.buildService(Push75Service.class).create().get();
        final Bundle shown = new Bundle();
        // Keys with the gcm.notification prefix make RemoteMessage report a notification payload,
        // and google.message_id supplies the message id that the notification is later looked up
        // by.
        shown.putString("gcm.notification.title", "Sulama");
        shown.putString("gcm.notification.body", "Yarın 06:00'da başlıyor.");
        shown.putString("google.message_id", "m1");
        service.onMessageReceived(new RemoteMessage(shown));
        // This message carries only data keys and no message id, so its title and body must come
        // from the data map, and it is found by content rather than by id.
        final Bundle data = new Bundle();
        data.putString("title", "Hasat");
        data.putString("body", "Tarla 3 hazır.");
        service.onMessageReceived(new RemoteMessage(data));

        final NotificationManager manager = Farm.app().getSystemService(NotificationManager.class);
        // Two notifications mean that neither message replaced the other.
        assertEquals(2, shadowOf(manager).size());
        // The notification id is the hash code of the message id, so the first message is looked
        // up as "m1".hashCode().
        final Notification first = shadowOf(manager).getNotification("m1".hashCode());
        assertEquals("Sulama", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yarın 06:00'da başlıyor.", first.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "Hasat".equals(n.extras.getString(Notification.EXTRA_TITLE))
                        && "Tarla 3 hazır.".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    /** A fresh process whose application started no Firebase: the service rebuilds it from saved options. */
    @Config(application = android.app.Application.class)
    @Test public void theServiceRebuildsFirebaseFromSavedOptions() {
        // With the plain Application configured, no FirebaseApp exists before the service is
        // created.
        assertTrue(FirebaseApp.getApps(Farm.app()).isEmpty());
        // The options saved under push75 are the only source left, so creating the service must
        // produce exactly one FirebaseApp from them.
        Farm.app().getSharedPreferences("push75", Context.MODE_PRIVATE).edit().putString("options",
                "{\"enabled\":true,\"app_id\":\"1:1:android:1\",\"api_key\":\"k\",\"sender_id\":\"1\",\"project_id\":\"p\"}").commit();
        Robolectric.buildService(Push75Service.class).create();
        assertEquals(1, FirebaseApp.getApps(Farm.app()).size());
    }
}

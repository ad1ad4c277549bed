package net.alsazo.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Registers this device's Firebase token with the server under the current session cookie and CSRF
 * token, at most once per six hours unless the cookie or the stored token changes.
 */
final class Push75 {
    private final MainActivity activity;
    // The cookie and the throttle fields are also read and written by the registration thread.
    private volatile String cookie = "", registeredToken = "";
    private String csrf = "";
    private volatile long registeredAt;
    private boolean starting;

    Push75(MainActivity activity) { this.activity = activity; }

    void configure(JSONObject config, String live, String csrfToken) {
        // A different cookie means a different session, so clearing registeredAt makes the next
        // register() send the token again.
        if (!cookie.equals(live)) registeredAt = 0;
        cookie = live; csrf = csrfToken;
        if (config == null || !config.optBoolean("enabled")) return;
        try {
            // Firebase is initialised only once per process. The options are saved so restore()
            // can rebuild the same app when the messaging service starts without this activity.
            if (FirebaseApp.getApps(activity).isEmpty()) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId(config.getString("app_id"))
                        .setApiKey(config.getString("api_key"))
                        .setGcmSenderId(config.getString("sender_id"))
                        .setProjectId(config.getString("project_id")).build();
                FirebaseApp.initializeApp(activity, options);
                activity.getSharedPreferences("push75", Context.MODE_PRIVATE).edit()
                        .putString("options", config.toString()).apply();
            }
            activity.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("farm_announcements75", "Çiftlik duyuruları",
                            NotificationManager.IMPORTANCE_DEFAULT));
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            register();
        } catch (Exception ignored) { }
    }

    void publicAnnouncements() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        if (!activity.getSystemService(NotificationManager.class).areNotificationsEnabled()) return;
        try {
            activity.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("farm_announcements75", "AlsaZo duyuruları",
                            NotificationManager.IMPORTANCE_DEFAULT));
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().subscribeToTopic("alsazo_public79");
        } catch (Exception ignored) { }
    }

    /**
     * Returns early without registering while a token request is in flight, within the throttle
     * window, with no cookie, or before Firebase exists.
     */
    void register() {
        publicAnnouncements();
        // onNewToken stores a rotated token under the same key. A mismatch with the last
        // registered token drops the throttle.
        if (!registeredToken.equals(activity.getSharedPreferences("push75", Context.MODE_PRIVATE)
                .getString("token", ""))) registeredAt = 0;
        // The window is 6 × 60 × 60,000 = 21,600,000 ms. starting stops a second getToken call
        // from overlapping the first.
        if (System.currentTimeMillis() - registeredAt < 6L * 60L * 60_000L
                || starting
                || cookie.isEmpty() || FirebaseApp.getApps(activity).isEmpty()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        starting = true;
        // Captured now so a later configure() cannot change which session this pending
        // registration is sent under.
        String liveCookie = cookie;
        String liveCsrf = csrf;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // Cleared before the success check so a failed token fetch can be retried on the next
            // call.
            starting = false;
            if (!task.isSuccessful()) return;
            String token = task.getResult();
            activity.getSharedPreferences("push75", Context.MODE_PRIVATE).edit()
                    .putString("token", token).apply();
            new Thread(() -> {
                try {
                    FarmApi.Result result = FarmApi.request("/mobile/work/device75",
                            liveCookie, liveCsrf,
                            "action=device&token=" + URLEncoder.encode(token, "UTF-8"));
                    // Only a 200 under the still current cookie records the registration. Any
                    // other result leaves registeredAt unchanged, so a later call retries if the
                    // window was already open.
                    if (result.code == 200 && liveCookie.equals(cookie)) {
                        registeredToken = token;
                        registeredAt = System.currentTimeMillis();
                    }
                } catch (Exception ignored) { }
            }).start();
        });
    }

    /**
     * Rebuilds Firebase from the options saved by configure(). It does nothing if an app already
     * exists or the saved config is missing or disabled.
     */
    static void restore(Context context) {
        try {
            if (!FirebaseApp.getApps(context).isEmpty()) return;
            JSONObject config = new JSONObject(context.getSharedPreferences("push75",
                    Context.MODE_PRIVATE).getString("options", "{}"));
            if (!config.optBoolean("enabled")) return;
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId(config.getString("app_id"))
                    .setApiKey(config.getString("api_key"))
                    .setGcmSenderId(config.getString("sender_id"))
                    .setProjectId(config.getString("project_id")).build());
        } catch (Exception ignored) { }
    }
}

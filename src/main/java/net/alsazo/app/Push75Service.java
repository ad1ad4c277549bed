package net.alsazo.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase messages and shows them on the shared announcements channel.
 */
public class Push75Service extends FirebaseMessagingService {
    /**
     * This service can start in a process where the activity never ran, so Firebase must be
     * rebuilt from saved options first.
     */
    @Override public void onCreate() { super.onCreate(); Push75.restore(this); }

    @Override public void onNewToken(String token) {
        // Stored only. Push75.register() sees that it differs from the registered token and sends
        // it on its next run.
        getSharedPreferences("push75", MODE_PRIVATE).edit().putString("token", token).apply();
        FirebaseMessaging.getInstance().subscribeToTopic("alsazo_public79");
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("farm_announcements75",
                "Çiftlik duyuruları", NotificationManager.IMPORTANCE_DEFAULT));
        // The notification payload is preferred; data-only messages fall back to their "title" and
        // "body" keys.
        String title = message.getNotification() != null ? message.getNotification().getTitle()
                : message.getData().get("title");
        String body = message.getNotification() != null ? message.getNotification().getBody()
                : message.getData().get("body");
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The same message id always maps to the same notification id, so a repeated delivery
        // replaces its notification instead of adding one.
        String id = message.getMessageId() == null
                ? String.valueOf(System.currentTimeMillis()) : message.getMessageId();
        manager.notify(id.hashCode(),
                new Notification.Builder(this, "farm_announcements75")
                        .setSmallIcon(R.drawable.ic_location_notification)
                        .setContentTitle(title == null ? "AlsaZo" : title)
                        .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(open).setAutoCancel(true).build());
    }
}

/*
 * Stand-in for Firebase Cloud Messaging (stubs/firebase, see README): no Google servers here, so
 * the installation token is made at random once and kept in the app's private storage, and topics
 * are kept there too. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private boolean autoInit;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public Task<Void> subscribeToTopic(String topic) {
        SharedPreferences prefs = prefs();
        if (prefs == null) return Result.done(false, null);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        return Result.done(true, null);
    }

    /** This installation's token; the task fails while no FirebaseApp exists. */
    public Task<String> getToken() {
        SharedPreferences prefs = prefs();
        if (prefs == null) return Result.done(false, null);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString("token", token).apply();
        }
        return Result.done(true, token);
    }

    /** The app's private storage, or null while no FirebaseApp exists. */
    private static SharedPreferences prefs() {
        try {
            return FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** A task that completes on the main looper. */
    private static final class Result<T> extends Task<T> {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
        private boolean complete, successful;
        private T result;

        static <T> Result<T> done(boolean successful, T result) {
            Result<T> task = new Result<>();
            task.main.post(() -> {
                task.complete = true;
                task.successful = successful;
                task.result = result;
                for (OnCompleteListener<T> listener : task.listeners) listener.onComplete(task);
                task.listeners.clear();
            });
            return task;
        }

        @Override public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            if (complete) main.post(() -> listener.onComplete(this));
            else listeners.add(listener);
            return this;
        }

        @Override public boolean isSuccessful() { return successful; }

        @Override public T getResult() {
            if (!successful) throw new IllegalStateException("Task failed");
            return result;
        }
    }
}

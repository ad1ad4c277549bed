/*
 * Stand-in for Firebase's FirebaseApp (stubs/firebase, see README): Firebase needs Google Play
 * services and Google's servers, which don't run here. Only the members the app calls.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Builds the default app from the app's google_* string resources; null when they are missing. */
    public static FirebaseApp initializeApp(Context context) {
        String appId = string(context, "google_app_id");
        if (appId == null || appId.isEmpty()) return null;
        synchronized (apps) {
            for (FirebaseApp app : getApps(context)) return app;
        }
        return initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(string(context, "google_api_key"))
                .setGcmSenderId(string(context, "gcm_defaultSenderId"))
                .setProjectId(string(context, "project_id")).build());
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        Context application = context.getApplicationContext();
        synchronized (apps) {
            // A new application object is a new process: apps of an earlier one are gone.
            apps.removeIf(app -> app.context != application);
            if (!apps.isEmpty()) throw new IllegalStateException("FirebaseApp already exists");
            FirebaseApp app = new FirebaseApp(application, options);
            apps.add(app);
            return app;
        }
    }

    /** The apps created in this process. */
    public static List<FirebaseApp> getApps(Context context) {
        Context application = context.getApplicationContext();
        List<FirebaseApp> result = new ArrayList<>();
        synchronized (apps) {
            for (FirebaseApp app : apps) if (app.context == application) result.add(app);
        }
        return result;
    }

    /** The app of this process; throws while none exists. */
    public static FirebaseApp getInstance() {
        synchronized (apps) {
            if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
            return apps.get(0);
        }
    }

    public Context getApplicationContext() { return context; }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}

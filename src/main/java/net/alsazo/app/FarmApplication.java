package net.alsazo.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/** Initializes Firebase when the application process starts. */
public final class FarmApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity is created, so Firebase is ready for every
        // later call.
        FirebaseApp.initializeApp(this);
    }
}

/*
 * Stand-in for Google Play services' Task (stubs/firebase, see README). Only the members the app
 * calls.
 */
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
    public abstract boolean isSuccessful();
    public abstract T getResult();
}

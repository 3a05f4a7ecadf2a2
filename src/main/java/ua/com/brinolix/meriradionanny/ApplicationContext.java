/*
 * Application subclass that counts process starts and tracks whether any of the app's activities
 * is on screen. onCreate registers the instance as an observer of the process-wide lifecycle. That
 * lifecycle's onStart and onStop flip the volatile visible flag, which isVisible reads from any
 * thread; the other lifecycle callbacks only delegate.
 */
package ua.com.brinolix.meriradionanny;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

public class ApplicationContext extends Application implements DefaultLifecycleObserver {

    private static final String logTag = ApplicationContext.class.getSimpleName();
    private volatile boolean visible;

    /**
     * The cast only holds when this class is the application declared for the process; otherwise
     * it throws ClassCastException.
     */
    public static ApplicationContext getInstance(Context context) {
        return (ApplicationContext) context.getApplicationContext();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        // Set only after the delegated call; onStop clears it the same way.
        visible = true;
        Log.i(logTag, "App is now visible.");
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        visible = false;
        Log.i(logTag, "App is no longer visible.");
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        SharedPreferences preferences = getSharedPreferences(FeatureSettings.prefsName, Context.MODE_PRIVATE);
        int appRunTimes = preferences.getInt("appRunTimes", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // The counter rises once per process creation, for example from 0 to 1 on first launch,
        // and apply writes it asynchronously.
        editor.putInt("appRunTimes", appRunTimes + 1);
        editor.apply();
    }

}

package ua.com.brinolix.meriradionanny;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.o_2;
import androidx.lifecycle.x_2;

public class ApplicationContext extends Application implements androidx.lifecycle.c_2 {

    private static final String logTag = ApplicationContext.class.getSimpleName();
    /**
     * Volatile so that reads from other threads see the latest value without locking.
     */
    private volatile boolean visible;

    public static ApplicationContext getInstance(Context context) {
        // Throws ClassCastException unless this class is the manifest's application class.
        return (ApplicationContext) context.getApplicationContext();
    }

    @Override
    public void a(o_2 owner) {
        androidx.lifecycle.b_2.d(this, owner);
    }

    @Override
    public void b(o_2 owner) {
        androidx.lifecycle.b_2.b(this, owner);
    }

    @Override
    public void c(o_2 owner) {
        androidx.lifecycle.b_2.a(this, owner);
    }

    @Override
    public void f(o_2 owner) {
        androidx.lifecycle.b_2.c(this, owner);
    }

    @Override
    public void g(o_2 owner) {
        androidx.lifecycle.b_2.e(this, owner);
        // Set only after the delegated call; h clears it the same way.
        visible = true;
        Log.i(logTag, "App is now visible.");
    }

    @Override
    public void h(o_2 owner) {
        androidx.lifecycle.b_2.f(this, owner);
        visible = false;
        Log.i(logTag, "App is no longer visible.");
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x_2.k().a().a(this);
        SharedPreferences preferences = getSharedPreferences(FeatureSettings.prefsName, 0);
        // The first launch reads 0 and stores 1.
        int appRunTimes = preferences.getInt("appRunTimes", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("appRunTimes", appRunTimes + 1);
        // apply() writes in the background, so a reader right after this may still see the old
        // count.
        editor.apply();
    }

}

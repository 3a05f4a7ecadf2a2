/*
 * Stores an integer amplitude for a dialog preference whose editing dialog uses the
 * pref_amplitude_preference layout. The default comes from the XML attribute, or 50 when it is
 * unset. onSetInitialValue loads the persisted value through setAmplitude, which both caches it in
 * the field and writes it back to storage.
 */
package ua.com.brinolix.meriradionanny;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ua.com.brinolix.meriradionanny.free.R;
import ua.com.brinolix.meriradionanny.preferences.DialogPreferenceFix;

public class AmplitudePreference extends DialogPreferenceFix {

    /**
     * Cached copy of the last value passed to setAmplitude; it stays 0 until onSetInitialValue
     * runs.
     */
    private int amplitude;

    public AmplitudePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmplitudePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
        persistInt(amplitude);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_amplitude_preference;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 50);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A null default keeps the current amplitude; either way the value passes through
        // getPersistedInt before setAmplitude stores it.
        setAmplitude(getPersistedInt(defaultValue != null ? (int) defaultValue : amplitude));
    }

}

package ua.com.brinolix.meriradionanny;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;

import ua.com.brinolix.meriradionanny.free.R;
import util.MicRecorder;

/**
 * Shows the microphone's live levels against the threshold chosen on the SeekBar. Recording runs
 * while the dialog is open.
 */
public class AmplitudePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    public AmplitudeView amplitudeView;
    public SeekBar thresholdBar;
    ArrayList<Integer> amplitudes = new ArrayList<>();
    MicRecorder recorder = MicRecorder.getInstance();
    Handler handler = new Handler(Looper.getMainLooper());

    Runnable levelUpdater = new Runnable() {
        @Override
        public void run() {
            amplitudes.add(recorder.getSoundLevel());
            // One level per column the view can show.
            if (amplitudes.size() > amplitudeView.maxLines) {
                amplitudes.remove(0);
            }
            amplitudeView.setAmplitudes(amplitudes, thresholdBar.getProgress());
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The key is stored under "key" in the fragment arguments.
     */
    public static AmplitudePreferenceDialogFragmentCompat newInstance(String key) {
        AmplitudePreferenceDialogFragmentCompat fragment = new AmplitudePreferenceDialogFragmentCompat();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        amplitudeView = view.findViewById(R.id.amplitudeView);
        thresholdBar = view.findViewById(R.id.seekBar);
        thresholdBar.setProgress(((AmplitudePreference) getPreference()).getAmplitude());
        recorder.startRecording();
        handler.post(levelUpdater);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        handler.removeCallbacks(levelUpdater);
        recorder.stopRecording();
        // Nothing is saved on cancel. callChangeListener can still veto the new threshold.
        if (positiveResult) {
            int threshold = thresholdBar.getProgress();
            AmplitudePreference preference = (AmplitudePreference) getPreference();
            if (preference.callChangeListener(threshold)) {
                preference.setAmplitude(threshold);
            }
        }
    }
}

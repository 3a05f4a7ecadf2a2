package util;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * The app's one microphone recorder. The level is in decibels of the peak of the latest 16-bit
 * samples: 0 for silence, about 90.3 at full scale.
 */
public class MicRecorder {

    private static final String logTag = "MicRecorder";
    private static final int sampleRate = 8000;
    private static MicRecorder instance;

    private AudioRecord audioRecord;
    private short[] buffer;

    public static synchronized MicRecorder getInstance() {
        if (instance == null) {
            instance = new MicRecorder();
        }
        return instance;
    }

    /**
     * False when the microphone can't be opened, e.g. without the permission or while another app
     * holds it.
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean startRecording() {
        stopRecording();
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
            }
        } catch (RuntimeException e) {
            Log.e(logTag, "startRecording: " + e.getMessage());
        }
        if (!isRecording()) {
            stopRecording();
            return false;
        }
        buffer = new short[bufferSize / 2];
        return true;
    }

    public synchronized void stopRecording() {
        if (audioRecord != null) {
            if (isRecording()) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    public synchronized boolean isRecording() {
        return audioRecord != null
                && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    public synchronized int getSoundLevel() {
        if (!isRecording()) {
            return 0;
        }
        int read = audioRecord.read(buffer, 0, buffer.length);
        int peak = 0;
        for (int i = 0; i < read; i++) {
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        return peak == 0 ? 0 : (int) Math.round(20 * Math.log10(peak));
    }
}

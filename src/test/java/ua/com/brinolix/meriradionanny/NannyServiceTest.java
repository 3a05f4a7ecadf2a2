/*
 * Robolectric tests that drive NannyService through its start-up, its microphone-triggered calls,
 * its reactions to phone states, silent mode, the low-battery SMS and its shutdown, and that check
 * MicRecorder's decibel conversion. Each test writes its settings into the shared preferences and
 * then calls start(), which creates the service and delivers one start command. feed() scripts the
 * peaks the shadowed microphone returns, and waitFor() advances the main looper while real time
 * passes, so the service's real-time timer gets to tick. A call shows up as a started ACTION_CALL
 * activity when showApp() has made the app visible, and as a full-screen notification otherwise.
 * tearDown destroys whatever service and activity the test left behind.
 */
package ua.com.brinolix.meriradionanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ua.com.brinolix.meriradionanny.free.R;
import util.MicRecorder;

/**
 * The service's timer ticks every 500 ms of real time, so these tests wait for it while they run
 * the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class NannyServiceTest {

    /**
     * Stored as "PhoneNumber" in setUp, and expected both as "tel:" + parent in every call and as
     * the destination of the low-battery SMS.
     */
    static final String parent = "+380501234567";
    /**
     * Peak sample values for feed(); the tests expect three loud reads to trigger a call and quiet
     * reads to trigger nothing.
     */
    static final int loud = 20000;  // 86 dB
    static final int quiet = 100;   // 40 dB

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file FeatureSettings reads, so feature flags and switches written here
     * are what the service sees.
     */
    SharedPreferences prefs = app.getSharedPreferences(FeatureSettings.prefsName, Context.MODE_PRIVATE);
    /**
     * Stays null when a test never starts the service, and a test that destroys the service itself
     * sets it back to null so tearDown doesn't destroy it twice.
     */
    ServiceController<NannyService> controller;
    ActivityController<MainActivity> main;
    AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Its shadow sets the call states the service listens to, optionally with the caller's number.
     */
    TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Before
    public void setUp() {
        // commit() writes synchronously, so the values are in place before the service reads them.
        // startPause is off so recording begins at once; tests that need the pause turn it back
        // on.
        prefs.edit().putString("PhoneNumber", parent).putBoolean("startPause", false).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // ProcessLifecycleOwner outlives the test: leave it stopped.
        if (main != null) {
            // Advancing a second lets ProcessLifecycleOwner's delayed stop event run, so the next
            // test doesn't start with the app still counted as visible.
            main.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Shows the main screen, which makes the app visible as ProcessLifecycleOwner tells it. */
    void showApp() {
        // Initialises ProcessLifecycleOwner so that it tracks the MainActivity started next.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The call tests rely on this flag to get a started call activity instead of a full-screen
        // notification.
        assertTrue(ApplicationContext.getInstance(app).isVisible());
        // Empties the queue of started activities so nextCall() only sees what the service starts
        // after this point.
        shadowOf(app).clearNextStartedActivities();
    }

    NannyService start() {
        // Start flags 0 and start id 1, as a single plain start would deliver them.
        controller = Robolectric.buildService(NannyService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** Each microphone read gets the next peak, then silence. */
    static void feed(int... peaks) {
        // The counter is shared by every read, so the n-th read of any AudioRecord gets peaks[n].
        // For example, feed(loud, quiet) gives 20000, then 100, then 0 from then on.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                int read = reads.getAndIncrement();
                // The whole buffer is filled with one value, so the peak of each read is exactly
                // that value. The cast to short keeps only values from -32768 to 32767 intact.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts,
                        (short) (read < peaks.length ? peaks[read] : 0));
                // Reporting the full requested size makes every read look complete.
                return sizeInShorts;
            }
        });
    }

    /** Runs the main looper, 100 ms of its clock a step, until the condition holds or 6 s pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is measured in real time because the timer ticks in real time. Each round
        // advances the looper clock 100 ms and then sleeps 50 ms of real time. A false result
        // means nothing happened within 6 s, which is how the negative tests assert that no call
        // was made.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    Intent nextCall() {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // started activity, and a non-call intent is dropped.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null && Intent.ACTION_CALL.equals(intent.getAction()) ? intent : null;
    }

    Notification callNotification() {
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // The foreground notification has no full-screen intent, as quietSoundCallsNobody
            // shows by finding none while the service runs, so only a call notification matches.
            if (notification.fullScreenIntent != null) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheForegroundNotification() {
        NannyService service = start();

        assertEquals(140787, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.str_notify_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startPauseCountsDownEverySecondThenRecords() throws Exception {
        // The delay is stored as a string. With "2", the receiver must see exactly 2 and then 0.
        prefs.edit().putBoolean("startPause", true).putString("startPauseDelay", "2").commit();
        List<Integer> counts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counts.add(intent.getIntExtra("extra_milisecs", -1));
                // Fails the test if recording had already started when any pause broadcast
                // arrived.
                assertFalse(MicRecorder.getInstance().isRecording());
            }
        }, new IntentFilter("ua.com.brinolix.meriradionanny.pause"));
        start();

        // Recording must start only after the countdown has broadcast its last value.
        assertTrue(waitFor(() -> MicRecorder.getInstance().isRecording()));
        assertEquals(Arrays.asList(2, 0), counts);
    }

    @Test
    public void loudSoundOnThreeStrikesCallsTheParentOnTheChosenSimWithTheSpeaker() throws Exception {
        // Both the purchased feature flag and the switch are set, because
        // lockedProOptionsStayOffWhateverIsStored shows that a stored switch alone does nothing.
        prefs.edit().putBoolean(FeatureSettings.dualSimKey, true).putBoolean("isDualSim", true)
                .putString("simSlot", "1").putBoolean("loudMode", true).putString("loudModeDelay", "3")
                .commit();
        showApp();
        // The first three reads are loud, which makes three strikes.
        feed(loud, loud, loud);
        start();

        // A one-element array lets the lambda hand the intent it found back to the test.
        Intent[] call = new Intent[1];
        assertTrue(waitFor(() -> (call[0] = nextCall()) != null));
        assertEquals("tel:" + parent, call[0].getDataString());
        // SIM slot 1 from "simSlot" must appear under both extras.
        assertEquals(1, call[0].getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(1, call[0].getIntExtra("simSlot", -1));
        // The speaker stays off when the call starts and is switched on only after loudModeDelay's
        // 3 seconds of looper time.
        assertFalse(audioManager.isSpeakerphoneOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void callWhileTheAppIsHiddenIsAFullScreenNotification() throws Exception {
        // showApp() is not called, so the app is hidden and the call has to arrive as a
        // full-screen notification.
        feed(loud, loud, loud);
        start();

        assertTrue(waitFor(() -> callNotification() != null));
        // The notification's PendingIntent keeps the call intent it would start.
        Intent call = shadowOf(callNotification().fullScreenIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + parent, call.getDataString());
        // Without the dual-SIM feature, the call goes out on slot 0.
        assertEquals(0, call.getIntExtra("com.android.phone.extra.slot", -1));
    }

    @Test
    public void quietSoundCallsNobody() throws Exception {
        // Five quiet reads and then silence: no strike ever counts.
        feed(quiet, quiet, quiet, quiet, quiet);
        start();

        assertFalse(waitFor(() -> callNotification() != null || nextCall() != null));
    }

    @Test
    public void oneQuietTickBetweenStrikesKeepsThem() throws Exception {
        // Each single quiet tick lies between two strikes, so the count reaches three on the last
        // loud read.
        feed(loud, quiet, loud, quiet, loud);
        start();

        assertTrue(waitFor(() -> callNotification() != null));
    }

    @Test
    public void twoQuietTicksRestoreTheStrikes() throws Exception {
        // Two quiet ticks in a row clear the first strike, so the last two loud reads give only
        // two strikes and no call comes within 6 s.
        feed(loud, quiet, quiet, loud, loud);
        start();

        assertFalse(waitFor(() -> callNotification() != null));
    }

    @Test
    public void noRecordingDuringACall() throws Exception {
        // The phone is already off-hook before the service starts.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        feed(loud, loud, loud);
        start();

        assertFalse(waitFor(() -> MicRecorder.getInstance().isRecording() || callNotification() != null));
    }

    @Test
    public void parentIsCalledBackAfterTheParentsCall() throws Exception {
        // The callback needs the purchased flag and the "callback" switch together.
        prefs.edit().putBoolean(FeatureSettings.callMeBackKey, true).putBoolean("callback", true)
                .putBoolean("startPause", true).commit();
        showApp();
        start();

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, parent);
        // While the parent's call is ringing, the service places no call.
        assertNull(nextCall());
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The callback is placed when the state returns to idle.
        assertEquals("tel:" + parent, nextCall().getDataString());
    }

    @Test
    public void silentModeIsRestoredWhenTheServiceStops() {
        prefs.edit().putBoolean(FeatureSettings.silentModeKey, true).putBoolean("changeProfile", true).commit();
        // Granting notification policy access allows the ringer mode to be changed to silent.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A non-zero ring volume lets the test tell a restored volume from the 0 set by silent
        // mode.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        start();

        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        // A call ending restores the sound, then silences it again.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());

        // The service is destroyed here to check that the restore happens on destroy; setting
        // controller to null keeps tearDown from destroying it again.
        controller.destroy();
        controller = null;
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void lockedProOptionsStayOffWhateverIsStored() {
        // Only the switches are stored, not the feature flags, so the service must act as if all
        // three were off.
        prefs.edit().putBoolean("callback", true).putBoolean("changeProfile", true)
                .putBoolean("startPause", true).commit();
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        showApp();
        start();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, parent);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(nextCall());
    }

    @Test
    public void lowBatterySendsOneSmsUntilTheBatteryIsOkay() {
        prefs.edit().putBoolean("smsLowBattery", true).putBoolean("startPause", true).commit();
        start();
        // The shadow of the default SmsManager records the last text sent.
        SmsManager smsManager = SmsManager.getDefault();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // Running the looper delivers the broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(parent, shadowOf(smsManager).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.sms_low_battery_text),
                shadowOf(smsManager).getLastSentTextMessageParams().getText());
        // Clearing the record lets the next step show that a second low-battery broadcast sends
        // nothing.
        shadowOf(smsManager).clearLastSentTextMessageParams();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(smsManager).getLastSentTextMessageParams());

        // BATTERY_OKAY re-arms the SMS, so the next BATTERY_LOW, delivered in order by the same
        // idle(), sends again.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(smsManager).getLastSentTextMessageParams());
    }

    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return -1;
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void microphoneThatCannotStartStopsTheService() throws Exception {
        boolean[] stopped = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter("ua.com.brinolix.meriradionanny.service.stopped"));
        NannyService service = start();

        // The service must both stop itself and announce that it has stopped.
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf() && stopped[0]));
        assertEquals(app.getString(R.string.err_mrecorder_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stoppingReleasesTheRecorderAndTheWakeLock() throws Exception {
        start();
        assertTrue(waitFor(() -> MicRecorder.getInstance().isRecording()));
        // The newest wake lock created, taken here to be the one the service acquired when it
        // started recording.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        controller.destroy();
        controller = null;
        // Destroying the service must stop the recorder, release the wake lock and remove every
        // notification, the foreground one included.
        assertFalse(MicRecorder.getInstance().isRecording());
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void soundLevelIsDecibelsOfThePeak() {
        MicRecorder recorder = MicRecorder.getInstance();
        // Before any recording, the level is 0.
        assertEquals(0, recorder.getSoundLevel());
        assertTrue(recorder.startRecording());
        try {
            // The source is replaced after startRecording; it still applies because each read asks
            // the source at read time.
            feed(0, 32767, 1000, -32768);
            // A peak of 0 gives 0 rather than a logarithm of zero. The remaining expectations fit
            // 20·log10 of the peak's magnitude, dropping the fraction: 32767 gives 90.3, so 90;
            // 1000 gives 60; and -32768 counts by its magnitude, so 90.
            assertEquals(0, recorder.getSoundLevel());
            assertEquals(90, recorder.getSoundLevel());
            assertEquals(60, recorder.getSoundLevel());
            assertEquals(90, recorder.getSoundLevel());
        } finally {
            recorder.stopRecording();
        }
    }
}

/*
 * Runs as a foreground service that watches the microphone level and calls a stored parent number
 * once enough loud half-second samples pile up. A Timer fires CountdownTask every 500 ms: it
 * counts down a pause, then starts the shared MicRecorder, then compares each level reading with
 * micLimit and counts strikes. When the strikes run out, dialNumber starts an ACTION_CALL intent,
 * either directly or through a full-screen notification. Call-state events from PhoneStateListener
 * or TelephonyCallback, depending on the API level, all go to onResult. onResult tracks the
 * parent's call, may call back, and puts the ringer state that saveRingState captured in onCreate
 * back in place. A battery receiver can send one SMS per low-battery period.
 */
package ua.com.brinolix.meriradionanny;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ua.com.brinolix.meriradionanny.free.R;
import util.MicRecorder;
import app.resources.SmsHelper;

/**
 * Implements ResultCallback so that both call-state listener variants hand their events to the
 * same onResult method.
 */
public class NannyService extends Service implements ResultCallback {

    final String logTag = "NANNYSERVICE";

    /**
     * Set in onCreate from MicRecorder.getInstance(), so it is a shared instance rather than one
     * owned by this service alone.
     */
    MicRecorder recorder;
    public SharedPreferences preferences;

    // Is there a "dual sim" option set?
    public boolean isDualSim = false;
    // Is there a "loud mode" option set?
    public boolean loudMode = false;
    // Should parent's phone be called back?
    public boolean callback = false;
    // Should parent be sent low battery SMS?
    public boolean smsLowBattery = false;
    // Should device be switched to the silent mode
    // during alarm and recording?
    public boolean changeProfile = false;
    // Phone number to call upon noise detection
    public String phoneNumber = "";
    // SIM slot to use for the call.
    // Typically values are 0 or 1
    public int simSlot = 0;
    // Seconds after the alert call starts before
    // the audio is switched to the speaker
    public int loudModeDelay = 4;
    // Delay before recording starts at very beginning (at app start)
    public int startPauseDelay = 60;
    // Default pause after parent call
    public int pauseDuration = 20;
    // Pause between alarm session
    public int pauseCountdown = 0;
    // Pause alarm for some time right after you start service/app
    public boolean startPause = true;
    // Limit of incoming sound level.
    // Alarm will trigger only if this limit is exceeded.
    public int micLimit = 50;
    // Number of strikes before alert call
    public int noiseStrikes = 3;
    // Number of quiet timer ticks before the strikes counter is reset
    int strikeWindow = 2;
    /**
     * True once CountdownTask has started the recorder after a pause; while it is false the next
     * tick with no pause left starts recording instead of measuring.
     */
    private boolean recordingStarted = false;
    /**
     * Set when the parent's number is ringing, and used in onResult to tell the end of that call
     * apart from other IDLE events.
     */
    public boolean callActive = false;
    // Timer running the countdown task
    private Timer pauseTimer;
    // Whether the low battery SMS has already been sent
    private boolean batteryLow = false;

    // phone state listener needed to wait until call is finished
    private TelephonyManager telephonyManager;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    /**
     * Filled by saveRingState and written back by restoreRingMode; if audioManager or
     * notificationManager were null at save time, these defaults are what gets restored.
     */
    private int savedRingerMode = AudioManager.RINGER_MODE_SILENT;
    private int savedNotificationVolume = 0;
    private int savedSystemVolume = 0;
    private int savedRingVolume = 0;
    private int savedMusicVolume = 0;
    private int savedAlarmVolume = 0;
    private int savedInterruptionFilter = 0;
    NotificationChannel callChannel;
    AudioManager audioManager;
    NotificationManager notificationManager;
    /**
     * The call channel must exist before dialNumber posts to it, and startForegroundNotification
     * creates both channels on API 26 and above.
     */
    String mainChannelId = "MaryBabyMonitorMainNotifyChannel";
    String callChannelId = "MaryBabyMonitorCallNotifyChannel";

    /**
     * Only one of the two listener fields is non-null on a given device: this one below API 31,
     * and callStateCallback from API 31 on.
     */
    @SuppressLint("MissingPermission")
    private final PhoneStateListener phoneStateListener =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener() {

                @Override
                public void onCallStateChanged(
                        int state, String incomingNumber) {

                    Log.d(logTag, "PhoneStateListener.onCallStateChanged: state = " + state);
                    NannyService.this.onResult(state, incomingNumber);
                }
            } : null;

    // TelephonyCallback is only available API >= 31
    @RequiresApi(api = Build.VERSION_CODES.S)
    CallStateCallback callStateCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new CallStateCallback(this)
            : null;
    /**
     * Forwards call-state changes to the given ResultCallback, which is this service, so both API
     * paths share one handler.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        ResultCallback resultCallback;

        public CallStateCallback(ResultCallback resultCallback) {
            this.resultCallback = resultCallback;
        }

        @Override
        public void onCallStateChanged(int state) {

            Log.d(logTag, "TelephonyCallback.onCallStateChanged: state = " + state);
            // The call-state listener of TelephonyCallback gives no number, so on API 31 and
            // above every call counts as the parent's in onResult.
            if (resultCallback != null)
                resultCallback.onResult(state, phoneNumber);
        }
    }

    /**
     * Decides whether the call is offered through a notification
     * instead of starting the call activity directly.
     * @return - true if API 28 and higher and
     * app is not visible
     */
    private boolean useCallNotification(Context context){
        // Only on API 28 and above, and only when the app-wide visibility flag says no activity is
        // shown, is the call offered as a notification.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P // API 28 (Pie)
                && !ApplicationContext.getInstance(context).isVisible();
    }


    /**
     * Forces audio redirection to phone speaker.
     */
    @SuppressLint("WrongConstant")
    private static void enableSpeakerphone(AudioManager audioManager){
        // MODE_IN_CALL comes before turning the speaker on so that the call audio path is the one
        // sent to the speaker; a null manager makes this a no-op.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * The value sent is the remaining pause in 500 ms timer ticks, not in milliseconds, so a
     * receiver must halve it to get seconds.
     */
    private void sendPauseBroadcast(int pauseCountdown) {
        Intent intent = new Intent("ua.com.brinolix.meriradionanny.pause");
        intent.putExtra("extra_milisecs", pauseCountdown);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendServiceStoppedBroadcast() {
        Intent intent = new Intent("ua.com.brinolix.meriradionanny.service.stopped");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends to the same phoneNumber used for alert calls.
     */
    private void sendLowBatterySms(){
        SmsHelper.sendSms(this,
                phoneNumber,
                getText(R.string.sms_low_battery_text).toString());
    }

    private void enableSpeakerphoneDelayed() {
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Posted on the main looper; with the default loudModeDelay of 4 the speaker turns on 4000
        // ms after the alarm tick, which is 3 s after the dial posted 1 s after that tick.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            enableSpeakerphone(audioManager);
        }, this.loudModeDelay * 1000L);
    }

    @Override
    public void onResult(int state, String incomingNumber) {

        Log.d(logTag, "ICallStateListener.callStateChanged: state = " + state);

        // PhoneNumberUtils.compare matches numbers despite formatting differences. A ringing call
        // from the parent sets callActive, and the next IDLE from that number clears it and, if
        // callback is on, dials the parent back.
        if (PhoneNumberUtils.compare(incomingNumber, this.phoneNumber)) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                callActive = true;
            }else{
                if (state == TelephonyManager.CALL_STATE_IDLE && callActive) {
                    callActive = false;

                    // call the parent back once the parent's call has ended
                    if (this.callback){
                        dialNumber(getApplicationContext(),
                                this.phoneNumber,
                                simSlot);
                    }
                }
            }
        }

        // Every IDLE event, from any number, restores the saved ringer state and then silences
        // again if changeProfile is on, so the silenced profile returns after each call.
        if (state == TelephonyManager.CALL_STATE_IDLE){
            Log.d(logTag, "state == CALL_STATE_IDLE");
            restoreRingMode();
            if (this.changeProfile)
                setSilentMode();
            // Below API 26 the method returns here, so notifications are only cancelled from API
            // 26 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }

    /**
     * Runs on the Timer's own thread every 500 ms, scheduled in onStartCommand; it reads and
     * writes the service's counters without any locking.
     */
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {

            // Any call in progress stops recording and reloads the pause. The else branch below
            // then decrements it on the same tick, so the countdown stays at pauseDuration minus
            // one until the call ends. With the default 20 that leaves 19 ticks, about 9.5 s,
            // before recording restarts.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE){
                pauseCountdown = pauseDuration;

                if (recorder.isRecording())
                    recorder.stopRecording();
            }
            // On the first tick after the countdown ends recording is started and recordingStarted
            // is set; only later ticks measure the level. The countdown branch below clears
            // recordingStarted, so recording starts again each time a countdown runs out.
            if (pauseCountdown <= 0){
                if (!recordingStarted) {
                    recordingStarted = true;
                    // If the recorder cannot start, the user is told, the UI is told through the
                    // stopped broadcast, and the service stops itself; onDestroy then releases the
                    // timer and wake lock.
                    if (!recorder.startRecording()){
                        SmsHelper.showMessage(getApplicationContext(),
                                getText(R.string.err_mrecorder_start).toString(),
                                false);

                        sendServiceStoppedBroadcast();

                        stopSelf();
                    }
                }else{

                    // CHECKING SOUND LEVEL
                    int soundLevel = recorder.getSoundLevel();
                    // Worked example with micLimit 50 and readings 60, 40, 60, 40, 60: strikes go
                    // 3 to 2, window 2 to 1, strikes 2 to 1 with window back to 2, window 1,
                    // strikes 1 to 0, which sets off the alarm. Two quiet ticks in a row would
                    // instead reset the strikes to 3.
                    if (soundLevel > micLimit) {
                        if (noiseStrikes > 0) {
                            noiseStrikes--;
                        }
                        // Resetting sound level checks window to prevent sub-checks sequel
                        strikeWindow = 2;
                    }else{
                        // During quiet ticks the strikes counter is reset to its default state.
                        strikeWindow--;
                        if (strikeWindow <= 0){
                            noiseStrikes = 3;
                            strikeWindow = 2;
                        }
                    }
                    // An alarm resets the recorder, the pause and both counters before dialing, so
                    // the next ticks count down pauseDuration instead of dialing again.
                    if (noiseStrikes <= 0){
                        recordingStarted = false;
                        recorder.stopRecording();
                        //Reset pause countdown
                        pauseCountdown = pauseDuration;
                        //Resetting noise checks to default values
                        noiseStrikes = 3;
                        strikeWindow = 2;
                        // Let all interruptions through and mute notification sounds before the call.
                        if (notificationManager != null) {
                            // Changing the interruption filter and volumes needs
                            // notification-policy access, so without it the call goes ahead with
                            // the current settings.
                            if (notificationManager.isNotificationPolicyAccessGranted()){
                                notificationManager.setInterruptionFilter(
                                        NotificationManager.INTERRUPTION_FILTER_ALL);
                                if (audioManager != null) {
                                    audioManager.setStreamVolume(
                                            AudioManager.STREAM_NOTIFICATION,
                                            0,
                                            0);
                                }
                            }
                        }

                        ///// PROCEED ACTION ///////////
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Runs on the main looper one second after the alarm tick, because
                            // dialNumber starts activities or posts notifications.
                            dialNumber(getApplicationContext(),
                                    phoneNumber,
                                    simSlot);
                        }, 1000L);
                        // Switch the call audio to the speaker after the loud mode delay
                        if (loudMode)
                            enableSpeakerphoneDelayed();
                    }
                }
            }else {
                // Clamping at zero and clearing recordingStarted means the tick after the pause
                // ends starts recording instead of measuring.
                pauseCountdown--;
                if (pauseCountdown <= 0)
                    pauseCountdown = 0;
                recordingStarted = false;
                // Broadcasting only on even counts sends about one update per second; a countdown
                // that reaches 0 is always broadcast, since 0 is even.
                if (pauseCountdown % 2 == 0)
                    sendPauseBroadcast(pauseCountdown);
            }
        }
    }

    //Receiver to listen for low battery system broadcasts.
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "batteryBroadcastReceiver.onReceive()->intent=" + intent.toString());

            // With the option off, both actions are ignored, so batteryLow also keeps its last
            // value.
            if (!smsLowBattery)
                return;

            String action = intent.getAction();
            if (action == null)
                return;
            // batteryLow lets only one SMS go out per low-battery period, even if the system
            // repeats ACTION_BATTERY_LOW.
            if (action.equals(Intent.ACTION_BATTERY_LOW)){
                if (!batteryLow) {
                    Log.d(logTag, "intent.getAction() == Intent.ACTION_BATTERY_LOW!");
                    batteryLow = true;
                    sendLowBatterySms();
                }
            }
            // BATTERY_OKAY re-arms the SMS for the next low-battery event.
            if (action.equals(Intent.ACTION_BATTERY_OKAY)){
                batteryLow = false;
                Log.d(logTag, "intent.getAction() == Intent.ACTION_BATTERY_OKAY!");
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Can be called more than once: the timer and wake lock are nulled after release, and the
     * recorder is only stopped while it reports recording.
     */
    public void releaseResources() {
        if (pauseTimer != null) {
            pauseTimer.cancel();
            pauseTimer.purge();
            pauseTimer = null;
        }

        if (recorder != null) {
            Log.d(logTag, "NannyService:onDestroy()->recorder != null");
            if (recorder.isRecording()) {
                Log.d(logTag, "NannyService:onDestroy()->recorder.isRecording()");
                recorder.stopRecording();
                Log.d(logTag, "NannyService:onDestroy()->recorder.stopRecording()");
            }
        }
        // The release call is wrapped in a try, so a RuntimeException from WakeLock.release is
        // logged and the field is still cleared.
        if (wakeLock != null) {
            try {
                wakeLock.release();
            }catch (RuntimeException rte) {
                Log.d(logTag, "NannyService:onDestroy()->try wakeLock.release() RuntimeException");
            }finally {
                wakeLock = null;
            }
        }
    }

    public void stopForegroundNotification(){
        stopForeground(true);
    }

    /**
     * Loads settings, registers listeners and saves the ringer state before any timer exists; the
     * timer and wake lock acquisition wait for onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        preferences = this.getSharedPreferences(FeatureSettings.prefsName, Context.MODE_PRIVATE);
        phoneNumber = preferences.getString("PhoneNumber", "0");
        isDualSim = preferences.getBoolean("isDualSim", false);
        smsLowBattery = preferences.getBoolean("smsLowBattery", false);
        changeProfile = preferences.getBoolean("changeProfile", false);
        simSlot = 0;
        loudModeDelay = Integer.parseInt(preferences.getString("loudModeDelay", "4"));
        // Stored as 500 ms ticks, so the setting is in seconds and is doubled: the default "30"
        // becomes 60 ticks. parseInt throws on a non-numeric stored string.
        startPauseDelay = Integer.parseInt(preferences.getString("startPauseDelay", "30")) * 2;
        micLimit = preferences.getInt("micLimit", micLimit);
        startPause = preferences.getBoolean("startPause", true);
        loudMode = preferences.getBoolean("loudMode", false);
        callback = preferences.getBoolean("callback", false);

        // Feature flags override the stored preferences, so a disabled feature stays off whatever
        // the user saved.
        if (!FeatureSettings.isFeatureEnabled(
                this, FeatureSettings.callMeBackKey)){
            callback = false;
        }
        if (!FeatureSettings.isFeatureEnabled(
                this, FeatureSettings.dualSimKey)){
            isDualSim = false;
        }
        if (!FeatureSettings.isFeatureEnabled(
                this, FeatureSettings.silentModeKey)){
            changeProfile = false;
        }

        // simSlot stays 0 unless dual SIM is both enabled and allowed.
        if (isDualSim)
            simSlot = Integer.parseInt(
                    preferences.getString("simSlot", "0"));

        // With startPause off, pauseCountdown keeps its field value of 0 and recording starts on
        // the first tick.
        if (startPause)
            pauseCountdown = startPauseDelay;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; onStartCommand acquires it and releaseResources
        // frees it.
        if (powerManager != null)
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MaryBabyMonitor:NannyServiceWL");

        telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // The registration chosen here must match the unregistration chosen by the same API check
        // in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // TelephonyCallback class is available only in API >= 31
            telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateCallback);
        }else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        IntentFilter batteryStateFilter = new IntentFilter();
        batteryStateFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryStateFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        // Registered for the whole service lifetime and unregistered in onDestroy.
        registerReceiver(batteryReceiver, batteryStateFilter);

        recorder = MicRecorder.getInstance();

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // The managers are assigned first because saveRingState skips null managers. It runs
        // before setSilentMode so that the saved values are the user's own and not the silenced
        // ones.
        saveRingState();

        if (changeProfile)
            setSilentMode();
    }

    /**
     * Disconnects call state listener,
     * cancels timers
     */
    @Override
    public void onDestroy() {
        // restoreRingMode runs after releaseResources so the user's ringer state comes back even
        // when recording was stopped by the service itself.
        super.onDestroy();
        Log.d(logTag, "NannyService:onDestroy()");

        releaseResources();
        stopForegroundNotification();
        restoreRingMode();

        // Same API 31 split as the registration in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            telephonyManager.unregisterTelephonyCallback(callStateCallback);
        }
        else{
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        unregisterReceiver(batteryReceiver);
    }

    /**
     * Countdown and recording start
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground state is set at once on each start command; stopping the shared recorder lets
        // CountdownTask start it fresh.
        startForegroundNotification();
        if (recorder != null) {
            Log.d(logTag, "NannyService:onStartCommand()->recorder != null. is recording = " + recorder.isRecording());
            if (recorder.isRecording()) {
                Log.d(logTag, "NannyService:onStartCommand()->recorder.isRecording(). Try stop...");
                recorder.stopRecording();
            }
        }
        // The isHeld check avoids acquiring a counted wake lock twice when onStartCommand runs
        // again.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // The null check keeps repeated start commands from scheduling more than one
        // CountdownTask; the first run is immediate, then every 500 ms.
        if (pauseTimer == null) {
            // This timer triggers and listens for call parent alert action.
            // And countdown task logic is set inside countdown Timer object
            pauseTimer = new Timer();
            CountdownTask countdownTask = new CountdownTask();
            pauseTimer.schedule(countdownTask, 0, 500);
        }

        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // reloads all settings from preferences.
        return START_STICKY;
    }

    // Intent extra keys used by various dialers to select the SIM card
    private static final String EXTRA_EXTERNAL_SLOT_ID = "extra_asus_dial_use_dualsim";
    /**
     * Extra names that different dialer apps read to choose a SIM; dialNumber writes the same slot
     * number under every one of them.
     */
    private static final String EXTRA_SLOT_ID = "com.android.phone.extra.slot";
    private static final String EXTRA_SIM = "com.android.phone.extra.sim";
    private static final String EXTRA_SIM_ID = "com.android.phone.extra.simId";
    private static final String EXTRA_SIM_SLOT = "com.android.phone.extra.simSlot";
    private static final String EXTRA_SIM_NUMBER = "com.android.phone.extra.simNumber";
    private static final String EXTRA_ID = "com.android.phone.extra.id";
    private static final String EXTRA_MI_SIM_CARD = "com.android.phone.extra.Card";
    private static final String EXTRA_ID_ID = "id";
    private static final String EXTRA_DIALING_MODE = "com.android.phone.DialingMode";

    private static final String EXTRA_SIMSLOT_SMALL_CHARS = "simslot";
    private static final String EXTRA_SIMSLOT_CAMEL = "simSlot";
    private static final String EXTRA_SIMSLOT_PASCAL = "SimSlot";
    private static final String EXTRA_SIMSLOT_CAPITAL = "Simslot";
    private static final String EXTRA_SIM_SLOT_SEPARATED = "sim_slot";

    private static final String EXTRA_LG_SUBSCRIPTION_ID = "subscription";
    private static final String EXTRA_LG_SUBSCRIPTION_ID_CAPITAL = "Subscription";
    private static final String EXTRA_LG_PHONE_ID = "phone";
    private static final String EXTRA_LG_SLOT_ID_SMALL_CHARS = "slot_id";
    private static final String EXTRA_LG_SLOT_ID_SMALL_CHARS_NO_SEPARATOR = "slotid";
    private static final String EXTRA_LG_SLOT_ID = "slotId";
    private static final String EXTRA_LG_SLOT_IDX = "slotIdx";

    private static final String EXTRA_LG_SIMID_SMALL_CHARS = "simId";
    private static final String EXTRA_LG_SIMID_SMALL_CHARS_NO_SEPARATOR = "simid";

    private static final String EXTRA_LG_SIM_NUMBER = "simnum";
    private static final String EXTRA_LG_SIM = "Sim";
    private static final String EXTRA_LG_SUBID = "subId";
    private static final String EXTRA_LG_PHONE_TYPE = "phone_type";
    private static final String EXTRA_LG_CARDID = "Card";
    private static final String EXTRA_HTC_SLOT = "slot";
    private static final String EXTRA_HTC_SLOT_CAPITAL = "Slot";

    @SuppressLint("ObsoleteSdkInt")
    public void dialNumber(Context context, String destinationNumber, int simCardId){
        // The lowercased simId key adds one more spelling variant to the list.
        String[] extras =
                { EXTRA_EXTERNAL_SLOT_ID,
                        EXTRA_SLOT_ID,
                        EXTRA_SIM,
                        EXTRA_SIM_ID,
                        EXTRA_SIM_ID.toLowerCase(),
                        EXTRA_SIM_SLOT,
                        EXTRA_SIM_NUMBER,
                        EXTRA_ID,
                        EXTRA_MI_SIM_CARD,
                        EXTRA_ID_ID,
                        EXTRA_HTC_SLOT,
                        EXTRA_HTC_SLOT_CAPITAL,
                        EXTRA_SIMSLOT_SMALL_CHARS,
                        EXTRA_SIMSLOT_CAMEL,
                        EXTRA_SIMSLOT_PASCAL,
                        EXTRA_SIMSLOT_CAPITAL,
                        EXTRA_SIM_SLOT_SEPARATED,
                        EXTRA_LG_SUBSCRIPTION_ID,
                        EXTRA_LG_SUBSCRIPTION_ID_CAPITAL,
                        EXTRA_LG_PHONE_ID,
                        EXTRA_DIALING_MODE,
                        EXTRA_LG_SLOT_ID_SMALL_CHARS,
                        EXTRA_LG_SLOT_ID_SMALL_CHARS_NO_SEPARATOR,
                        EXTRA_LG_SLOT_ID,
                        EXTRA_LG_SLOT_IDX,
                        EXTRA_LG_SIMID_SMALL_CHARS,
                        EXTRA_LG_SIMID_SMALL_CHARS_NO_SEPARATOR,
                        EXTRA_LG_SIM_NUMBER,
                        EXTRA_LG_SIM,
                        EXTRA_LG_SUBID,
                        EXTRA_LG_PHONE_TYPE,
                        EXTRA_LG_CARDID,
                };

        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from a service or
        // application context, not from an activity.
        Intent intent = new Intent(Intent.ACTION_CALL)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        for (String extra : extras) {
            intent.putExtra(extra, simCardId);
        }
        // The number goes into a tel: URI as given, so an unset preference gives the default "0"
        // from onCreate.
        intent.setData(Uri.parse("tel:" + destinationNumber));

        // useCallNotification also checks API 28, so both checks must hold for the notification
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && useCallNotification(context)) {
            // The random part gives each call notification its own id, so a new alert does not
            // replace an earlier one.
            int uniqueInt = (new Random()).nextInt();
            // Request code 0 with FLAG_UPDATE_CURRENT means later calls reuse one PendingIntent
            // and update its extras and number.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

            NotificationCompat.Builder callNotificationBuilder =
                    new NotificationCompat.Builder(context, callChannelId)
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentIntent(pendingIntent)
                    .setOngoing(false)
                    .setContentTitle("Call parent's number " + destinationNumber);
            // A full-screen intent on the high-importance call channel is how the call screen can
            // appear while the app is in the background.
            callNotificationBuilder.setFullScreenIntent(pendingIntent, true);

            callNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            callNotificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
            callNotificationBuilder.setAutoCancel(true);
            if (notificationManager != null) {
                // Without a NotificationManager nothing is shown and no call is made on this path.
                notificationManager.notify(201190 + uniqueInt, callNotificationBuilder.build());
            }
        }else{
            // The direct path needs the CALL_PHONE permission at run time, since ACTION_CALL dials
            // without asking.
            context.startActivity(intent);
        }
    }

    /**
     * Restores the saved ringer mode, stream volumes and interruption filter, and the normal audio
     * mode without the speaker that loud mode switched on.
     */
    public void restoreRingMode(){
        Log.d(logTag, "returnRingMode()");
        // The speaker and MODE_IN_CALL are only undone when loudMode is set, matching the only
        // place enableSpeakerphoneDelayed is called.
        if (audioManager != null && loudMode) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (audioManager != null && notificationManager != null){
            // Ringer mode and volumes are only restored with policy access, the same condition
            // setSilentMode needs, so restoring is skipped exactly where silencing was skipped.
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                audioManager.setRingerMode(savedRingerMode);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
            }
        }
        if (notificationManager != null){
            if (notificationManager.isNotificationPolicyAccessGranted())
                notificationManager.setInterruptionFilter(savedInterruptionFilter);
        }
    }

    /**
     * Method to save ringtone mode before switching to silent mode.
     */
    public void saveRingState(){
        Log.d(logTag, "saveInitialRingState()");

        if (audioManager != null) {
            // Read only if the managers exist; otherwise the field defaults (silent ringer, zero
            // volumes) stay in place for restoreRingMode.
            savedRingerMode = audioManager.getRingerMode();
            savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            savedNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            savedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (notificationManager != null){
            savedInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
        }
    }

    /**
     * Builds the two channels and the ongoing service notification; called at every
     * onStartCommand, and creating a channel that already exists does not add a second one.
     */
    public void startForegroundNotification(){
        // Creates channel if necessary for API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            // Notification channels are available starting API 26
            NotificationChannel channel = new NotificationChannel(
                    mainChannelId,
                    this.getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(this.getString(R.string.channel_desc));

            // Kept in a field and given high importance, which the full-screen call notification
            // in dialNumber relies on.
            callChannel =
                    new NotificationChannel(
                    callChannelId,
                    "Call channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            callChannel.setDescription("Warning! This notify is required for making calls!");
            if (notificationManager != null) {
                Log.d(logTag, "setNotification(): areNotificationsEnabled = " + notificationManager.areNotificationsEnabled());
                notificationManager.createNotificationChannel(channel);
                notificationManager.createNotificationChannel(callChannel);
            }
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new copy.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Resources resources = getApplicationContext().getResources();
        NotificationCompat.Builder notifyBuilder =
                new NotificationCompat.Builder(getApplicationContext(), mainChannelId);
        notifyBuilder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_statusbar_notif)
                .setLargeIcon(BitmapFactory.decodeResource(resources,R.mipmap.ic_launcher))
                .setTicker(getText(R.string.str_notify_ticker).toString())
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(getText(R.string.str_notify_title).toString())
                .setContentText(getText(R.string.str_notify_text).toString());
        notifyBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // startForeground must run soon after the service is started in the foreground on newer
        // APIs, which is why onStartCommand calls this first.
        startForeground(140787, notifyBuilder.build());
    }

    /**
     * Sets minimal stream volumes and the silent ringer mode.
     */
    public void setSilentMode(){

        Log.d(logTag, "silentModeOn()");

        if (audioManager != null && notificationManager != null){

            // Each stream is set to its lowest allowed level, using getStreamMinVolume on API 28
            // and above and 0 below.
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                Log.d(logTag, "silentModeOn(): isNotificationPolicyAccessGranted");
                audioManager.setStreamVolume(
                        AudioManager.STREAM_RING,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                audioManager.getStreamMinVolume(AudioManager.STREAM_RING):
                                0,
                        0);
                audioManager.setStreamVolume(
                        AudioManager.STREAM_ALARM,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM):
                                0,
                        0);
                audioManager.setStreamVolume(
                        AudioManager.STREAM_NOTIFICATION,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                audioManager.getStreamMinVolume(AudioManager.STREAM_NOTIFICATION):
                                0,
                        0);
                audioManager.setStreamVolume(
                        AudioManager.STREAM_SYSTEM,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                audioManager.getStreamMinVolume(AudioManager.STREAM_SYSTEM):
                                0,
                        0);
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC):
                                0,
                        0);
                // The silent ringer mode is set last, after the volumes, and like them only with
                // policy access.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
    }
}

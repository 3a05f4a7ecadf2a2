/*
 * The main screen starts and stops NannyService and keeps its controls in step with that service.
 * onCreate picks the theme and lock-screen behaviour from SharedPreferences, wires the views, and
 * registers two local broadcast receivers. One receiver feeds half-second pause ticks to
 * updatePauseTime; the other resets the UI when the service reports it stopped. runService, bound
 * from the layout, passes through a chain of gates (phone number, PermissionChecker, notification
 * permission, notification policy access, Xiaomi autostart, first-start test dialog) before
 * startNannyService runs. The serviceRunning flag, written only by showStartButton and
 * showStopButton, decides whether the pause panel may slide in.
 */
package ua.com.brinolix.meriradionanny;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

import resources.HelpDialog;
import app.resources.PermissionChecker;
import resources.SessionMonitor;
import app.resources.SmsHelper;
import app.resources.XiaomiHelper;
import ua.com.brinolix.meriradionanny.free.R;

public class MainActivity extends AppCompatActivity {
    //{{{public first level data
    public LocalBroadcastManager localBroadcastManager;
    public BroadcastReceiver pauseReceiver; // To update pause time
    /**
     * Listens for the service-stopped action and restores the idle UI: pause panel hidden, start
     * button shown.
     */
    public BroadcastReceiver stoppedReceiver;
    public Context appContext;
    public SessionMonitor sessionMonitor;
    //}}}

    //{{{ views and state data
    public Button startButton;
    public Button stopButton;
    public Button prefsButton;
    public TextView timerText;
    public LinearLayout pauseView;

    /**
     * Reloaded from "PhoneNumber" on every onResume with default "0"; runService treats "0" or an
     * empty string as not configured and offers the settings screen instead.
     */
    public String phoneNumber = "";
    public Boolean adsDisabled = false;
    /**
     * Set to 1 only by applyTheme when the ThemeId preference parses to 1; onCreate then swaps the
     * pause panel background to match.
     */
    public int themeId = 0;
    SharedPreferences prefs;

    /**
     * Mirrors which of start or stop is visible; updatePauseTime will not slide the pause panel in
     * while this is false.
     */
    boolean serviceRunning = false;
    /**
     * Loaded from "isFirstStart"; while true, runService shows the call-test dialog instead of
     * starting the service directly.
     */
    boolean firstStart = true;

    PermissionChecker permissionHelper;
    /**
     * Holds only the most recently shown dialog, so onPause can dismiss it; an earlier dialog
     * replaced here is no longer tracked.
     */
    AlertDialog currentDialog = null;

    /**
     * These three flags are per activity instance, so each prompt appears at most once until the
     * activity is recreated; later taps on start skip that gate even if the user declined.
     */
    boolean xiaomiDialogShown = false;
    boolean notifyPolicyDialogShown = false;
    boolean notificationPermissionRequested = false;
    //}}}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences must be loaded first because applyTheme reads them and calls setTheme, which
        // has to happen before super.onCreate and setContentView for the style to reach inflated
        // views.
        prefs = getSharedPreferences(FeatureSettings.prefsName, Context.MODE_PRIVATE);
        applyTheme();
        // Defaults to true, so unless the user turns it off the screen stays on and the activity
        // shows over the lock screen.
        if (prefs.getBoolean("isScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // API 27 and later use the activity methods; older versions get the equivalent window
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true);
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
        //{{{
        super.onCreate(savedInstanceState);
        System.out.println("onCreate...");
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        startButton = findViewById(R.id.startBtn);
        stopButton = findViewById(R.id.stopBtn);
        prefsButton = findViewById(R.id.prefsBtn);
        timerText = findViewById(R.id.pauseTextView);
        pauseView = findViewById(R.id.pauseLayout);
        // themeId was set by applyTheme above, before the layout was inflated.
        if(themeId == 1) {
            pauseView.setBackgroundResource(R.drawable.pause_layout_blue);
        }
        //}}}

        firstStart = prefs.getBoolean("isFirstStart", true);
        // Decides below whether SessionMonitor starts; onResume reads it again in case the feature
        // changed while away.
        adsDisabled = FeatureSettings.isFeatureEnabled(this, FeatureSettings.adsRemovedKey);

        localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);
        //{{{
        pauseReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The extra carries half-second ticks, not milliseconds; the default 0 makes
                // updatePauseTime hide the panel.
                int pauseTicks = intent.getIntExtra("extra_milisecs", 0);
                //{{{ update pause ticks
                System.out.println("MainActivity: milisecReceiver... update PauseView");
                updatePauseTime(pauseTicks);
                //}}}
            }
        }; //}}}
        //{{{
        stoppedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                hidePauseView();
                showStartButton();
            }
        }; //}}}

        //{{{ Register the broadcast receivers for pause updates and service stop
        localBroadcastManager.registerReceiver(pauseReceiver,
                new IntentFilter("ua.com.brinolix.meriradionanny.pause"));
        // Both receivers stay registered for the whole life of this instance, even while paused,
        // and are unregistered only in onDestroy.
        localBroadcastManager.registerReceiver(stoppedReceiver,
                new IntentFilter("ua.com.brinolix.meriradionanny.service.stopped"));
        //}}}
        sessionMonitor = new SessionMonitor(this.getApplicationContext(), this);
        // Monitoring starts only when ads are not removed, but pause, resume and release are still
        // called on every lifecycle pass.
        if(!adsDisabled) {
            sessionMonitor.startMonitoring();
        }

        permissionHelper = new PermissionChecker(this, this);

        // Launch welcome activity until the tutorial is passed
        if(!prefs.getBoolean("isTutorPassed", false)) {
            // SliderActivity opens on top while this onCreate carries on, so the main screen is
            // already built behind the tutorial.
            startActivity(new Intent(this, SliderActivity.class));
        }
        // Shown once at least 5 runs are counted and the user has not rated; "later" resets the
        // count to 0, while rate or cancel set isUserRated so the dialog stops.
        if(prefs.getInt("appRunTimes", 0) >= 5 && !prefs.getBoolean("isUserRated", false)) {
            showRateDialog();
        }

    }

    // Method to be triggered before the activity is destroyed.
    @Override
    protected void onDestroy() {
        System.out.println("onDestroy...");
        //{{{ Unregister my receivers
        localBroadcastManager.unregisterReceiver(pauseReceiver);
        localBroadcastManager.unregisterReceiver(stoppedReceiver);
        //}}}
        sessionMonitor.release();
        super.onDestroy();
    }

    // Method to be triggered when the activity is not focused
    @Override
    protected void onPause() {
        System.out.println("onPause...");
        // Dismissing here keeps a dialog from outliving the visible activity; runService builds a
        // fresh one on the next tap.
        sessionMonitor.pause();
        //{{{ if hasAlertBuilder
        if(currentDialog != null) {
            currentDialog.dismiss();
        }
        permissionHelper.release();
        //}}}
        super.onPause();
    }

    // Callback that receives permission results
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
        // The notification permission request (code 1) also comes back through here to
        // PermissionChecker.
        permissionHelper.handlePermissionResult(
                requestCode, permissions, grantResults);
    }

    // Skips restoring the saved view state.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //{{{
        //}}}
    }

    // Method to be triggered when the activity has focus
    @Override
    protected void onResume() {
        System.out.println("onResume...");
        //{{{
        phoneNumber = prefs.getString("PhoneNumber", "0");
        adsDisabled = FeatureSettings.isFeatureEnabled(this, FeatureSettings.adsRemovedKey);
        if(adsDisabled) {
            LinearLayout adsLine = findViewById(R.id.adsLayout);
            if(adsLine != null) {
                // INVISIBLE rather than GONE keeps the ad area's space, so the rest of the layout
                // does not shift.
                adsLine.setVisibility(View.INVISIBLE);
            }
        }
        //}}}

        //{{{  Change startButton and stopButton visibility according to service
        if(isServiceRunning())
            showStopButton();
        else
            showStartButton();
        //}}}
        sessionMonitor.resume();
        super.onResume();
    }

    // Saving information about the state of the activity before possible destruction.
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        //{{{
        super.onSaveInstanceState(savedInstanceState);
        //}}}
    }

    //{{{ private methods
    // Private method to start the NannyService (handles different Android versions)
    private void startNannyService() {
        // Check if device runs on Android 8.0 (API level 26) or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For Android 8.0+, use startForegroundService to start the service.
            startForegroundService(new Intent(appContext, NannyService.class));
        } else {
            // For older Android versions, use startService.
            startService(new Intent(appContext, NannyService.class));
        }
        // Update UI to indicate the service is running.
        showStopButton();
    }

    // True when notification policy access is granted or the manager is unavailable
    private boolean isNotificationPolicyGranted() {
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A null manager counts as granted, so the notification policy gate in runService is
        // skipped.
        return nm == null || nm.isNotificationPolicyAccessGranted();
    }

    // Private method to check if the NannyService is currently running.
    private boolean isServiceRunning() {
        // Retrieve package name of the current class.
        Package pk = this.getClass().getPackage();
        if (pk != null) {
            // Fully qualified service class name.
            String serviceClass = pk.getName().concat(".NannyService");
            // Get the ActivityManager to interact with running services.
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (manager != null) {
                // Iterate through all currently running services and check for a match.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (service.service.getClassName().equals(serviceClass)) {
                        // Service is found, so it is running.
                        return true;
                    }
                }
            }
        }
        // Service not found or no running services.
        return false;
    }

    /**
     * Settings button of the "no phone number" dialog from runService.
     */
    private void onRunErrorSettingsClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        openSettingsScreen();
    }

    // Handle Settings button click for notification policy
    private void onNotifyPolicySettingsClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        SmsHelper.openNotificationPolicySettings(getApplicationContext());
    }

    private static void onPermissionDialogCancel(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Settings button of the Xiaomi autostart dialog; if no activity handles the intent, the error
     * is only logged and nothing else happens.
     */
    private void onXiaomiSettingsClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        Intent intent = XiaomiHelper.createSettingsIntent(getApplicationContext());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.e("Xiaomi", msg);
        }
    }

    /**
     * OK on the call-test dialog: records the first start as done, so later taps on start skip
     * this dialog, then starts the service.
     */
    private void onCallTestOkClick(DialogInterface dialog, int id) {
        markFirstStartDone();
        startNannyService();
        dialog.dismiss();
    }

    /**
     * Test sends an SMS to phoneNumber through the SIM slot parsed from "simSlot" and clears
     * firstStart without starting the service, so the next tap on start launches it directly.
     */
    private void onCallTestTestClick(DialogInterface dialog, int id) {
        SmsHelper.sendSms(getApplicationContext(), phoneNumber, Integer.parseInt(prefs.getString("simSlot", "0")));
        markFirstStartDone();
        dialog.dismiss();
    }

    private void onRateClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        markUserRated();
        FeatureSettings.openStorePage(this);
    }

    /**
     * Cancel on the rate dialog counts as rated, so the dialog will not come back.
     */
    private void onRateLaterCancel(DialogInterface dialog, int id) {
        dialog.dismiss();
        markUserRated();
    }

    /**
     * Later resets the run counter, so the dialog returns only after the count reaches 5 again.
     */
    private void onRateLaterClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        resetAppRunTimes();
    }

    /**
     * Settings can be changed only while the service is stopped; showStopButton disables the
     * button again.
     */
    private void showStartButton() {
        serviceRunning = false;
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        prefsButton.setEnabled(true);
    }

    //}}}

    /**
     * Changes the UI state to show that the service is running.
     *
     * - Sets the visibility of the start button to INVISIBLE.
     * - Sets the visibility of the stop button to VISIBLE.
     * - Disables the preferences button.
     */
    private void showStopButton() {
        serviceRunning = true;
        startButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        prefsButton.setEnabled(false);
    }

    private void applyTheme() {
        // ThemeId is stored as a string; "1" selects the blue style and any other number the pink
        // one.
        if(Integer.parseInt(prefs.getString("ThemeId","0")) == 1)  {
            setTheme(R.style.BlueBoy_NoActionBar);
            themeId = 1;
        } else {
            setTheme(R.style.PinkGirl_NoActionBar);
        }
    }

    // Method to handle the "Rate the app" action
    public void markUserRated(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isUserRated", true);
        editor.apply();
    }

    public void showRateDialog() {
        // Wrapping with the current theme makes the dialog follow the pink or blue style that
        // applyTheme chose.
        AlertDialog.Builder ratingDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, this.getTheme()));
        ratingDialog.setTitle(R.string.dlg_rate_title);
        ratingDialog.setMessage(R.string.dlg_rate_msg);
        ratingDialog.setPositiveButton(R.string.dialog_btn_rate, (dialog, id) -> onRateClick(dialog, id));
        ratingDialog.setNegativeButton(android.R.string.cancel, (dialog, id) -> onRateLaterCancel(dialog, id));
        ratingDialog.setNeutralButton(R.string.dialog_btn_later, (dialog, id) -> onRateLaterClick(dialog, id));
        currentDialog = ratingDialog.show();
    }

    // Method to update display of PauseTime
    public void updatePauseTime(int pauseTicks) {
        // Integer division: 125 ticks become 62 seconds, which formatElapsedTime shows as "01:02";
        // 0 or 1 tick become 0 and hide the panel.
        int secs = pauseTicks / 2; // Converts the received half-second ticks to seconds
        String elapsedTime = DateUtils.formatElapsedTime(secs);
        timerText.setText(elapsedTime);

        // Slides in from one full view width to the right to its normal place, over 300 ms.
        Animation slideInFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInFromRight.setDuration(300);

        // Show or hide pause timer according to the remaining time
        if(secs == 0) {
            // isShown also checks the parents, so the panel hides only when it is actually on
            // screen.
            if(pauseView.isShown()) {
                hidePauseView();
            }
        } else {
            // A late tick after stop cannot bring the panel back, because showStartButton has
            // already cleared serviceRunning.
            if(serviceRunning && !pauseView.isShown()) {
                pauseView.setAnimation(slideInFromRight);
                pauseView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops the service and closes this screen.
     */
    public void exitApp(View view){
        stopService(new Intent(appContext, NannyService.class));
        finish();
    }

    // Request notification permission at run time
    void requestNotificationPermission(){
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request; request code 1 returns through onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{POST_NOTIFICATIONS}, 1);
        }
    }//}}}

    public void hidePauseView() {
        // Hiding is skipped unless the panel is VISIBLE, so repeated calls from the stop button
        // and the stopped broadcast are harmless.
        if(pauseView.getVisibility() == View.VISIBLE) {
            Animation slideOutToRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            slideOutToRight.setDuration(300);
            pauseView.setAnimation(slideOutToRight);
            // GONE removes the panel from the layout, unlike INVISIBLE.
            pauseView.setVisibility(View.GONE);
        }
    }
    //{{{ public actions
    //{{{
    public void markFirstStartDone() {
        // Updates both the in-memory flag used by runService and the stored value read by the next
        // onCreate.
        firstStart = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFirstStart", false);
        editor.apply();
    }

    public void resetAppRunTimes() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appRunTimes", 0);
        editor.apply();
    }
    //}}}
    //{{{ used in activity_main.xml
    public void openHelp(View view) {
        HelpDialog dlg = new HelpDialog(this);
        dlg.show();
    }

    public void openSettings(View view) {
        openSettingsScreen();
    }

    public void runService(View view) {
        AlertDialog.Builder permissionDialog;
        // First gate: without a stored phone number the dialog below points the user to settings.
        if (phoneNumber.equals("0") || phoneNumber.isEmpty()) {
            permissionDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, this.getTheme()));
            permissionDialog.setTitle(R.string.str_settings);
            permissionDialog.setMessage(R.string.str_run_error);
            permissionDialog.setPositiveButton(R.string.dlg_perms_goto_settings,
                    (dialog, id) -> onRunErrorSettingsClick(dialog, id));
        } else if (permissionHelper.checkPermissions()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Ask for the notification permission only once
                if (checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        && !notificationPermissionRequested) {
                    notificationPermissionRequested = true;
                    requestNotificationPermission();
                    // The service does not start after the answer; the user must tap start again,
                    // and this gate is then skipped.
                    return; // wait for user decision
                }
            }

            // Shown at most once per instance and not cancellable by tapping outside; its cancel
            // button only dismisses, and the next tap on start moves past this gate.
            if(!isNotificationPolicyGranted() && !notifyPolicyDialogShown) {
                notifyPolicyDialogShown = true;
                AlertDialog.Builder confirmDlg = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, this.getTheme()));
                confirmDlg.setTitle(R.string.dlg_perms_denied_exit_title);
                confirmDlg.setMessage(R.string.dlg_perms_notify_policy);
                confirmDlg.setCancelable(false);
                confirmDlg.setPositiveButton(R.string.dlg_perms_goto_settings,
                    (dialog, id) -> onNotifyPolicySettingsClick(dialog, id));
                confirmDlg.setNeutralButton(android.R.string.cancel,
                    (dialog, id) -> onPermissionDialogCancel(dialog, id));
                currentDialog = confirmDlg.show();
                return;  // stop further processing until user acts
            }

             // On Xiaomi devices without autostart granted, one prompt offers that settings screen
             // before the service can start.
             if (XiaomiHelper.isXiaomiDevice() &&
                     !XiaomiHelper.isAutostartGranted(getApplicationContext(), 10020) &&
                     !xiaomiDialogShown) {
                 xiaomiDialogShown= true;
                 permissionDialog = new AlertDialog.Builder(
                         new ContextThemeWrapper(this, this.getTheme()))
                         .setTitle(R.string.dlg_perm_xiaomi_title)
                         .setMessage(R.string.dlg_perm_xiaomi_msg)
                         .setCancelable(false)
                         .setPositiveButton(R.string.dlg_perms_goto_settings,
                                 (dialog, id) -> onXiaomiSettingsClick(dialog, id));
            } else {
                // After the first start has been marked done, the service starts with no dialog at
                // all.
                if (!firstStart) {
                    // Not the first start: start the service directly
                    startNannyService();
                    return;
                }
                permissionDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, this.getTheme()));
                permissionDialog.setTitle(R.string.dlg_call_test_title);
                permissionDialog.setMessage(R.string.dlg_call_test_message);
                permissionDialog.setPositiveButton(android.R.string.ok,
                        (dialog, id) -> onCallTestOkClick(dialog, id));
                permissionDialog.setNeutralButton(R.string.dlg_call_test_btn_test,
                        (dialog, id) -> onCallTestTestClick(dialog, id));
            }
        } else {
            return;
        }
        // Shows whichever builder the branches above picked; branches that returned early never
        // reach this.
        currentDialog = permissionDialog.show();
    }

    /**
     * Action for stop button of Main activity
     *
     * To stop the NannyService when the stop button is tapped and update UI to shows the start button.
     */
    public void stopBtnAction(View view) {
        // The UI is reset right away instead of waiting for the stopped broadcast, whose receiver
        // repeats the same steps harmlessly.
        stopService(new Intent(appContext, NannyService.class));
        showStartButton();
        hidePauseView();
    }//}}}

    public void openSettingsScreen() {
        // Shared by the layout's settings button and the settings button of the "no phone number"
        // dialog.
        Intent setPrefs = new Intent(appContext, SettingsActivity.class);
        startActivity(setPrefs);
    }
}
//}}}

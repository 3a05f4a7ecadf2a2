package ua.com.brinolix.meriradionanny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import ua.com.brinolix.meriradionanny.free.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] servicePermissions = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences(FeatureSettings.prefsName, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        prefs.edit().putBoolean("isTutorPassed", true).commit();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Grants all that the start checks ask for, so a tap goes on to the call test. */
    void grantAll() {
        prefs.edit().putString("PhoneNumber", "+380501234567").commit();
        shadowOf(app).grantPermissions(servicePermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
    }

    static AlertDialog tap(MainActivity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    static int accentColor(MainActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    @Test
    public void startCountsTheRunAndShowsThePinkScreenKeptOn() {
        MainActivity activity = launch();

        assertEquals(1, prefs.getInt("appRunTimes", 0));
        assertEquals(app.getColor(R.color.colorAccent), accentColor(activity));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stopBtn).getVisibility());
    }

    @Test
    public void blueThemeAndScreenOffAreKept() {
        prefs.edit().putString("ThemeId", "1").putBoolean("isScreenOn", false).commit();
        MainActivity activity = launch();

        assertEquals(app.getColor(R.color.colorBlue), accentColor(activity));
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void firstRunOpensTheTutorialUntilItIsPassed() {
        prefs.edit().remove("isTutorPassed").commit();
        launch();
        assertEquals(SliderActivity.class.getName(), nextActivity().getComponent().getClassName());

        SliderActivity slider = Robolectric.buildActivity(SliderActivity.class).setup().get();
        slider.findViewById(R.id.btnGoToAppSetup).performClick();
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
        ((androidx.viewpager.widget.ViewPager) slider.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        slider.findViewById(R.id.btnDNDSetup).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());
        slider.findViewById(R.id.btnDone).performClick();
        assertTrue(slider.isFinishing());

        launch();
        assertNull(nextActivity());
    }

    @Test
    public void startWithoutPhoneNumberOffersTheSettings() {
        AlertDialog dialog = tap(launch(), R.id.startBtn);

        assertEquals(app.getString(R.string.str_run_error), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialOffersTheAppSettings() {
        prefs.edit().putString("PhoneNumber", "+380501234567").commit();
        MainActivity activity = launch();

        assertNull(tap(activity, R.id.startBtn));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(servicePermissions, request.requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The notification permission's answer (code 1) is not this checker's.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS}, denied);
        assertNull(ShadowDialog.getLatestDialog());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {0, PackageManager.PERMISSION_DENIED, 0, 0});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dlg_perms_denied_msg), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startChecksRunInOrderThenOkStartsTheService() {
        prefs.edit().putString("PhoneNumber", "+380501234567").commit();
        shadowOf(app).grantPermissions(servicePermissions);
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(10020, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = launch();

        assertNull(tap(activity, R.id.startBtn));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        AlertDialog dialog = tap(activity, R.id.startBtn);
        assertEquals(app.getString(R.string.dlg_perms_notify_policy), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());

        dialog = tap(activity, R.id.startBtn);
        assertEquals(app.getString(R.string.dlg_perm_xiaomi_msg), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.miui.securitycenter", nextActivity().getComponent().getPackageName());

        dialog = tap(activity, R.id.startBtn);
        assertEquals(app.getString(R.string.dlg_call_test_message), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(NannyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startBtn).getVisibility());
        assertFalse(activity.findViewById(R.id.prefsBtn).isEnabled());
        assertFalse(prefs.getBoolean("isFirstStart", true));
    }

    @Test
    public void callTestSendsTheSmsAndLaterStartsStartAtOnce() {
        grantAll();
        MainActivity activity = launch();

        press(tap(activity, R.id.startBtn), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("+380501234567",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.sms_test_text),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowDialog.reset();
        assertNull(tap(activity, R.id.startBtn));
        assertEquals(NannyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopAndExitStopTheService() {
        grantAll();
        prefs.edit().putBoolean("isFirstStart", false).commit();
        MainActivity activity = launch();
        tap(activity, R.id.startBtn);

        tap(activity, R.id.stopBtn);
        assertEquals(NannyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startBtn).getVisibility());
        assertTrue(activity.findViewById(R.id.prefsBtn).isEnabled());

        tap(activity, R.id.exitBtn);
        assertEquals(NannyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static void broadcast(String action, int pauseTicks) {
        Intent intent = new Intent(action).putExtra("extra_milisecs", pauseTicks);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseBroadcastShowsTheCountdownAndStoppedBroadcastResetsTheButtons() {
        grantAll();
        prefs.edit().putBoolean("isFirstStart", false).commit();
        MainActivity activity = launch();
        tap(activity, R.id.startBtn);

        broadcast("ua.com.brinolix.meriradionanny.pause", 250);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseLayout).getVisibility());
        assertEquals("02:05", ((TextView) activity.findViewById(R.id.pauseTextView)).getText().toString());

        broadcast("ua.com.brinolix.meriradionanny.service.stopped", 0);
        assertEquals(View.GONE, activity.findViewById(R.id.pauseLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stopBtn).getVisibility());

        // A late update from the stopped service doesn't bring the countdown back.
        broadcast("ua.com.brinolix.meriradionanny.pause", 20);
        assertEquals(View.GONE, activity.findViewById(R.id.pauseLayout).getVisibility());
    }

    @Test
    public void rateDialogAfterFiveRuns() {
        prefs.edit().putInt("appRunTimes", 4).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putInt("appRunTimes", 5).commit();
        launch();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs.getInt("appRunTimes", -1));
        assertFalse(prefs.getBoolean("isUserRated", false));

        prefs.edit().putInt("appRunTimes", 5).commit();
        launch();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("isUserRated", false));
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putBoolean("isUserRated", false).commit();
        launch();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("isUserRated", false));
        assertEquals("market://details?id=" + app.getPackageName(), nextActivity().getDataString());
    }

    @Test
    public void helpButtonShowsTheHelp() {
        AlertDialog dialog = tap(launch(), R.id.helpBtn);

        assertEquals(app.getString(R.string.help_text), message(dialog));
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        tap(launch(), R.id.prefsBtn);

        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void adLineIsHiddenOnceAdsAreRemoved() {
        assertEquals(View.VISIBLE, launch().findViewById(R.id.adsLayout).getVisibility());

        FeatureSettings.setFeatureFlag(app, FeatureSettings.adsRemovedKey, true);
        assertEquals(View.INVISIBLE, launch().findViewById(R.id.adsLayout).getVisibility());
    }
}

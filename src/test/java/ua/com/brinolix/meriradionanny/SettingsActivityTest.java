/*
 * Robolectric tests of SettingsActivity's preference screen: the phone-number dialog and its
 * contact picker, the threshold dialog with live microphone levels, plain switches and lists, and
 * the pro options that purchases unlock. open() sets which purchases the billing client owns,
 * builds the activity and runs the main looper so that the billing answers arrive before any
 * assertion. click() and press() perform a preference's or a dialog button's click, run the
 * looper, and hand back whatever dialog appeared. Unlock state is checked through FeatureSettings
 * flags, and logged() looks in the billing log for the cancelled flow that every purchase attempt
 * ends in here.
 */
package ua.com.brinolix.meriradionanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.com.brinolix.meriradionanny.free.R;
import util.MicRecorder;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences(FeatureSettings.prefsName, Context.MODE_PRIVATE);
    SettingsActivity activity;

    @After
    public void tearDown() {
        // Owned purchases are kept in a static field of BillingClient, so they would carry over
        // into the next test.
        BillingClient.setOwnedPurchases(Collections.emptyList());
    }

    void open(Purchase... owned) {
        // Set before the activity is built because the purchase query runs while the activity
        // starts.
        BillingClient.setOwnedPurchases(Arrays.asList(owned));
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The billing answers come on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * State 1 makes the purchase owned; state 2 is pending, as ownedPurchasesRewriteEveryFlag
     * notes. The Purchase constructor parses the JSON, hence the throws clause.
     */
    static Purchase purchase(String sku, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\"}", "signature");
    }

    <T extends Preference> T pref(String key) {
        // The return type is inferred at each call site, so asking for the wrong preference type
        // fails with a cast error there.
        return activity.settingsFragment.findPreference(key);
    }

    AlertDialog click(String key) {
        // Resetting first makes getLatestDialog() return null when the click shows no dialog,
        // which ownedPurchaseUnlocksItsFeatureWithTheDualSimWarning relies on.
        ShadowDialog.reset();
        pref(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String message) {
        // Matches whole messages logged under the billing tag only.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IABPurchases::")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void phoneNumberIsStoredOnOkOnly() {
        open();
        AlertDialog dialog = click("PhoneNumber");
        ((EditText) dialog.findViewById(R.id.etPhoneNumber)).setText("+380501234567");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("+380501234567", prefs.getString("PhoneNumber", null));

        // Reopening must show the stored number in the field.
        dialog = click("PhoneNumber");
        assertEquals("+380501234567", ((EditText) dialog.findViewById(R.id.etPhoneNumber)).getText().toString());
        ((EditText) dialog.findViewById(R.id.etPhoneNumber)).setText("+380000000000");
        // Cancelling must leave the stored number as it was.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("+380501234567", prefs.getString("PhoneNumber", null));
    }

    /**
     * Answers contact queries for the picker test. Every query returns a fresh one-row cursor
     * holding a single number, whatever the URI, projection or selection, and the cursor is kept
     * so the test can check afterwards that it was closed.
     */
    public static class Contacts extends ContentProvider {
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[] {"+380671112233"});
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void phoneNumberIsPickedFromTheContacts() {
        open();
        AlertDialog dialog = click("PhoneNumber");
        dialog.findViewById(R.id.ibFindContact).performClick();
        // The find-contact button starts findContactActivity.
        Intent find = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactPreferenceDialogFragmentCompat.findContactActivity.class.getName(),
                find.getComponent().getClassName());

        Activity finder = Robolectric.buildActivity(ContactPreferenceDialogFragmentCompat.findContactActivity.class, find)
                .setup().get();
        // The finder asks for READ_CONTACTS with request code 100. Robolectric never answers such
        // a request, so the test grants the permission and calls the result handler itself.
        assertEquals(100, shadowOf(finder).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        finder.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(finder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Registered under the contacts authority before the result arrives, so the finder's
        // queries reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(finder).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertTrue(finder.isFinishing());
        // Handling the picked contact takes two queries, and each cursor must be closed.
        assertEquals(2, Contacts.cursors.size());
        for (Cursor cursor : Contacts.cursors) {
            assertTrue(cursor.isClosed());
        }
        // The picked number only fills the dialog's field; it is stored when OK is pressed.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("+380671112233", prefs.getString("PhoneNumber", null));
    }

    @Test
    public void thresholdIsSetWhileLiveLevelsShow() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every read has a peak of 20000, which the amplitude view is expected to show as
                // 86.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 20000);
                return sizeInShorts;
            }
        });
        open();
        AlertDialog dialog = click("micLimit");
        AmplitudePreferenceDialogFragmentCompat fragment = (AmplitudePreferenceDialogFragmentCompat)
                activity.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        // With no "micLimit" stored, the bar starts at 50.
        assertEquals(50, fragment.thresholdBar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(MicRecorder.getInstance().isRecording());
        // After 300 ms of looper time, the view has collected four live samples, all 86.
        assertEquals(Arrays.asList(86, 86, 86, 86), fragment.amplitudeView.amplitudes);

        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(70);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK stores the bar's progress as an int and stops the live recording.
        assertEquals(70, prefs.getInt("micLimit", 0));
        assertFalse(MicRecorder.getInstance().isRecording());
    }

    @Test
    public void switchesAndListsAreStoredWhereTheAppReadsThem() {
        open();
        // loudModeDelay is enabled only while loudMode is on; startPause starts on, so one click
        // turns it off and disables startPauseDelay.
        assertFalse(pref("loudModeDelay").isEnabled());
        click("loudMode");
        assertTrue(prefs.getBoolean("loudMode", false));
        assertTrue(pref("loudModeDelay").isEnabled());
        click("startPause");
        assertFalse(prefs.getBoolean("startPause", true));
        assertFalse(pref("startPauseDelay").isEnabled());

        ListView themes = click("ThemeId").getListView();
        // Clicking item 1 stores the theme as the string "1", which MainActivity then reads into
        // themeId.
        themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", prefs.getString("ThemeId", null));
        prefs.edit().putBoolean("isTutorPassed", true).commit();
        assertEquals(1, Robolectric.buildActivity(MainActivity.class).setup().get().themeId);
    }

    @Test
    public void lockedProSwitchTurnsBackOffAndOffersTheProVersion() {
        open();
        AlertDialog dialog = click("callback");
        // Without its purchase, the switch flips back off in the screen and in the stored
        // preferences.
        assertFalse(((SwitchPreferenceCompat) pref("callback")).isChecked());
        assertFalse(prefs.getBoolean("callback", true));
        assertEquals(app.getString(R.string.dialog_pro_features_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button starts the purchase of that feature; the flow is answered as
        // cancelled, so the flag stays off.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(logged("user cancelled"));
        assertFalse(FeatureSettings.isFeatureEnabled(app, FeatureSettings.callMeBackKey));

        // The negative button opens the store page of the app.
        press(click("changeProfile"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=ua.com.brinolix.meriradionanny",
                shadowOf(app).getNextStartedActivity().getDataString());

        dialog = click("isDualSim");
        // The neutral button only closes the dialog.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ownedPurchaseUnlocksItsFeatureWithTheDualSimWarning() throws Exception {
        prefs.edit().putBoolean("isDualSim", true).commit();
        open(purchase(BillingManager.dualSimSku, 1));
        assertTrue(FeatureSettings.isFeatureEnabled(app, FeatureSettings.dualSimKey));
        // Opened while locked, so the stored switch was turned off.
        assertFalse(prefs.getBoolean("isDualSim", true));

        AlertDialog dialog = click("isDualSim");
        // Turning the switch on stores it, enables the SIM slot choice and shows the dual-SIM
        // warning.
        assertTrue(prefs.getBoolean("isDualSim", false));
        assertTrue(pref("simSlot").isEnabled());
        assertEquals(app.getString(R.string.dialog_dualsim_warn),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Turning it off again shows no dialog.
        assertNull(click("isDualSim"));
    }

    @Test
    public void ownedRemoveAdsHidesTheAdsPreferenceAndTheAdLine() throws Exception {
        open(purchase(BillingManager.removeAdsSku, 1));

        // An owned remove-ads purchase hides the ads preference, and MainActivity hides its ad
        // line.
        assertFalse(pref("ads_pref").isVisible());
        prefs.edit().putBoolean("isTutorPassed", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.adsLayout).getVisibility());
    }

    @Test
    public void adsPreferenceStartsTheRemoveAdsPurchase() {
        open();
        // Clicking the ads preference starts the remove-ads purchase, which is answered as
        // cancelled.
        click("ads_pref");

        assertTrue(logged("user cancelled"));
        assertFalse(FeatureSettings.isFeatureEnabled(app, FeatureSettings.adsRemovedKey));
    }

    @Test
    public void ownedPurchasesRewriteEveryFlag() throws Exception {
        // Flags set before opening must be overwritten by the purchase query, which leaves on only
        // features whose purchases are owned, and here there are none.
        FeatureSettings.setFeatureFlag(app, FeatureSettings.callMeBackKey, true);
        FeatureSettings.setFeatureFlag(app, FeatureSettings.adsRemovedKey, true);
        // A pending purchase (state 2) isn't owned.
        open(purchase(BillingManager.silentModeSku, 2));

        assertFalse(FeatureSettings.isFeatureEnabled(app, FeatureSettings.callMeBackKey));
        assertFalse(FeatureSettings.isFeatureEnabled(app, FeatureSettings.silentModeKey));
        assertFalse(FeatureSettings.isFeatureEnabled(app, FeatureSettings.adsRemovedKey));
        assertTrue(pref("ads_pref").isVisible());
    }

    @Test
    public void newPurchaseWithoutTheStoresSignatureUnlocksNothing() throws Exception {
        open();
        // billingManager.a gets a result with code 0 and a purchased callMeBack item carrying this
        // signature; afterwards neither the feature flag nor the switch may be on.
        activity.billingManager.a(new BillingResult(0),
                Collections.singletonList(purchase(BillingManager.callMeBackSku, 1)));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(FeatureSettings.isFeatureEnabled(app, FeatureSettings.callMeBackKey));
        assertFalse(((SwitchPreferenceCompat) pref("callback")).isChecked());
    }
}

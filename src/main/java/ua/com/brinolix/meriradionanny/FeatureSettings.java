/*
 * Keeps paid-feature flags as booleans in the "Settings" SharedPreferences file and applies them
 * to the settings screen. Flags are written from BillingManager results: all at once by
 * savePurchaseState from owned purchases, or one at a time by applyPurchase after a new purchase.
 * isFeatureEnabled reads them with a default of false. setupPreferences and handlePreferenceClick
 * use those reads to hide the ads entry, untick locked switches and open the upgrade dialog. That
 * dialog's buttons start a BillingManager purchase or open a store page. When the context
 * implements PreferenceUpdater, flag changes are also pushed into the visible preferences.
 */
package ua.com.brinolix.meriradionanny;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.Purchase;

import ua.com.brinolix.meriradionanny.free.R;

public class FeatureSettings {
    /**
     * File that holds the four feature flags declared below; a key that was never written reads as
     * false.
     */
    public static String prefsName = "Settings";
    public static String adsRemovedKey = "feature_ads_removed";
    public static String callMeBackKey = "feature_call_me_back";
    public static String silentModeKey = "feature_silent_mode";
    public static String dualSimKey = "feature_dual_sim";

    /**
     * Last dialog shown by showProDialog or the dual-SIM warning, kept so dismissDialog can close
     * it; each new dialog replaces the reference.
     */
    static androidx.appcompat.app.AlertDialog dialog = null;

    /**
     * Every key looked up here except ads_pref must exist on the screen, since only ads_pref is
     * null-checked. Each delay or slot list follows its switch: for example, loudModeDelay is
     * enabled only while loudMode is checked. After that, switches for features not bought are
     * unticked.
     */
    static public void setupPreferences(PreferenceFragmentCompat prefFragment) {
        Context context = prefFragment.getContext();
        //1. check advertisement
        if (isFeatureEnabled(context,adsRemovedKey)){
            Preference adPref = prefFragment.getPreferenceScreen().findPreference("ads_pref");
            //hide
            if (adPref != null)
                adPref.setVisible(false);
        }
        //2. findPreferences
        SwitchPreferenceCompat isDualSimPref = prefFragment.getPreferenceScreen().findPreference("isDualSim");
        ListPreference simSlotPref = prefFragment.getPreferenceScreen().findPreference("simSlot");
        SwitchPreferenceCompat loudModePref = prefFragment.getPreferenceScreen().findPreference("loudMode");
        ListPreference loudModeDelayPref = prefFragment.getPreferenceScreen().findPreference("loudModeDelay");
        SwitchPreferenceCompat callbackPref = prefFragment.getPreferenceScreen().findPreference("callback");
        SwitchPreferenceCompat changeProfilePref = prefFragment.getPreferenceScreen().findPreference("changeProfile");
        SwitchPreferenceCompat startPausePref = prefFragment.getPreferenceScreen().findPreference("startPause");
        ListPreference startPauseDelayPref = prefFragment.getPreferenceScreen().findPreference("startPauseDelay");
        //3. setEnabled(true/false)
        simSlotPref.setEnabled(isDualSimPref.isChecked());
        loudModeDelayPref.setEnabled(loudModePref.isChecked());
        startPauseDelayPref.setEnabled(startPausePref.isChecked());
        //disable if no feature is available
        if (!isFeatureEnabled(context, dualSimKey)) {
            isDualSimPref.setChecked(false);
            simSlotPref.setEnabled(false);
        }

        if (!isFeatureEnabled(context, callMeBackKey)) {
            callbackPref.setChecked(false);
        }

        if (!isFeatureEnabled(context, silentModeKey)) {
            changeProfilePref.setChecked(false);
        }
    }

    /**
     * Tries the market: scheme first and falls back to the https store page when no activity
     * handles it. If the web URI has no handler either, the second startActivity throws.
     */
    public static void openStorePage(Activity activity) {
        String appPackage = activity.getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + appPackage);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
            activity.startActivity(intent);
        }
    }

    /**
     * A null argument changes nothing. Otherwise all four flags are overwritten from the owned
     * list, so a product that is no longer owned is switched back off. Only the ads flag also
     * updates the UI, by toggling the visibility of ads_pref.
     */
    public static void savePurchaseState(Context context, BillingManager.OwnedPurchases purchases){
        if (purchases != null) {
            if (purchases.isPurchased(BillingManager.removeAdsSku)) {
                setFeatureFlag(context, FeatureSettings.adsRemovedKey, true);
                //hide preference for UI
                if (context instanceof PreferenceUpdater) {
                    ((PreferenceUpdater) context).setPreferenceVisible("ads_pref", false);
                }
            } else {
                setFeatureFlag(context, FeatureSettings.adsRemovedKey, false);
                //show preference for UI
                if (context instanceof PreferenceUpdater) {
                    ((PreferenceUpdater) context).setPreferenceVisible("ads_pref", true);
                }
            }

            setFeatureFlag(context, FeatureSettings.callMeBackKey, purchases.isPurchased(BillingManager.callMeBackSku));
            setFeatureFlag(context, FeatureSettings.silentModeKey, purchases.isPurchased(BillingManager.silentModeSku));
            setFeatureFlag(context, FeatureSettings.dualSimKey, purchases.isPurchased(BillingManager.dualSimSku));
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. A key never written reads as false, so every feature starts locked.
     */
    public static boolean isFeatureEnabled(Context context, String feature) {
        return context.getSharedPreferences(prefsName, 0)
                .getBoolean(feature, false);
    }


    /**
     * Only ever turns flags on, never off, and matches on the first b() entry of the purchase. The
     * four SKUs differ, so at most one branch runs. Besides setting the flag, each branch ticks
     * the matching switch, or hides ads_pref, when the context implements PreferenceUpdater.
     */
    public static void applyPurchase(Context context, Purchase purchase) {
        if (purchase != null) {
            if (purchase.b().get(0).equals(BillingManager.removeAdsSku))  {
                setFeatureFlag(context, FeatureSettings.adsRemovedKey, true);
                if (context instanceof PreferenceUpdater) {
                    ((PreferenceUpdater) context).setPreferenceVisible("ads_pref", false);
                }
            }
            if (purchase.b().get(0).equals(BillingManager.callMeBackSku))  {
                setFeatureFlag(context, FeatureSettings.callMeBackKey, true);
                if (context instanceof PreferenceUpdater) {
                    ((PreferenceUpdater) context).setPreferenceChecked("callback", true);
                }
            }
            if (purchase.b().get(0).equals(BillingManager.silentModeSku))  {
                setFeatureFlag(context, FeatureSettings.silentModeKey, true);
                if (context instanceof PreferenceUpdater) {
                    ((PreferenceUpdater) context).setPreferenceChecked("changeProfile", true);
                }
            }
            if (purchase.b().get(0).equals(BillingManager.dualSimSku))  {
                setFeatureFlag(context, FeatureSettings.dualSimKey, true);
                if (context instanceof PreferenceUpdater) {
                    ((PreferenceUpdater) context).setPreferenceChecked("isDualSim", true);
                }
            }
        }
    }

    /**
     * Does nothing until some dialog has been shown; the reference is kept after dismissal.
     */
    static public void dismissDialog(){
        if (dialog != null) dialog.dismiss();
    }

    /**
     * A preference keyed callback, changeProfile or isDualSim must be a SwitchPreferenceCompat, or
     * the cast fails. A locked feature has its switch set back off, and showProDialog opens with
     * the switch key, which the dialog maps to a SKU.
     */
    public static void handlePreferenceClick(Activity activity, Preference preference, BillingManager billingManager) {
        if (preference.getKey().equals("callback")) {
            if (!isFeatureEnabled(activity, callMeBackKey)) {
                //switch off
                SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
                switchPref.setChecked(false);
                showProDialog(activity,"callback", billingManager);
            }
        } else if (preference.getKey().equals("changeProfile")) {
            if (!isFeatureEnabled(activity, silentModeKey)) {
                //switch off
                SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
                switchPref.setChecked(false);
                showProDialog(activity,"changeProfile", billingManager);
            }
        } else if (preference.getKey().equals("isDualSim")) {
            if (!isFeatureEnabled(activity, dualSimKey)) {
                //switch off
                SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
                switchPref.setChecked(false);
                showProDialog(activity,"isDualSim", billingManager);
            } else {
                SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
                // Only an owned dual-SIM switch that is now on gets the warning; turning it off
                // shows nothing.
                if (switchPref.isChecked()) {

                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(activity, activity.getTheme()));
                    alertDialogBuilder.setTitle(R.string.dialog_warning);
                    alertDialogBuilder.setMessage(R.string.dialog_dualsim_warn);
                    alertDialogBuilder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Kept in the static field so that dismissDialog can close the warning later.
                    dialog = alertDialogBuilder.show();
                }
            }
        }else if (preference.getKey().equals("ads_pref")) {
            //launch the remove-ads purchase
            billingManager.launchPurchase(BillingManager.removeAdsSku);
        } else if (preference.getKey().equals("dev_consume_purchases")) {

        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following isFeatureEnabled call already sees the new value.
     */
    public static void setFeatureFlag(Context context, String tag, boolean enabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(tag, enabled);
        editor.apply();
    }

    /**
     * The unlock button starts a purchase only when key is callback, changeProfile or isDualSim;
     * for any other key it just closes the dialog. The pro button opens another app's store page.
     * The later button has an empty listener, and the dialog still closes on its click.
     */
    public static void showProDialog(Activity activity, String key, BillingManager billingManager) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(activity, activity.getTheme()));
        alertDialogBuilder.setTitle(R.string.dialog_pro_features_title);
        alertDialogBuilder.setMessage(R.string.dialog_pro_features_msg);
        alertDialogBuilder.setPositiveButton(R.string.dialog_btn_unlock, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps each switch key to its SKU: callback to callMeBackSku, changeProfile to
                // silentModeSku, isDualSim to dualSimSku.
                switch (key) {
                    case "callback":
                        billingManager.launchPurchase(BillingManager.callMeBackSku);
                        break;
                    case "changeProfile":
                        billingManager.launchPurchase(BillingManager.silentModeSku);
                        break;
                    case "isDualSim":
                        billingManager.launchPurchase(BillingManager.dualSimSku);
                        break;
                }
                dialog.dismiss();

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.dialog_btn_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackage = activity.getPackageName();
                // Deletes every occurrence of ".free", so for example a.b.free becomes a.b. A name
                // without ".free" stays unchanged, and the app's own page opens.
                appPackage = appPackage.replace(".free", "");
                Log.d("FEATURES", "appPackage = " + appPackage);
                Uri marketUri = Uri.parse("market://details?id=" + appPackage);
                Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage);
                // Same market-then-web fallback as openStorePage.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                    activity.startActivity(intent);
                }
                dialog.dismiss();

            }
        });
        alertDialogBuilder.setNeutralButton(R.string.dialog_btn_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog = alertDialogBuilder.show();
    }
}

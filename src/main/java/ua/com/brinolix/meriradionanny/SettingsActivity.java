package ua.com.brinolix.meriradionanny;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.Purchase;

import ua.com.brinolix.meriradionanny.free.R;

/**
 * The settings screen. Billing and FeatureSettings call back through this activity.
 */
public class SettingsActivity extends AppCompatActivity implements BillingManager.IabCallbacks, PreferenceUpdater {

    BillingManager billingManager;
    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsFragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
        billingManager = new BillingManager(this);
    }

    @Override
    protected void onDestroy() {
        billingManager.endConnection();
        FeatureSettings.dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onPurchaseProcessed(Purchase purchase) {
        FeatureSettings.applyPurchase(this, purchase);
    }

    @Override
    public void onOwnedPurchases(BillingManager.OwnedPurchases ownedPurchases) {
        FeatureSettings.savePurchaseState(this, ownedPurchases);
    }

    @Override
    public void setPreferenceVisible(String key, boolean visible) {
        Preference preference = settingsFragment.findPreference(key);
        if (preference != null) {
            preference.setVisible(visible);
        }
    }

    @Override
    public void setPreferenceChecked(String key, boolean checked) {
        SwitchPreferenceCompat preference = settingsFragment.findPreference(key);
        if (preference != null) {
            preference.setChecked(checked);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Stored in the file that MainActivity and NannyService read.
            getPreferenceManager().setSharedPreferencesName(FeatureSettings.prefsName);
            setPreferencesFromResource(R.xml.preferences, rootKey);
            FeatureSettings.setupPreferences(this);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            SettingsActivity activity = (SettingsActivity) requireActivity();
            FeatureSettings.handlePreferenceClick(activity, preference, activity.billingManager);
            // The lists follow their switches, and a locked switch stays off.
            FeatureSettings.setupPreferences(this);
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment dialogFragment;
            if (preference instanceof ContactPreference) {
                dialogFragment = ContactPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof AmplitudePreference) {
                dialogFragment = AmplitudePreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else {
                super.onDisplayPreferenceDialog(preference);
                return;
            }
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
    }
}

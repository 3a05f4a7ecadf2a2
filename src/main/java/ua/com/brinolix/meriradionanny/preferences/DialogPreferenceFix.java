package ua.com.brinolix.meriradionanny.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * The DialogPreference base of the app's own dialog preferences. Their dialogs are opened by the
 * settings fragment's onDisplayPreferenceDialog.
 */
public class DialogPreferenceFix extends DialogPreference {

    public DialogPreferenceFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

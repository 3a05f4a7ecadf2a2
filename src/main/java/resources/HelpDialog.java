package resources;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import ua.com.brinolix.meriradionanny.free.R;

/**
 * Shows the app's help text.
 */
public class HelpDialog {

    Activity activity;

    public HelpDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        AlertDialog.Builder helpDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, activity.getTheme()));
        helpDialog.setTitle(R.string.help_title);
        helpDialog.setMessage(R.string.help_text);
        helpDialog.setPositiveButton(android.R.string.ok, null);
        helpDialog.show();
    }
}

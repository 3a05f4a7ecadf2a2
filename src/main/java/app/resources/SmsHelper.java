package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import ua.com.brinolix.meriradionanny.free.R;

public class SmsHelper {

    /**
     * Opens the system's notification policy (Do Not Disturb) access screen; the context need not
     * be an activity.
     */
    public static void openNotificationPolicySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends the call test's SMS through the SIM in the given slot, or through the default SIM
     * when that slot holds none.
     */
    @SuppressLint("MissingPermission")
    public static void sendSms(Context context, String number, int simSlot) {
        SmsManager smsManager = SmsManager.getDefault();
        SubscriptionInfo info = SubscriptionManager.from(context)
                .getActiveSubscriptionInfoForSimSlotIndex(simSlot);
        if (info != null) {
            smsManager = SmsManager.getSmsManagerForSubscriptionId(info.getSubscriptionId());
        }
        smsManager.sendTextMessage(number, null, context.getString(R.string.sms_test_text), null, null);
    }

    public static void sendSms(Context context, String number, String text) {
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }

    /**
     * Shows a toast, long when longDuration is set. Posted to the main looper, so it may be called
     * from any thread.
     */
    public static void showMessage(Context context, String text, boolean longDuration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}

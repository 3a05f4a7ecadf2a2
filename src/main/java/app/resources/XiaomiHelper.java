package app.resources;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;

public class XiaomiHelper {

    public static boolean isXiaomiDevice() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Checks a vendor app-op for this app through AppOpsManager's numeric checkOpNoThrow. An op
     * that can't be checked counts as not granted.
     */
    public static boolean isAutostartGranted(Context context, int op) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow",
                    int.class, int.class, String.class);
            int mode = (int) checkOp.invoke(appOps, op, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("Xiaomi", "isAutostartGranted: " + e);
            return false;
        }
    }

    public static Intent createSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        return intent;
    }
}

/*
 * Stand-in for the free version's ad session. The ad service isn't rebuilt here: this keeps the
 * calls MainActivity makes and shows no ads; the main screen's ad line stays as its layout has it.
 */
package resources;

import android.app.Activity;
import android.content.Context;

public class SessionMonitor {

    Context context;
    Activity activity;

    public SessionMonitor(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void startMonitoring() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }
}

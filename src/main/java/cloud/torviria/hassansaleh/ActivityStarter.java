package cloud.torviria.hassansaleh;

import android.app.Activity;
import android.content.Intent;

/** Starts one screen from another, once whatever shows in between (an ad) is done. */
public class ActivityStarter {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void start() {
        activity.startActivity(intent);
    }
}

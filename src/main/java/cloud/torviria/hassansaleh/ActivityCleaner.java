package cloud.torviria.hassansaleh;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: no ad network is linked into this build, so no ad is loaded,
 * attached or shown, and the ad views stay empty. Starting the next screen is real.
 */
public final class ActivityCleaner {

    private ActivityCleaner() {
    }

    /** Shows no interstitial ad, and starts the screen at once. */
    public static void startWithAd(Activity activity, ActivityStarter starter) {
        starter.start();
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void attachAd(Activity activity, LinearLayout adLayout) {
    }

    public static void cleanUp(Activity activity) {
    }

    public static void reset() {
    }
}

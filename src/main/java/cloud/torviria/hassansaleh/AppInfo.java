package cloud.torviria.hassansaleh;

import android.content.Context;

/** The app's name and the colour of its theme. */
final class AppInfo {

    private AppInfo() {
    }

    static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's colorPrimary. */
    static int getThemeColor(Context context) {
        return ThemeUtils.getPrimaryColor(context, 0);
    }
}

package cloud.torviria.hassansaleh;

import android.content.Context;

/** The names of the app's screens, as listed in activity_000_classes. */
final class ActivityNames {

    private ActivityNames() {
    }

    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}

package cloud.torviria.hassansaleh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles out of themes. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when it is not set. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** colorPrimary of the given theme, or of the context's own theme for 0. */
    static int getPrimaryColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId,
                new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        int color = array.getColor(0, Color.DKGRAY);
        array.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}

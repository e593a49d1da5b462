package cloud.torviria.mahmudalibanna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id that the theme's attribute points at, or 0 when it has none.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the colour that the style gives the attribute, or -1 when it gives none.
     */
    static int getThemeColor(Context context, int styleId, int attr) {
        TypedArray array = context.obtainStyledAttributes(styleId, new int[] {attr});
        try {
            return array.getColor(0, -1);
        } finally {
            array.recycle();
        }
    }

    /**
     * @return the primary colour of the toolbar theme, or -1 when it gives none.
     */
    static int getToolbarColor(Context context, int toolbarThemeId) {
        return getThemeColor(context, toolbarThemeId, R.attr.colorPrimary);
    }

    /**
     * @return black on a light colour, white on a dark one.
     */
    static int getContrastingColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}

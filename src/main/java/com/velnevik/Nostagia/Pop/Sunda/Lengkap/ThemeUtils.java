package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the attribute points to in the context's theme, or 0 when it is unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the given theme (or theme overlay) applied.
     */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme sets none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour value of the attribute in the context's theme; 0 when it is unset.
     */
    public static int getAttrColor(Context context, int attr) {
        return getTextColor(context, attr, 0);
    }

    /**
     * Whether grids adapt their column count to the target width.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.grid_adaptive_columns);
    }

    /**
     * The width in pixels that a grid's columns together aim for.
     */
    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_target_width);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}

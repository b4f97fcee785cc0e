package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;

/**
 * The display name used in share texts when no track gives one. The app has a single name, its
 * label.
 */
public final class StationNames {

    private StationNames() {
    }

    /**
     * The index of the default name.
     */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The display name for the index: the application label.
     */
    public static String getName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

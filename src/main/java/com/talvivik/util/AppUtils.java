package com.talvivik.util;

import android.content.Context;

public class AppUtils {

    /**
     * The host app's own icon, or the given resource where the app has none.
     */
    public static int getIcon(Context context, int defaultRes) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : defaultRes;
    }
}

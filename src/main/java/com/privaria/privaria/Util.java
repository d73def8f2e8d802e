package com.privaria.privaria;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Contains utilities methods
 */
public class Util {

    /**
     * convert dp to px
     */
    public static int dpToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics());
    }
}

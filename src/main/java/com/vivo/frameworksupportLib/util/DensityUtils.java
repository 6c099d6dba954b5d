package com.vivo.frameworksupportLib.util;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels for the current display.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

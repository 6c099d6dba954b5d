/*
 * Computes the message views' sizes once, converting fixed dp values to px with DensityUtils, and
 * caches them in a singleton made on first use; the colours are parsed on each call. Because the
 * first context fixes the density, later calls with another display's context still get the first
 * display's pixels.
 */
package com.vivo.frameworksupportLib.util.resource;

import android.content.Context;
import android.graphics.Color;

import com.vivo.frameworksupportLib.util.DensityUtils;

/**
 * Sizes, colours and paddings shared by the message views, in px for the display they were first
 * asked for.
 */
public class WidgetDimens {

    private static WidgetDimens instance;

    private final int messageTextSize;
    private final int messagePaddingTop;
    private final int contentPaddingBottom;
    private final int contentPaddingLeft;
    private final int contentPaddingRight;
    private final int checkBoxMargin;

    private WidgetDimens(Context context) {
        // dp2px rounds to the nearest pixel: at density 1.5, 16dp becomes (int)(24 + 0.5) = 24 and
        // 24dp becomes 36.
        messageTextSize = DensityUtils.dp2px(context, 16f);
        messagePaddingTop = DensityUtils.dp2px(context, 24f);
        contentPaddingBottom = DensityUtils.dp2px(context, 16f);
        contentPaddingLeft = DensityUtils.dp2px(context, 24f);
        contentPaddingRight = DensityUtils.dp2px(context, 24f);
        checkBoxMargin = DensityUtils.dp2px(context, 20f);
    }

    public static synchronized WidgetDimens getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetDimens(context.getApplicationContext());
        }
        return instance;
    }

    public int getMessageTextSize() {
        return messageTextSize;
    }

    /**
     * Parses the same fixed colour again on each call rather than reading a cached field.
     */
    public int getMessageTextColor() {
        return Color.parseColor("#333333");
    }

    public int getTipTextColor() {
        return Color.parseColor("#888888");
    }

    public int getMessagePaddingTop() {
        return messagePaddingTop;
    }

    public int getContentPaddingBottom() {
        return contentPaddingBottom;
    }

    public int getContentPaddingLeft() {
        return contentPaddingLeft;
    }

    public int getContentPaddingRight() {
        return contentPaddingRight;
    }

    public int getCheckBoxMargin() {
        return checkBoxMargin;
    }
}

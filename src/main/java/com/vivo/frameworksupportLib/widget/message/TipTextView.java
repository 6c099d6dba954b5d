/*
 * Styles a secondary text line with a fixed 12sp size, a colour from WidgetDimens, side and bottom
 * padding from WidgetDimens and no top padding. The line starts centred, and callers can change
 * its horizontal alignment.
 */
package com.vivo.frameworksupportLib.widget.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.vivo.frameworksupportLib.util.resource.WidgetDimens;

public class TipTextView extends TextView {

    public TipTextView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        setTextColor(WidgetDimens.getInstance(context).getTipTextColor());
        setPadding(WidgetDimens.getInstance(context).getContentPaddingLeft(),
                0,
                WidgetDimens.getInstance(context).getContentPaddingRight(),
                WidgetDimens.getInstance(context).getContentPaddingBottom());
        setGravity(Gravity.CENTER);
    }

    /**
     * set text align
     *
     * @param gravity {@link Gravity}
     */
    @SuppressLint("RtlHardcoded")
    public void setTextGravity(int gravity) {
        // LEFT and RIGHT become START and END, so the text mirrors in right-to-left layouts.
        // CENTER, START and END pass through unchanged, and any other value keeps the current
        // gravity. No vertical centring is added here.
        switch (gravity) {
            case Gravity.LEFT:
                setGravity(Gravity.START);
                break;
            case Gravity.RIGHT:
                setGravity(Gravity.END);
                break;
            case Gravity.CENTER:
            case Gravity.START:
            case Gravity.END:
                setGravity(gravity);
                break;
            default:
                break;
        }
    }

}

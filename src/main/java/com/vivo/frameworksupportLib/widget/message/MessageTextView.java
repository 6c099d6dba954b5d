package com.vivo.frameworksupportLib.widget.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.vivo.frameworksupportLib.util.DensityUtils;
import com.vivo.frameworksupportLib.util.resource.WidgetDimens;

/**
 * Title line of the message content. Its size, color and padding come from WidgetDimens.
 */
public class MessageTextView extends TextView {

    public MessageTextView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, WidgetDimens.getInstance(context).getMessageTextSize());
        setTextColor(WidgetDimens.getInstance(context).getMessageTextColor());
        int paddingTop = WidgetDimens.getInstance(context).getMessagePaddingTop();
        int paddingBottom = WidgetDimens.getInstance(context).getContentPaddingBottom();
        setPadding(WidgetDimens.getInstance(context).getContentPaddingLeft(),
                paddingTop,
                WidgetDimens.getInstance(context).getContentPaddingRight(),
                paddingBottom);
        // Keeps the line at least 50dp tall, even for short text.
        setMinHeight(DensityUtils.dp2px(context, 50f));
        setGravity(Gravity.CENTER);
    }

    /**
     * set text align
     *
     * @param gravity {@link Gravity}
     */
    @SuppressLint("RtlHardcoded")
    public void setTextGravity(int gravity) {
        // LEFT and RIGHT become START and END so the text mirrors in right-to-left layouts, and the
        // text stays centred in the line's height. Any other value, such as TOP, is ignored and the
        // current gravity stays.
        switch (gravity) {
            case Gravity.LEFT:
                setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case Gravity.RIGHT:
                setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            case Gravity.CENTER:
            case Gravity.START:
            case Gravity.END:
                setGravity(gravity | Gravity.CENTER_VERTICAL);
                break;
            default:
                break;
        }
    }

}

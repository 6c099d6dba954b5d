/*
 * Builds a vertical stack of a message line, an optional tip line and an optional check box from
 * the texts given at construction. The message view is always added. The tip view and check box
 * are created only for non-empty texts, so their fields stay null otherwise. Each gravity setter
 * passes its value to that text view's own mapping, and does nothing for a tip that was never
 * created.
 */
package com.vivo.frameworksupportLib.widget.message;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.vivo.frameworksupportLib.util.resource.WidgetDimens;
import com.vivo.frameworksupportLib.widget.CompatCheckBox;

public class MessageTipView extends LinearLayout {

    private MessageTextView messageView;
    private TipTextView tipView;

    private CheckBox checkBox;

    public MessageTipView(Context context, String messageTitle, String tipText, String checkBoxText) {
        super(context);
        setOrientation(VERTICAL);
        // init view
        messageView = new MessageTextView(context);
        messageView.setText(messageTitle);
        addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // TextUtils.isEmpty is true for both null and a zero-length string, so either one leaves
        // the tip out.
        if (!TextUtils.isEmpty(tipText)) {
            tipView = new TipTextView(context);
            tipView.setText(tipText);
            addView(tipView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (!TextUtils.isEmpty(checkBoxText)) {
            checkBox = new CompatCheckBox(context);
            checkBox.setText(checkBoxText);
            addView(checkBox);
            // This has to run after addView. addView without params gives the check box the
            // layout's default LinearLayout.LayoutParams, which the margin method reads and casts;
            // before that call it has none, and no margin would be set.
            applyCheckBoxMargin(context, checkBox);
        }
    }

    public void setMessageGravity(int gravity) {
        if (messageView != null) {
            messageView.setTextGravity(gravity);
        }
    }

    public void setTipGravity(int gravity) {
        if (tipView != null) {
            tipView.setTextGravity(gravity);
        }
    }

    private void applyCheckBoxMargin(Context context, CheckBox checkBox) {
        int checkBoxMargin = WidgetDimens.getInstance(context).getCheckBoxMargin();
        LinearLayout.LayoutParams layoutParams = (LayoutParams) checkBox.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.setMarginStart(checkBoxMargin);
            layoutParams.setMarginEnd(checkBoxMargin);
            checkBox.setLayoutParams(layoutParams);
        }
    }

}

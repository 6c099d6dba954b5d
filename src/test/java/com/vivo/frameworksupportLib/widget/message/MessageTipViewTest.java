/*
 * Checks MessageTipView's children and styling against WidgetDimens. A view with a null tip and
 * empty check box text holds only the message. With both set, the message, tip and check box
 * appear in that order with their text, colors, paddings and margins. The gravity setters are
 * checked too: LEFT and RIGHT read back as the relative START and END.
 */
package com.vivo.frameworksupportLib.widget.message;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.frameworksupportLib.util.resource.WidgetDimens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTipViewTest {

    /**
     * The dimens come from the same activity the views are built with, so the expected values
     * match what the views use.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WidgetDimens dimens = WidgetDimens.getInstance(activity);

    @Test
    public void messageTipAndCheckBoxStackInOrderWithTheirDimens() {
        MessageTipView messageOnly = new MessageTipView(activity, "Message", null, "");
        assertEquals(1, messageOnly.getChildCount());
        // Without a tip there is nothing to align.
        messageOnly.setTipGravity(Gravity.LEFT);

        MessageTipView view = new MessageTipView(activity, "Message", "Tip", "Don't ask again");
        assertEquals(3, view.getChildCount());
        TextView message = (TextView) view.getChildAt(0);
        assertEquals("Message", message.getText());
        // Text size is a float, so it is compared within 0.01 pixels.
        assertEquals(dimens.getMessageTextSize(), message.getTextSize(), 0.01);
        assertEquals(dimens.getMessageTextColor(), message.getCurrentTextColor());
        assertEquals(dimens.getMessagePaddingTop(), message.getPaddingTop());
        assertEquals(dimens.getContentPaddingLeft(), message.getPaddingLeft());
        assertEquals(dimens.getContentPaddingBottom(), message.getPaddingBottom());
        TextView tip = (TextView) view.getChildAt(1);
        assertEquals("Tip", tip.getText());
        assertEquals(dimens.getTipTextColor(), tip.getCurrentTextColor());
        // The tip gets no top padding, unlike the message's messagePaddingTop.
        assertEquals(0, tip.getPaddingTop());
        assertEquals(dimens.getContentPaddingRight(), tip.getPaddingRight());
        CheckBox checkBox = (CheckBox) view.getChildAt(2);
        assertEquals("Don't ask again", checkBox.getText());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
        // The margins are read as start and end, so they follow layout direction.
        assertEquals(dimens.getCheckBoxMargin(), params.getMarginStart());
        assertEquals(dimens.getCheckBoxMargin(), params.getMarginEnd());

        view.setMessageGravity(Gravity.LEFT);
        // Masking with RELATIVE_HORIZONTAL_GRAVITY_MASK keeps only the horizontal part, which LEFT
        // turns into START.
        assertEquals(Gravity.START, message.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        view.setMessageGravity(Gravity.TOP);
        // After TOP, which has no horizontal part, the horizontal gravity still reads START.
        assertEquals(Gravity.START, message.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        view.setTipGravity(Gravity.RIGHT);
        // RIGHT on the tip likewise reads back as END.
        assertEquals(Gravity.END, tip.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }
}

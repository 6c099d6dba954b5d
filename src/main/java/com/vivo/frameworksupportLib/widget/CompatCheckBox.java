package com.vivo.frameworksupportLib.widget;

import android.content.Context;
import android.widget.CheckBox;

/**
 * The check box that the message views show under their text.
 */
public class CompatCheckBox extends CheckBox {

    public CompatCheckBox(Context context) {
        super(context);
    }
}

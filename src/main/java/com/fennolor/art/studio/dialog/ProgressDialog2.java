/*
 * A horizontal progress dialog from 0 to 100 that the back key cannot cancel. setCancelListener
 * adds a Cancel button that calls the given listener.
 */
package com.fennolor.art.studio.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A horizontal progress dialog (0 to 100) with a Cancel button.
 */
public class ProgressDialog2 extends ProgressDialog {

    public ProgressDialog2(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setCancelable(false);
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), listener);
    }
}

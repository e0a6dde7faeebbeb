/*
 * Dialog button listener that only dismisses the dialog and leaves the screen's appraisal fields
 * unchanged.
 */
package com.velvavan.tec.ui.activity.chat2.h5;

import android.content.DialogInterface;

/**
 * Closes the appraisal dialog.
 */
public class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

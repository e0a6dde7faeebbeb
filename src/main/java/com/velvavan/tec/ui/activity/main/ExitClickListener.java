/*
 * Dialog button handler that ends the whole process with exit status 0.
 */
package com.velvavan.tec.ui.activity.main;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}

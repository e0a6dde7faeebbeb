package q2;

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

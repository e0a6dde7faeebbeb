/*
 * Negative-button handler: it writes the current time in milliseconds under denied in
 * app_preferences, through LocationHelper.context.
 */
package location;

import android.content.DialogInterface;

import manager.ActivationManager;

/**
 * The user declined: remember when, so the explanation is not shown again for a day.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivationManager.getPreferences(LocationHelper.context).edit()
                .putLong("denied", System.currentTimeMillis()).apply();
    }
}

/*
 * Positive-button handler for the location explanation dialog: it requests coarse location with
 * request code 4, which differs from LocationPermissionHelper's 3.
 */
package location;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * The user agreed to the explanation: ask for the coarse location permission.
 */
public class AgreeClickListener implements DialogInterface.OnClickListener {
    public static final int REQUEST_CODE = 4;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // LocationHelper.context must hold an Activity here, or the cast fails.
        ActivityCompat.requestPermissions((Activity) LocationHelper.context,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }
}

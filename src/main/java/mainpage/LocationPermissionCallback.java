/*
 * Answers a LocationPermissionHelper request for MainActivity: whatever the result, it dismisses
 * the explanation dialog and refreshes the header permission tip for the current tab.
 */
package mainpage;

import androidx.appcompat.app.AlertDialog;

import com.velvavan.tec.ui.activity.main.MainActivity;

import helper.LocationPermissionHelper;

/**
 * Closes the explanation dialog once the permission is answered and updates the tip.
 */
public class LocationPermissionCallback implements LocationPermissionHelper.Callback {
    private final MainActivity activity;
    private final AlertDialog dialog;

    public LocationPermissionCallback(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onResult(boolean granted) {
        // Runs the same way for a grant and for a denial.
        dialog.dismiss();
        activity.updateHeaderPermission(activity.currentTab);
    }
}

/*
 * Adds location permission handling. checkLocationPermission sorts the current state using a saved
 * flag and the system's rationale answer. requestPermission asks for fine and coarse location
 * together. The result callback records that the user was asked and passes on whether the first
 * permission was granted.
 */
package com.velvavan.tec.base;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import helper.LocationPermissionHelper;
import helper.PermissionUtils;
import helper.PreferenceUtils;

/**
 * A screen that asks for the location permission.
 */
public abstract class BaseLocationActivity extends BaseActivity {
    public String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /** True while a permission request waits for its answer. */
    public boolean requesting;

    /**
     * 1 never asked, 2 denied for good (the system won't ask again), 3 otherwise.
     */
    public int checkLocationPermission() {
        if (!PreferenceUtils.getBoolean("location_permission_asked", false)) {
            return 1;
        }
        if (!PermissionUtils.hasPermission(this)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermissions[0])) {
            return 2;
        }
        return 3;
    }

    public void requestPermission(int requestCode) {
        requesting = true;
        ActivityCompat.requestPermissions(this, locationPermissions, requestCode);
    }

    public void setHeaderPermissionLayoutShow(boolean show) {
        PreferenceUtils.putBoolean("header_permission_layout_show", show);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requesting = false;
        // Set on every answer, granted or not, so later checks return 2 or 3 and never 1.
        PreferenceUtils.putBoolean("location_permission_asked", true);
        // Only the first entry, fine location, counts. An empty array, as when the request is
        // cancelled, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        LocationPermissionHelper.onResult(granted);
    }
}

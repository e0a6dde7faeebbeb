/*
 * Binds a switch to two preference flags for the location tip, and a button that opens the
 * notification settings through NotificationUtils.
 */
package com.velvavan.tec.ui.activity.setting;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.tec.male.R;

import helper.NotificationUtils;
import helper.PreferenceUtils;

/**
 * The settings the app keeps: the location tip on the main screen, and the notification settings.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        CompoundButton tip = findViewById(R.id.sw_location_tip);
        // The switch shows the tip as on, so the stored close flag is inverted; it defaults to
        // false, which means the switch starts checked.
        tip.setChecked(!PreferenceUtils.getBoolean("header_permission_layout_close", false));
        tip.setOnCheckedChangeListener((button, checked) -> {
            // Both flags are written on every change and are always opposite: checked stores
            // close=false and show=true.
            PreferenceUtils.putBoolean("header_permission_layout_close", !checked);
            PreferenceUtils.putBoolean("header_permission_layout_show", checked);
        });
        findViewById(R.id.btn_action).setOnClickListener(v -> NotificationUtils.openSettings(this));
    }
}

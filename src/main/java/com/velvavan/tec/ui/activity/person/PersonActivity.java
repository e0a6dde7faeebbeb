/*
 * Shows the activation user id, or a not-activated text, and loads the stored photo address
 * through ImageLoader.
 */
package com.velvavan.tec.ui.activity.person;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.tec.male.R;

import helper.ImageLoader;
import helper.PreferenceUtils;
import manager.ActivationManager;

/**
 * Shows the identity the app holds: the user id and photo.
 */
public class PersonActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        long userId = ActivationManager.getUserId(this);
        TextView idView = findViewById(R.id.tv_user_id);
        // Any id of 0 or below counts as not activated; a positive id is formatted into the
        // user_id string.
        idView.setText(userId > 0 ? getString(R.string.user_id, userId) : getString(R.string.not_activated));
        // When no photo address is stored, ImageLoader sets only the placeholder and sends no
        // request.
        ImageLoader.getInstance().load(this, PreferenceUtils.getString("user_photo", ""),
                findViewById(R.id.iv_photo));
    }
}

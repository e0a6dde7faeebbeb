/*
 * Takes the text typed in the feedback field, trims it, and posts it with the user id to the
 * server. A zero code shows a confirmation and closes the screen; any other result shows a toast
 * and keeps the text.
 */
package com.velvavan.tec.ui.activity.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.toast.Toaster;
import com.velvavan.tec.app.ApiRequest;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.BaseResponse;

import java.util.HashMap;
import java.util.Map;

import config.AppConfig;
import manager.ActivationManager;

/**
 * Sends the user's feedback to the server.
 */
public class FeedBackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        EditText input = findViewById(R.id.et_feedback);
        findViewById(R.id.btn_action).setOnClickListener(v -> {
            // Trimming means text of only spaces counts as empty; for example "  hi " is sent as
            // "hi".
            String text = input.getText().toString().trim();
            // Empty input stops here with a toast, so no request is made.
            if (TextUtils.isEmpty(text)) {
                Toaster.show(getString(R.string.feedback_empty));
                return;
            }
            Map<String, Object> body = new HashMap<>();
            body.put("user_id", ActivationManager.getUserId(MyApp.instance));
            body.put("content", text);
            new ApiRequest<>(AppConfig.feedbackUrl, body, BaseResponse.class, response -> {
                // On a non-zero code or a network error the screen stays open with the text still
                // typed, so the user can send again.
                if (response.code == 0) {
                    Toaster.show(getString(R.string.feedback_sent));
                    finish();
                } else {
                    Toaster.show(response.msg);
                }
            }, error -> Toaster.show(getString(R.string.network_error))).send();
        });
    }
}

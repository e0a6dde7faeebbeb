/*
 * Inflates the extra-actions panel of the chat bar, which holds an emoticon button and a
 * take-photo button. The panel acts as their shared click listener, and before taking a photo it
 * checks that external storage is mounted.
 */
package com.velvavan.tec.hichat.widget;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvavan.tec.male.R;

public class ChatBottomMoreActionView extends LinearLayout implements OnClickListener {

    public View emotionButton;
    public View takePhotoButton;

    public ChatBottomMoreActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.hichat_bottom_action_more, this, true);

        emotionButton = rootView.findViewById(R.id.chat_image_emotion);
        takePhotoButton = rootView.findViewById(R.id.chat_take_phote);

        // Each button gets a quarter of the screen width, so on a 1080-pixel-wide screen both
        // become 270 pixels wide.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        emotionButton.getLayoutParams().width = dm.widthPixels / 4;
        takePhotoButton.getLayoutParams().width = dm.widthPixels / 4;

        // Both buttons route to this view's onClick, which tells them apart by comparing the
        // clicked view.
        emotionButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // no handler is attached, so every click except the missing-sdcard case throws
        if (v.equals(emotionButton)) {
            throw null;
        } else if (v.equals(takePhotoButton)) {
            String status = Environment.getExternalStorageState();

            // Any state other than MEDIA_MOUNTED, including a read-only mount, shows a toast and
            // returns before the photo step.
            if (!status.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(v.getContext(), R.string.chat_lose_sdcard, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            throw null;
        } else {
            throw null;
        }
    }

}

/*
 * Inflates the audio-mode chat bar and exposes its keyboard and share buttons. Its touch handler
 * tracks whether a press is still over the view, setting isRecording on press and flipping it as
 * the finger moves above the view's top edge or back below it.
 */
package com.velvavan.tec.hichat.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velvavan.tec.male.R;

public class ChatBottomAudioView extends RelativeLayout implements OnTouchListener {

    /**
     * inflate with attachToRoot true returns the parent passed in, so this holds the view itself
     * rather than the layout's own root element.
     */
    public View rootView;

    public ImageButton keyboardButton;
    public ImageButton shareButton;

    public static final int initialState = 0;

    /**
     * Set to true on press and toggled by vertical movement; it is read on release to choose the
     * branch.
     */
    public boolean isRecording = false;

    public ChatBottomAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.hichat_bottom_action_audio, this, true);

        keyboardButton = rootView.findViewById(R.id.chat_keyboard);
        shareButton = rootView.findViewById(R.id.chat_share);

        // no handler is attached to these buttons, so a click throws
        keyboardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                throw null;
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                throw null;
            }
        });


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            isRecording = true;
            throw null;
        } else if(action == MotionEvent.ACTION_UP) {
            if (isRecording) {
                throw null;
            } else {
                throw null;
            }
        } else if(action == MotionEvent.ACTION_MOVE) {
            // The global visible rectangle and getRawY are both in screen coordinates, so they can
            // be compared directly. For example, with the top edge at 1500, a finger at 1420
            // counts as above the view.
            Rect rect = new Rect();
            v.getGlobalVisibleRect(rect);
            int rawy = (int) event.getRawY();
            // A finger exactly on the top edge matches neither branch and leaves the state
            // unchanged.
            if (rawy < rect.top && isRecording) {
                // user drags away from the anchor
                isRecording = false;
                throw null;
            } else if (rawy > rect.top && !isRecording) {
                // user slides back to the anchor
                isRecording = true;
                throw null;
            }
        }
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }

}

/*
 * Button listener that copies the dialog's text and star rating into the chat screen's
 * appraisalText and rating fields when it is clicked.
 */
package com.velvavan.tec.ui.activity.chat2.h5;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

/**
 * Keeps the appraisal the user entered in the chat screen.
 */
public class SubmitListener implements DialogInterface.OnClickListener {
    private final ChatH5Activity activity;
    private final EditText editText;
    private final RatingBar ratingBar;

    public SubmitListener(ChatH5Activity activity, EditText editText, RatingBar ratingBar) {
        this.activity = activity;
        this.editText = editText;
        this.ratingBar = ratingBar;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.appraisalText = editText.getText().toString();
        // The cast drops any fraction: a rating of 3.5 stars is stored as 3.
        activity.rating = (int) ratingBar.getRating();
    }
}

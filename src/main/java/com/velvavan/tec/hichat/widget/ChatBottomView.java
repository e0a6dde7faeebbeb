/*
 * Text-input bar of the chat screen: an EditText, a send area, an image button, an emoticon bar
 * and a character counter. Every edit passes through afterTextChanged, which switches the send
 * area between its share icon and its send text, rebuilds emoticon image spans over the whole
 * text, and updates the counter against a 1000-character limit. Clicks on the retry, image and
 * send controls are reported as codes to actionListener. Callers read the typed text through the
 * getters, which trim it, and getTextMsgForSend also clears the field, which runs the watcher
 * again and resets the bar.
 */
package com.velvavan.tec.hichat.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvavan.tec.hichat.emoticon.EmoticonTable;
import com.velvavan.tec.hichat.emoticon.EmoticonUtil;
import com.velvavan.tec.male.R;

import java.util.regex.Matcher;

public class ChatBottomView extends RelativeLayout implements TextWatcher {

    public View rootView;
    /**
     * Static, so each newly built bar overwrites it. setCountTip uses it for its limit toast.
     */
    public static Context appContext;

    // Chat Input Section
    public ImageButton imageButton;
    public EditText contentInput;

    public View sendLayout;
    public ImageView sendIcon;
    public TextView sendText;
    public TextView sendTextOnly;
    public LinearLayout emotionBar;
    public TextView contentCounter;
    /**
     * Selects the part of EmoticonTable.emoticons that setEmoticon reads. Page 0 covers entries 0
     * to 13; any other page maps index 0 to 8 onto entries 14 to 22.
     */
    public int emoticonPage;
    /** Hears the bar's actions: 1 send, 2 retry, 3 image. */
    public BottomActionListener actionListener;

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.getStringExtra("fromName");
            throw null;
        }
    }

    public ChatBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.hichat_bottom_action_send, this, true);
        // This static context is replaced by the one from the most recent construction.
        appContext = context;
        // resend listener
        TextView retryHint = rootView.findViewById(R.id.chat_retry_hint);
        View retryButton = rootView.findViewById(R.id.chat_retry);
        // the controls hand their events to actionListener
        retryButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                actionListener.onAction(2);
            }
        });

        sendIcon = rootView.findViewById(R.id.chat_send);
        sendText = rootView.findViewById(R.id.chat_send_text);
        sendTextOnly = rootView.findViewById(R.id.chat_send_text_only);
        sendLayout = rootView.findViewById(R.id.chat_send_layout);

        imageButton = rootView.findViewById(R.id.chat_image);
        contentCounter = rootView.findViewById(R.id.chat_content_counter);
        contentInput = rootView.findViewById(R.id.chat_content);
        contentInput.addTextChangedListener(this);
        contentInput.setOnTouchListener(new OnTouchListener() {

            // The event is first passed to the EditText itself so that cursor placement and
            // selection still work. Returning true then marks it consumed, and the emoticon bar is
            // hidden and the keyboard shown on each touch event, including moves.
            public boolean onTouch(View v, MotionEvent event) {
                contentInput.onTouchEvent(event);
                hideEmoticonBar();
                setKeyboardVisible(true);
                return true;
            }
        });

        // emoticon
        emotionBar = rootView.findViewById(R.id.chat_emotionbar);

        imageButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                actionListener.onAction(3);
            }
        });

        sendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches report code 1. When the trimmed text is empty, the emoticon bar
                // and the keyboard are also closed first.
                if (TextUtils.isEmpty(getContent())) {
                    hideEmoticonBar();
                    setKeyboardVisible(false);
                    actionListener.onAction(1);
                } else {
                    actionListener.onAction(1);
                }
            }
        });


    }

    /**
     * Back to the empty state: share icon, no emoticon bar, no counter.
     */
    public final void init() {
        // Count 0 hides the counter, so together these return the bar to its empty look.
        setSendButtonState(0);
        hideEmoticonBar();
        setCountTip(0);
    }

    private void setCountTip(int charCount) {
        if (charCount == 0) {
            contentCounter.setVisibility(View.GONE);
        } else {
            contentCounter.setVisibility(View.VISIBLE);
            // For example, 25 gives "25 / 1000". The slash sits at index 3, so characters 0 to 2
            // ("25 ") are coloured.
            String text = charCount + " / 1000";
            SpannableString ss = new SpannableString(text);
            int index = text.indexOf("/");
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#91c3f2")), 0, index,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentCounter.setText(ss);
            // The toast fires only at exactly 1000 characters, not above that.
            if (charCount == 1000) {
                Toast.makeText(appContext, R.string.chat_maxlength_toast_text, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void setEmoticon(int index) {
        String str = null;
        if (emoticonPage == 0) {
            // Indexes past the current page's range are ignored.
            if (index >= 14)
                return;
            str = EmoticonTable.emoticons[index];
        } else {
            if (index >= 9)
                return;
            str = EmoticonTable.emoticons[index + 14];
        }
        int pos = contentInput.getSelectionStart();
        Editable editable = contentInput.getEditableText();
        // The insert happens only if the whole emoticon code fits. With 998 characters typed, a
        // 3-character code needs 3 but only 2 remain, so nothing is inserted.
        if (str.length() > 1000 - editable.length()) {
            return;
        }
        // With a cursor inside the text the code goes at the cursor. A cursor at the end, or no
        // selection (-1), appends it.
        if (pos >= 0 && pos < editable.length()) {
            editable.insert(pos, str);
        } else {
            editable.append(str);
        }
    }

    private void setEmoticonSpan(Editable editable) {
        // Old image spans are removed first so that deleted or edited codes do not keep their
        // pictures; the whole text is then rescanned.
        ImageSpan[] sns = editable.getSpans(0, editable.length(), ImageSpan.class);
        if (sns.length != 0) {
            for (int i = 0; i < sns.length; i++) {
                editable.removeSpan(sns[i]);
            }
        }
        String s = editable.toString();
        Matcher matcher = EmoticonUtil.getPattern().matcher(s);
        while (matcher.find()) {
            Drawable d = EmoticonUtil.getDrawable(matcher.group());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            // Each span covers exactly the matched code, so the code text stays in the Editable
            // while its picture is shown.
            editable.setSpan(span, matcher.start(), matcher.end(),
                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    public final void setSendButtonState(int state) {
        // State 2 hides the share icon and shows the send text. States 0 and 1 show the share icon
        // and hide both text views, and any other value changes nothing.
        if (state == 2) {
            sendIcon.setVisibility(View.GONE);
            if (state == 4) {
                sendTextOnly.setVisibility(View.VISIBLE);
                sendText.setVisibility(View.GONE);
            } else {
                sendTextOnly.setVisibility(View.GONE);
                sendText.setVisibility(View.VISIBLE);
            }
        } else if (state == 0) {
            sendIcon.setImageResource(R.drawable.icon_hichat_btn_share);
            sendIcon.setVisibility(View.VISIBLE);
            sendTextOnly.setVisibility(View.GONE);
            sendText.setVisibility(View.GONE);
        } else if (state == 1) {
            sendIcon.setImageResource(R.drawable.icon_hichat_btn_share);
            sendIcon.setVisibility(View.VISIBLE);
            sendTextOnly.setVisibility(View.GONE);
            sendText.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This checks the untrimmed text, so whitespace alone switches to the send text even
        // though getContent would return empty.
        if (TextUtils.isEmpty(s.toString())) {
            setSendButtonState(0);
        } else {
            setSendButtonState(2);
        }

        setEmoticonSpan(s);
        // The counter also counts untrimmed length, spaces included.
        setCountTip(s.length());
    }

    public final void hideEmoticonBar() {
        emotionBar.setVisibility(View.GONE);

    }

    public final void setKeyboardVisible(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // The view is made focusable and focused before showSoftInput, which expects a focused
            // target; hiding uses the window token instead.
            contentInput.setFocusable(true);
            contentInput.requestFocus();
            imm.showSoftInput(contentInput, 0);
        } else {
            contentInput.clearFocus();
            imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
        }
    }

    public void setTextMsgForSend(String msg) {
        contentInput.setText(msg);
    }

    public String getTextMsg() {
        // Returns null rather than an empty string when the trimmed text is empty, and leaves the
        // field as it is.
        String msg = null;
        if (!TextUtils.isEmpty(getContent())) {

            msg = getContent();
        }
        return msg;
    }

    public String getTextMsgForSend() {
        String msg = "";
        if (!TextUtils.isEmpty(getContent())) {
            msg =getContent();
            // Clearing the field fires afterTextChanged, which resets the send area to state 0 and
            // hides the counter.
            contentInput.setText("");
            return msg;
        }
        return msg;
    }

    public String getContent() {
        return contentInput.getText().toString().trim();
    }

    public void setContent(String properties) {
        contentInput.setText(properties);
        // The cursor is moved to the end of the new text; properties must be non-null because its
        // length is read.
        contentInput.setSelection(properties.length());
    }

    public void setTalkContHint(CharSequence hint) {
        // A null hint keeps whatever hint is already set.
        if (hint != null) {
            contentInput.setHint(hint);
        }
    }

    /**
     * All edit handling is done in afterTextChanged, so this callback and onTextChanged are left
     * empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}

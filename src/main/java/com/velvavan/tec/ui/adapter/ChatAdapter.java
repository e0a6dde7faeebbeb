/*
 * Adapts a caller-owned list of ChatMessage to a RecyclerView. It uses each message's msgType as
 * the view type to choose the user or doctor layout, and fills the text and time. On every bind it
 * searches the text for a web link and hooks a tap on the text to the link listener.
 */
package com.velvavan.tec.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.ChatMessage;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * The chat messages: the user's (msgType 0) on the right, the doctor's (msgType 1) on the left.
 * A tap on a message with a link hands the link to the listener.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    /**
     * The caller's list itself is kept, not a copy, so the caller must notify the adapter after
     * changing it.
     */
    private final ArrayList<ChatMessage> messages;
    private OnLinkClickListener linkListener;

    /** Opens a link of a message; by default in the browser. */
    public interface OnLinkClickListener {
        /**
         * The default opens the link with ACTION_VIEW; an implementation may override this to
         * handle links in the app.
         */
        default void onLinkClick(Context context, String url) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public ChatAdapter(ArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    public void setOnClickLinkListener(OnLinkClickListener listener) {
        linkListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getMsgType();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than 0 uses the doctor layout.
        int layout = viewType == 0 ? R.layout.item_chat_user : R.layout.item_chat_doctor;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ChatMessage message = messages.get(position);
        holder.text.setText(message.getMsg());
        holder.time.setText(message.getTime());
        // Only the first link in the text is used: a message with two links opens only the first
        // one.
        Matcher link = Patterns.WEB_URL.matcher(message.getMsg());
        // The listener is set to null when there is no link or no link listener. This is needed
        // because holders are recycled, and a holder last bound to a link message would otherwise
        // keep that message's link.
        holder.text.setOnClickListener(!link.find() || linkListener == null ? null
                : v -> linkListener.onLinkClick(v.getContext(), link.group()));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_msg);
            time = itemView.findViewById(R.id.tv_time);
        }
    }
}

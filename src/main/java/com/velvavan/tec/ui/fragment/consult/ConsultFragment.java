/*
 * Shows the user's chats from the server in a ListView with an empty view. It registers itself as
 * MainActivity's cleanListener and reloads the list whenever the fragment resumes or is shown
 * again. A reload replaces the whole list with the server's data.
 */
package com.velvavan.tec.ui.fragment.consult;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velvavan.tec.app.ApiRequest;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.ChatListResponse;
import com.velvavan.tec.ui.activity.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AppConfig;
import listener.ConsultListener;
import manager.ActivationManager;

/**
 * The consult tab: the user's chats on the server, loaded each time the tab is shown.
 */
public class ConsultFragment extends Fragment implements ConsultListener {
    public ChatAdapter adapter;

    /** The chats, shown by their last message and its time. */
    public static class ChatAdapter extends ArrayAdapter<ChatListResponse.ChatItemInfo> {
        private final List<ChatListResponse.ChatItemInfo> data;

        public ChatAdapter(Context context, List<ChatListResponse.ChatItemInfo> data) {
            super(context, android.R.layout.simple_list_item_1, data);
            this.data = data;
        }

        /**
         * The ArrayAdapter works on this same list, so after clear and addAll it holds the current
         * rows.
         */
        public List<ChatListResponse.ChatItemInfo> getData() {
            return data;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consult, container, false);
        ListView list = view.findViewById(R.id.lv_chats);
        list.setEmptyView(view.findViewById(R.id.tv_empty));
        // Starts empty so the empty view shows until the first load arrives.
        adapter = new ChatAdapter(requireContext(), new ArrayList<>());
        list.setAdapter(adapter);
        ((MainActivity) requireActivity()).cleanListener = this;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadChats();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Switching tabs with show and hide does not call onResume, so the list is also reloaded
        // here when the fragment becomes visible.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadChats();
        }
    }

    public void loadChats() {
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", ActivationManager.getUserId(MyApp.instance));
        new ApiRequest<>(AppConfig.chatListUrl, body, ChatListResponse.class, response -> {
            // A non-zero code, missing data or a network error leaves the current rows in place;
            // errors are dropped with no message.
            if (response.code == 0 && response.data != null && adapter != null) {
                adapter.clear();
                adapter.addAll(response.data);
            }
        }, error -> { }).send();
    }
}

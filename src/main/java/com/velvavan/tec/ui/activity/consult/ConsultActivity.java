/*
 * Shows the chats passed in the intent as a multiple-choice list and keeps each item's selected
 * flag in step with its check mark. The delete button posts the selected ids with the user id to
 * the server, and a zero code closes the screen.
 */
package com.velvavan.tec.ui.activity.consult;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.toast.Toaster;
import com.velvavan.tec.app.ApiRequest;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.BaseResponse;
import com.velvavan.tec.model.data.base.ChatItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AppConfig;
import manager.ActivationManager;

/**
 * Deletes chats: the passed "chatItems" are listed, and the ones picked are deleted on the server.
 */
public class ConsultActivity extends AppCompatActivity {
    public ArrayList<ChatItem> chatItems;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        chatItems = getIntent().getParcelableArrayListExtra("chatItems");
        list = findViewById(R.id.list);
        // Multiple choice mode lets the list keep a checked state for each row, which the click
        // listener reads back.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, chatItems));
        list.setOnItemClickListener((parent, view, position, id) ->
                chatItems.get(position).setSelected(list.isItemChecked(position)));
        Button delete = findViewById(R.id.btn_action);
        delete.setText(R.string.delete_chats);
        delete.setOnClickListener(v -> deleteSelected());
    }

    /**
     * Example: with three items where the second and third are selected, ids becomes [id2, id3],
     * and the body carries that list under "ids" and the user id under "user_id".
     */
    public void deleteSelected() {
        List<Long> ids = new ArrayList<>();
        for (ChatItem item : chatItems) {
            if (item.isSelected()) {
                ids.add(item.getId());
            }
        }
        // With nothing selected, no request is sent and only a toast appears.
        if (ids.isEmpty()) {
            Toaster.show(getString(R.string.delete_none));
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", ActivationManager.getUserId(MyApp.instance));
        body.put("ids", ids);
        new ApiRequest<>(AppConfig.chatDeleteUrl, body, BaseResponse.class, response -> {
            // Only code 0 closes the screen; any other code shows the server's msg and keeps the
            // list so the user can try again.
            if (response.code == 0) {
                finish();
            } else {
                Toaster.show(response.msg);
            }
        }, error -> Toaster.show(getString(R.string.network_error))).send();
    }
}

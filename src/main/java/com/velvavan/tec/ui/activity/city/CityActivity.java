/*
 * Lists the regions from a string array resource; one tap stores the chosen name in preferences
 * under "address" and closes the screen.
 */
package com.velvavan.tec.ui.activity.city;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.tec.male.R;

import helper.PreferenceUtils;

/**
 * Picks the user's region; the choice is stored as "address".
 */
public class CityActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ListView list = findViewById(R.id.list);
        String[] regions = getResources().getStringArray(R.array.regions);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, regions));
        // The shared list layout has an action button, but a tap on a row is the only action here,
        // so the button is hidden.
        findViewById(R.id.btn_action).setVisibility(View.GONE);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The same array feeds the adapter, so the clicked position always indexes the shown
            // name.
            PreferenceUtils.putString("address", regions[position]);
            finish();
        });
    }
}

/*
 * Shows the tab as one TextView: it inflates the shared tab layout without attaching it to the
 * container, then sets the tab's own string on it.
 */
package com.velvavan.tec.ui.fragment.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvavan.tec.male.R;

/**
 * A plain tab of the main screen.
 */
public class MeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_tab, container, false);
        view.setText(R.string.tab_me);
        return view;
    }
}

/*
 * Inflates the home layout and passes its two clicks to the host MainActivity: one starts an
 * immediate consult, and the other opens the health page URL in the browser fragment.
 */
package com.velvavan.tec.ui.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvavan.tec.male.R;
import com.velvavan.tec.ui.activity.main.MainActivity;

import config.AppConfig;

/**
 * The home tab: consult now, and the health page, opened in the browser over the tabs.
 */
public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The host must be MainActivity, or this cast throws when the view is created.
        MainActivity main = (MainActivity) requireActivity();
        view.findViewById(R.id.btn_consult_now).setOnClickListener(v -> main.onClickConsultImmediately());
        view.findViewById(R.id.tv_health).setOnClickListener(v -> main.showBrowserFragment(AppConfig.healthUrl));
        return view;
    }
}

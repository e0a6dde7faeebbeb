/*
 * Template for screens. onCreate sets the layout, finds the toolbar, creates the presenter,
 * attaches the activity to it when the activity is a BaseView, and then runs the init hooks in a
 * fixed order. onDestroy detaches the presenter. Subclasses override only the hooks they need.
 */
package com.velvavan.tec.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velvavan.tec.male.R;

import mvp.BasePresenter;
import mvp.BaseView;

/**
 * A screen with a layout, a toolbar and a presenter; subclasses fill in the steps of onCreate.
 */
public abstract class BaseActivity<V extends BaseView, P extends BasePresenter<V>> extends AppCompatActivity {
    public Toolbar toolbar;
    public P presenter;

    public abstract int getLayoutId();

    public abstract P createPresenter();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Null when the layout has no view with the id toolbar.
        toolbar = findViewById(R.id.toolbar);
        presenter = createPresenter();
        // A screen that is no view of its own (BaseView) keeps its presenter without one.
        if (presenter != null && this instanceof BaseView) {
            presenter.attach((V) this);
        }
        // The hooks run after the presenter exists and is attached, so they may call it.
        initStatusBar();
        initViews();
        initTitle();
        initRecyclerView();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detach();
        }
    }

    public void initStatusBar() {
    }

    public void initViews() {
    }

    public void initTitle() {
    }

    public void initRecyclerView() {
    }

    public void initListeners() {
    }
}

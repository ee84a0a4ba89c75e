/*
 * Sets up the toolbar, creates the presenter and asks it to load app info, then adds the two list
 * fragments. initData uses the views that initViews looks up, so initViews has to run first.
 * initAction only adds fragments when none are attached yet. onDestroy hands the teardown on to
 * the presenter.
 */
package com.jalravia.security.ui.activities.main;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.mvp.contract.LockMainContract;
import com.jalravia.security.mvp.p.LockMainPresenter;

/**
 * Lock main screen opened after an unlock: hosts the user apps and the system apps lists, one
 * fragment per container, and owns the LockMainPresenter.
 */
public class LockMainActivity extends BaseActivity implements LockMainContract.View {

    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    /**
     * Created in initData with this activity as both its context and its view, and released in
     * onDestroy.
     */
    private LockMainPresenter mLockMainPresenter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_lock_main;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Bloqueo de apps");
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns this toolbar after setSupportActionBar, so the two
        // calls keep this order. The built-in title is turned off so only the custom toolbar_title
        // text shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mLockMainPresenter = new LockMainPresenter(this, this);
        mLockMainPresenter.loadAppInfo(this);
    }

    @Override
    protected void initAction() {
        // On a re-creation the fragment manager restores the fragments itself.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_user_apps) == null) {
            // Both fragments go in one transaction, so checking only fl_user_apps is enough to
            // tell whether both already exist.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_user_apps, UserAppFragment.newInstance())
                    .add(R.id.fl_sys_apps, SysAppFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter drop its hold on this view once the activity is gone.
        mLockMainPresenter.onDestroy();
    }
}

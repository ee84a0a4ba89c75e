/*
 * Shows a pattern grid and compares each drawn pattern, as a string, with the one saved under
 * "lock_pwd". The "lock_from" extra is read in initData, before initAction attaches the listener,
 * so it is known by the first attempt.
 */
package com.jalravia.security.ui.activities.lock;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.ui.activities.main.LockMainActivity;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.widget.PatternView;

/**
 * Checks the drawn pattern against the one stored by CreatePwdActivity ("lock_pwd"). A right
 * pattern started from "lock_from_lock_main_activity" opens the lock main screen; a wrong one
 * shows a message and the screen stays. The "lock_package_name" extra is always this app, so
 * only "lock_from" is read.
 */
public class GestureSelfUnlockActivity extends BaseActivity implements PatternView.OnPatternListener {

    /**
     * The value a caller puts in the "lock_from" extra to be sent on to LockMainActivity after a
     * match.
     */
    public static final String LOCK_FROM_LOCK_MAIN_ACTIVITY = "lock_from_lock_main_activity";

    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtMessage;
    private PatternView patternView;
    private String actionFrom;

    @Override
    public int getLayoutId() {
        return R.layout.activity_gesture_self_unlock;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtMessage = findViewById(R.id.txtMessage);
        patternView = findViewById(R.id.patternView);
    }

    @Override
    protected void initData() {
        actionFrom = getIntent().getStringExtra("lock_from");
        toolbar_title.setText("Bloqueo de apps");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtMessage.setText("Dibuje su patrón de desbloqueo");
    }

    @Override
    protected void initAction() {
        patternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternDetected(String pattern) {
        // Cleared before the check, so the grid is empty for the next attempt whether or not this
        // one matched.
        patternView.clearPattern();
        String stored = SpUtil.getInstance().getString("lock_pwd");
        // Exact string equality: any difference in the drawn sequence counts as wrong.
        if (!stored.equals(pattern)) {
            txtMessage.setText("Patrón incorrecto, intente de nuevo");
            return;
        }
        // equals is called on the constant, so a missing "lock_from" extra just skips opening the
        // main screen.
        if (LOCK_FROM_LOCK_MAIN_ACTIVITY.equals(actionFrom)) {
            Intent intent = new Intent(this, LockMainActivity.class);
            startActivity(intent);
        }
        // Every match finishes this screen, with or without opening the lock main screen first.
        finish();
    }
}

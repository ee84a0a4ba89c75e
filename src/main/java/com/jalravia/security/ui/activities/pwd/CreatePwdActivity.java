/*
 * Works as a two-step state machine keyed on firstPattern: null means the next drawing is the
 * first, and non-null means it is the confirmation. Each detected pattern clears the view and
 * txtMessage gives the next instruction. A matching confirmation writes three preference values
 * and closes the screen.
 */
package com.jalravia.security.ui.activities.pwd;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.PatternView;

/**
 * Creates the app-lock pattern: it is drawn twice, and only a second drawing equal to the first
 * is stored. A second drawing that differs is refused and the first one is kept, so the user
 * tries the confirmation again.
 */
public class CreatePwdActivity extends BaseActivity implements PatternView.OnPatternListener {

    /** Minimum number of points of a pattern. */
    static final int MIN_POINTS = 4;

    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtMessage;
    private PatternView patternView;
    /**
     * Stays null until a first drawing of at least MIN_POINTS is accepted. It is never reset
     * afterwards.
     */
    private String firstPattern;

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_pwd;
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
        toolbar_title.setText("Bloqueo de apps");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtMessage.setText("Dibuje un patrón de desbloqueo");
    }

    @Override
    protected void initAction() {
        patternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternDetected(String pattern) {
        // Cleared before any check, so the grid is empty for the next attempt whatever the
        // outcome.
        patternView.clearPattern();
        if (firstPattern == null) {
            // Compared against the string's length. Example: a 3-character pattern is refused and
            // firstPattern stays null.
            if (pattern.length() < MIN_POINTS) {
                txtMessage.setText("Una al menos " + MIN_POINTS + " puntos. Intente de nuevo");
                return;
            }
            firstPattern = pattern;
            txtMessage.setText("Dibuje el patrón otra vez para confirmarlo");
        } else if (firstPattern.equals(pattern)) {
            // equals makes the confirmation match the same points in the same order. The pattern
            // goes under "lock_pwd", "is_lock" is set false and "app_lock_state" true.
            SpUtil.getInstance().putString("lock_pwd", pattern);
            SpUtil.getInstance().putBoolean("is_lock", false);
            SpUtil.getInstance().putBoolean("app_lock_state", true);
            ToastUtil.showToast("Patrón guardado");
            finish();
        } else {
            txtMessage.setText("Los patrones no coinciden. Dibuje el patrón otra vez");
        }
    }
}

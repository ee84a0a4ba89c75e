/*
 * Screen that only shows the activity_about_me layout; its initViews, initData and initAction
 * hooks are all empty, so it loads no data and handles no clicks.
 */
package com.jalravia.security.ui.activities.about;

import android.os.Bundle;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;

public class AboutMeActivity extends BaseActivity {

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initAction() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about_me;
    }
}

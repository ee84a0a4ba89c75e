/*
 * Pairs a view with a presenter that loads app information, with system apps optionally included,
 * loads locked-app information, and has a destroy hook.
 */
package com.jalravia.security.mvp.contract;

import android.content.Context;

import com.jalravia.security.base.BasePresenter;
import com.jalravia.security.base.BaseView;

public interface MainContract {

    interface View extends BaseView<Presenter> {

    }

    interface Presenter extends BasePresenter {

        void loadAppInfo(Context mContext,boolean showSystem);

        void loadLockAppInfo(Context mContext);

        void onDestroy();
    }

}

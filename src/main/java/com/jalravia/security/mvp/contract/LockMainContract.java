/*
 * Declares the view and presenter pair for the lock main screen, where the view is bound to this
 * contract's presenter, which loads and searches app information and has a destroy hook.
 */
package com.jalravia.security.mvp.contract;

import android.content.Context;

import com.jalravia.security.base.BasePresenter;
import com.jalravia.security.base.BaseView;
import com.jalravia.security.mvp.p.LockMainPresenter;

public interface LockMainContract {

    interface View extends BaseView<LockMainContract.Presenter> {

    }

    interface Presenter extends BasePresenter {

        void loadAppInfo(Context context);

        void onDestroy();

        void searchAppInfo(String packageName, LockMainPresenter.ISearchResultListener listener);
    }

}

/*
 * Implements the lock main presenter by keeping the view and context passed at construction and
 * resolving the package manager from that context once, so later calls can reuse it.
 */
package com.jalravia.security.mvp.p;

import android.content.Context;
import android.content.pm.PackageManager;

import com.jalravia.security.mvp.contract.LockMainContract;

public class LockMainPresenter implements LockMainContract.Presenter {

    private LockMainContract.View mView;
    private Context mContext;
    private PackageManager mPackageManager;

    public LockMainPresenter(LockMainContract.View view, Context context) {
        mView = view;
        mContext = context;
        // The package manager comes from the constructor's context, not from the context later
        // passed to loadAppInfo.
        mPackageManager = context.getPackageManager();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void searchAppInfo(String packageName, ISearchResultListener listener) {
    }

    @Override
    public void loadAppInfo(Context mContext) {
    }

    public interface ISearchResultListener {

    }
}

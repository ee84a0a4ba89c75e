/*
 * Base for fragments that inflate a single layout: subclasses supply the layout id and init, and
 * may override initBefore and getOptionsMenuId. onCreateView flags the menu, calls initBefore,
 * inflates and keeps the root, then passes it to init. findViewById searches that kept root.
 */
package com.jalravia.security.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // -1 means no menu; any other value is inflated as a menu resource in onCreateOptionsMenu.
        if (getOptionsMenuId() != -1) {
            setHasOptionsMenu(true);
        }
        initBefore(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(getContentViewId(), container, false);
        init(view);
        return view;
    }

    protected int getOptionsMenuId() {
        return -1;
    }

    protected abstract int getContentViewId();

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        if (getOptionsMenuId() != -1) inflater.inflate(getOptionsMenuId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void initBefore(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    protected abstract void init(View rootView);

    /**
     * Works only after onCreateView has stored the root; before that, view is null and the call
     * throws.
     */
    public <T extends View> T findViewById(int id) {
        return this.view.findViewById(id);
    }
}

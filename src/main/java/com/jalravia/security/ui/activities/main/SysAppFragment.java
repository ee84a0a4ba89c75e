/*
 * A fragment that shows fragment_app_list. newInstance returns it with an empty argument Bundle,
 * and init finds the RecyclerView and gives it a vertical LinearLayoutManager. No adapter is set
 * in this class, so any rows come from whatever attaches one to mRecyclerView.
 */
package com.jalravia.security.ui.activities.main;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseFragment;

public class SysAppFragment extends BaseFragment {

    private RecyclerView mRecyclerView;

    @Nullable
    public static SysAppFragment newInstance() {
        Bundle args = new Bundle();
        SysAppFragment fragment = new SysAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void init(View view) {
        // The list is looked up in the fragment's inflated layout; it scrolls vertically.
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }


    @Override
    protected int getContentViewId() {
        return R.layout.fragment_app_list;
    }
}

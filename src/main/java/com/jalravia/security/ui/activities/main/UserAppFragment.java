/*
 * A fragment that shows fragment_app_list. newInstance returns it with an empty argument Bundle,
 * and init finds the RecyclerView and gives it a vertical LinearLayoutManager. The MainAdapter
 * field is never assigned here, so it stays null and the list gets no adapter from this class.
 */
package com.jalravia.security.ui.activities.main;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseFragment;
import com.jalravia.security.ui.adapters.MainAdapter;

public class UserAppFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    /**
     * Marked nullable: no code in this class assigns it, so check it before use.
     */
    @Nullable
    private MainAdapter mMainAdapter;

    @NonNull
    public static UserAppFragment newInstance() {
        Bundle args = new Bundle();
        UserAppFragment fragment = new UserAppFragment();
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

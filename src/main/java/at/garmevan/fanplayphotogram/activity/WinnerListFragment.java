/*
 * Shows winner photos as a grid backed by the WinnerViewModel of the hosting activity. Paged lists
 * and network state go to GridPhotoAdapter, and the refresh state drives the swipe spinner. Views
 * are built in onCreateView, while the view model is fetched in onActivityCreated, so observers
 * and the refresh listener attach only after the views exist.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.GlideHelper;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.photo.GridPhotoAdapter;
import at.garmevan.fanplayphotogram.photo.ViewModelOwner;
import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinnerListFragment extends Fragment {
    private static Logger logger = LoggerFactory.getLogger(WinnerListFragment.class);

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    private WinnerViewModel viewModel;

    private void setupObservers() {
        // The retry callback lets the adapter ask the view model to retry a failed page load.
        GridPhotoAdapter adapter = new GridPhotoAdapter(GlideHelper.withFragment(this), viewModel::retry);

        recyclerView.setAdapter(adapter);

        // Observers are tied to the fragment's lifecycle, so LiveData stops them when the fragment
        // is destroyed.
        viewModel.items.observe(this, adapter::submitList);
        viewModel.networkState.observe(this, adapter::setNetworkState);
    }

    private void setupRefresh() {
        viewModel.refreshState.observe(this, (state) -> {
            // The spinner shows only for LOADING; any other state, including an error, hides it.
            swipeRefresh.setRefreshing(state == NetworkState.LOADING);
        });

        // A pull calls the view model's refresh, and the spinner then follows refreshState rather
        // than being cleared here.
        swipeRefresh.setOnRefreshListener(viewModel::refresh);
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy called");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView called");
        View rootView = inflater.inflate(R.layout.fragment_winner_list, container, false);

        recyclerView = rootView.findViewById(R.id.list);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);

        // The column count comes from a resource, so it can differ by configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gallery_columns));
        // Item changes do not resize the RecyclerView itself, so it can skip a full layout pass
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);


        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        logger.debug("onAttach called");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate called");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement ViewModelOwner or this cast fails.
        viewModel = ((ViewModelOwner)getActivity()).getViewModel();
        setupObservers();
        setupRefresh();
    }

    @Override
    public void onDetach() {
        logger.debug("onDetach called");
        super.onDetach();

    }

    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView called");
        super.onDestroyView();
    }
}

/*
 * Shows winner photos in a horizontal list that snaps one page at a time, fed by the
 * WinnerViewModel shared through the hosting activity. setItemId requests that a given item be
 * shown. The request stays pending until the list holds a row with an id at or below it, and it is
 * retried on every new paged list and every row insertion. The view model is fetched in
 * onActivityCreated; a setItemId that comes earlier is kept, because scrollToItem does nothing
 * while the adapter is null and setupObservers retries it at the end.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.SnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.GlideHelper;
import at.garmevan.fanplayphotogram.photo.DetailPhotoAdapter;
import at.garmevan.fanplayphotogram.photo.ViewModelOwner;
import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinnerDetailFragment extends Fragment {
    private static Logger logger = LoggerFactory.getLogger(WinnerDetailFragment.class);

    private DetailPhotoAdapter adapter;

    private RecyclerView recyclerView;

    private long itemId;
    /**
     * Set by setItemId and cleared only once a matching row has been found.
     */
    private boolean scrollPending = false;
    private WinnerViewModel winnerViewModel;

    private void setupObservers() {
        adapter = new DetailPhotoAdapter(GlideHelper.withFragment(this), winnerViewModel::retry);
        // Must come before setAdapter, because RecyclerView rejects a change to stable ids once
        // the adapter has observers.
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);

        winnerViewModel.items.observe(this, adapter::submitList);
        winnerViewModel.networkState.observe(this, adapter::setNetworkState);

        // A second observer on the same list rechecks the pending scroll whenever a new paged list
        // arrives.
        winnerViewModel.items.observe(this, (pagedList) ->
                scrollToItem()
        );
        // A page appended to the list can hold the requested item.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                scrollToItem();
            }
        });
        // Handles a setItemId call that arrived before the adapter existed.
        scrollToItem();
    }

    private void scrollToItem() {
        if (scrollPending && adapter != null) {
            int i;
            // first position whose id is not greater than the requested one
            // (the footer row has id -1 and is never taken)
            for (i = 0; i < adapter.getItemCount(); i++) {
                // Example: ids 50, 42, 37 and a footer of -1 with itemId 40 give i = 2, the row
                // with id 37.
                if (adapter.getItemId(i) >= 0 && adapter.getItemId(i) <= itemId) {
                    break;
                }
            }
            logger.debug("scroll to position {}, item {}", i, adapter.getItemId(i));
            // If nothing matched, i equals the item count and the request stays pending so a later
            // page can satisfy it.
            if (adapter.getItemCount() > i) {
                scrollPending = false;
            }
            recyclerView.scrollToPosition(i);
        }
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy called");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView called");
        View rootView = inflater.inflate(R.layout.fragment_winner_detail, container, false);

        recyclerView = rootView.findViewById(R.id.list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        SnapHelper snapHelper = new PagerSnapHelper();

        recyclerView.setLayoutManager(layoutManager);

        snapHelper.attachToRecyclerView(recyclerView);

        return rootView;
    }


    public void setItemId(long itemId) {
        logger.debug("itemId was set to {}", itemId);
        this.itemId = itemId;
        this.scrollPending = true;
        scrollToItem();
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
        winnerViewModel = ((ViewModelOwner)getActivity()).getViewModel();
        setupObservers();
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

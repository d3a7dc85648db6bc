package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ba;
import android.support.v7.widget.bj;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.GlideHelper;
import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.photo.DetailPhotoAdapter;
import at.garmevan.fanplayphotogram.photo.ViewModelOwner;
import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Horizontal pager over the winner list that scrolls to a requested item id once the paged items
 * contain it.
 */
public class WinnerDetailFragment extends Fragment {
    private static Logger logger = LoggerFactory.getLogger(WinnerDetailFragment.class);

    private DetailPhotoAdapter adapter;

    private RecyclerView recyclerView;

    private long itemId;
    /**
     * Set by setItemId and cleared only once a matching position exists, so an id given before the
     * list loads is honoured later.
     */
    private boolean scrollPending = false;
    private WinnerViewModel winnerViewModel;

    private void setupObservers() {
        ImageRequestManager requestManager;
        Runnable reloadRunnable;
        requestManager = GlideHelper.withFragment(this);

        reloadRunnable = winnerViewModel::retry;

        adapter = new DetailPhotoAdapter(requestManager, reloadRunnable);
        adapter.b(true);

        recyclerView.setAdapter(adapter);

        // Both observers on items run in registration order, so submitList is called before
        // scrollToItem sees the new list.
        winnerViewModel.items.observe(this, adapter::submitList);
        winnerViewModel.networkState.observe(this, adapter::setNetworkState);

        winnerViewModel.items.observe(this, (pagedList) ->
                scrollToItem()
        );
        // Covers an id set before the adapter existed, when setItemId's own scroll attempt was
        // skipped.
        scrollToItem();
    }

    /**
     * Positions are scanned in order until the first id at or below itemId; if none matches, i
     * ends equal to the item count.
     */
    private void scrollToItem() {
        if (scrollPending && adapter != null) {
            int i;
            // first position whose id is not greater than the requested one
            for (i = 0; i < adapter.a(); i++) {
                if (adapter.a_(i) <= itemId) {
                    break;
                }
            }
            // When no item matched, i is one past the end, so this logging call reads past the
            // last position.
            logger.a("scroll to position {}, item {}", i, adapter.a_(i));
            // The request stays pending until a match is found, so a later page can still satisfy
            // it.
            if (adapter.a() > i) {
                scrollPending = false;
            }
            recyclerView.a(i);
        }
    }

    @Override
    public void F() {
        logger.a("onDestroy called");
        super.F();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.a("onCreateView called");
        View rootView = inflater.inflate(R.layout.fragment_winner_detail, container, false);

        recyclerView = rootView.findViewById(R.id.list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(p(), LinearLayoutManager.HORIZONTAL, false);

        bj snapHelper = new ba();

        recyclerView.setLayoutManager(layoutManager);

        snapHelper.a(recyclerView);

        return rootView;
    }


    /**
     * May be called before or after the view model is attached; scrollToItem does nothing while
     * the adapter is still null.
     */
    public void setItemId(long itemId) {
        logger.a("itemId was set to {}", itemId);
        this.itemId = itemId;
        this.scrollPending = true;
        scrollToItem();
    }

    @Override
    public void onAttach(Context context) {
        logger.a("onAttach called");
        super.onAttach(context);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        logger.a("onCreate called");
        super.a(savedInstanceState);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // The host activity must implement ViewModelOwner, otherwise this cast throws.
        winnerViewModel = ((ViewModelOwner)p()).getViewModel();
        setupObservers();
    }

    @Override
    public void f() {
        logger.a("onDetach called");
        super.f();

    }

    @Override
    public void i() {
        logger.a("onDestroyView called");
        super.i();
    }
}

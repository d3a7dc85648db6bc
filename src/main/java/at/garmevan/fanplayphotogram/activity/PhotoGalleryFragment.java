/*
 * Shows a grid of photo items of one type, loaded by loader id 0 and reloaded whenever one of
 * several local broadcasts arrives or the user swipes to refresh. The grid's adapter reads the
 * `items` field directly, so onLoadFinished only swaps that list and fires the adapter's
 * observable, and getView asks the loader for more rows near the end. A tap opens the swipe detail
 * screen with the whole current list. A multi-choice action mode collects selected items for
 * deletion or sharing. The broadcast manager is taken in onAttach, the receiver is registered in
 * onCreate and unregistered in onDestroy, and this order is needed because registration uses that
 * manager.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.GlideHelper;
import at.garmevan.fanplayphotogram.PhotoGalleryLoader;
import at.garmevan.fanplayphotogram.PhotoProcessorService;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.SharingService;
import at.garmevan.fanplayphotogram.UploadService;
import at.garmevan.fanplayphotogram.api.ApiService;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<PhotoGalleryItem>> {
    private GridView gridView;

    private SwipeRefreshLayout swipeRefresh;
    private LocalBroadcastManager broadcastManager;


    /**
     * Exists only while the multi-choice action mode is active: it is created in
     * onCreateActionMode and set back to null in onDestroyActionMode.
     */
    private HashSet<PhotoGalleryItem> selectedItems;

    private Logger logger = LoggerFactory.getLogger(PhotoGalleryFragment.class);
    /**
     * Read from the arguments in onCreateView, then passed to the loader and the detail screen; it
     * also decides whether upvote counts are shown.
     */
    private String type;
    /**
     * Starts empty so the adapter reports zero rows before the first load finishes; onLoadFinished
     * replaces the whole list.
     */
    private List<PhotoGalleryItem> items = new ArrayList<>();

    /**
     * Any of the registered actions restarts loader 0, which drops the earlier result and loads
     * from scratch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("got a broadcast {}", intent.getAction());
            getLoaderManager().restartLoader(0, null, PhotoGalleryFragment.this);

        }
    };

    /**
     * Keeps only items whose actions include DELETE and sends all their ids in one request. If
     * none qualify, the request still goes out with an empty id list.
     */
    private void deleteItems(Collection<PhotoGalleryItem> items) {

        ApiService api = PhotogrammApplication.get(getActivity()).getApi();

        ArrayList<Long> toDeleteList = new ArrayList<>();

        for(PhotoGalleryItem item : items) {
            long photoId = item.getId();

            if (!item.getActions().contains("DELETE")) {
                logger.debug("cannot delete {}", photoId);
                continue;
            }

            toDeleteList.add(photoId);
        }

        api.deleteMulti(toDeleteList).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                // On success the DELETE action is removed from every passed item so they no longer
                // offer deletion, and the broadcast makes this fragment's own receiver reload the
                // grid.
                if (response.isSuccessful()) {
                    logger.info("photos deleted");
                    for(PhotoGalleryItem item : items) {
                        item.getActions().remove("DELETE");
                    }

                    broadcastManager.sendBroadcast(new Intent("at.garmevan.deleted"));
                }
                else {

                    // Reading the error body can throw IOException, which is logged instead of
                    // passed on.
                    try {
                        logger.info("failure to delete photos {}", response.errorBody().string());
                    } catch (IOException e) {
                        logger.info("problem to get error", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                logger.info("delete of multiple photos not possible", t);
            }
        });

    }


    private void unregisterReceiver() {
        logger.debug("unregister broadcast listener");
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * The type is stored in the arguments rather than a field so it survives when the system
     * recreates the fragment.
     */
    public static PhotoGalleryFragment newInstance(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        PhotoGalleryFragment fragment = new PhotoGalleryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Hands the image value of each selected item to SharingService under the "photos" extra;
     * because the source is a HashSet, the order is not fixed.
     */
    private void shareItems(Collection<PhotoGalleryItem> items) {
        Intent service = new Intent(getContext(), SharingService.class);
        ArrayList<String> photos = new ArrayList<>(items.size());

        for(PhotoGalleryItem item : items) {
            photos.add(item.getImage());
        }

        service.putStringArrayListExtra("photos", photos);
        getContext().startService(service);
    }

    /**
     * Sends the tapped position plus a copy of the full current list and the type, nested in the
     * "gallerylist" bundle, so the detail screen can swipe through the same items.
     */
    private void openDetail(int position) {
        Intent intent = new Intent(getActivity(), PhotoSwipeActivity.class);
        intent.putExtra("galleryposition", position);
        Bundle bundle = new Bundle();

        bundle.putParcelableArrayList("items", new ArrayList<>(this.items));
        bundle.putString("type", this.type);
        intent.putExtra("gallerylist", bundle);

        startActivity(intent);
    }

    /**
     * Listens for seven actions; each one leads to the same loader restart in the receiver.
     */
    private void registerReceiver() {
        logger.debug("register broadcast listener");
        IntentFilter filter = new IntentFilter();
        filter.addAction("at.garmevan.login");
        filter.addAction("at.garmevan.logout");
        filter.addAction("at.garmevan.uploaded");
        filter.addAction("at.garmevan.committed");
        filter.addAction("at.garmevan.deleted");
        filter.addAction("at.garmevan.voted");
        filter.addAction("at.garmevan.eventchange");

        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here mirrors the registration in onCreate, so the receiver lives for the
        // whole fragment and not just while its view exists.
        unregisterReceiver();
    }

    @Override
    public Loader<List<PhotoGalleryItem>> onCreateLoader(int id, Bundle args) {
        logger.debug("onCreateLoader called");
        return new PhotoGalleryLoader(getActivity(), type, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView called");
        // The type must be set before the loader is built; onCreateLoader runs from initLoader in
        // onActivityCreated, which comes after this method.
        type = getArguments().getString("type");

        View rootView = inflater.inflate(R.layout.fragment_photo_gallery, container, false);




        gridView = (GridView) rootView.findViewById(R.id.grid);
        // The grid position is used directly as the index into items, because the adapter maps
        // rows one to one.
        gridView.setOnItemClickListener((parent, view, position, id) -> openDetail(position));

        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                logger.debug("onActionItemClicked");
                switch(item.getItemId()) {
                    case R.id.action_delete:
                        logger.debug("delete pressed");
                        // The current set is passed before mode.finish() runs; onDestroyActionMode
                        // then nulls the field, but the methods still hold the set.
                        deleteItems(selectedItems);
                        break;
                    case R.id.action_share:
                        logger.debug("share pressed");
                        shareItems(selectedItems);
                        break;
                    default:
                            // Returning false leaves the action mode open for unknown menu items.
                            return false;

                }
                mode.finish();
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                logger.debug("onCreateActionMode");
                mode.getMenuInflater().inflate(R.menu.menu_multiselect, menu);
                // A fresh set for each action mode keeps selections from an earlier mode from
                // carrying over.
                selectedItems = new HashSet<>();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                logger.debug("onDestroyActionMode");
                selectedItems = null;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                logger.debug("onItemCheckedStateChanged {} {}", id, checked);
                if (checked) {
                    // getItem returns an element of items, so the cast matches what the adapter
                    // holds.
                    selectedItems.add((PhotoGalleryItem) gridView.getAdapter().getItem(position));
                }
                else {
                    selectedItems.remove((PhotoGalleryItem) gridView.getAdapter().getItem(position));
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                logger.debug("onPrepareActionMode");
                // False signals that the menu was not changed.
                return false;
            }
        });

        // Because the adapter reads the fragment's items field, it never needs to be replaced when
        // a new list arrives.
        gridView.setAdapter(new GalleryAdapter());


        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshtlayout);

        // A swipe both reloads the list and starts the processing and upload services; the spinner
        // is cleared in onLoadFinished.
        swipeRefresh.setOnRefreshListener(() -> {
            getLoaderManager().restartLoader(0, null, PhotoGalleryFragment.this);
            checkForUploads();
        });

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken here because onCreate, which registers the receiver through this manager, runs
        // after onAttach.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver();
    }


    @Override
    public void onLoaderReset(Loader<List<PhotoGalleryItem>> loader) {
        logger.debug("onLoaderReset called");
    }

    @Override
    public void onLoadFinished(Loader<List<PhotoGalleryItem>> loader, List<PhotoGalleryItem> items) {
        logger.debug("onLoaderFinished called, {} items", items.size());
        // Only the reference is swapped; the adapter's getCount, getItem and getView read the new
        // list from then on.
        this.items = items;
        ((GalleryAdapter)gridView.getAdapter()).observable.notifyChanged();
        // Stops the spinner started in onActivityCreated or by a swipe.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Starts PhotoProcessorService and then UploadService on each call; both are triggered on
     * first display and on each swipe.
     */
    public void checkForUploads() {
        logger.debug("check for new uploads called");
        Intent intent = new Intent(getActivity(), PhotoProcessorService.class);
        getActivity().startService(intent);

        intent = new Intent(getActivity(), UploadService.class);
        getActivity().startService(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.debug("onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader 0, for example after a configuration change, and
        // otherwise calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
        // The spinner stays on until onLoadFinished delivers the first result.
        swipeRefresh.setRefreshing(true);

        checkForUploads();
    }

    /**
     * A hand-written ListAdapter over the fragment's items list, with its own DataSetObservable
     * for change notices.
     */
    private class GalleryAdapter implements ListAdapter {

        /**
         * Left package-visible so onLoadFinished can call notifyChanged on it.
         */
        DataSetObservable observable;

        public GalleryAdapter() {
            observable = new DataSetObservable();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the photo id; the multi-choice callback receives it and hasStableIds
            // reports it as stable.
            return items.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // close to the end of the list, ask the loader for more items
            if (position > items.size() - 5) {
                // Loader 0 is always the PhotoGalleryLoader made in onCreateLoader. With 20 items
                // the test is position > 15, so drawing any of positions 16 to 19 calls loadMore,
                // and each such draw calls it again.
                PhotoGalleryLoader loader = (PhotoGalleryLoader) getLoaderManager().<List<PhotoGalleryItem>>getLoader(0);

                logger.debug("running out of items, pos={}", position);

                loader.loadMore();
            }

            PhotoGalleryItem item = items.get(position);

            // There is only one view type, so any recycled view is an inflated imageview layout
            // and can be reused as is.
            RelativeLayout view = (RelativeLayout) convertView;
            if (view == null) {
                view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.imageview, parent, false);
            }


            ImageView imageView = view.findViewById(R.id.image_view);
            TextView countView = view.findViewById(R.id.count_view);

            // Each thumbnail request carries an Authorization header with a fixed value.
            GlideUrl thumbnailUrl = new GlideUrl(item.getTn(), new LazyHeaders.Builder()
                                                .addHeader("Authorization", "X-Device").build());

            // Tied to this fragment, so Glide stops the load when the fragment goes away; the
            // fallback drawable is used when there is no thumbnail to load.
            GlideHelper.withFragment(PhotoGalleryFragment.this)
                    .asBitmap()
                    .optionalCenterCrop()
                    .fallback(R.drawable.no_photo_pic_wide)
                    .load(thumbnailUrl)
                    .into(imageView);

            // The else branch must hide the count, because a recycled view may still show a count
            // from an earlier row.
            if ("committed".equals(type)) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(item.getUpvotes()));
            }
            else {
                countView.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // One layout for all rows, which matches getItemViewType always returning 0.
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }
}

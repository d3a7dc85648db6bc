package at.garmevan.fanplayphotogram;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import at.garmevan.fanplayphotogram.api.ApiService;
import at.garmevan.fanplayphotogram.model.EventItem;
import at.garmevan.fanplayphotogram.model.ListResponse;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps a growing list of gallery items and fetches the next page below the last known id on each
 * load; the list reference is replaced, never mutated in place, once it has been delivered.
 */
public class PhotoGalleryLoader extends AsyncTaskLoader<List<PhotoGalleryItem>> {
    private static final Logger logger = LoggerFactory.getLogger(PhotoGalleryLoader.class);
    private String galleryType;
    private volatile boolean endReached = false;
    private boolean loading;
    private List<PhotoGalleryItem> items;
    private PhotogrammApplication app;

    public PhotoGalleryLoader(Context context, String galleryType, List<PhotoGalleryItem> gallery) {
        super(context);
        this.galleryType = galleryType;
        this.app = PhotogrammApplication.get(context);
        // The list passed in is copied, so this loader never changes the caller's list; a null
        // gallery starts empty.
        this.items = gallery != null ? new ArrayList<>(gallery) : new ArrayList<>();
        // With no items yet, the first start triggers a fetch instead of delivering an empty list.
        this.loading = items.isEmpty(); // loading is true resulting in proper loading indicator
        logger.debug("new instance constructed");
    }

    public List<PhotoGalleryItem> fetchGalleryItems() {
        logger.debug("loadInBackground called");
        ApiService api = app.getApi();
        EventItem currentEvent = app.getCurrentEvent();
        if (currentEvent == null) {
            return Collections.emptyList();
        }
        try {
            Call<ListResponse<PhotoGalleryItem>> call;
            // The first page asks for everything below Long.MAX_VALUE; later pages use the id of
            // the last item as the upper bound, so the server order is assumed to be by descending
            // id.
            if (items.isEmpty()) {
                call = api.getGallery(currentEvent.getId(), galleryType, 0, Long.MAX_VALUE);
            } else {
                call = api.getGallery(currentEvent.getId(), galleryType, 0, items.get(items.size() - 1).
                        getId());
            }
            Response<ListResponse<PhotoGalleryItem>> response = call.execute();
            if (response.isSuccessful()) {
                ListResponse<PhotoGalleryItem> page = response.body();
                if (page.getItems().isEmpty()) {
                    // An empty page stops every further loadMore until reset; a failed request
                    // leaves endReached unchanged, so it can be retried.
                    endReached = true; // gallery end reached
                } else {
                    // create copy of current data set because underlying ArrayList may not be
                    // modified directly, it will also be used by backing adapter in timed scenario
                    items = new ArrayList<>(items);
                    items.addAll(page.getItems());
                }
            } else {
                logger.error("gallery request error response {}", response.errorBody().string());
            }
        } catch (IOException e) {
            logger.info("gallery request failure", e);
        }
        // On error or failure the unchanged list comes back, so the caller still gets the items it
        // already has.
        return items;
    }

    public void deliverItems(List<PhotoGalleryItem> data) {
        // Clearing loading before delivery lets the next loadMore go through.
        loading = false;
        super.deliverResult(data);
    }

    @Override
    public void deliverResult(List<PhotoGalleryItem> data) {
        deliverItems(data);
    }

    @Override
    public List<PhotoGalleryItem> loadInBackground() {
        return fetchGalleryItems();
    }

    public void loadMore() {
        // Both flags guard against duplicate page requests while one is in flight or after the
        // end.
        if (!endReached && !loading) { // ignore loadMore if there is nothing more to expect or already loading
            logger.debug("expansion requested");
            loading = true; // indicate progress (loading)
            onContentChanged(); // will result in loadInBackground call
        }
    }

    @Override
    protected void onStartLoading() {
        logger.debug("onStartLoading called");
        // When nothing is pending, a restart only redelivers the cached list without any network
        // call.
        if (endReached || !loading) { // don't need to reload data (again)
            deliverItems(items); // deliver existing items
        } else {
            //NOTE don't change any data here to avoid race condition issues with super class
            forceLoad(); // will result in loadInBackground call (async)
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // clear data as Loader may be reused
        items = new ArrayList<>();
        endReached = false;
        loading = true; // orientation change or data was just cleared
    }
}

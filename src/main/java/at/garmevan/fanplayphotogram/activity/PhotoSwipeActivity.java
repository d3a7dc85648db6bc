/*
 * Pages through gallery photos one at a time, starting at the photo the caller chose, and offers
 * share, delete with undo, and report for the photo on screen. The intent carries a start position
 * and a bundle with the gallery type and initial items. That bundle goes to a PhotoGalleryLoader
 * (id 0), whose results fill the PhotoPagerAdapter. The position field tracks the visible page,
 * picks the item for every menu action, controls which menu entries show, and is saved across
 * recreation. Delete and undelete change the item's action list in place and send a local
 * broadcast.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotoGalleryLoader;
import at.garmevan.fanplayphotogram.PhotoPagerAdapter;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.ReportHelper;
import at.garmevan.fanplayphotogram.SharingService;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoSwipeActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<PhotoGalleryItem>>, ViewPager.OnPageChangeListener {

    private Logger logger = LoggerFactory.getLogger(PhotoSwipeActivity.class);
    private PhotogrammApplication application;
    private PhotoPagerAdapter galleryAdapter;
    /**
     * -1 means no page is known yet; onCreate always replaces it, from saved state or the intent.
     */
    private int position = -1;
    private ViewPager viewPager;
    /**
     * Kept so onPageSelected can ask it for more items.
     */
    private PhotoGalleryLoader galleryLoader;
    private CoordinatorLayout coordinatorLayout;
    private LocalBroadcastManager broadcastManager;
    /**
     * Gallery type from the intent bundle; it goes to the adapter and the loader, and "challenge"
     * enables the report entry.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate called");

        setContentView(R.layout.activity_swipe_photo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);

        application = PhotogrammApplication.get(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // position either from state or extras
        if (savedInstanceState != null) {
            // After recreation the saved page wins over the intent's start position; getInt yields
            // 0 if nothing was saved.
            position = savedInstanceState.getInt("position");
        } else {
            position = getIntent().getIntExtra("galleryposition", 0);
        }

        // type and items from args
        Bundle args = getIntent().getBundleExtra("gallerylist");
        // The intent must carry this bundle; its "type" and "items" entries are read here and in
        // onCreateLoader.
        type = args.getString("type");

        logger.debug("Position: {}", position);

        viewPager = (ViewPager) findViewById(R.id.content_single_photo);
        viewPager.addOnPageChangeListener(this);

        galleryAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), type);
        viewPager.setAdapter(galleryAdapter);

        // After a configuration change, initLoader returns the existing loader with id 0 instead
        // of creating a new one.
        galleryLoader = (PhotoGalleryLoader) getSupportLoaderManager().initLoader(0, args, this);
    }


    /**
     * Runs again after each invalidateOptionsMenu call, so entries follow the current page. Delete
     * and share appear only when the item's actions contain "DELETE" or "SHARE", and report only
     * for the "challenge" type.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photogramm, menu);

        if (galleryAdapter != null && position > -1) {
            PhotoGalleryItem item = galleryAdapter.getPhotoItem(position);
            menu.findItem(R.id.action_delete).setVisible(item.getActions().contains("DELETE"));
            menu.findItem(R.id.action_share).setVisible(item.getActions().contains("SHARE"));
            menu.findItem(R.id.action_report).setVisible("challenge".equals(type));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            sharePhoto();
            return true;
        }

        if (id == R.id.action_delete) {
            deletePhoto();
            return true;
        }

        if (id == R.id.action_report) {
            new ReportHelper(this).report(galleryAdapter.getPhotoItem(position).getId(), null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the current photo's image string to SharingService as a one-element "photos" list.
     */
    private void sharePhoto() {
        String image = galleryAdapter.getPhotoItem(position).getImage();

        Intent sharingService = new Intent(this, SharingService.class);
        ArrayList<String> items = new ArrayList<>(1);
        items.add(image);

        sharingService.putStringArrayListExtra("photos", items);
        startService(sharingService);
    }

    /**
     * Deletes the current photo on the server. On success the item loses its "DELETE" action, a
     * local "at.garmevan.deleted" broadcast goes out, the menu is rebuilt and an undo Snackbar
     * appears. Failures are only logged.
     */
    private void deletePhoto() {

        final PhotoGalleryItem item = galleryAdapter.getPhotoItem(position);
        final long photoId = item.getId();

        application.getApi().deletePhoto(photoId).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful()) {
                    logger.info("photo {} deleted", photoId);

                    // Editing the item's action list in place is what hides the delete entry once
                    // the menu is rebuilt.
                    item.getActions().remove("DELETE");
                    broadcastManager.sendBroadcast(new Intent("at.garmevan.deleted"));
                    invalidateOptionsMenu();
                    showUndeleteSnackbar(item);

                } else {
                    String s = null;
                    try {
                        s = response.errorBody().string();
                        logger.info("failure to delete {} -> {}", photoId, s);
                    } catch (IOException e) {
                        logger.info("problem to get error", e);
                    }
                }

            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                logger.warn("delete of item {} not possible", photoId, t);
            }
        });
    }

    private void showUndeleteSnackbar(PhotoGalleryItem item) {

        logger.debug("show undelete");

        // Shown for 3000 ms; tapping undo calls undeleteItem with the same item.
        Snackbar snack = Snackbar.make(coordinatorLayout, R.string.msg_deleted, 3000);
        snack.setAction(R.string.msg_undo, v -> undeleteItem(item));
        snack.show();
    }

    /**
     * Reverses deletePhoto. On success it puts "DELETE" back into the item's actions, sends the
     * same broadcast and rebuilds the menu so delete is offered again.
     */
    private void undeleteItem(final PhotoGalleryItem photoItem) {
        application.getApi().undeletePhoto(photoItem.getId()).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful()) {
                    logger.info("photo {} undeleted", photoItem.getId());

                    photoItem.getActions().add("DELETE");
                    broadcastManager.sendBroadcast(new Intent("at.garmevan.deleted"));
                    invalidateOptionsMenu();
                } else {
                    String s = null;
                    try {
                        s = response.errorBody().string();
                        logger.info("failure to undelete {} -> {}", photoItem.getId(), s);
                    } catch (IOException e) {
                        logger.info("problem to get error", e);
                    }
                }

            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                logger.warn("delete of item {} not possible", photoItem.getId(), t);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Position is stored only once a page is known, not while it is still -1.
        if (position > -1) {
            outState.putInt("position", position);
        }
    }

    /**
     * The loader receives the gallery type and the intent's items as its starting data.
     */
    @Override
    public Loader<List<PhotoGalleryItem>> onCreateLoader(int id, Bundle args) {
        ArrayList<PhotoGalleryItem> items = null;
        if (args != null) {
            items = args.getParcelableArrayList("items");
        }
        return new PhotoGalleryLoader(this, args.getString("type"), items);
    }

    /**
     * Scroll events need no handling here; only onPageSelected acts on paging.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onLoaderReset(Loader<List<PhotoGalleryItem>> loader) {

    }

    /**
     * Fills the adapter and moves the pager to the remembered position, which restores the page
     * after recreation.
     */
    @Override
    public void onLoadFinished(Loader<List<PhotoGalleryItem>> loader, List<PhotoGalleryItem> items) {
        galleryAdapter.setItems(items);
        viewPager.setCurrentItem(position);
    }

    /**
     * Keeps position in step with the pager, refreshes the menu and pages ahead. With 20 items,
     * getCount() - 5 is 15, so pages 16 to 19 call loadMore.
     */
    @Override
    public void onPageSelected(int position) {
        this.position = position;
        invalidateOptionsMenu();
        if (position > galleryAdapter.getCount() - 5) {
            galleryLoader.loadMore();
        }
    }

    /**
     * Public accessor for the item on the current page.
     */
    public PhotoGalleryItem getCurrentItem() {
        return galleryAdapter.getPhotoItem(position);
    }
}

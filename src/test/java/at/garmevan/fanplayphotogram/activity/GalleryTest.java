/*
 * Drives the gallery screen, the single-photo pager and the sharing service under Robolectric
 * against a stub server, whose State the tests read and change only while holding that state
 * object's monitor. Each test checks in or logs in, seeds photos with upload(), then acts on
 * grids, menu items, buttons and dialogs, idling the main looper or waiting with await until the
 * UI or the server state shows the result. Fragments are found through their argument bundles, and
 * the pager is built with the same extras that a click in the gallery puts into its intent.
 */
package at.garmevan.fanplayphotogram.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.AppTestBase;
import at.garmevan.fanplayphotogram.PhotoProcessorService;
import at.garmevan.fanplayphotogram.SharingService;
import at.garmevan.fanplayphotogram.UploadService;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 (gallery), 12 (photo pager) and 17 (sharing) against the server replacement. */
public class GalleryTest extends AppTestBase {

    /**
     * The login used by every test in this class.
     */
    private static final String ANNA = "anna@example.com";

    /** Uploads a photo of Anna's to event 1 as UploadService does; gives its id. */
    private long upload() throws Exception {
        // The body is the image bytes of the existing photo 4, so each upload is a copy of that
        // photo; the Authorization value is sent exactly as written.
        Request request = new Request.Builder().url(server.url() + "ev/1/0/upload").header("Authorization", "X-Device")
                .post(RequestBody.create(MediaType.parse("image/jpeg"), photo(4).image)).build();
        // try-with-resources closes the response; a body that is not a JSON object with an "id"
        // field throws and fails the calling test.
        try (Response response = app().getHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject().get("id").getAsLong();
        }
    }

    /**
     * Reads under the same lock the tests take when they change server state.
     */
    private State.Photo photo(long id) {
        synchronized (server.state()) {
            return server.state().photos.get(id);
        }
    }

    /**
     * The generic return type lets callers assign to any View subclass without a cast; it throws
     * if the fragment has no view yet.
     */
    private static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Returns the first fragment whose arguments map key to a value equal to value, or null if
     * none does; equals also compares boxed types, so a Long only matches an argument stored as a
     * long.
     */
    private static Fragment fragment(android.support.v4.app.FragmentActivity activity, String key, Object value) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && value.equals(f.getArguments().get(key))) {
                return f;
            }
        }
        return null;
    }

    /**
     * The three gallery tabs are told apart by the "type" argument of their fragments: "myphotos",
     * "committed" and "challenge".
     */
    private static GridView grid(GalleryActivity gallery, String type) {
        return view(fragment(gallery, "type", type), R.id.grid);
    }

    /**
     * setup() takes the activity through create, start and resume; the wait for a non-empty
     * my-photos grid lets callers assume the first load has finished.
     */
    private static GalleryActivity gallery() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = grid(gallery, "myphotos");
        await(() -> grid.getAdapter().getCount() > 0);
        return gallery;
    }

    /** Long press on the first item, then taps on the others, then the action mode's item. */
    private static void multiSelect(GridView grid, int action, int... positions) {
        // Checking an item in a modal multiple-choice list starts the action mode on the first
        // checked item, as a long press would.
        for (int position : positions) {
            grid.setItemChecked(position, true);
        }
        // AbsListView has no public getter for its action mode, so the private field is read; it
        // is null, and the next line throws, if no item was checked.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        // Runs the action-mode menu item as if it had been tapped.
        mode.getMenu().performIdentifierAction(action, 0);
    }

    /** The pager as the gallery opens it. */
    private static ActivityController<PhotoSwipeActivity> pagerScreen(String type, int position) throws Exception {
        // Loads the list synchronously through the API and packs it as the gallery does; the first
        // test checks that the gallery's own intent carries the same "type" and items.
        Bundle list = new Bundle();
        list.putParcelableArrayList("items", new ArrayList<>(
                app().getApi().getGallery(1, type, 0, Long.MAX_VALUE).execute().body().getItems()));
        list.putString("type", type);
        Intent intent = new Intent().putExtra("galleryposition", position).putExtra("gallerylist", list);
        ActivityController<PhotoSwipeActivity> pager = Robolectric.buildActivity(PhotoSwipeActivity.class, intent).setup();
        // Runs the main-thread work the pager posted during setup, so the first page fragment
        // exists before callers look it up.
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    private static PhotoSwipeActivity pager(String type, int position) throws Exception {
        return pagerScreen(type, position).get();
    }

    /**
     * The shown page is the fragment whose "id" argument equals the current item's id.
     */
    private static Fragment page(PhotoSwipeActivity pager) {
        return fragment(pager, "id", pager.getCurrentItem().getId());
    }

    private static boolean menuShows(PhotoSwipeActivity pager, int item) {
        // Idling first applies any pending options-menu invalidation before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) pager.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    /**
     * The vote and commit buttons show their state only through their background tint.
     */
    private static int tint(Fragment page, int button) {
        return ((FloatingActionButton) view(page, button)).getBackgroundTintList().getDefaultColor();
    }

    private static int color(int id) {
        // A null theme resolves the colour without theme attributes.
        return app().getResources().getColor(id, null);
    }

    private static void click(View view) {
        // Idling afterwards runs whatever the click handler posted to the main thread.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryShowsTabsOfTheCheckedInEventAndOpensThePager() throws Exception {
        checkIn(ANNA, "anna1234", "SUMMER");
        // With the two photos the server already holds for this user, 22 uploads make 24, more
        // than the first page of 20.
        for (int i = 0; i < 22; i++) {
            upload();
        }
        GalleryActivity gallery = gallery();
        assertEquals("Summer Festival", gallery.getSupportActionBar().getTitle());
        GridView mine = grid(gallery, "myphotos");
        assertEquals(20, mine.getAdapter().getCount());
        // thumbnails come only with the user's token (the server answers 401 without it)
        await(() -> ((ImageView) mine.getChildAt(0).findViewById(R.id.image_view)).getDrawable() != null);
        assertEquals(View.GONE, mine.getChildAt(0).findViewById(R.id.count_view).getVisibility());
        // Scrolling to position 19, the last of the first page, is expected to load the next page,
        // bringing the count to 22 + 2 = 24.
        mine.setSelection(19);
        await(() -> mine.getAdapter().getCount() == 24);

        GridView committed = grid(gallery, "committed");
        await(() -> committed.getAdapter().getCount() == 2);
        TextView votes = committed.getChildAt(1).findViewById(R.id.count_view);
        // Item 1 of the committed tab is photo 4, whose count view shows its 2 votes.
        assertEquals(4L, committed.getAdapter().getItemId(1));
        assertEquals(View.VISIBLE, votes.getVisibility());
        assertEquals("2", votes.getText().toString());
        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(2);
        GridView challenge = grid(gallery, "challenge");
        await(() -> challenge.getAdapter().getCount() == 1);
        assertEquals(7L, challenge.getAdapter().getItemId(0));

        // Clicking the first photo must start the pager with its position, the tab type and the
        // same item list.
        mine.performItemClick(mine.getChildAt(0), 0, mine.getAdapter().getItemId(0));
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoSwipeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("galleryposition", -1));
        assertEquals("myphotos", open.getBundleExtra("gallerylist").getString("type"));
        assertEquals(mine.getAdapter().getItem(0),
                open.getBundleExtra("gallerylist").getParcelableArrayList("items").get(0));
    }

    @Test
    public void galleryReloadsOnRefreshOnBroadcastsAndFollowsCheckIn() throws Exception {
        checkIn(ANNA, "anna1234", "SUMMER");
        GalleryActivity gallery = gallery();
        GridView mine = grid(gallery, "myphotos");
        // Each pass adds one photo on the server before the broadcast, so the count rises by one
        // only if that broadcast reloads the grid.
        for (String action : Arrays.asList("uploaded", "committed", "deleted", "voted", "login", "logout")) {
            int before = mine.getAdapter().getCount();
            upload();
            LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("at.garmevan." + action));
            await(() -> mine.getAdapter().getCount() == before + 1);
        }

        // pull to refresh
        upload();
        // Clearing started services leaves only those started by the refresh for the checks below.
        shadowOf(app()).clearStartedServices();
        SwipeRefreshLayout swipe = view(fragment(gallery, "type", "myphotos"), R.id.refreshtlayout);
        pullToRefresh(swipe);
        // Two seeded photos, six from the loop and one more make 9.
        await(() -> mine.getAdapter().getCount() == 9);
        // A refresh is expected to start the photo processor first and then the upload service, in
        // that order.
        assertEquals(PhotoProcessorService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(UploadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Recording a check-in to another event must switch the title and reload my photos, which
        // are empty in the new event.
        app().recordCheckin(app().getApi().checkIn(new at.garmevan.fanplayphotogram.model.EventCheckinRequest("CITYRUN"))
                .execute().body().getEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("City Run", gallery.getSupportActionBar().getTitle());
        await(() -> mine.getAdapter().getCount() == 0);
    }

    @Test
    public void galleryMultiSelectDeletesWhatMayBeDeletedAndSharesImages() throws Exception {
        checkIn(ANNA, "anna1234", "SUMMER");
        long fresh = upload();
        GalleryActivity gallery = gallery();
        GridView mine = grid(gallery, "myphotos");
        // One fresh upload plus the two seeded photos make 3.
        await(() -> mine.getAdapter().getCount() == 3);
        // photo 4 came as committed (no DELETE); were it sent, the server would now delete it
        synchronized (server.state()) {
            photo(4).committed = false;
        }
        // Two items are selected but only one disappears: the fresh upload is deleted on the
        // server and photo 4 is kept, because the client still holds it as committed.
        multiSelect(mine, R.id.action_delete, 0, 2);
        await(() -> mine.getAdapter().getCount() == 2);
        assertTrue(photo(fresh).deleted);
        assertFalse(photo(4).deleted);

        shadowOf(app()).clearStartedServices();
        multiSelect(mine, R.id.action_share, 0, 1);
        Intent share = shadowOf(app()).getNextStartedService();
        assertEquals(SharingService.class.getName(), share.getComponent().getClassName());
        ArrayList<String> photos = share.getStringArrayListExtra("photos");
        // Sorting drops any reliance on the order of the selected items before the list is
        // compared.
        photos.sort(null);
        assertEquals(Arrays.asList(server.url() + "photo/4/image", server.url() + "photo/5/image"), photos);
    }

    @Test
    public void pagerSwipesLoadsMoreDeletesWithUndoAndCommitsWithUndo() throws Exception {
        checkIn(ANNA, "anna1234", "SUMMER");
        for (int i = 0; i < 22; i++) {
            upload();
        }
        // Opening at 15 of the first 20 items leaves one swipe before the page that is expected to
        // load more.
        PhotoSwipeActivity pager = pager("myphotos", 15);
        ViewPager viewPager = pager.findViewById(R.id.content_single_photo);
        assertEquals(20, viewPager.getAdapter().getCount());
        viewPager.beginFakeDrag();
        // Dragging left by 80% of the width settles on the next page, index 16, and reaching it
        // loads the list up to 24.
        viewPager.fakeDragBy(-viewPager.getWidth() * 0.8f);
        viewPager.endFakeDrag();
        await(() -> viewPager.getAdapter().getCount() == 24);
        assertEquals(16, viewPager.getCurrentItem());
        long id = pager.getCurrentItem().getId();
        // On the user's own photo, share and delete show and report is hidden.
        assertTrue(menuShows(pager, R.id.action_share));
        assertTrue(menuShows(pager, R.id.action_delete));
        assertFalse(menuShows(pager, R.id.action_report));

        // Delete takes effect on the server at once and offers undo in a snackbar; the undo
        // restores the photo and brings the delete item back.
        shadowOf(pager).clickMenuItem(R.id.action_delete);
        await(() -> pager.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertTrue(photo(id).deleted);
        assertFalse(menuShows(pager, R.id.action_delete));
        click(pager.findViewById(android.support.design.R.id.snackbar_action));
        await(() -> menuShows(pager, R.id.action_delete));
        assertFalse(photo(id).deleted);

        // Commit hides the commit button and shows an undo overlay; the overlay's uncommit button
        // reverses it on the server and in the UI.
        Fragment page = page(pager);
        click(view(page, R.id.commit_button));
        await(() -> view(page, R.id.undo_overlay).getVisibility() == View.VISIBLE);
        assertTrue(photo(id).committed);
        assertEquals(View.GONE, view(page, R.id.commit_button).getVisibility());
        click(view(page, R.id.uncommit_button));
        await(() -> view(page, R.id.commit_button).getVisibility() == View.VISIBLE);
        assertFalse(photo(id).committed);
        assertEquals(View.GONE, view(page, R.id.undo_overlay).getVisibility());
        assertEquals(GalleryActivity.class.getName(), tapUp(pager).getComponent().getClassName());
    }

    @Test
    public void pagerVotesAndReportsInChallengeAndCountsInCommitted() throws Exception {
        checkIn(ANNA, "anna1234", "SUMMER");
        PhotoSwipeActivity pager = pager("challenge", 0);
        // In the challenge tab the photo belongs to someone else, so only report shows.
        assertTrue(menuShows(pager, R.id.action_report));
        assertFalse(menuShows(pager, R.id.action_share));
        assertFalse(menuShows(pager, R.id.action_delete));
        Fragment page = page(pager);
        // Anna has voted for Ben's photo 7: only unvote is possible
        assertEquals(color(R.color.colorPosButton), tint(page, R.id.upvote_button));
        // The downvote button clears the existing upvote, leaving both buttons out of the positive
        // state; the upvote button then restores the vote.
        click(view(page, R.id.downvote_button));
        await(() -> tint(page, R.id.downvote_button) == color(R.color.colorNegButton));
        assertFalse(photo(7).votes.containsKey(1L));
        assertEquals(color(R.color.colorGreyButton), tint(page, R.id.upvote_button));
        click(view(page, R.id.upvote_button));
        await(() -> tint(page, R.id.upvote_button) == color(R.color.colorPosButton));
        assertTrue(photo(7).votes.containsKey(1L));
        assertEquals(color(R.color.colorGreyButton), tint(page, R.id.downvote_button));

        shadowOf(pager).clickMenuItem(R.id.action_report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second reason in the list; the server must record one flag for photo 7 with
        // reason 1.
        dialog.getListView().performItemClick(null, 1, 1);
        click(dialog.getButton(Dialog.BUTTON_POSITIVE));
        await(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state()) {
            assertEquals(1, server.state().flags.size());
            assertEquals(7L, server.state().flags.get(0).photo);
            assertEquals(1, server.state().flags.get(0).reason);
        }

        // In the committed tab, page 1 is photo 4, whose upvote count shows 2.
        Fragment committed = page(pager("committed", 1));
        assertEquals(View.VISIBLE, view(committed, R.id.upvotes).getVisibility());
        assertEquals("2", ((TextView) view(committed, R.id.upvotes)).getText().toString());
    }

    @Test
    public void pagerLeftBeforeTheVoteIsAnswered() throws Exception {
        checkIn(ANNA, "anna1234", "SUMMER");
        ActivityController<PhotoSwipeActivity> challenge = pagerScreen("challenge", 0);
        // The click and the destruction of the activity both happen inside one synchronized block
        // on the server state.
        synchronized (server.state()) {
            view(page(challenge.get()), R.id.downvote_button).performClick();
            challenge.pause().stop().destroy();
        }
        settle();
        // A downvote on an upvoted photo removes the vote, so an absent key shows the request
        // still completed after the screen was gone.
        assertFalse(photo(7).votes.containsKey(1L));
    }

    @Test
    public void pagerKeepsItsStateWhenTheServerRefuses() throws Exception {
        checkIn(ANNA, "anna1234", "SUMMER");
        long id = upload();
        PhotoSwipeActivity mine = pager("myphotos", 0);
        synchronized (server.state()) {
            // A committed photo is expected to be refused on delete, so no undo snackbar appears
            // and the delete item stays.
            photo(id).committed = true;
        }
        shadowOf(mine).clickMenuItem(R.id.action_delete);
        settle();
        assertNull(mine.findViewById(android.support.design.R.id.snackbar_action));
        assertTrue(menuShows(mine, R.id.action_delete));

        PhotoSwipeActivity challenge = pager("challenge", 0);
        Fragment page = page(challenge);
        synchronized (server.state()) {
            // A deleted photo's vote change is expected to be refused; the upvote tint must stay
            // positive.
            photo(7).deleted = true;
        }
        click(view(page, R.id.downvote_button));
        settle();
        assertEquals(color(R.color.colorPosButton), tint(page, R.id.upvote_button));
        synchronized (server.state()) {
            // With photo 7 gone from the server, the report fails and a connection-problem toast
            // is shown.
            server.state().photos.remove(7L);
        }
        shadowOf(challenge).clickMenuItem(R.id.action_report);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        await(() -> app().getString(R.string.connection_problem).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharingServiceHandsOneDownloadedPhotoToTheChooser() throws Exception {
        login(ANNA, "anna1234");
        Intent intent = new Intent(app(), SharingService.class)
                .putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(server.url() + "photo/4/image")));
        // With a single URL the service downloads the photo and wraps an ACTION_SEND in a chooser.
        Robolectric.buildIntentService(SharingService.class, intent).create().handleIntent();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI of the app's own provider, and reading it back must give the
        // server's image bytes.
        assertEquals(app().getString(R.string.prov_auth), uri.getAuthority());
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(photo(4).image, okio.Okio.buffer(okio.Okio.source(in)).readByteArray());
        }
    }

    @Test
    public void sharingServiceSendsSeveralOrToastsWhenNothingCame() throws Exception {
        login(ANNA, "anna1234");
        Intent intent = new Intent(app(), SharingService.class).putStringArrayListExtra("photos",
                new ArrayList<>(Arrays.asList(server.url() + "photo/4/image", server.url() + "photo/7/image")));
        Robolectric.buildIntentService(SharingService.class, intent).create().handleIntent();
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Two URLs give ACTION_SEND_MULTIPLE with one stream URI per photo.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());

        // Replaces the photo list on the same intent; photo 99 does not exist, so nothing
        // downloads, no activity starts and the sharing-problem toast appears.
        intent.putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(server.url() + "photo/99/image")));
        Robolectric.buildIntentService(SharingService.class, intent).create().handleIntent();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("sharing problem", ShadowToast.getTextOfLatestToast());
    }
}

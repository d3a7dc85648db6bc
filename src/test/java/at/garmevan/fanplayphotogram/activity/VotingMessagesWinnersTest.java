package at.garmevan.fanplayphotogram.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.AppTestBase;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 (voting), 19 (messages) and 20 (winners). */
public class VotingMessagesWinnersTest extends AppTestBase {

    private static final long CARLA = 3;

    // --- helpers

    private Integer vote(long photo) {
        synchronized (server.state()) {
            return server.state().photos.get(photo).votes.get(CARLA);
        }
    }

    /** The voting fragment of the photo, or null. */
    private static VotingFragment fragment(VotingActivity a, long photo) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof VotingFragment && ((VotingFragment) f).getPhotoUrl().endsWith("/photo/" + photo + "/image")) {
                return (VotingFragment) f;
            }
        }
        return null;
    }

    /** Whether the photo is the one shown in front, with its vote buttons. */
    private static boolean front(VotingActivity a, long photo) {
        VotingFragment f = fragment(a, photo);
        return f != null && f.getView() != null && f.getView().getVisibility() == View.VISIBLE
                && f.getView().findViewById(R.id.btn_upvote).isShown();
    }

    /** Clicks a vote button of the photo and lets the slide run. */
    private static void press(VotingActivity a, long photo, int button) {
        settle();
        fragment(a, photo).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A horizontal fling over the photo: dx pixels in two moves of step ms each. */
    private static void fling(VotingActivity a, long photo, int dx, int step) {
        settle();
        View v = fragment(a, photo).getView().findViewById(R.id.photo);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2 * step, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Menu menu(VotingActivity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the menu is rebuilt on the next frame
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean undoShown(VotingActivity a) {
        return menu(a).findItem(R.id.action_undo).isVisible();
    }

    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View child(RecyclerView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    // --- job 18: voting

    @Test
    public void votingQueueVotesUndoAndEmptyHint() throws Exception {
        checkIn("carla@example.com", "carla123", "SUMMER");
        VotingActivity a = Robolectric.buildActivity(VotingActivity.class).setup().get();
        TextView empty = a.findViewById(R.id.no_photo_text);
        // Carla can vote on Anna's 5 and Ben's 7 (4 has her vote already)
        await(() -> front(a, 5) && fragment(a, 7) != null);
        assertFalse(fragment(a, 7).getView().isShown());
        assertFalse(undoShown(a));

        press(a, 5, R.id.btn_upvote);
        // the vote is done when the app has the answer: then undo is offered
        await(() -> Integer.valueOf(1).equals(vote(5)) && front(a, 7) && undoShown(a));

        menu(a).performIdentifierAction(R.id.action_undo, 0);
        await(() -> vote(5) == null && front(a, 5) && !undoShown(a));
        assertFalse(fragment(a, 7).getView().isShown());

        fling(a, 5, -200, 10);
        await(() -> Integer.valueOf(-1).equals(vote(5)) && front(a, 7) && undoShown(a));

        press(a, 7, R.id.btn_downvote);
        await(() -> Integer.valueOf(-1).equals(vote(7)) && empty.getVisibility() == View.VISIBLE);
        assertEquals("No photos to vote on", empty.getText().toString());
        assertFalse(menu(a).findItem(R.id.action_report).isVisible());

        // undo of the last vote brings the photo back in front of the hint, which goes
        menu(a).performIdentifierAction(R.id.action_undo, 0);
        await(() -> vote(7) == null && front(a, 7));
        assertEquals(View.INVISIBLE, empty.getVisibility());
    }

    @Test
    public void refusedVoteShowsThePhotoAgainAndATapBeforeTheAnswerWaits() throws Exception {
        checkIn("carla@example.com", "carla123", "SUMMER");
        VotingActivity a = Robolectric.buildActivity(VotingActivity.class).setup().get();
        await(() -> front(a, 5) && fragment(a, 7) != null);
        Map<String, State.Session> sessions = swapSessions(null);
        press(a, 5, R.id.btn_upvote);
        settle();
        assertTrue(front(a, 5));
        swapSessions(sessions);

        synchronized (server.state()) {
            press(a, 5, R.id.btn_upvote);
            // photo 7 shows while the vote for 5 is on its way; its tap must not vote 5 once more
            fragment(a, 7).getView().findViewById(R.id.btn_upvote).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        settle();
        assertEquals(Integer.valueOf(1), vote(5));
        assertTrue(front(a, 7));
        assertNull(vote(7));
    }

    @Test
    public void slowFlingDoesNotVoteAndReportDropsPhotoWithoutUndo() throws Exception {
        checkIn("carla@example.com", "carla123", "SUMMER");
        VotingActivity a = Robolectric.buildActivity(VotingActivity.class).setup().get();
        await(() -> front(a, 5));
        fling(a, 5, 100, 100); // 500 px/s, under the threshold
        assertTrue(front(a, 5));

        menu(a).performIdentifierAction(R.id.action_report, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> front(a, 7));
        assertNull(fragment(a, 5));
        assertFalse(undoShown(a));
        assertEquals("Image reported", ShadowToast.getTextOfLatestToast());
        synchronized (server.state()) {
            assertEquals(1, server.state().flags.size());
            assertEquals(5, server.state().flags.get(0).photo);
            assertEquals(CARLA, server.state().flags.get(0).user);
        }
        assertNull(vote(5));
    }

    @Test
    public void votingQueueSurvivesRecreation() throws Exception {
        checkIn("carla@example.com", "carla123", "SUMMER");
        ActivityController<VotingActivity> c = Robolectric.buildActivity(VotingActivity.class).setup();
        await(() -> front(c.get(), 5) && fragment(c.get(), 7) != null);
        // away while a vote is answered and the queue refilled (with 4, now free again); back from
        // the background, the fragments that saving removed come back
        synchronized (server.state()) {
            server.state().photos.get(4L).votes.remove(CARLA);
            press(c.get(), 5, R.id.btn_upvote);
            c.pause().stop().saveInstanceState(new Bundle());
        }
        await(() -> fragment(c.get(), 4) != null);
        c.restart().resume();
        await(() -> front(c.get(), 7) && fragment(c.get(), 4).getView() != null);
        Bundle saved = new Bundle();
        c.pause().saveInstanceState(saved).stop().destroy();
        // the server would no longer offer 7, so it can only come back from the saved queue
        synchronized (server.state()) {
            server.state().photos.get(7L).votes.put(CARLA, 1);
        }
        // as after the process was ended: the state comes back through a parcel
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        VotingActivity a = Robolectric.buildActivity(VotingActivity.class).setup(restored).get();
        await(() -> front(a, 7) && fragment(a, 4) != null);
    }

    // --- job 19: messages

    /** Messages with the ids from..to besides the seeded 1-4 (a page holds 10, newest first). */
    private void addMessages(int from, int to) {
        synchronized (server.state()) {
            for (int i = from; i <= to; i++) {
                State.Message m = new State.Message();
                m.id = i;
                m.title = m.body = "Message " + i;
                server.state().messages.add(m);
            }
        }
    }

    @Test
    public void messagesShowHtmlWithLinksAndPageToTheEnd() throws Exception {
        register();
        addMessages(5, 13);
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = a.findViewById(R.id.message_list);
        await(() -> list.getCount() == 10); // newest first, one page
        scrollTo(list, 9);
        await(() -> list.getCount() == 13); // the older page: 3, 2, 1
        scrollTo(list, 12);
        await(() -> !a.getSupportLoaderManager().hasRunningLoaders()); // asked again: empty, the end

        View row = list.getChildAt(11 - list.getFirstVisiblePosition()); // message 2
        TextView title = row.findViewById(R.id.title);
        TextView body = row.findViewById(R.id.body);
        assertEquals("Voting is open", title.getText().toString());
        StyleSpan[] bold = ((Spanned) title.getText()).getSpans(0, title.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Vote for the best photos of the Summer Festival.", body.getText().toString());
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(body);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(server.url() + "ev/1/details"), view.getData());

        // at the end nothing more is asked for, even when the server would have an older one
        addMessages(0, 0);
        scrollTo(list, 0);
        scrollTo(list, 12);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(13, list.getCount());
    }

    @Test
    public void failedOlderMessagesPageIsAskedForAgain() throws Exception {
        register();
        addMessages(5, 13);
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = a.findViewById(R.id.message_list);
        await(() -> list.getCount() == 10);
        Map<String, State.Session> sessions = swapSessions(null);
        scrollTo(list, 9);
        await(() -> !a.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(10, list.getCount()); // HTTP 401: nothing added, but not the end
        swapSessions(sessions);
        scrollTo(list, 0);
        scrollTo(list, 9);
        await(() -> list.getCount() == 13);
    }

    // --- job 20: winners

    /** More winners than the first load takes (40): 15 events with 3 winning photos each. */
    private void addWinners() {
        synchronized (server.state()) {
            State s = server.state();
            State.Photo seed = s.photos.get(4L);
            for (int e = 0; e < 15; e++) {
                State.Event event = new State.Event();
                event.id = 100 + e;
                event.name = "Event " + e;
                s.events.add(event);
                for (int k = 0; k < 3; k++) {
                    State.Photo p = new State.Photo();
                    p.id = 1000 + e * 3 + k;
                    p.owner = 2;
                    p.event = event.id;
                    p.committed = true;
                    p.image = seed.image;
                    p.tn = seed.tn;
                    p.votes.put(1L, 1);
                    s.photos.put(p.id, p);
                }
            }
        }
    }

    @Test
    public void winnerGridPagesAndOpensDetailPagerAtTheWinner() throws Exception {
        register();
        addWinners();
        WinnerListActivity a = Robolectric.buildActivity(WinnerListActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.list);
        await(() -> grid.getAdapter().getItemCount() == 40);
        grid.scrollToPosition(39);
        await(() -> grid.getAdapter().getItemCount() == 49); // next page, ids below the last shown
        grid.scrollToPosition(48);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = grid.findViewHolderForAdapterPosition(48).itemView; // Anna's photo 4, 2 votes
        assertEquals("Summer Festival", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("Anna, 2 votes", ((TextView) cell.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("1", ((TextView) cell.findViewById(R.id.badge)).getText().toString());
        await(() -> ((ImageView) cell.findViewById(R.id.image)).getDrawable() != null);

        cell.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(WinnerDetailActivity.class.getName(), detail.getComponent().getClassName());
        WinnerDetailActivity d = Robolectric.buildActivity(WinnerDetailActivity.class, detail).setup().get();
        RecyclerView pager = d.findViewById(R.id.content);
        // the pager has to load the second page before it can show photo 4
        await(() -> pager.getChildCount() == 1 && pager.getChildAdapterPosition(pager.getChildAt(0)) == 48);
        assertEquals(4, pager.getAdapter().getItemId(48));
        View page = pager.getChildAt(0);
        await(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());
        assertEquals(WinnerListActivity.class.getName(), tapUp(d).getComponent().getClassName());
    }

    @Test
    public void failedWinnerLoadShowsRetryRowAndPullRefreshes() throws Exception {
        register();
        Map<String, State.Session> sessions = swapSessions(null);
        WinnerListActivity a = Robolectric.buildActivity(WinnerListActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.list);
        await(() -> child(grid, R.id.retry_button) != null);
        assertEquals(1, grid.getAdapter().getItemCount());
        swapSessions(sessions);
        View retry = child(grid, R.id.retry_button);
        retry.performClick();
        retry.performClick(); // a second tap before the row goes has nothing left to retry
        await(() -> grid.getAdapter().getItemCount() == 4 && child(grid, R.id.retry_button) == null);

        // a new vote makes Anna's 5 a winner of the Summer Festival; pulling down shows it
        synchronized (server.state()) {
            server.state().photos.get(5L).votes.put(CARLA, 1);
        }
        SwipeRefreshLayout swipe = a.findViewById(R.id.winner_list);
        pullToRefresh(swipe);
        await(() -> grid.getAdapter().getItemCount() == 5 && !swipe.isRefreshing());
        // the cell that stays shows the new rank: Ben's 7 is now third, after Anna's 5 (1 vote each)
        await(() -> {
            RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(1);
            return cell != null && "3".equals(((TextView) cell.itemView.findViewById(R.id.badge)).getText().toString());
        });
    }

    @Test
    public void detailPagerFindsWinnerAfterRetryOfFailedLoad() throws Exception {
        register();
        Map<String, State.Session> sessions = swapSessions(null);
        Intent intent = new Intent(app(), WinnerDetailActivity.class).putExtra("photo", 7L);
        WinnerDetailActivity d = Robolectric.buildActivity(WinnerDetailActivity.class, intent).setup().get();
        RecyclerView pager = d.findViewById(R.id.content);
        await(() -> child(pager, R.id.retry_button) != null); // the retry row must not pass for the winner
        swapSessions(sessions);
        child(pager, R.id.retry_button).performClick();
        // winners 9, 7, 6, 4: Ben's 7 is the second
        await(() -> pager.getChildCount() == 1 && pager.getChildAdapterPosition(pager.getChildAt(0)) == 1);
        assertEquals(7, pager.getAdapter().getItemId(1));
    }
}

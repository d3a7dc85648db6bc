/*
 * Shows a scrolling list of messages fed by a MessagesLoader and keeps the bottom navigation on
 * the messages tab. onCreate registers loader id 0 with this activity as its callbacks. Each
 * onLoadFinished hands the loader's list to the inner adapter, which notifies the ListView. The
 * adapter in turn asks the same loader for more items when a row close to the end is bound, so
 * paging follows scrolling.
 */
package at.garmevan.fanplayphotogram.activity;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.DefaultDrawerManager;
import at.garmevan.fanplayphotogram.MessagesLoader;
import at.garmevan.fanplayphotogram.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<Message>> {

    private static final Logger logger = LoggerFactory.getLogger(MessagesActivity.class);
    /**
     * Owns the navigation drawer; onBackPressed asks it to close the drawer first.
     */
    private DefaultDrawerManager drawerManager;
    private BottomNavigationView bottomNavigation;
    private MessageAdapter adapter;

    /**
     * Called by the LoaderManager for id 0 when initLoader finds no existing loader; an existing
     * one is reused instead.
     */
    @Override
    public Loader<List<Message>> onCreateLoader(int id, Bundle args) {
        logger.debug("onCreateLoader called");
        return new MessagesLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<List<Message>> loader) {
        logger.debug("onLoaderReset called");
    }

    /**
     * Replaces the adapter's whole list with the delivered one rather than appending, so the
     * screen shows exactly the latest list from the loader.
     */
    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
        logger.debug("onLoaderFinished called, {} items", data.size());
        adapter.updateMessages(data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer and stops there; only with the drawer closed does it leave
        // the activity.
        if (!drawerManager.closeDrawerIfOpen()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        drawerManager = DefaultDrawerManager.create(this);

        BottomNavListener onNavigationItemSelectedListener = new BottomNavListener(this);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Set before the listener is attached, so selecting the tab here does not reach
        // BottomNavListener.
        bottomNavigation.setSelectedItemId(R.id.nav_message);
        bottomNavigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

        adapter = new MessageAdapter();
        ListView list = (ListView) findViewById(R.id.message_list);
        list.setAdapter(adapter);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-marks the messages tab on each return to this screen; this time the listener is
        // attached and receives the selection.
        bottomNavigation.setSelectedItemId(R.id.nav_message);
    }

    /**
     * viewholder to improve listview performance
     */
    private static class ViewHolder {
        /**
         * Cached child views of one row, kept in the row's tag so recycled rows skip findViewById.
         */
        TextView title;
        TextView body;
    }

    /**
     * Hand-written ListAdapter with one view type, stable ids taken from the message ids, and its
     * own DataSetObservable to tell the ListView about new data.
     */
    private class MessageAdapter implements ListAdapter {

        private DataSetObservable mDataSetObservable = new DataSetObservable();
        /**
         * Starts empty, so getCount is 0 until the first load finishes.
         */
        private List<Message> messages = new ArrayList<>();

        /**
         * Keeps the given list itself and notifies registered observers, which makes the ListView
         * query count and rows again.
         */
        public void updateMessages(List<Message> messages) {
            this.messages = messages;
            mDataSetObservable.notifyChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Message ids serve as item ids, which is what hasStableIds returning true relies on.
            return messages.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // check if we need to load more
            if (position > messages.size() - 5) {
                // Reached for the last four rows: with 20 messages, position > 15 holds for
                // positions 16 to 19. Id 0 is the MessagesLoader created in onCreateLoader.
                MessagesLoader loader = (MessagesLoader) getSupportLoaderManager().<List<Message>>getLoader(0);
                logger.debug("running out of items, pos={}", position);
                loader.loadMore();
            }

            // fill view
            ViewHolder holder;
            // A fresh row is inflated and given a holder; a recycled row already carries its
            // holder in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_message, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.body = (TextView) convertView.findViewById(R.id.body);
            } else {
                holder = ((ViewHolder) convertView.getTag());
            }

            Message message = messages.get(position);

            // Title and body are parsed as HTML, and the body also gets LinkMovementMethod so
            // links in it respond to taps.
            holder.title.setText(Html.fromHtml(message.getTitle()));
            holder.body.setText(Html.fromHtml(message.getBody()));
            holder.body.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return messages.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }
    }

}

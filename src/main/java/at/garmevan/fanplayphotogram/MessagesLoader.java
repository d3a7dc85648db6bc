/*
 * Loads a growing, paged list of messages from the API on a background thread for a support
 * Loader. The first page comes from getMessages(0), and later pages from getMessagesBefore with
 * the id of the last message held. loadMore asks for another page only while no load is pending
 * and the end has not been reached. onStartLoading either starts that load or re-delivers the
 * cached list, and every delivery clears the pending flag.
 */
package at.garmevan.fanplayphotogram;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import at.garmevan.fanplayphotogram.api.ApiService;
import at.garmevan.fanplayphotogram.model.Message;
import at.garmevan.fanplayphotogram.model.MessagesResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MessagesLoader extends AsyncTaskLoader<List<Message>> {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(MessagesLoader.class);

    private List<Message> messages;
    private ApiService api;
    /**
     * Set once a successful page comes back empty; after that, loadMore and onStartLoading no
     * longer fetch until onReset clears it.
     */
    private volatile boolean endReached = false;
    private boolean loadPending;

    public MessagesLoader(Context context) {
        super(context);
        this.api = PhotogrammApplication.get(context).getApi();
        messages = new ArrayList<>();
        loadPending = true;
    }

    // load messages from server,
    // return the current value of messages
    public List<Message> loadMessages() {
        logger.debug("loadInBackground called");
        try {
            Call<MessagesResponse> call;
            if (messages.isEmpty()) {
                call = api.getMessages(0);
            }
            else {
                call = api.getMessagesBefore(0, messages.get(messages.size() - 1).getId());
            }
            Response<MessagesResponse> response = call.execute();

            if (response.isSuccessful()) {
                MessagesResponse resp = response.body();
                if (resp.getItems().isEmpty()) {
                    // no more items to load
                    endReached = true;
                }
                else {
                    // Copying before appending gives the result a new list object, so a list
                    // delivered earlier is left unchanged.
                    messages = new ArrayList<>(messages);
                    messages.addAll(resp.getItems());
                }
            }
            else {
                logger.error("messages request error response {}", response.errorBody().string());
            }
        } catch (IOException e) {
            logger.info("messages request failure", e);
        }
        // may be the same than before or a new list
        return messages;
    }

    public void deliverMessages(List<Message> list) {
        loadPending = false;
        super.deliverResult(list);
    }
    // delivers the result
    @Override
    public void deliverResult(List<Message> list) {
        deliverMessages(list);
    }

    // does the actual work in the background
    @Override
    public List<Message> loadInBackground() {
        return loadMessages();
    }

    public void loadMore() {
        // avoid a double loading of messages
        if (!endReached && !loadPending) {
            logger.debug("expansion requested");
            loadPending = true;
            // onContentChanged forces a reload if the loader is started, or marks the content
            // changed so the next start reloads; either way loadInBackground fetches the next
            // page.
            onContentChanged();
        }
    }

    @Override
    protected void onStartLoading() {
        logger.debug("onStartLoading called");
        // loadPending starts true, so the first start fetches page one, while later starts with
        // nothing pending just re-send the cached list.
        if (endReached || !loadPending) {
            deliverMessages(messages);
            return;
        }
        forceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        messages = new ArrayList<>();
        endReached = false;
        loadPending = true;
    }
}

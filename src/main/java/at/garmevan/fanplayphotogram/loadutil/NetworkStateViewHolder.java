/*
 * The trailing status row: it shows a spinner while a load is RUNNING, a retry button when it has
 * FAILED, and the message whenever there is one. bindTo derives each view's visibility from the
 * state.
 */
package at.garmevan.fanplayphotogram.loadutil;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;

public class NetworkStateViewHolder extends RecyclerView.ViewHolder {
    private ProgressBar progressBar;
    private Button retryButton;
    private TextView errorMessage;

    private NetworkStateViewHolder(View view, Runnable retryCallback) {
        super(view);
        progressBar = view.findViewById(R.id.progress_bar);
        retryButton = view.findViewById(R.id.retry_button);
        errorMessage = view.findViewById(R.id.error_msg);
        // The callback comes from the adapter's constructor; a null callback would only throw when
        // the button is tapped.
        retryButton.setOnClickListener(v -> retryCallback.run());
    }

    public static NetworkStateViewHolder create(ViewGroup parent, Runnable retryCallback) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_network_state, parent, false);
        return new NetworkStateViewHolder(view, retryCallback);
    }

    public void bindTo(NetworkState networkState) {
        // A null state hides all three views and clears the text.
        progressBar.setVisibility(networkState != null && networkState.status == NetworkState.Status.RUNNING ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(networkState != null && networkState.status == NetworkState.Status.FAILED ? View.VISIBLE : View.GONE);
        errorMessage.setVisibility(networkState != null && networkState.message != null ? View.VISIBLE : View.GONE);
        errorMessage.setText(networkState != null ? networkState.message : null);
    }
}

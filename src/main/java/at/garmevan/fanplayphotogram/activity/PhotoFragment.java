/*
 * Shows one gallery photo at full size and, depending on the gallery type, offers a commit button,
 * a vote count, or vote and unvote buttons. newInstance copies the item's id, image URL, upvotes
 * and actions into the arguments. onCreate reads them back, onCreateView sets up the buttons from
 * them, and onActivityCreated starts the image load. Vote, retract and commit requests go to the
 * application's API. On success they edit the actions of PhotoSwipeActivity's current item, send a
 * local broadcast and refresh the buttons and options menu. A successful commit also opens an undo
 * overlay that a Handler hides after three seconds.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.GlideHelper;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;
import at.garmevan.fanplayphotogram.model.SimpleResponse;
import at.garmevan.fanplayphotogram.view.TouchImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.engine.GlideException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class PhotoFragment extends Fragment {

  private Logger log = LoggerFactory.getLogger(PhotoFragment.class);

  public static PhotoFragment newInstance(PhotoGalleryItem item, String galleryType) {
    final Bundle args = new Bundle();
    args.putLong("id", item.getId());
    args.putString("url", item.getImage());
    args.putLong("upvotes", item.getUpvotes());
    // A null action list becomes an empty one, so later contains checks have a list to work on.
    // Copying into a new ArrayList gives the bundle its own list, separate from the item's.
    args.putStringArrayList("actions", new ArrayList<>(item.getActions() != null ? item.getActions() : Collections.emptyList()));
    args.putString("type", galleryType);
    final PhotoFragment fragment = new PhotoFragment();
    fragment.setArguments(args);

    return fragment;
  }

  private long itemId;
  private String imageUrl;
  private ProgressBar progressBar;
  private TouchImageView photoView;
  /**
   * The pending auto-hide task for the undo overlay; it is kept so that a newer overlay or a
   * manual hide can cancel it.
   */
  private Runnable hideUndoRunnable;
  private View undoOverlay;
  private View uncommitButton;
  private FloatingActionButton upvoteButton;
  private FloatingActionButton downvoteButton;
  /**
   * A no-argument Handler binds to the looper of the thread that constructs the fragment, so the
   * delayed overlay hide runs on that thread.
   */
  private final Handler handler = new Handler();
  private View rootView;
  private long upvotes;
  /**
   * The action list from the arguments, used only for the initial button state in onCreateView.
   * The vote guards read the live item from currentItem() instead.
   */
  private ArrayList<String> actions;
  private String galleryType;
  private LocalBroadcastManager broadcastManager;


  /**
   * Both buttons show when either action is allowed and hide when neither is. With both allowed,
   * upvote gets btn_grey and downvote colorGreyButton. With only VOTE, upvote gets colorGreyButton
   * and downvote colorNegButton. With only UNVOTE, upvote gets colorPosButton and downvote
   * colorGreyButton. With neither, the tints are left as they were.
   */
  private void updateVoteButtons(boolean upvotable, boolean downvotable) {
    if (upvotable || downvotable) {
      upvoteButton.setVisibility(View.VISIBLE);
      downvoteButton.setVisibility(View.VISIBLE);
    } else {
      upvoteButton.setVisibility(View.GONE);
      downvoteButton.setVisibility(View.GONE);
    }

    if (upvotable && downvotable) {
      upvoteButton.setBackgroundTintList(getColor(R.color.btn_grey));
      downvoteButton.setBackgroundTintList(getColor(R.color.colorGreyButton));
    } else if (upvotable) {
      upvoteButton.setBackgroundTintList(getColor(R.color.colorGreyButton));
      downvoteButton.setBackgroundTintList(getColor(R.color.colorNegButton));
    } else if (downvotable) {
      upvoteButton.setBackgroundTintList(getColor(R.color.colorPosButton));
      downvoteButton.setBackgroundTintList(getColor(R.color.colorGreyButton));
    }
  }

  /**
   * Cancels any pending auto-hide before hiding, so an earlier hide, such as one from uncommit,
   * leaves no task queued. Clearing the field tells showUndoOverlay there is nothing left to
   * cancel.
   */
  private void hideUndoOverlay() {
    if (hideUndoRunnable != null) {
      handler.removeCallbacks(hideUndoRunnable);
      hideUndoRunnable = null;
    }
    undoOverlay.setVisibility(View.GONE);
    uncommitButton.setVisibility(View.GONE);
  }

  private void vote() {
    log.debug("vote for photo {}", itemId);

    final PhotoGalleryItem item = currentItem();
    // The guard checks the activity's current item rather than the argument snapshot, so it sees
    // action changes made by earlier successful calls.
    if (!item.getActions().contains("VOTE")) {
      log.debug("vote not allowed");
      return;
    }

    PhotogrammApplication.get(getActivity()).getApi().voteUp(itemId).enqueue(new Callback<SimpleResponse>() {
      @Override
      public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
        if (response.isSuccessful()) {
          log.info("vote for photo {} casted", itemId);

          // Swapping VOTE for UNVOTE on the shared item makes a second tap stop at the guard
          // above. The local broadcast lets receivers in the app react to the vote.
          item.getActions().remove("VOTE");
          item.getActions().add("UNVOTE");
          broadcastManager.sendBroadcast(new Intent("at.garmevan.voted"));
          // The response can arrive after the fragment is detached. The isAdded check then skips
          // the view and menu updates, while the item edit and the broadcast still happen.
          if (isAdded()) {
            updateVoteButtons(false, true);
            getActivity().invalidateOptionsMenu();
          }
        } else {
          // errorBody().string() reads the body and can throw IOException. Either way the failure
          // is only logged, and the buttons keep their current state.
          try {
            log.info("failure to upvote {} -> {}", itemId, response.errorBody().string());
          } catch (IOException e) {
            log.info("problem to get error", e);
          }
        }
      }

      @Override
      public void onFailure(Call<SimpleResponse> call, Throwable t) {
        log.warn("upvote of item {} not possible", itemId, t);
      }
    });

  }

  /**
   * Mirrors vote: it is guarded by UNVOTE and calls undoVote. On success it swaps UNVOTE back to
   * VOTE and shows the upvotable button state.
   */
  private void retractVote() {
    log.debug("retract vote for photo {}", itemId);

    final PhotoGalleryItem item = currentItem();
    if (!item.getActions().contains("UNVOTE")) {
      log.debug("vote not allowed");
      return;
    }

    PhotogrammApplication.get(getActivity()).getApi().undoVote(itemId).enqueue(new Callback<SimpleResponse>() {
      @Override
      public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
        if (response.isSuccessful()) {
          log.info("vote for photo {} retracted", itemId);

          item.getActions().remove("UNVOTE");
          item.getActions().add("VOTE");
          broadcastManager.sendBroadcast(new Intent("at.garmevan.voted"));
          if (isAdded()) {
            updateVoteButtons(true, false);
            getActivity().invalidateOptionsMenu();
          }
        } else {
          try {
            log.info("failure to downvote {} -> {}", itemId, response.errorBody().string());
          } catch (IOException e) {
            log.info("problem to get error", e);
          }
        }
      }

      @Override
      public void onFailure(Call<SimpleResponse> call, Throwable t) {
        log.warn("downvote of item {} not possible", itemId, t);
      }
    });

  }

  /**
   * Each call binds the uncommit click to this item and restarts the 3000 ms timer by removing any
   * earlier pending hide. For example, with two commits one second apart, the overlay hides three
   * seconds after the second one.
   */
  private void showUndoOverlay(final PhotoGalleryItem item) {
    undoOverlay.setVisibility(View.VISIBLE);
    uncommitButton.setVisibility(View.VISIBLE);
    uncommitButton.setOnClickListener(view -> uncommitPhoto(item));

    if (hideUndoRunnable != null) {
      handler.removeCallbacks(hideUndoRunnable);
    }

    handler.postDelayed(hideUndoRunnable = () -> hideUndoOverlay(), 3_000);
  }

  /**
   * On success, COMMIT and DELETE go back into the item's actions, reversing what commitPhoto
   * removed. The commit button reappears and the overlay is hidden at once, cancelling its timer.
   */
  private void uncommitPhoto(PhotoGalleryItem item) {
    log.debug("uncommit photo {}", item.getId());

    PhotogrammApplication.get(getActivity()).getApi().uncommitPhoto(item.getId()).enqueue(new Callback<SimpleResponse>() {
      @Override
      public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
        if (response.isSuccessful()) {
          log.info("photo item {} uncommitted", item.getId());

          item.getActions().add("COMMIT");
          item.getActions().add("DELETE");
          broadcastManager.sendBroadcast(new Intent("at.garmevan.committed"));
          rootView.findViewById(R.id.commit_button).setVisibility(View.VISIBLE);
          hideUndoOverlay();
          if (isAdded()) {
            getActivity().invalidateOptionsMenu();
          }
        } else {
          try {
            log.info("failure to uncommit {} -> {}", itemId, response.errorBody().string());
          } catch (IOException e) {
            log.info("problem to get error", e);
          }
        }
      }

      @Override
      public void onFailure(Call<SimpleResponse> call, Throwable t) {
        log.warn("uncommit of item {} not possible", itemId, t);
      }
    });
  }


  /**
   * Whether the commit button is offered is decided in onCreateView: it appears only in the
   * myphotos gallery when the initial actions contain COMMIT.
   */
  private void commitPhoto() {
    log.debug("commit photo {}", itemId);

    final PhotoGalleryItem item = currentItem();
    PhotogrammApplication.get(getActivity()).getApi().commitPhoto(itemId).enqueue(new Callback<SimpleResponse>() {
      @Override
      public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
        if (response.isSuccessful()) {
          log.info("photo item {} committed", itemId);
          // Removing COMMIT and DELETE marks the item as committed. Hiding the commit button and
          // showing the overlay gives the user three seconds to reach uncommitPhoto.
          item.getActions().remove("COMMIT");
          item.getActions().remove("DELETE");
          broadcastManager.sendBroadcast(new Intent("at.garmevan.committed"));
          rootView.findViewById(R.id.commit_button).setVisibility(View.GONE);
          showUndoOverlay(item);
          if (isAdded()) {
            getActivity().invalidateOptionsMenu();
          }
        } else {
          try {
            log.info("failure to commit {} -> {}", itemId, response.errorBody().string());
          } catch (IOException e) {
            log.info("problem to get error", e);
          }
        }
      }

      @Override
      public void onFailure(Call<SimpleResponse> call, Throwable t) {
        log.warn("commit of item {} not possible", itemId, t);
      }
    });
  }

  /**
   * Casts the host to PhotoSwipeActivity, so any other host throws ClassCastException. While the
   * fragment is detached, getActivity() returns null and the call fails.
   */
  private PhotoGalleryItem currentItem() {
    return ((PhotoSwipeActivity) getActivity()).getCurrentItem();
  }


  /**
   * The progress bar shows until the listener reports success or failure. Both callbacks return
   * false, so Glide still delivers the bitmap or error drawable to the view itself.
   */
  private void loadPhoto(String photoUrl) {
    setLoading(true);

    final GlideUrl glideUrl = new GlideUrl(photoUrl, new LazyHeaders.Builder()
        .addHeader("Authorization", "X-Device")
        .build());


    GlideHelper.withFragment(this)
        .asBitmap()
        .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
          @Override
          public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            setLoading(false);
            return false;
          }

          @Override
          public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
            setLoading(false);
            Toast.makeText(getContext(), R.string.error_techproblem, Toast.LENGTH_LONG).show();
            return false;
          }
        })
        .fitCenter()
        .fallback(R.drawable.no_photo_pic_wide)
        .load(glideUrl)
        .into(photoView);

    log.debug("loading photo {}", photoUrl);
  }

  private void setLoading(boolean loading) {
    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    log.debug("destroy {}", imageUrl);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    log.debug("create view");

    final View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
    this.rootView = rootView;
    progressBar = rootView.findViewById(R.id.progressBar);
    photoView = rootView.findViewById(R.id.photo);
    undoOverlay = rootView.findViewById(R.id.undo_overlay);
    uncommitButton = rootView.findViewById(R.id.uncommit_button);

    final Button commitButton = rootView.findViewById(R.id.commit_button);
    commitButton.setOnClickListener((view) -> commitPhoto());

    upvoteButton = rootView.findViewById(R.id.upvote_button);
    upvoteButton.setOnClickListener((view) -> vote());

    downvoteButton = rootView.findViewById(R.id.downvote_button);
    downvoteButton.setOnClickListener((view) -> retractVote());

    // galleryType picks the controls. myphotos may show the commit button, committed shows the
    // upvote count from the arguments, and challenge shows the vote buttons from VOTE and UNVOTE.
    // Any other value is only logged and leaves the layout's defaults.
    if ("myphotos".equals(galleryType)) {
      if (actions.contains("COMMIT")) {
        commitButton.setVisibility(View.VISIBLE);
      }
    } else if ("committed".equals(galleryType)) {
      TextView voteCount = rootView.findViewById(R.id.upvotes);
      voteCount.setText(String.valueOf(upvotes));
      voteCount.setVisibility(View.VISIBLE);
    } else if ("challenge".equals(galleryType)) {
      boolean upvotable = actions.contains("VOTE");
      boolean downvotable = actions.contains("UNVOTE");
      updateVoteButtons(upvotable, downvotable);
    } else {
      log.error("unknown gallery type {}", galleryType);
    }


    return rootView;
  }

  /**
   * getColorStateList(int, Theme) exists from API 23 (M) on; older versions fall back to the
   * one-argument form.
   */
  private ColorStateList getColor(int resId) {
    ColorStateList colors;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      colors = getResources().getColorStateList(resId, null);
    } else {
      colors = getResources().getColorStateList(resId);
    }
    return colors;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The local broadcast manager is obtained at attach so the vote and commit callbacks can send
    // their voted and committed intents.
    broadcastManager = LocalBroadcastManager.getInstance(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle args = getArguments();
    // Missing arguments are only logged. The fields then keep their defaults: imageUrl and actions
    // stay null, so no photo is loaded, and the contains checks in onCreateView have no list for
    // myphotos or challenge.
    if (args != null) {
      itemId = args.getLong("id");
      imageUrl = args.getString("url");
      // When the bundle has no "upvotes" entry, the value reads as -1, and the committed gallery
      // shows it as-is.
      upvotes = args.getLong("upvotes", -1);
      actions = args.getStringArrayList("actions");
      galleryType = args.getString("type");
    } else {
      log.error("no args provided");
    }

    log.debug("create photoUrl={}", imageUrl);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The image load starts once the activity exists. A null URL skips the load, leaving the photo
    // view empty and the progress bar as the layout sets it.
    if (imageUrl != null) {
      loadPhoto(imageUrl);
    }
  }
}

/*
 * Shows one photo in a zoomable view and turns the upvote and downvote buttons, or a fast
 * horizontal fling, into calls on the hosting VotingActivity. newInstance stores the photo id and
 * image URL as arguments and onCreate reads them back. onCreateView wires the buttons and the
 * gesture detector, and onActivityCreated starts the image load once the view exists.
 * setVotingVisible may be called before or after the view exists: the flag is kept and applied
 * when the view is created.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.GlideHelper;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;
import at.garmevan.fanplayphotogram.view.TouchImageView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a photo for voting
 */
public class VotingFragment extends Fragment {

    private static Logger LOG = LoggerFactory.getLogger(VotingFragment.class);

    private TouchImageView photoView;
    private long photoId;
    private String photoUrl;
    /**
     * Starts false, so a newly created view is INVISIBLE until setVotingVisible(true) is called.
     */
    private boolean votingVisible = false;

    public static VotingFragment newInstance(PhotoGalleryItem item) {
        Bundle args = new Bundle();
        args.putLong("id", item.getId());
        args.putString("url", item.getImage());

        VotingFragment fragment = new VotingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.debug("destroy {}", photoUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LOG.debug("create view");

        View view = inflater.inflate(R.layout.fragment_voting, container, false);

        photoView = (TouchImageView) view.findViewById(R.id.photo);

        ImageButton up = (ImageButton) view.findViewById(R.id.btn_upvote);
        up.setOnClickListener(v -> {
            upvote();
        });
        ImageButton down = (ImageButton) view.findViewById(R.id.btn_downvote);
        down.setOnClickListener(v -> {
            downvote();
        });

        // Applies a visibility that was set before the view existed; an INVISIBLE view still
        // occupies its layout space.
        view.setVisibility(votingVisible ? View.VISIBLE : View.INVISIBLE);

        GestureDetectorCompat detector = new GestureDetectorCompat(getContext(), new FlingListener());
        // Every touch on the photo goes through the gesture detector, and the detector's result
        // becomes this listener's return value.
        photoView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments photoId stays 0 and photoUrl stays null, so no photo is loaded and
        // votes are logged for id 0.
        if (args != null) {
            photoId = args.getLong("id");
            photoUrl = args.getString("url");
        } else {
            LOG.error("no args provided");
        }
        LOG.debug("create photoUrl={}", photoUrl);
        setHasOptionsMenu(false);
    }

    /**
     * Stores the flag for a later onCreateView and, if the view already exists, switches it
     * between VISIBLE and GONE at once.
     */
    public void setVotingVisible(boolean visible) {
        votingVisible = visible;
        View view = getView();
        if (view != null) {
            view.setVisibility(votingVisible ? View.VISIBLE : View.GONE);
        }
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // photoUrl is null when the arguments are missing or carry no URL, and loading is skipped
        // in that case.
        if (photoUrl != null) {
            loadPhoto(photoUrl);
        }
    }

    private void upvote() {
        LOG.debug("vote for photo {}", photoId);

        // The host must be a VotingActivity, which performs the vote; photoId is used here only
        // for logging.
        VotingActivity act = (VotingActivity) getActivity();
        act.voteUp();
    }

    private void downvote() {
        LOG.debug("retract vote for photo {}", photoId);

        VotingActivity act = (VotingActivity) getActivity();
        act.voteDown();
    }

    private void loadPhoto(String url) {

        // The request carries a fixed Authorization header; LazyHeaders builds header values only
        // when the request runs.
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("Authorization", "X-Device")
                .build();
        GlideUrl glideUrl = new GlideUrl(url, headers);

        // Loads the image as a bitmap, scaled to fit inside the view with its aspect ratio kept;
        // the fallback drawable is what Glide shows for a null model.
        GlideHelper.withFragment(this).asBitmap()
                .fitCenter()
                .fallback(R.drawable.no_photo_pic_wide)
                .load(glideUrl)
                .into(photoView);

        LOG.debug("loading photo {}", url);
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The threshold is compared with horizontal velocity in pixels per
         * second. A right fling above 1500 votes up, and a left fling below -1500 votes down.
         */
        private static final float FLING_VELOCITY_THRESHOLD = 1500;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityX > FLING_VELOCITY_THRESHOLD) {
                LOG.debug("fling like {}", velocityX);
                upvote();
            } else if (velocityX < -FLING_VELOCITY_THRESHOLD) {
                LOG.debug("fling dislike {}", velocityX);
                downvote();
            }
            return true;
        }
    }
}

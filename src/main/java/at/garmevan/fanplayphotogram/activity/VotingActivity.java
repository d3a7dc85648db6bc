/*
 * Runs a swipe-style voting screen for the current event's photos. voteQueue holds the photos
 * waiting for a vote, in order. fragmentQueue holds the matching VotingFragments for the first
 * two, stacked in photo_container, and only the front one shows vote buttons. A vote slides the
 * front view away and sends the vote; on success, finishVote removes both heads, keeps the voted
 * photo briefly for undo, and calls fetchVotingList to refill the queue from the server, with
 * syncFragments adding any missing fragments. Both queues must stay in the same order, because
 * fragments are matched to photos by position.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.ReportHelper;
import at.garmevan.fanplayphotogram.model.ListResponse;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VotingActivity extends AppCompatActivity
{
	private Logger logger = LoggerFactory.getLogger( VotingActivity.class );

	private PhotogrammApplication app;
	private LocalBroadcastManager broadcastManager;

	private FrameLayout photoContainer;
	private TextView noPhotoText;

	/**
	 * Photos waiting for a vote, front first; fetchVotingList tries to keep at least two queued.
	 */
	private Deque<PhotoGalleryItem> voteQueue = new ArrayDeque<>( 3 );
	/**
	 * Fragment i shows photo i of voteQueue; there are normally at most two, plus one extra right
	 * after an undo puts a photo back.
	 */
	private Deque<VotingFragment> fragmentQueue = new ArrayDeque<>( 3 );
	/**
	 * The last voted photo and its fragment. They are kept until the vote is undone, until
	 * autoHideTask fires, or until the next vote replaces them; a non-null undoPhoto is what shows
	 * the undo menu item.
	 */
	private PhotoGalleryItem undoPhoto;
	private VotingFragment undoFragment;

	private Runnable autoHideTask;
	private Handler handler = new Handler();
	/**
	 * Set from the slide of a vote until the server answers it; another vote waits for that.
	 */
	private boolean votePending;

	/**
	 * Only one vote can be undone at a time: any pending undo photo is cleared first. Then this
	 * photo is stored, its buttons are hidden, and a 3000 ms timer is set to clear it.
	 */
	private void keepForUndo( PhotoGalleryItem item, VotingFragment fragment )
	{
		if ( undoPhoto != null )
		{
			clearUndoPhoto( );
		}

		undoPhoto = item;
		undoFragment = fragment;

		fragment.setVotingVisible( false );

		handler.postDelayed( autoHideTask = ( ) -> clearUndoPhoto( ), 3000 );
		invalidateOptionsMenu( );
	}

	private void enqueueItems( List<PhotoGalleryItem> items )
	{
		for ( PhotoGalleryItem photo : items )
		{
			// Skips photos that are already queued, since the server can return one that is still
			// waiting; contains relies on PhotoGalleryItem's equality.
			if ( !voteQueue.contains( photo ) )
			{
				voteQueue.add( photo );
			}
		}
	}

	/**
	 * Peeks at the front photo without removing it, so the queues only move forward in finishVote
	 * after the server accepts the vote. An up vote slides the view right by the full screen width
	 * over 300 ms; a down vote slides it left.
	 */
	private void animateVote( final boolean up )
	{
		logger.debug( "{}vote", ( up ? "up" : "down" ) );

		final PhotoGalleryItem photo = voteQueue.peek( );
		if ( photo == null || votePending )
		{
			return;
		}
		votePending = true;

		DisplayMetrics meter = new DisplayMetrics( );
		getWindowManager( ).getDefaultDisplay( ).getMetrics( meter );
		TranslateAnimation trans = new TranslateAnimation( 0, up ? meter.widthPixels : -meter.widthPixels, 0, 0 );
		trans.setDuration( 300 );
		trans.setAnimationListener( new Animation.AnimationListener( )
		{
			@Override
			public void onAnimationStart( Animation animation )
			{

			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
				// hide the vote buttons of the voted photo
				fragmentQueue.peek( ).setVotingVisible( false );

				// The request is sent only when the animation ends; it uses the photo taken from
				// the queue before the animation started.
				Call<SimpleResponse> call = ( up ? app.getApi( ).voteUp( photo.getId( ) )
						: app.getApi( ).voteDown( photo.getId( ) ) );

				call.enqueue( new Callback<SimpleResponse>( )
				{
					@Override
					public void onResponse( Call<SimpleResponse> call, Response<SimpleResponse> response )
					{
						votePending = false;
						// Only a successful response moves the queues forward; after error responses
						// and network failures below, the photo shows again to be voted anew.
						if ( response.isSuccessful( ) )
						{
							logger.debug( "vote for photo {}", photo.getId( ) );

							// notify listeners about the vote
							broadcastManager.sendBroadcast( new Intent( "at.garmevan.voted" ) );

							finishVote( true );
						}
						else
						{
							try
							{
								logger.info( "failure to cast vote -> {}", response.errorBody( ).string( ) );
							}
							catch ( IOException e )
							{
								logger.info( "problem to get error", e );
							}
							fragmentQueue.peek( ).setVotingVisible( true );
						}
					}

					@Override
					public void onFailure( Call<SimpleResponse> call, Throwable t )
					{
						logger.info( "failure to cast vote", t );
						votePending = false;
						fragmentQueue.peek( ).setVotingVisible( true );
					}
				} );
			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{

			}
		} );

		// animate the front photo out and show the vote buttons of the next one
		Iterator<VotingFragment> fragments = fragmentQueue.iterator( );
		// The first fragment is the one being voted on, so it is raised above the next one and
		// slides over it; the second fragment gets its vote buttons at once.
		if ( fragments.hasNext( ) )
		{
			View currentView = fragments.next( ).getView( );
			photoContainer.bringChildToFront( currentView );

			currentView.startAnimation( trans );

			if ( fragments.hasNext( ) )
			{
				fragments.next( ).setVotingVisible( true );
			}
		}
	}

	/**
	 * Removes the heads of both queues together so they stay aligned. With showUndo, the voted
	 * photo is kept for undo; without it, as after a report, the fragment goes to a transaction on
	 * its fragment manager and no undo is offered.
	 */
	private void finishVote( boolean showUndo )
	{
		PhotoGalleryItem photo = voteQueue.poll( );
		VotingFragment f = fragmentQueue.poll( );
		if ( showUndo )
		{
			keepForUndo( photo, f );
		}
		else
		{
			f.getFragmentManager( )
					.beginTransaction( )
					.remove( f )
					.commitAllowingStateLoss( );
		}

		// refill the voting queue
		fetchVotingList( );

		// new front item was already swiped to front
		// so we just need to re-show it
		VotingFragment peekedFragment = fragmentQueue.peek( );

		// there may be no further photo to vote
		if ( peekedFragment != null && peekedFragment.getView( ) != null )
		{
			peekedFragment.setVotingVisible( true );
		}
	}

	/**
	 * Drops the undo entry, skipping the fragment transaction when the manager lookup gives null.
	 * Removing autoHideTask stops a pending timer from firing after a manual clear.
	 */
	private void clearUndoPhoto( )
	{
		undoPhoto = null;

		FragmentManager m = undoFragment.getFragmentManager( );
		if ( m != null )
		{
			m
					.beginTransaction( )
					.remove( undoFragment )
					.commitAllowingStateLoss( );
		}
		undoFragment = null;

		handler.removeCallbacks( autoHideTask );
		autoHideTask = null;

		invalidateOptionsMenu( );
	}

	/**
	 * re-show the undo photo
	 */
	private void undoVote( )
	{
		// always just go back the one step we went forward

		VotingFragment peekedFragment = fragmentQueue.peek( );
		// The current front photo loses its buttons, because the undone photo goes back in front
		// of it.
		if ( peekedFragment != null )
		{
			peekedFragment.setVotingVisible( false );
		}

		// restore item to front of queue
		voteQueue.addFirst( undoPhoto );
		noPhotoText.setVisibility( View.INVISIBLE );
		// Both queues get the photo back at the head in the same step, so they stay aligned;
		// fragmentQueue may now hold three entries.
		fragmentQueue.addFirst( undoFragment );
		undoFragment.setVotingVisible( true );

		undoPhoto = null;
		undoFragment = null;

		handler.removeCallbacks( autoHideTask );
		autoHideTask = null;

		invalidateOptionsMenu( );
	}

	private void syncFragments( )
	{
		final int fQ = fragmentQueue.size( ), vQ = voteQueue.size( );

		// Adds fragments only when fewer than two exist and voteQueue has more photos than
		// fragments. The loop skips the first fQ photos, which already have fragments, and stops
		// at position 1. With fQ 0 and three photos, it adds fragments for photos 0 and 1; with fQ
		// 1, it skips photo 0 and adds photo 1.
		if ( fQ < 2 && fQ < vQ )
		{
			// add fragments for queued photos that have none yet

			int i = 0;

			android.support.v4.app.FragmentTransaction t = getSupportFragmentManager( ).beginTransaction( );

			for ( PhotoGalleryItem item : voteQueue )
			{
				if ( i++ >= fQ )
				{
					logger.debug( "add new fragment for {}", item.getImage( ) );

					VotingFragment f = VotingFragment.newInstance( item );
					fragmentQueue.add( f );
					t.add( R.id.photo_container, f );
				}

				if ( i >= 2 )
				{
					// keep at most 2 fragments
					break;
				}
			}

			t.commitAllowingStateLoss( );

			// new front item was already swiped to front
			// so we just need to re-show it
			VotingFragment peekedFragment = fragmentQueue.peek( );
			if ( peekedFragment != null )
			{
				peekedFragment.setVotingVisible( true );
			}

			// activate buttons on new item
			invalidateOptionsMenu( );

			if ( logger.isDebugEnabled( ) )
			{
				logger.debug( "voting queue:" );
				for ( PhotoGalleryItem item : voteQueue )
				{
					logger.debug( "{}", item.getImage( ) );
				}

				logger.debug( "fragment queue:" );
				for ( VotingFragment f : fragmentQueue )
				{
					logger.debug( "{}", f.getPhotoUrl( ) );
				}
			}
		}
		else
		{
			logger.debug( "sync not necessary" );
		}
	}

	private void fetchVotingList( )
	{
		syncFragments( );

		// The fragments are synced with what is already queued before anything is fetched, so
		// queued photos show even if the request fails.
		if ( voteQueue.size( ) >= 2 )
		{
			// no new photos necessary
			noPhotoText.setVisibility( View.INVISIBLE );
			return;
		}

		// A current event must be set here. With one photo queued, the request asks for 2 - 1 + 1
		// = 2 photos; with none, it asks for 3.
		long eventId = app.getCurrentEvent( ).getId( );
		// fetch one more than needed, as a returned photo may already be queued
		Call<ListResponse<PhotoGalleryItem>> request =
				app.getApi( ).getVotingList( eventId, 2 - voteQueue.size( ) + 1 );
		request.enqueue( new Callback<ListResponse<PhotoGalleryItem>>( )
		{
			@Override
			public void onResponse( Call<ListResponse<PhotoGalleryItem>> call, Response<ListResponse<PhotoGalleryItem>> response )
			{
				if ( response.isSuccessful( ) )
				{
					ListResponse<PhotoGalleryItem> data = response.body( );
					logger.debug( "got {} photos to vote", data.getTotal( ) );
					// Only a non-empty result changes the queues; after a successful response, the
					// empty hint shows exactly when nothing is left to vote on.
					if ( data.getTotal( ) > 0 )
					{
						enqueueItems( data.getItems( ) );
						syncFragments( );
					}

					noPhotoText.setVisibility( voteQueue.isEmpty( ) ? View.VISIBLE : View.INVISIBLE );
				}
				else
				{
					try
					{
						logger.info( "failure to get voting list -> {}", response.errorBody( ).string( ) );
					}
					catch ( IOException e )
					{
						logger.info( "problem to get error", e );
					}
				}
			}

			@Override
			public void onFailure( Call<ListResponse<PhotoGalleryItem>> call, Throwable t )
			{
				logger.info( "failure to get voting list", t );
			}
		} );
	}

	public void voteUp( )
	{
		animateVote( true );
	}

	public void voteDown( )
	{
		animateVote( false );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_voting );
		setSupportActionBar( ( Toolbar ) findViewById( R.id.toolbar ) );
		getSupportActionBar( ).setDisplayHomeAsUpEnabled( true );

		photoContainer = ( FrameLayout ) findViewById( R.id.photo_container );
		noPhotoText = ( TextView ) findViewById( R.id.no_photo_text );

		app = PhotogrammApplication.get( this );
		broadcastManager = LocalBroadcastManager.getInstance( this );

		// Fragments are removed before the state is saved, so only the photos come back here;
		// fetchVotingList below rebuilds their fragments through syncFragments.
		if ( savedInstanceState != null )
		{
			// restore the queued photos

			// after a parcel the array comes back as Parcelable[], which cannot be cast
			Parcelable[] parceled = savedInstanceState
					.getParcelableArray( "items" );
			PhotoGalleryItem[] items = parceled == null ? null
					: Arrays.copyOf( parceled, parceled.length, PhotoGalleryItem[].class );

			if ( items != null )
			{
				for ( PhotoGalleryItem item : items )
				{
					voteQueue.add( item );
				}
			}
		}

		fetchVotingList( );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater( ).inflate( R.menu.voting, menu );
		// Undo shows only while an undo photo is pending, and report only while a photo is at the
		// front; invalidateOptionsMenu calls elsewhere rebuild these.
		menu.findItem( R.id.action_undo ).setVisible( undoPhoto != null );
		menu.findItem( R.id.action_report ).setVisible( voteQueue.peek( ) != null );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		final int id = item.getItemId( );

		if ( id == android.R.id.home )
		{
			NavUtils.navigateUpFromSameTask( this );
			return true;
		}
		else if ( id == R.id.action_undo )
		{
			if ( undoPhoto == null )
			{
				logger.error( "undo with null undoPhoto" );
				return true;
			}

			final PhotoGalleryItem photo = undoPhoto;
			// The queues are restored locally before the server call; the server's reply only
			// leads to logging and, on success, a broadcast.
			undoVote( );

			app.getApi( ).undoVote( photo.getId( ) ).enqueue( new Callback<SimpleResponse>( )
			{
				@Override
				public void onResponse( Call<SimpleResponse> call, Response<SimpleResponse> response )
				{
					if ( response.isSuccessful( ) )
					{
						logger.debug( "undo vote for photo {}", photo.getId( ) );

						// notify listeners about the undone vote
						broadcastManager.sendBroadcast( new Intent( "at.garmevan.voted" ) );
					}
					else
					{
						try
						{
							logger.info( "failure to undo vote -> {}", response.errorBody( ).string( ) );
						}
						catch ( IOException e )
						{
							logger.info( "problem to get error", e );
						}
					}
				}

				@Override
				public void onFailure( Call<SimpleResponse> call, Throwable t )
				{
					logger.info( "failure to undo vote", t );
				}
			} );

			return true;
		}
		else if ( id == R.id.action_report )
		{
			PhotoGalleryItem photo = voteQueue.peek( );
			if ( photo != null )
			{
				ReportHelper rh = new ReportHelper( this );
				// Once the report goes through, the photo leaves the queues through
				// finishVote(false), so no undo is offered for it.
				rh.report( photo.getId( ), ( ) -> finishVote( false ) );
			}
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onStart( )
	{
		super.onStart( );
		// the fragments that onSaveInstanceState removed come back when the screen shows again
		android.support.v4.app.FragmentTransaction t = getSupportFragmentManager( ).beginTransaction( );
		for ( VotingFragment f : fragmentQueue )
		{
			if ( !f.isAdded( ) )
			{
				t.add( R.id.photo_container, f );
			}
		}
		t.commit( );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// remove all fragments before the state is saved
		android.support.v4.app.FragmentTransaction t = getSupportFragmentManager( ).beginTransaction( );
		for ( VotingFragment f : fragmentQueue )
		{
			t.remove( f );
		}
		t.commitAllowingStateLoss( );

		// The photos are saved as an array in queue order, so onCreate rebuilds voteQueue in the
		// same order.
		PhotoGalleryItem[] items = new PhotoGalleryItem[voteQueue.size( )];
		int i = 0;
		for ( PhotoGalleryItem item : voteQueue )
		{
			items[i++] = item;
		}

		outState.putParcelableArray( "items", items );
		super.onSaveInstanceState( outState );
	}
}

/*
 * Shows the gallery screen: a ViewPager with three PhotoGalleryFragment tabs, bottom navigation, a
 * drawer, and an action bar titled with the current event's name. The title is set in onCreate and
 * again whenever a local "at.garmevan.eventchange" broadcast arrives. The receiver is registered
 * in onCreate and unregistered in onDestroy. The current tab index is saved under "selectedTab"
 * and restored from the saved state.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.DefaultDrawerManager;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.model.EventItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalleryActivity extends AppCompatActivity {

	private Logger LOG = LoggerFactory.getLogger(GalleryActivity.class);
	private DefaultDrawerManager drawerManager;
	private PhotogrammApplication app;
	private ViewPager viewPager;
	private BottomNavigationView bottomNav;
	private FragmentPagerAdapter pagerAdapter;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Local broadcasts with the action "at.garmevan.eventchange" trigger a title update.
	 */
	private BroadcastReceiver eventChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshTitle();
		}
	};

	private void registerEventReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("at.garmevan.eventchange");
		localBroadcastManager.registerReceiver(eventChangeReceiver, intentFilter);
	}

	private void unregisterEventReceiver() {
		localBroadcastManager.unregisterReceiver(eventChangeReceiver);
	}

	private void refreshTitle() {
		EventItem event = app.getCurrentEvent();
		// With no current event, the title stays as it was.
		if (event != null) {
			getSupportActionBar().setTitle(event.getName());
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only when none is open does the activity handle back
		// normally.
		if (!drawerManager.closeDrawerIfOpen()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		app = PhotogrammApplication.get(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setContentView(R.layout.activity_gallery);

		drawerManager = DefaultDrawerManager.create(this);

		BottomNavListener tabListener = new BottomNavListener(this);
		bottomNav = findViewById(R.id.bottom_navigation);
		// The gallery item is selected before the listener is attached, so this selection does not
		// reach the listener.
		bottomNav.setSelectedItemId(R.id.nav_gallery);
		bottomNav.setOnNavigationItemSelectedListener(tabListener);

		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			// Titles and fragments share indices 0 to 2 ("myphotos", "committed", "challenge"),
			// and getCount's fixed 3 must match both arrays.
			private final String[] tabTitles = {getString(R.string.tab_my_photos), getString(R.string.tab_committed), getString(R.string.tab_challenge)};
			private final Fragment[] fragments = {PhotoGalleryFragment.newInstance("myphotos"),
					PhotoGalleryFragment.newInstance("committed"),
					PhotoGalleryFragment.newInstance("challenge")};

			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return tabTitles[position];
			}
		};

		viewPager = findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);

		// A non-null bundle means the activity is being recreated, so the saved tab is restored
		// right after the adapter is attached.
		if (savedInstanceState != null) {
			LOG.debug("restore tab position in create");
			viewPager.setCurrentItem(savedInstanceState.getInt("selectedTab"));
		}
		refreshTitle();
		registerEventReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the local broadcast manager no longer holds
		// this activity's receiver.
		unregisterEventReceiver();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LOG.debug("restore tab position in restore instance state");
		// Android calls this only with a non-null bundle, and it sets the same tab that onCreate
		// already restored.
		viewPager.setCurrentItem(savedInstanceState.getInt("selectedTab"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The gallery item is selected again every time the activity resumes.
		bottomNav.setSelectedItemId(R.id.nav_gallery);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int page = viewPager.getCurrentItem();
		LOG.debug("save tab position {}", page);
		outState.putInt("selectedTab", page);
	}
}

/*
 * Lists events in a paged grid and lets the user check in to one by typing an event code or
 * scanning a QR code. onCreate sets up the drawer, grid and view model before binding the list and
 * pull-to-refresh to the model's LiveData, so initViewModel must run before bindEventList and
 * bindRefresh. Both check-in paths end in openCheckin, which hands the code to
 * EventCheckinActivity. The dialog is kept in a field so that starting a scan can close it first.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.DefaultDrawerManager;
import at.garmevan.fanplayphotogram.GlideHelper;
import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.events.EventAdapter;
import at.garmevan.fanplayphotogram.events.EventViewModel;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListActivity extends AppCompatActivity {
	private final static Logger LOG = LoggerFactory.getLogger(EventListActivity.class);
	private PhotogrammApplication app;
	private DefaultDrawerManager drawerManager;
	private EventViewModel viewModel;

	private RecyclerView eventList;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Set by showCheckinDialog and read by startQrScan, which can only be reached from inside that
	 * dialog, so the field is set by then.
	 */
	private AlertDialog checkinDialog;

	/**
	 * Passes the code to EventCheckinActivity under the extra key "event_code"; this key is what
	 * links the two screens.
	 */
	private void openCheckin(String code) {
		LOG.debug("invitation code {}", code);
		Intent intent = new Intent(this, EventCheckinActivity.class);
		intent.putExtra("event_code", code);
		startActivity(intent);
	}

	private void showCheckinDialog(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_dialog_event_checkin);
		View contentView = getLayoutInflater().inflate(R.layout.dialog_event_checkin, null);
		contentView.findViewById(R.id.scan_qr).setOnClickListener(v -> startQrScan(v));
		builder.setView(contentView);
		// Whatever text is in the field, even an empty string, is passed on as the event code.
		builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
			EditText editText = contentView.findViewById(R.id.code);
			String code = editText.getText().toString();
			openCheckin(code);
		});
		builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
		checkinDialog = builder.create();
		checkinDialog.show();
	}

	private void startQrScan(View view) {
		// The dialog is closed before the scanner starts, so it is not still showing when the scan
		// result comes back.
		checkinDialog.dismiss();
		new IntentIntegrator(this).initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.debug("got a result {}", data);
		IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// A null result means this is not a scanner result, so it goes to the superclass.
		if (res != null) {
			String code = res.getContents();
			int toastText;

			if (code != null) {
				LOG.debug("scanner returned {}", code);
				// the event code follows the "?code=" part of the scanned text
				int idx = code.indexOf("?code=");
				if (idx >= 0) {
					// Six is the length of "?code=", so the scanned text "x?code=AB12" yields
					// "AB12"; everything after the marker is kept.
					code = code.substring(idx + 6);
					openCheckin(code);
					return;
				} else {
					toastText = R.string.no_code_found;
				}
			} else {
				// Null contents mean the scan produced no text, so the user is told it was
				// cancelled.
				toastText = R.string.scan_cancelled;
			}
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The first press only closes an open drawer; the default back action runs only when
		// closeDrawerIfOpen reports false.
		if (!drawerManager.closeDrawerIfOpen()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eventlist);

		drawerManager = DefaultDrawerManager.create(this);
		app = PhotogrammApplication.get(this);

		eventList = findViewById(R.id.list);
		refreshLayout = findViewById(R.id.swipe_refresh);

		FloatingActionButton fab = findViewById(R.id.enroll_button);
		fab.setOnClickListener(view -> showCheckinDialog(view));
		// The number of grid columns comes from a resource, so it can differ by device
		// configuration.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.event_columns));
		eventList.setHasFixedSize(true);
		eventList.setLayoutManager(gridLayoutManager);
		initViewModel();
		bindEventList();
		bindRefresh();
	}

	private void initViewModel() {
		// The app's view model factory makes the model; the provider hands back the same
		// EventViewModel across configuration changes.
		ViewModelProvider provider = new ViewModelProvider(this, app.getViewModelFactory());
		viewModel = provider.get(EventViewModel.class);
	}

	private void bindEventList() {
		// Images in the adapter are loaded through an image manager tied to this activity.
		ImageRequestManager imageRequestManager = GlideHelper.withActivity(this);
		EventAdapter adapter = new EventAdapter(imageRequestManager, ViewModelRunnable.create(viewModel));
		eventList.setAdapter(adapter);
		// Both observers use this activity as lifecycle owner, so updates stop when the activity
		// is destroyed.
		viewModel.pagedList.observe(this, adapter::submitList);
		viewModel.networkState.observe(this, adapter::setNetworkState);
	}

	private void bindRefresh() {
		// The spinner shows only while refreshState is LOADING; any other state hides it.
		viewModel.refreshState.observe(this, networkState -> refreshLayout.setRefreshing(networkState == NetworkState.LOADING));
		refreshLayout.setOnRefreshListener(RefreshListener.create(viewModel));
	}
}

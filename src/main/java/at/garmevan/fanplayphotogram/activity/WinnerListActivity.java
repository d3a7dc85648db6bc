/*
 * Hosts the winner screens: it sets up the navigation drawer and creates the WinnerViewModel that
 * fragments fetch through getViewModel. The view model is created in onCreate, and fragment
 * onActivityCreated only runs after that, so the fragments find it ready. Back closes an open
 * drawer before it leaves the screen.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.ViewModelProvider;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.DefaultDrawerManager;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.photo.ViewModelOwner;
import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinnerListActivity extends AppCompatActivity implements ViewModelOwner {

    private WinnerViewModel viewModel;
    private PhotogrammApplication application;
    private DefaultDrawerManager drawerManager;
    private static final Logger
            logger = LoggerFactory.getLogger(WinnerListActivity.class);

    private void initViewModel() {
        // The app's view model factory makes the model; both fragments get the same instance, scoped
        // to this activity.
        viewModel = new ViewModelProvider(this, this.application.getViewModelFactory()).get(WinnerViewModel.class);
    }

    @Override
    public WinnerViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; the normal back behavior runs only when no drawer was
        // open.
        if (drawerManager.closeDrawerIfOpen()) {
            return;
        }

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winner_list);

        this.drawerManager = DefaultDrawerManager.create(this);


        // Must be set before initViewModel, which reads the view model factory from it.
        this.application = PhotogrammApplication.get(this);
        initViewModel();
    }
}

/*
 * Connects the swipe-to-refresh gesture to the event view model by calling its refresh on each
 * pull. The private constructor means instances come only from create.
 */
package at.garmevan.fanplayphotogram.activity;

import android.support.v4.widget.SwipeRefreshLayout;

import at.garmevan.fanplayphotogram.events.EventViewModel;

/**
 * Swipe-to-refresh listener that calls refresh on the view model.
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

  private final EventViewModel viewModel;

  private RefreshListener(EventViewModel viewModel) {
    this.viewModel = viewModel;
  }

  static SwipeRefreshLayout.OnRefreshListener create(EventViewModel viewModel) {
    return new RefreshListener(viewModel);
  }

  @Override
  public void onRefresh() {
    this.viewModel.refresh();
  }
}

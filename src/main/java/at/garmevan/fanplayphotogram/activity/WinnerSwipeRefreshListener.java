/*
 * Adapts a WinnerViewModel to SwipeRefreshLayout, so each pull-to-refresh gesture calls the view
 * model's refresh rather than its retry.
 */
package at.garmevan.fanplayphotogram.activity;

import android.support.v4.widget.SwipeRefreshLayout;

import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

final class WinnerSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
  private final WinnerViewModel viewModel;

  private WinnerSwipeRefreshListener(WinnerViewModel viewModel) {
    this.viewModel = viewModel;
  }

  static SwipeRefreshLayout.OnRefreshListener create(WinnerViewModel viewModel) {
    return new WinnerSwipeRefreshListener(viewModel);
  }

  @Override
  public void onRefresh() {
    viewModel.refresh();
  }
}

/*
 * Wraps a WinnerViewModel as a Runnable whose every run calls the view model's retry once.
 */
package at.garmevan.fanplayphotogram.activity;

import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

final class WinnerReloadRunnable implements Runnable {
  private final WinnerViewModel viewModel;

  private WinnerReloadRunnable(WinnerViewModel viewModel) {
    this.viewModel = viewModel;
  }

  static Runnable create(WinnerViewModel viewModel) {
    return new WinnerReloadRunnable(viewModel);
  }

  @Override
  public void run() {
    viewModel.retry();
  }
}

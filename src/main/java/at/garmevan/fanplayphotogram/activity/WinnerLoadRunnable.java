/*
 * Lets a WinnerViewModel's retry be passed wherever a Runnable is expected; each run calls retry
 * once.
 */
package at.garmevan.fanplayphotogram.activity;

import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

final class WinnerLoadRunnable implements Runnable {
  private final WinnerViewModel viewModel;

  private WinnerLoadRunnable(WinnerViewModel viewModel) {
    this.viewModel = viewModel;
  }

  static Runnable create(WinnerViewModel viewModel) {
    return new WinnerLoadRunnable(viewModel);
  }

  @Override
  public void run() {
    viewModel.retry();
  }
}

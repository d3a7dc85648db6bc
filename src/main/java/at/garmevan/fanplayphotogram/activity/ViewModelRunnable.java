package at.garmevan.fanplayphotogram.activity;

import at.garmevan.fanplayphotogram.events.EventViewModel;

/**
 * Runnable that retries the given view model's failed load each time it runs.
 */
final class ViewModelRunnable implements Runnable {

  private final EventViewModel viewModel;

  private ViewModelRunnable(EventViewModel viewModel) {
    this.viewModel = viewModel;
  }

  static Runnable create(EventViewModel viewModel) {
    return new ViewModelRunnable(viewModel);
  }

  @Override
  public void run() {
    this.viewModel.retry();
  }
}

package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.events.EventAdapter;

/**
 * Observer that hands each emitted value to the adapter, cast to android.arch.paging.PagedList.
 */
final class EventListObserver implements Observer {
  private final EventAdapter viewModel;

  private EventListObserver(EventAdapter viewModel) {
    this.viewModel = viewModel;
  }

  static Observer create(EventAdapter viewModel) {
    return new EventListObserver(viewModel);
  }

  @Override
  public void onChanged(Object value) {
    this.viewModel.submitList((android.arch.paging.PagedList) value);
  }
}

package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.l;

import at.garmevan.fanplayphotogram.events.EventAdapter;

/**
 * Observer that hands each emitted value to the adapter, cast to android.arch.b.h.
 */
final class EventListObserver implements l {
  private final EventAdapter viewModel;

  private EventListObserver(EventAdapter viewModel) {
    this.viewModel = viewModel;
  }

  static l create(EventAdapter viewModel) {
    return new EventListObserver(viewModel);
  }

  @Override
  public void a(Object value) {
    this.viewModel.a((android.arch.b.h) value);
  }
}

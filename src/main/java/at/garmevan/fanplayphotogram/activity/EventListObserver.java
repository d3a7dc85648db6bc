package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.events.EventAdapter;

/**
 * Observer that hands each emitted value to the adapter, cast to android.arch.paging.PagedList.
 */
final class EventListObserver implements Observer {
  private final EventAdapter adapter;

  private EventListObserver(EventAdapter adapter) {
    this.adapter = adapter;
  }

  static Observer create(EventAdapter adapter) {
    return new EventListObserver(adapter);
  }

  @Override
  public void onChanged(Object value) {
    this.adapter.submitList((android.arch.paging.PagedList) value);
  }
}

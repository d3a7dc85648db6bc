package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.events.EventAdapter;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;

/**
 * Observer that forwards each emitted NetworkState to the adapter; other value types fail the
 * cast.
 */
final class NetworkStateObserver implements Observer {

  private final EventAdapter viewModel;

  private NetworkStateObserver(EventAdapter viewModel) {
    this.viewModel = viewModel;
  }

  static Observer create(EventAdapter viewModel) {
    return new NetworkStateObserver(viewModel);
  }

  @Override
  public void onChanged(Object value) {
    this.viewModel.setNetworkState((NetworkState) value);
  }
}

/*
 * Passes each value emitted to this observer on to the adapter as a NetworkState; a value of any
 * other type makes the cast throw ClassCastException.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.events.EventAdapter;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;

final class NetworkStateObserver implements Observer {

  private final EventAdapter adapter;

  private NetworkStateObserver(EventAdapter adapter) {
    this.adapter = adapter;
  }

  static Observer create(EventAdapter adapter) {
    return new NetworkStateObserver(adapter);
  }

  @Override
  public void onChanged(Object value) {
    this.adapter.setNetworkState((NetworkState) value);
  }
}

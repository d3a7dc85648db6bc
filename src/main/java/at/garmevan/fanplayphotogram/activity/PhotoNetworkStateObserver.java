/*
 * Forwards each value published by an observed LiveData to a DetailPhotoAdapter's setNetworkState.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.photo.DetailPhotoAdapter;

final class PhotoNetworkStateObserver implements Observer {
  private final DetailPhotoAdapter target;

  private PhotoNetworkStateObserver(DetailPhotoAdapter target) {
    this.target = target;
  }

  static Observer create(DetailPhotoAdapter target) {
    return new PhotoNetworkStateObserver(target);
  }

  @Override
  public void onChanged(Object object) {
    // The raw Observer receives Object, so a value that is not a NetworkState throws
    // ClassCastException here.
    target.setNetworkState((NetworkState) object);
  }
}

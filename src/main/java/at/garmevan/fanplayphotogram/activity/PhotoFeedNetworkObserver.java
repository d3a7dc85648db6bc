/*
 * Forwards each value published by an observed LiveData to a GridPhotoAdapter's setNetworkState.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.photo.GridPhotoAdapter;

final class PhotoFeedNetworkObserver implements Observer {
  private final GridPhotoAdapter target;

  private PhotoFeedNetworkObserver(GridPhotoAdapter target) {
    this.target = target;
  }

  static Observer create(GridPhotoAdapter target) {
    return new PhotoFeedNetworkObserver(target);
  }

  @Override
  public void onChanged(Object object) {
    // The raw Observer receives Object, so a value that is not a NetworkState throws
    // ClassCastException here.
    target.setNetworkState((NetworkState) object);
  }
}

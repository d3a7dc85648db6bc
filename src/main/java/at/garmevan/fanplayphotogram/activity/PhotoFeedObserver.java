/*
 * Passes each PagedList emitted by an observed LiveData to a GridPhotoAdapter through submitList.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.photo.GridPhotoAdapter;

final class PhotoFeedObserver implements Observer {
  private final GridPhotoAdapter target;

  private PhotoFeedObserver(GridPhotoAdapter target) {
    this.target = target;
  }

  static Observer create(GridPhotoAdapter target) {
    return new PhotoFeedObserver(target);
  }

  @Override
  public void onChanged(Object object) {
    // This is an unchecked cast of the raw Observer payload; a value that is not a PagedList
    // throws ClassCastException.
    target.submitList((android.arch.paging.PagedList) object);
  }
}

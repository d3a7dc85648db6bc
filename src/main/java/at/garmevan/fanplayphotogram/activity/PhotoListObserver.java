/*
 * Passes each PagedList emitted by an observed LiveData to a DetailPhotoAdapter through
 * submitList.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.Observer;

import at.garmevan.fanplayphotogram.photo.DetailPhotoAdapter;

final class PhotoListObserver implements Observer {
  private final DetailPhotoAdapter target;

  private PhotoListObserver(DetailPhotoAdapter target) {
    this.target = target;
  }

  static Observer create(DetailPhotoAdapter target) {
    return new PhotoListObserver(target);
  }

  @Override
  public void onChanged(Object object) {
    // This is an unchecked cast of the raw Observer payload; a value that is not a PagedList
    // throws ClassCastException.
    target.submitList((android.arch.paging.PagedList) object);
  }
}

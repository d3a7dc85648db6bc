/*
 * Feeds a swipeable pager of photo pages. setItems hands over the gallery list and triggers a
 * refresh, getCount reports its size, and getItem builds a PhotoFragment for a position when the
 * pager asks for one. As a state pager adapter, it keeps the saved state of pages the pager drops
 * rather than the fragments themselves.
 */
package at.garmevan.fanplayphotogram;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import at.garmevan.fanplayphotogram.activity.PhotoFragment;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one PhotoFragment per gallery item, and every page gets the same gallery type.
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
   /**
    * Starts empty, so the pager shows no pages until setItems is called.
    */
   private List<PhotoGalleryItem> items = new ArrayList<>();

   private String galleryType;

   public PhotoPagerAdapter(FragmentManager fm, String type) {
      super(fm);
      galleryType = type;
   }

   @Override
   public Fragment getItem(int position) {
      return PhotoFragment.newInstance(items.get(position), galleryType);
   }

   /**
    * The given list becomes the adapter's list, and notifyDataSetChanged makes the pager ask
    * getCount again.
    */
   public void setItems(List<PhotoGalleryItem> itemList) {
      items = itemList;
      notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      return items.size();
   }

   public PhotoGalleryItem getPhotoItem(int position) {
      return items.get(position);
   }
}

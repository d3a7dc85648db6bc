/*
 * Photo entry that Android can pass between components as a Parcelable, with equality and hash
 * code based on the id alone. writeToParcel and the private Parcel constructor must use the same
 * order: image and tn as a two-element string array, then created, id, actions and upvotes. title,
 * subtitle and winnerRank are not written, so they come back null or 0 after a parcel round trip.
 */
package at.garmevan.fanplayphotogram.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryItem implements Parcelable {

	public static final Creator<PhotoGalleryItem> CREATOR = new Creator<PhotoGalleryItem>() {

		@Override
		public PhotoGalleryItem createFromParcel(Parcel in) {
			return new PhotoGalleryItem(in);
		}

		@Override
		public PhotoGalleryItem[] newArray(int size) {
			return new PhotoGalleryItem[size];
		}
	};

	private String title;
	private String subtitle;
	private String image;
	private String tn;
	private long created;
	private long id;
	private int winnerRank;
	private int upvotes;

	private List<String> actions;

	/**
	 * Reads in exactly the order writeToParcel writes; reading any field out of order would shift
	 * every later value.
	 */
	private PhotoGalleryItem(Parcel parcel) {
		// readStringArray needs an array of the length that was written, which is 2 here.
		String[] stringData = new String[2];
		parcel.readStringArray(stringData);
		this.created = parcel.readLong();
		this.id = parcel.readLong();

		this.image = stringData[0];
		this.tn = stringData[1];
		// The list must exist before readStringList can fill it.
		actions = new ArrayList<>();
		parcel.readStringList(actions);

		upvotes = parcel.readInt();

	}

	/**
	 * title, subtitle and actions stay null, and winnerRank and upvotes stay 0.
	 */
	public PhotoGalleryItem(String image, String tn, long created, long id) {
		this.image = image;
		this.tn = tn;
		this.created = created;
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PhotoGalleryItem item = (PhotoGalleryItem) o;
		// Only ids are compared, so two items with the same id but different images or titles are
		// equal.
		return this.getId() == item.getId();
	}

	public List<String> getActions() {
		return actions;
	}

	public long getCreated() {
		return created;
	}

	public long getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getTn() {
		return tn;
	}

	public int getUpvotes() {
		return upvotes;
	}

	public int getWinnerRank() {
		return winnerRank;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the same way Long.hashCode does, so equal ids give
		// equal hashes, as equals requires.
		return (int) (this.getId() ^ (this.getId() >>> 32));
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTn(String tn) {
		this.tn = tn;
	}

	public void setUpvotes(int upvotes) {
		this.upvotes = upvotes;
	}

	public void setWinnerRank(int winnerRank) {
		this.winnerRank = winnerRank;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		String[] stringData = new String[2];
		stringData[0] = image;
		stringData[1] = tn;
		parcel.writeStringArray(stringData);
		parcel.writeLong(created);
		parcel.writeLong(id);

		parcel.writeStringList(actions);

		parcel.writeInt(upvotes);
	}

}

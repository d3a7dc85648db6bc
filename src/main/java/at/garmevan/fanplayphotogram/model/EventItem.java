package at.garmevan.fanplayphotogram.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An event as the server lists it. The id is a Long and may be null. Unlike PhotoGalleryItem,
 * equals and hashCode cover every field, so a changed name or image counts as changed content.
 */
public class EventItem implements Parcelable {

	public static final Creator<EventItem> CREATOR = new Creator<EventItem>() {

		@Override
		public EventItem createFromParcel(Parcel in) {
			return new EventItem(in);
		}

		@Override
		public EventItem[] newArray(int size) {
			return new EventItem[size];
		}
	};

	private Long id;
	private String name;
	private String subtitle;
	private String image;
	private String code;
	private String details;

	public EventItem() {
	}

	/**
	 * Reads must follow the order of writeToParcel exactly: id, name, subtitle, image, code,
	 * details.
	 */
	private EventItem(Parcel parcel) {
		this.id = (Long) parcel.readValue(Long.class.getClassLoader());
		this.name = parcel.readString();
		this.subtitle = parcel.readString();
		this.image = parcel.readString();
		this.code = parcel.readString();
		this.details = parcel.readString();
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
		EventItem item = (EventItem) o;
		return Objects.equals(id, item.id) && Objects.equals(name, item.name) && Objects.equals(subtitle, item.subtitle)
				&& Objects.equals(image, item.image) && Objects.equals(code, item.code) && Objects.equals(details, item.details);
	}

	public String getCode() {
		return code;
	}

	public String getDetails() {
		return details;
	}

	public Long getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, subtitle, image, code, details);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	@Override
	public String toString() {
		return "EventItem [id=" + id + ", code=" + code + ", name=" + name + "]";
	}

	/**
	 * Write order must match the parcel constructor field for field. writeValue keeps a null id.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeValue(id);
		parcel.writeString(name);
		parcel.writeString(subtitle);
		parcel.writeString(image);
		parcel.writeString(code);
		parcel.writeString(details);
	}

}

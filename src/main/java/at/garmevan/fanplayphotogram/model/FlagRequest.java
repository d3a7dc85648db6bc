package at.garmevan.fanplayphotogram.model;

/**
 * The id of the photo being reported and the reason: 0 reports the image, 1 blocks the user.
 */
public class FlagRequest {

	private long id;

	private int reason;

	public FlagRequest(long id, int reason) {
		this.id = id;
		this.reason = reason;
	}

	public long getId() {
		return id;
	}

	public int getReason() {
		return reason;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

}

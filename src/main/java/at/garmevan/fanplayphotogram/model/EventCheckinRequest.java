package at.garmevan.fanplayphotogram.model;

/**
 * The code of the event to check in to.
 */
public class EventCheckinRequest {

	private String code;

	public EventCheckinRequest(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}

/*
 * Check-in reply that holds a status string, a user message and the EventItem it concerns, each
 * with a plain getter and setter.
 */
package at.garmevan.fanplayphotogram.model;

public class EventCheckinResponse {

	private String status;

	private EventItem event;

	private String userMsg;

	public EventItem getEvent() {
		return event;
	}

	public String getStatus() {
		return status;
	}

	public String getUserMsg() {
		return userMsg;
	}

	public void setEvent(EventItem event) {
		this.event = event;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserMsg(String userMsg) {
		this.userMsg = userMsg;
	}

}

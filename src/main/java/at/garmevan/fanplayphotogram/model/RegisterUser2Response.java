/*
 * Registration reply carrying a status string and a user message, with plain getters and setters.
 */
package at.garmevan.fanplayphotogram.model;

public class RegisterUser2Response {

	private String status;

	private String userMsg;

	public String getStatus() {
		return status;
	}

	public String getUserMsg() {
		return userMsg;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserMsg(String userMsg) {
		this.userMsg = userMsg;
	}

}

package at.garmevan.fanplayphotogram.model;

/**
 * Status, access token and user message of a login; all null until set.
 */
public class Login2Response {

	private String status;

	private String accessToken;

	private String userMsg;

	public String getStatus() {
		return status;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getUserMsg() {
		return userMsg;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setUserMsg(String userMsg) {
		this.userMsg = userMsg;
	}

}

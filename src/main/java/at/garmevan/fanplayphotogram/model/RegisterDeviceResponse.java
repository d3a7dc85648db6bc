package at.garmevan.fanplayphotogram.model;

/**
 * The device token the server hands out for a registered device; null until set.
 */
public class RegisterDeviceResponse {

	private String deviceToken;

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

}

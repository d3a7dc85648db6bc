package at.garmevan.fanplayphotogram.model;

/**
 * The access token of a Facebook login.
 */
public class FacebookLoginRequest {

	private String token;

	public FacebookLoginRequest(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}

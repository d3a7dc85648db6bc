package at.garmevan.fanplayphotogram.model;

/**
 * The ID token of a Google sign-in.
 */
public class GoogleLoginRequest {

	private String token;

	public GoogleLoginRequest(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}

package at.garmevan.fanplayphotogram.model;

/**
 * Email and password of a login by email; both null until set.
 */
public class LoginRequest {

	private String email;

	private String password;

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}

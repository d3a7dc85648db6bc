package at.garmevan.fanplayphotogram.model;

/**
 * The user's nick name and email; both null until set.
 */
public class ProfileResponse {

	private String nickName;

	private String email;

	public String getNickName() {
		return nickName;
	}

	public String getEmail() {
		return email;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}

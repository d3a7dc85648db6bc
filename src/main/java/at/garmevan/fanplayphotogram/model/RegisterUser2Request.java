/*
 * Holds the six fields of a new user's sign-up as plain strings behind getters and setters, with
 * no checks or conversion. Country and dob match the two fields ConsentRequest carries.
 */
package at.garmevan.fanplayphotogram.model;

/**
 * A new user's data as entered; all null until set. The date of birth is the typed text.
 */
public class RegisterUser2Request {

	private String fullName;

	private String nickName;

	private String email;

	/**
	 * Stored exactly as given; nothing here checks its format or that it is a real date.
	 */
	private String dob;

	private String country;

	/**
	 * Kept as plain text in the object, as LoginRequest keeps its password.
	 */
	private String password;

	public String getFullName() {
		return fullName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getEmail() {
		return email;
	}

	public String getDob() {
		return dob;
	}

	public String getCountry() {
		return country;
	}

	public String getPassword() {
		return password;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}

package at.garmevan.fanplayphotogram.model;

/**
 * Country and date of birth as the user entered them; both null until set.
 */
public class ConsentRequest {

	private String country;

	private String dob;

	public String getCountry() {
		return country;
	}

	public String getDob() {
		return dob;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

}

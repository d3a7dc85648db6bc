/*
 * Error payload with a message and an array of code strings, plus constant code values for age,
 * payment and bearer-token failures that can be compared against the entries of codes.
 */
package at.garmevan.fanplayphotogram.model;

import java.util.Arrays;

public class ApiError {

	public static final String GAMING_USER_NOT_OLDENOUGH = "user.not.oldenough";

	public static final String PAYMENT_RESULT_ERROR = "transaction.result.error";
	public static final String PAYMENT_STARTED_ERROR = "transaction.start.error";

	public static final String BEARER_INVALID_TOKEN = "invalid_token";
	public static final String BEARER_INSUFFICIENT_SCOPE = "insufficient_scope";
	public static final String BEARER_INVALID_TOKEN_EXPIRED = "bearer token expired";

	private String[] codes;
	private String message;

	public String[] getCodes() {
		return codes;
	}

	public String getMessage() {
		return message;
	}

	public void setCodes(String[] codes) {
		this.codes = codes;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Arrays.toString lists each element of codes, or prints "null" while codes is unset.
		return "ApiError [message=" + message + ", codes=" + Arrays.toString(codes) + "]";
	}

}

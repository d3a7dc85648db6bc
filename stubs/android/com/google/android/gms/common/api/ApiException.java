// Stand-in for Play services' ApiException: the sign-in host can't be had here. Carries the status
// code of a failed sign-in (12501 cancelled, 8 internal error, ...).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

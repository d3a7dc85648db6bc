// Stand-in for the Facebook SDK's AccessToken: Facebook's login host can't be had here. The token
// of the last login is the current one until LoginManager.logOut; it is kept in the app's
// SharedPreferences "com.facebook.AccessTokenManager.SharedPreferences".
package com.facebook;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    private static SharedPreferences prefs() {
        return AppGlobals.getInitialApplication()
                .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE);
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        return token == null ? null : new AccessToken(token);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            prefs().edit().clear().apply();
        } else {
            prefs().edit().putString("token", accessToken.token).apply();
        }
    }
}

// Stand-in for Play services' GoogleSignInAccount: the sign-in host can't be had here. Read from
// the string extras of the host's result intent: "id" (required: without it there is no account),
// "idToken", "email", "displayName", "givenName", "familyName", "photoUrl", "serverAuthCode", and
// the string array "grantedScopes"; kept under the same keys as the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Unlike Play services' GoogleSignInAccount, which is Parcelable, this stub class is not
 * Parcelable, so an account cannot be put into a Bundle or Intent as one object.
 */
public class GoogleSignInAccount {

    private static final String[] KEYS = {"id", "idToken", "email", "displayName", "givenName", "familyName",
            "photoUrl", "serverAuthCode"};

    // in the order of KEYS
    private final String[] values;
    private final Set<String> scopes;

    private GoogleSignInAccount(String[] values, Set<String> scopes) {
        this.values = values;
        this.scopes = scopes;
    }

    static GoogleSignInAccount fromExtras(Bundle extras) {
        if (extras == null || extras.getString("id") == null) {
            return null;
        }
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            values[i] = extras.getString(KEYS[i]);
        }
        String[] scopes = extras.getStringArray("grantedScopes");
        return new GoogleSignInAccount(values,
                scopes == null ? new HashSet<>() : new HashSet<>(Arrays.asList(scopes)));
    }

    static GoogleSignInAccount fromPreferences(SharedPreferences prefs) {
        if (prefs.getString("id", null) == null) {
            return null;
        }
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            values[i] = prefs.getString(KEYS[i], null);
        }
        return new GoogleSignInAccount(values, new HashSet<>(prefs.getStringSet("grantedScopes", new HashSet<>())));
    }

    void save(SharedPreferences.Editor editor) {
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(KEYS[i], values[i]);
        }
        editor.putStringSet("grantedScopes", scopes);
    }

    public String getId() {
        return values[0];
    }

    public String getIdToken() {
        return values[1];
    }

    public String getEmail() {
        return values[2];
    }

    public String getDisplayName() {
        return values[3];
    }

    public String getGivenName() {
        return values[4];
    }

    public String getFamilyName() {
        return values[5];
    }

    public Uri getPhotoUrl() {
        return values[6] == null ? null : Uri.parse(values[6]);
    }

    public String getServerAuthCode() {
        return values[7];
    }

    public Account getAccount() {
        return getEmail() == null ? null : new Account(getEmail(), "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        Set<Scope> granted = new HashSet<>();
        for (String scope : scopes) {
            granted.add(new Scope(scope));
        }
        return granted;
    }
}

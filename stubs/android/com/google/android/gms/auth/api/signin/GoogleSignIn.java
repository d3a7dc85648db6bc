// Stand-in for Play services' GoogleSignIn: the sign-in host can't be had here. A result intent
// with the account's extras (see GoogleSignInAccount) gives a successful task and keeps the account
// as the last signed-in one (SharedPreferences "com.google.android.gms.signin") until signOut. A
// result without an account fails with an ApiException whose status code is the int extra
// "statusCode" (12501, sign-in cancelled, if absent); no result intent at all fails with 8
// (internal error).
package com.google.android.gms.auth.api.signin;

import android.app.AppGlobals;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return GoogleSignInAccount.fromPreferences(prefs(context));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(8));
        }
        GoogleSignInAccount account = GoogleSignInAccount.fromExtras(data.getExtras());
        if (account == null) {
            return Tasks.forException(new ApiException(data.getIntExtra("statusCode", 12501)));
        }
        SharedPreferences.Editor editor = prefs(AppGlobals.getInitialApplication()).edit();
        account.save(editor);
        editor.apply();
        return Tasks.forResult(account);
    }
}

// Stand-in for the Facebook SDK's CallbackManager: Facebook's login host can't be had here. Hands
// the results of the login request (request code 64206) to the callback registered through
// LoginManager; results of other request codes return false.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

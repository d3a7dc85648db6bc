/*
 * Fetches the user's profile asynchronously through the app's API and stores its nickname and
 * email in the application. Error bodies and failures are logged rather than reported to the
 * caller. The two dialog methods show ErrorDialogFragment with fixed string resources; the second
 * passes the server message as its only format argument.
 */
package at.garmevan.fanplayphotogram;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.activity.ErrorDialogFragment;
import at.garmevan.fanplayphotogram.model.ProfileResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileLoader {
    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ProfileLoader.class);
    private Context context;
    private PhotogrammApplication app;

    public ProfileLoader(Context context) {
        this.context = context;
        this.app = PhotogrammApplication.get(context);
    }

    public void fetchProfile() {
        // enqueue returns immediately and saveUserData runs later in the Retrofit callback, so the
        // profile is not yet stored when fetchProfile returns.
        app.getApi().getProfile().enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> callResponse) {
                if (callResponse.isSuccessful()) {
                    ProfileResponse profile = callResponse.body();
                    app.saveUserData(profile.getNickName(), profile.getEmail());
                    logger.debug("user data set {} {}", profile.getNickName(), profile.getEmail());
                } else {
                    try {
                        // Reading errorBody().string() consumes the error stream and can throw
                        // IOException, which is caught and logged at info level.
                        logger.error("could not fetch user profile {}",
                                callResponse.errorBody().string());
                    } catch (IOException e) {
                        logger.info("could not fetch user profile error", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                logger.info("could not fetch user profile", t);
            }
        });
    }

    // show a technical error message
    public void showTechnicalError(FragmentManager manager) {
        logger.debug("show technical error dialog");
        // Passing null gives the technical-problem message no format arguments.
        ErrorDialogFragment.newInstance(R.string.error, R.string.dialog_techproblem, null)
                .show(manager, "techproblems");
    }

    public void showErrorMessage(FragmentManager fm, String message) {
        logger.debug("show error dialog {}", message);
        ErrorDialogFragment.newInstance(R.string.error, R.string.dialog_servermsg,
                new String[] {message}).show(fm, "errdlg");
    }
}

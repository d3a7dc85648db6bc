/*
 * Lets the user report a photo. report opens a single-choice dialog of reasons, and OK sends a
 * flag request whose reason number is the chosen index: 0 flags the image, 1 blocks its user. On
 * success a toast appears and the callback stored by report runs; an error response or network
 * failure shows a connection-problem toast instead. The selection and callback are fields, so each
 * report call replaces the previous callback.
 */
package at.garmevan.fanplayphotogram;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.model.FlagRequest;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportHelper {
    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ReportHelper.class);
    private Context context;

    private Runnable callback;
    // 0 - report a image
    // 1 - block user
    private int selectedOption = 0;

    public ReportHelper(Context context) {

        this.context = context;
    }

    private AlertDialog buildReportDialog(long photoId) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.action_report)
                .setSingleChoiceItems(R.array.report_reasons, 0,
                    (dialog, which) -> {
                        logger.debug("option clicked {}", which);
                        selectedOption = which;
                    })
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // A selection other than 0 or 1, which happens if report_reasons lists more
                    // entries, only logs an error and sends nothing.
                    switch (selectedOption) {
                        case 0:
                            // report_image:
                            reportImage(photoId);
                            break;
                        case 1:
                            // block_user:
                            blockUser(photoId);
                            break;
                        default:
                            logger.error("unknown option value {}", selectedOption);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                .show();
    }

    /**
     * reason is sent unchanged in the FlagRequest, 0 for an image and 1 for a user, and
     * successResource picks the toast text.
     */
    private void sendFlag(long photoId, int reason, int successResource) {
        PhotogrammApplication app = PhotogrammApplication.get(context);
        FlagRequest flag = new FlagRequest(photoId, reason);
        app.getApi().flagItem(flag).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(context, successResource, Toast.LENGTH_LONG).show();
                    // callback may be null, in which case only the toast appears.
                    if (callback != null) {
                        callback.run();
                    }
                }
                else {
                    Toast.makeText(context, R.string.connection_problem, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                logger.info("flag request gave error", t);
                Toast.makeText(context, R.string.connection_problem, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void reportImage(long photoId) {
        sendFlag(photoId, 0, R.string.image_reported);
    }

    private void blockUser(long photoId) {
        sendFlag(photoId, 1, R.string.user_blocked);
    }

    public void report(long photoId, Runnable callback) {
        this.callback = callback;
        buildReportDialog(photoId);
    }
}

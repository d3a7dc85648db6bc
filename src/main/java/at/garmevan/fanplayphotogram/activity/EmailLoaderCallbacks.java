/*
 * Loads the email addresses stored on the device owner's profile contact and hands them to a
 * caller-supplied EmailsCallback. The loader manager calls onCreateLoader, which builds a
 * CursorLoader over the profile's data rows, filtered to the email MIME type with primary
 * addresses first. onLoadFinished then copies the first projected column of every row into a list
 * and passes it on. The column order comes from LoginFragment.EmailQuery.PROJECTION, so the
 * address must stay at index 0 there.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final Logger LOG = LoggerFactory.getLogger(EmailLoaderCallbacks.class);

    private Context context;

    private EmailsCallback callback;

    /**
     * Both references are kept for the loader's lifetime: context builds the CursorLoader and
     * callback receives the finished list.
     */
    public EmailLoaderCallbacks(Context context, EmailsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        LOG.debug("start loading emails");
        return new CursorLoader(context,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), LoginFragment.EmailQuery.PROJECTION,

                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE +
                        " = ?", new String[]{ContactsContract.CommonDataKinds.Email
                .CONTENT_ITEM_TYPE},

                // Show primary email addresses first.
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Index 0 is Email.ADDRESS in the shared projection; IS_PRIMARY at index 1 only drives
            // the sort order.
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }

        LOG.debug("found {} emails", emails.size());
        callback.onEmailsLoaded(emails);
    }

    /**
     * There is nothing to release here, because onLoadFinished copies the strings out and keeps no
     * reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    public interface EmailsCallback {
        void onEmailsLoaded(List<String> emails);
    }
}

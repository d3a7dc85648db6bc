/*
 * Shows an event's consent screen: a checkbox and a confirm button above a child fragment that
 * shows either the event's detail page or a no-details placeholder. The event is passed as a
 * parcelable under the "event" argument key, which newInstance sets and which onCreateView and
 * submitConsent read back. Confirming sends a consent request for the event's id through the
 * application's API. On success the fragment records a check-in and replaces the host activity
 * with StartupActivity; on an error status or a transport failure it shows a toast and re-enables
 * the button so the user can try again.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.model.EventItem;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import retrofit2.Callback;
import retrofit2.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventConsentFragment extends Fragment {

  private static final Logger log = LoggerFactory.getLogger(EventConsentFragment.class);

  /**
   * Puts the event into the arguments bundle so the framework keeps it when it recreates the
   * fragment. onCreateView and submitConsent read "event" without a null check, so instances
   * should come from here.
   */
  public static EventConsentFragment newInstance(EventItem eventItem) {
    Bundle args = new Bundle();
    args.putParcelable("event", eventItem);

    EventConsentFragment fragment = new EventConsentFragment();
    fragment.setArguments(args);
    return fragment;
  }


  private PhotogrammApplication app;
  private CheckBox checkBox;
  private Button confirmButton;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The application object is kept for submitConsent, which uses it for both the API call and
    // recordCheckin.
    app = PhotogrammApplication.get(getContext());
  }

  private void submitConsent() {

    // When the box is unticked, the error marker is set and the method returns before any request
    // is made; the button stays enabled, so the user can tick the box and tap again.
    if (!checkBox.isChecked()) {
      checkBox.setError(getString(R.string.error_must_accept));
      return;
    }

    // The button is disabled before the request is queued so repeated taps cannot send duplicate
    // consent calls; both failure paths turn it back on.
    confirmButton.setEnabled(false);

    final EventItem event = getArguments().getParcelable("event");

    app.getApi().postEventConsent(event.getId()).enqueue(new Callback<SimpleResponse>() {
      @Override
      public void onResponse(retrofit2.Call<SimpleResponse> call, Response<SimpleResponse> response) {
        if (response.isSuccessful()) {
          // The check-in is recorded locally only after the server accepts the consent. The host
          // activity is then finished and StartupActivity started.
          app.recordCheckin(event);

          getActivity().finish();
          final Intent intent = new Intent(getContext(), StartupActivity.class);
          EventConsentFragment.this.startActivity(intent);
        } else {
          // An error status is logged at error level, while a transport failure in onFailure is
          // logged at info level; both show the same toast.
          log.error("consent call status {}", response.code());
          Toast.makeText(getContext(), R.string.error_techproblem, Toast.LENGTH_LONG).show();
          confirmButton.setEnabled(true);
        }
      }

      @Override
      public void onFailure(retrofit2.Call<SimpleResponse> call, Throwable t) {
        log.info("consent call failed", t);
        Toast.makeText(getContext(), R.string.error_techproblem, Toast.LENGTH_LONG).show();
        confirmButton.setEnabled(true);
      }
    });
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_event_consent, container, false);

    // These views are held in fields because submitConsent later reads the checkbox state and
    // toggles the button from the network callback.
    checkBox = view.findViewById(R.id.checkBox);
    confirmButton = view.findViewById(R.id.to_event_button);
    confirmButton.setOnClickListener(view1 -> submitConsent());

    final EventItem event = getArguments().getParcelable("event");

    final android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    final Fragment fragment;
    // The detail fragment is used only when the event has a details value, which
    // EventDetailFragment loads as a URL.
    if (event.getDetails() != null) {
      log.debug("open details from {}", event.getDetails());
      fragment = EventDetailFragment.newInstance(event);
    } else {
      log.debug("no event details available");
      fragment = NoDetailsFragment.newInstance();
    }
    // Placed into R.id.content, which must exist in this fragment's layout; a recreated view gets
    // the child that the manager restored.
    if (savedInstanceState == null) {
      transaction.add(R.id.content, fragment);
      transaction.commit();
    }

    return view;
  }
}

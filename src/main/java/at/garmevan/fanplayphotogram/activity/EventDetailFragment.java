/*
 * Shows an event's detail page by loading the event's details string as a URL into a WebView with
 * JavaScript enabled. The event comes from the "event" argument that newInstance sets.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.model.EventItem;

public class EventDetailFragment extends Fragment {

  public static EventDetailFragment newInstance(EventItem eventItem) {
    final EventDetailFragment fragment = new EventDetailFragment();
    final Bundle args = new Bundle();
    args.putParcelable("event", eventItem);
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_event_detail, container, false);
    final Bundle args = getArguments();
    final EventItem event = args.getParcelable("event");
    final WebView webView = rootView.findViewById(R.id.webView);
    webView.getSettings().setJavaScriptEnabled(true);
    // getDetails() is used directly as the URL; EventConsentFragment creates this fragment only
    // when that value is non-null.
    webView.loadUrl(event.getDetails());

    return rootView;
  }
}

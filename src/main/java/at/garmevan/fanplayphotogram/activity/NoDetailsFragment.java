/*
 * Shows a fixed layout for an event that has no detail page. It takes no arguments and keeps no
 * state, so newInstance only calls the constructor.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.garmevan.fanplaypg2.R;

public class NoDetailsFragment extends Fragment {

  public static NoDetailsFragment newInstance() {
    return new NoDetailsFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View rootView = inflater.inflate(R.layout.fragment_nodetails, container, false);

    return rootView;
  }
}

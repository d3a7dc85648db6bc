/*
 * A placeholder that shows a progress bar and can switch to an error message through showError.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;

public class LoadingFragment extends Fragment {

  public static LoadingFragment newInstance() {
    return new LoadingFragment();
  }

  private ProgressBar progressBar;
  private TextView errorText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_loading, container, false);
    progressBar = rootView.findViewById(R.id.progress_bar);
    errorText = rootView.findViewById(R.id.error_msg);
    return rootView;
  }

  /**
   * Hides the progress bar and shows the given text in its place. It uses views bound in
   * onCreateView, so calling it before the view exists finds null fields.
   */
  public void showError(String errorMessage) {
    progressBar.setVisibility(View.GONE);
    errorText.setVisibility(View.VISIBLE);
    errorText.setText(errorMessage);
  }
}

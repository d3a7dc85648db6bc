// Replacement for the country picker library the app was built with, which can't be had here.
// showDialog shows a dialog listing the countries java.util.Locale knows, by their display names in
// the app's locale, sorted by name; a tap hands the chosen Country to the listener.
package com.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.os.ConfigurationCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPicker {

    private final OnCountryPickerListener listener;

    private CountryPicker(Builder builder) {
        this.listener = builder.listener;
    }

    public void showDialog(FragmentManager fragmentManager) {
        PickerDialogFragment dialog = new PickerDialogFragment();
        dialog.listener = listener;
        dialog.show(fragmentManager, "CountryPicker");
    }

    static List<Country> getAllCountries(Locale displayLocale) {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code, new Locale("", code).getDisplayCountry(displayLocale)));
        }
        Collator collator = Collator.getInstance(displayLocale);
        Collections.sort(countries, (a, b) -> collator.compare(a.getName(), b.getName()));
        return countries;
    }

    /**
     * The dialog of the picker. Recreated by the system (e.g. after rotation) it has no listener
     * and a tap only closes it.
     */
    public static class PickerDialogFragment extends DialogFragment {

        OnCountryPickerListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final List<Country> countries = getAllCountries(
                    ConfigurationCompat.getLocales(getActivity().getResources().getConfiguration()).get(0));
            CharSequence[] names = new CharSequence[countries.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = countries.get(i).getName();
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Select Country")
                    .setItems(names, (dialog, which) -> {
                        if (listener != null) {
                            listener.onSelectCountry(countries.get(which));
                        }
                    })
                    .create();
        }
    }

    /**
     * The dialog takes its context from the activity of the fragment manager it is shown with.
     */
    public static class Builder {
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }
}

// Replacement for the country picker library the app was built with, which can't be had here:
// hears the country chosen in the picker's dialog.
package com.countrypicker;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}

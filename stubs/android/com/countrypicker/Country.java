// Replacement for the country picker library the app was built with, which can't be had here: a
// country as the picker offers it.
package com.countrypicker;

public class Country {

    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * The two-letter ISO 3166 code, e.g. "AT".
     */
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

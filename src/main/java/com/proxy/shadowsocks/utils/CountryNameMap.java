/*
 * Maps ISO country codes to country names in the device's default language, built once from every
 * available locale.
 */
package com.proxy.shadowsocks.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryNameMap {

    private static Map<String, String> countryNames = null;

    static {
        countryNames = buildCountryMap();
    }

    /**
     * Lookups are case-sensitive, so "US" finds a name, while "us" or an unknown code returns
     * null.
     */
    public static String getCountryName(String countryCode) {
        if (countryNames == null) {
            countryNames = buildCountryMap();
        }
        return countryNames.get(countryCode);
    }

    private static Map<String, String> buildCountryMap() {
        Map<String, String> countryNames = new HashMap<>();
        Locale[] locales = Locale.getAvailableLocales();
        String country;
        for (Locale locale : locales) {
            country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                countryNames.put(country, locale.getDisplayCountry());
            }
        }
        return countryNames;
    }
}

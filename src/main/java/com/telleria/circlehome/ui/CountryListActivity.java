/*
 * Builds a list of countries from the country_calling_codes array, sorts it by localised country
 * name and shows one label per country. The countries list and the adapter's labels share the same
 * order, so a tapped position picks the matching country. That country's calling code, flag and
 * ISO code go back to the caller.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telleria.circlehome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.support.CountryCodes;
import app.support.Logger;

/**
 * Country picker for phone numbers (request 50). Returns RESULT_OK with EXTRA_COUNTRYCALLINGCODE,
 * EXTRA_COUNTRYRESID (flag drawable) and EXTRA_COUNTRYISO.
 */
public class CountryListActivity extends NoLimitActivity {
    private static final String TAG = CountryListActivity.class.getName();

    /**
     * Filled once in onCreate and read by the item listener; its order must match the labels.
     */
    private final List<CountryCodes.CountryCode> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countrylist);

        final List<String> labels = new ArrayList<>();
        for (String item : getResources().getStringArray(R.array.country_calling_codes)) {
            // Only the text before the first colon is looked up; entries the lookup does not know
            // are skipped, so the list may be shorter than the array.
            CountryCodes.CountryCode c = CountryCodes.lookup(item.split(":")[0]);
            if (c != null) {
                countries.add(c);
            }
        }
        Collections.sort(countries, new Comparator<CountryCodes.CountryCode>() {
            @Override
            public int compare(CountryCodes.CountryCode a, CountryCodes.CountryCode b) {
                return displayName(a).compareToIgnoreCase(displayName(b));
            }
        });
        // Labels are built after sorting, so label i always describes countries.get(i).
        for (CountryCodes.CountryCode c : countries) {
            labels.add(displayName(c) + " (+" + c.getCallingCode() + ")");
        }

        ListView listView = (ListView) findViewById(R.id.lvCountries);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryCodes.CountryCode c = countries.get(position);
                Logger.logDebug(TAG, "selected " + c);
                Intent data = new Intent();
                data.putExtra("com.telleria.circlehome.EXTRA_COUNTRYCALLINGCODE", c.getCallingCode());
                data.putExtra("com.telleria.circlehome.EXTRA_COUNTRYRESID", c.getFlagResId());
                data.putExtra("com.telleria.circlehome.EXTRA_COUNTRYISO", c.getCountryIso());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    private static String displayName(CountryCodes.CountryCode c) {
        // The ISO code is upper-cased for Locale; "fr" becomes a locale whose display country is
        // "France" when the default locale is English.
        String name = new Locale("", c.getCountryIso().toUpperCase(Locale.US)).getDisplayCountry();
        // An unknown code gives an empty display name, so the upper-case ISO code is shown
        // instead.
        return name.isEmpty() ? c.getCountryIso().toUpperCase(Locale.US) : name;
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}

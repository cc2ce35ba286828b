/*
 * Builds, once per process, the list of countries the phone screen offers from libphonenumber's
 * supported regions. The regions are sorted by code, and each is paired with its dialling code as
 * "+" and a number. getInstance hands out the single manager, and getCountriesList fills and then
 * reuses its cached list.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The countries the phone-number screen offers, read from libphonenumber's supported regions:
 * each with its region code and dialling code, sorted by region code as the spinner shows them
 * ("US(+1)").
 */
public class CountriesCodesManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static CountriesCodesManager _instance;

	private List<Country> countriesList;

	public static CountriesCodesManager getInstance() {
		if (_instance == null) {
			_instance = new CountriesCodesManager();
		}
		return _instance;
	}

	/**
	 * Built on the first call and kept. The list comes from libphonenumber, so the context is not
	 * needed.
	 */
	public List<Country> getCountriesList(Context context) {
		// Null only before the first call; later calls return the same list object, so changes
		// made by a caller are seen by all.
		if (countriesList == null) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			// The supported regions come as a set with no fixed order, so they are copied into a
			// list and sorted alphabetically, e.g. "AD" before "AE".
			List<String> regions = new ArrayList<String>(phoneUtil.getSupportedRegions());
			Collections.sort(regions);

			countriesList = new ArrayList<Country>();
			for (String region : regions) {
				Country country = new Country();
				country.code = region;
				// The dialling code comes back as an int, e.g. "US" gives 1, stored as "+1";
				// regions sharing a code, such as "CA", also get "+1".
				country.phoneCode = "+" + phoneUtil.getCountryCodeForRegion(region);
				countriesList.add(country);
			}
		}
		return countriesList;
	}

	public static class Country {
		/**
		 * ISO 3166 alpha-2 region code, upper case, e.g. "US".
		 */
		public String code;
		/**
		 * Dialling code with its plus sign, e.g. "+1".
		 */
		public String phoneCode;
	}
}

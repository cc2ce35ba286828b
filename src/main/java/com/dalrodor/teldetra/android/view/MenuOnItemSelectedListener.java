/*
 * Turns a language spinner choice into a language code and asks UiEngine to show its
 * language-change alert, but only when the code differs from the language stored in the cached
 * AppConfiguration.
 */
package com.dalrodor.teldetra.android.view;

import android.view.View;
import android.widget.AdapterView;

import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.model.AppConfiguration;
import com.dalrodor.teldetra.android.view.fragments.MenuFragment;

public class MenuOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	private TeldetraBaseActivity activity;
	private MenuFragment menuFragment;

	public MenuOnItemSelectedListener(TeldetraBaseActivity activity, MenuFragment menuFragment) {
		this.activity = activity;
		this.menuFragment = menuFragment;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		String selectedLanguage = "";

		// Positions 0 to 3 map to ar, en, fr and it. Any other position leaves the code as an
		// empty string.
		switch (pos) {
		case 0:
			selectedLanguage = "ar";
			break;
		case 1:
			selectedLanguage = "en";
			break;
		case 2:
			selectedLanguage = "fr";
			break;
		case 3:
			selectedLanguage = "it";
			break;
		}

		changeLanguageTo(selectedLanguage);
	}

	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}

	private void changeLanguageTo(String selectedLanguage) {
		// get old language
		AppConfiguration appConfig = CachingManager.getInstance()
				.loadAppConfiguration();
		String oldLanguage = appConfig.getLanguage();

		// The comparison ignores case. A spinner also reports its first selection when it is laid
		// out, so picking the current language, whether on that first report or by the user, shows
		// no alert.
		if (!oldLanguage.equalsIgnoreCase(selectedLanguage)) {
			// show alert dialog to kick system to restart app
			UiEngine.showLanguageChangeMessageAlert(activity, menuFragment,
					selectedLanguage);
		}

	}
}

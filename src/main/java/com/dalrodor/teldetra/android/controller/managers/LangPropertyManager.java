/*
 * Looks up a localized text value by key in a list of language-tagged properties, preferring the
 * app's configured language and falling back to English or to the first entry with that key.
 */
package com.dalrodor.teldetra.android.controller.managers;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.model.premium.LangProperty;

import java.util.ArrayList;

import net.cysalix.android.common.helper.Utilities;

public class LangPropertyManager {
	
	
	public static final String BUNDLE_NAME = "BUNDLE_NAME";
	public static final String BUNDLE_DESC = "BUNDLE_DESC";
	public static final String BUNDLE_BUY_BUTTON_NAME = "BUNDLE_BUY_BUTTON_NAME";
	public static final String BUNDLE_HIGHLITED_SHOULD_SUB_TEXT = "BUNDLE_HIGHLITED_SHOULD_SUB_TEXT";
	public static final String BUNDLE_MOB_VERIF_TOP_DESC = "BUNDLE_MOB_VERIF_TOP_DESC";
	public static final String BUNDLE_MOB_VERIF_TOP_SHOULD_SUB_PIN_DESC = "BUNDLE_MOB_VERIF_TOP_SHOULD_SUB_PIN_DESC";
	public static final String BUNDLE_MOB_VERIF_TOP_SHOULD_SUB_TEL_DESC = "BUNDLE_MOB_VERIF_TOP_SHOULD_SUB_TEL_DESC";
	public static final String BUNDLE_MOB_VERIF_BOTTOM_DESC = "BUNDLE_MOB_VERIF_BOTTOM_DESC";
	public static final String ENRICH_WINDHUB_HEADER = "ENRICH_WINDHUB_HEADER";
	public static final String ENRICH_WINDHUB_URL = "ENRICH_WINDHUB_URL";
	public static final String ENRICH_WINDHUB_TEST_MSISDN = "ENRICH_WINDHUB_TEST_MSISDN";
	public static final String  BUNDLES_AGREEMENT = "BUNDLES_AGREEMENT";
	
	/**
	 * Returns null for a null or empty key, a null list, or a list with no entry for the key. An
	 * entry in the configured language ends the search at once; otherwise the first keyed entry is
	 * taken, and any later English entry replaces it. Example with language "de" and entries
	 * (k,"fr","A") then (k,"en","B"): "A" is taken first, then "B" replaces it, so "B" is
	 * returned.
	 */
	public static String getLangPropertyValue(String key , 
			ArrayList<LangProperty> langProperties){
		String lang = Engine.getAppConfiguration().getLanguage();
		String propertyValue = null;
		if(Utilities.isNullString(key) || langProperties == null) 
			return propertyValue;
	
		String defaultLang = "en";//default
		for(LangProperty p : langProperties){
			if(key.equals(p.key) && lang.equals(p.lang)){
				propertyValue = p.value;
				break;
			}
			else if(key.equals(p.key) && propertyValue == null){
				propertyValue = p.value;
			}
			else if(key.equals(p.key) && defaultLang.equals(p.lang)){
				propertyValue = p.value;
			}
		}
		return propertyValue;
	}

}

/*
 * Holds the premium bundle list in one shared instance and offers lookups on it. It also maps
 * numeric currency codes to localized currency labels. When a new premium package is assigned, it
 * is set on the user account, which UserManager then saves.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.content.Context;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import net.cysalix.android.common.helper.Logger;

/**
 * Singleton class for managing and operating on user premium subscriptions
 *
 */
public class PremiumBundlesManager {
	private static PremiumBundlesManager _instance = null;
	/**
	 * Prints at most two fraction digits and no trailing zeros, so 4.5 gives "4.5", 12.0 gives
	 * "12" and 4.567 gives "4.57".
	 */
	public static final DecimalFormat BUNDLE_PRICE_FORMATTER = new DecimalFormat("##.##");
	/**
	 * Null until setPremiumBundles or handleOnBundelsSuccess stores a list; the list is kept by
	 * reference.
	 */
	ArrayList<PremiumBundle> premiumBundles;
	
	/**
	 * get instance of PremiumBundlesManager
	 */
	public static PremiumBundlesManager getInstance(){
		if(_instance == null){
			_instance = new PremiumBundlesManager();
		}
		return _instance;
	}
	
	/**
	 * stores the premium bundles received on success
	 * @param bundles
	 */
	public void handleOnBundelsSuccess(ArrayList<PremiumBundle> bundles){
		setPremiumBundles(bundles);
	}
	
	//currency
	public static String getCurrency(int currencyCode,Context context){
		// Unknown codes, including 0, give an empty string; each known case is the numeric
		// currency code named in its comment.
		String currencyForBuyBtn="";
		switch (currencyCode) {
		case 368://iraq
			currencyForBuyBtn=context.getString(R.string.currency_iraq);
			break;
		case 978://Europe
			currencyForBuyBtn=context.getString(R.string.currency_eur);
			break;
		case 12://AL jazayer
			currencyForBuyBtn=context.getString(R.string.currency_algeria);
			break;
		case 682://KSA
			currencyForBuyBtn=context.getString(R.string.currency_saudi);
			break;
		case 48://BAHREN
			currencyForBuyBtn=context.getString(R.string.currency_bahrain);
			break;
		case 414://kuwait
			currencyForBuyBtn=context.getString(R.string.currency_kuwait);
			break;
		case 586://Pakistan
			currencyForBuyBtn=context.getString(R.string.currency_pakistan);
			break;
		case 784://UAE
			currencyForBuyBtn=context.getString(R.string.currency_emirates);
			break;
		case 818://Egypt
			currencyForBuyBtn=context.getString(R.string.currency_egypt);
			break;
		case 840://USD
			currencyForBuyBtn=context.getString(R.string.currency_dollar);
			break;
		case 788://Tunisia
			currencyForBuyBtn=context.getString(R.string.currency_tunisia);
			break;

		default:
			currencyForBuyBtn="";
			break;
		}
		return currencyForBuyBtn;
	}

	/**
	 * A failed save is only printed, so the package stays set on the in-memory account even when
	 * it was not written.
	 */
	public void assignNewBundleToUser(PremiumPackage pPackage){
		if(pPackage != null){
			UserManager.getInstance().getUserAccount().setPremiumPackage(pPackage);
			try{
				UserManager.getInstance().saveUserAccount(UserManager.getInstance().getUserAccount());
			}catch (IOException e) {
				e.printStackTrace();
			}
		}else
			Logger.instance().v("assignNewBundleToUser", "pPackge is NULL", false);
	}

	public void setPremiumBundles(ArrayList<PremiumBundle> premiumBundles) {
		this.premiumBundles = premiumBundles;
	}
	
	public ArrayList<PremiumBundle> getPremiumBundles(){
		return premiumBundles;
	}
	/**
	 * Returns the first bundle whose id is 62, or null when no list is stored or none matches.
	 */
	public PremiumBundle getWindPremiumBundle(){
		if(premiumBundles != null){
			for(PremiumBundle bundle : premiumBundles){
				if(bundle.getId() == 62){
					return bundle;
				}
			}
		}
		return null;
	}
	


}

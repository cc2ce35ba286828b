/*
 * Wraps the in-app billing helper for premium bundle purchases behind one shared instance. A
 * caller gets the instance with an activity and calls setup to build the helper and start its
 * asynchronous connection. purchaseItem then launches a subscription or one-time purchase flow,
 * and dispose tears down the helper and clears the shared instance.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.app.Activity;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.dalrodor.teldetra.android.model.premium.BundleRenewalEnum;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.teldetra.config.AppsConfig;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class InAppPaymentManager {

	public static final String TAG_IN_APP_PURCHASE = "TAG_IN_APP_PURCHASE";

	private Activity activity;
	private IabHelper iabHelper;

	private static InAppPaymentManager _instance;

	/**
	 * Falls back to a fixed literal when the configured key is null or empty.
	 */
	public static final String base64EncodedPublicKey = Utilities.isNullString(AppsConfig.INAPP_BASE46_KEY)?  "YOUR_BASE64_ENCODED_PUBLIC_KEY" : AppsConfig.INAPP_BASE46_KEY;

	/**
	 * Only the first call's activity is kept; later calls return the same instance until dispose
	 * clears it.
	 */
	public static InAppPaymentManager getInstance(Activity activity){
		if( _instance != null){
			return _instance;
		}
		_instance = new InAppPaymentManager(activity);
		return _instance;
	}

	private InAppPaymentManager(Activity activity) {
		this.activity = activity;

	}

	/**
	 * The setup result is only logged and nothing records it, so purchaseItem can run whether
	 * setup succeeded, failed or is still pending.
	 */
	public void setup(){
		iabHelper = new IabHelper(activity, base64EncodedPublicKey);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()){
					Logger.instance().v(TAG_IN_APP_PURCHASE, "setup successed", false);
				} else {
					Logger.instance().v(TAG_IN_APP_PURCHASE, "setup failed", false);
				}
			}
		});	
	}

	public void dispose(){
		if(iabHelper != null){
			iabHelper.dispose();
		}
		iabHelper = null;
		_instance = null;
	}


	/**
	 * Does nothing, and never calls the listener, when setup has not run or dispose has cleared
	 * the helper.
	 */
	public void purchaseItem(Activity activity, PremiumBundle bundle,IabHelper.OnIabPurchaseFinishedListener listener){
		if(iabHelper != null){
			iabHelper.flagEndAsync();

			// periodic bundles are bought as subscriptions, all others as one-time purchases
			if(bundle.getBundleRenewal()!=null && bundle.getBundleRenewal()==BundleRenewalEnum.BUNDLE_RENEWAL_PERIODIC){
				iabHelper.launchSubscriptionPurchaseFlow(activity, bundle.getClientProductID(), 1001, listener);
			}else{
				iabHelper.launchPurchaseFlow(activity,
						bundle.getClientProductID(), 1001,
						listener);
			}
		}
	}

	public IabHelper getIabHelper() {
		return iabHelper;
	}


}

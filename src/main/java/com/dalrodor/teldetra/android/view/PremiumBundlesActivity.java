/*
 * Shows the premium bundles fetched from the backend and lets the user take a bundle, deactivate
 * it or switch SMS subscription on or off. doOnCreate reads the intent extras, wires the views,
 * sets up the in-app payment manager and starts the bundle-list request. handleRequestFinished
 * then acts on each finished backend operation, mostly by rebuilding the adapter or showing a
 * result dialog. The adapter filters and sorts the bundles and sets each row's price label and
 * buttons from the current user's package. Tapping a price opens a confirm dialog, and
 * assignBundleToUser then picks the free, direct-billing, SMS or in-app route from the bundle's
 * payment flags.
 */
package com.dalrodor.teldetra.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.ProfileOperations.UpdateProfileOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.AssignBundleOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.AssignDirectBundleOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.ConfirmPurchaseOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.DeActivateBundleOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.PremiumBundlesListOperation;
import com.dalrodor.teldetra.android.controller.managers.InAppPaymentManager;
import com.dalrodor.teldetra.android.controller.managers.LangPropertyManager;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * All backend operations started here register this activity as observer, so their results arrive
 * in handleRequestFinished.
 */
public class PremiumBundlesActivity extends TeldetraBaseActivity {
	/**
	 * Intent extra; when true, finish plays a slide-down transition.
	 */
	public static final String BUNDLE_KEY_ANIM_CLOSE = "AnimateAfterClose";
	/**
	 * Intent extra read into isShouldSubscribe.
	 */
	public static final String BUNDLE_KEY_SHOULD_SUBSCTIBE = "bundleKeyShouldSubscripe";
	/**
	 * Extra key under which the chosen PremiumBundle is handed to the direct-billing activities.
	 */
	public static final String BUNDLE_KEY_BUNDLE = "bundleKeyBundle";
	/**
	 * Request ids passed to each operation; handleRequestFinished tells results apart by them.
	 */
	private static final Integer REQUEST_ID_BUNDLES = 102;
	private static final Integer REQUEST_ID_ASSIGN_BUNDLE = 103;
	private static final Integer REQUEST_ID_CONFIRM_PURCHASE = 104;
	private static final Integer REQUEST_ID_DEACTIVATE = 105;
	
	/**
	 * showConfirmSmsSubscriptionDialog picks one of these two ids according to whether it disables
	 * or enables.
	 */
	private static final Integer REQUEST_ID_SMS_ENABLE_SUB = 106;
	private static final Integer REQUEST_ID_SMS_DISABLE_SUB = 107;
	
	/**
	 * A successful result with a non-null object leads to a direct assignment; otherwise
	 * DirectBillingGoldenActivity opens for selectedBundle.
	 */
	private static final Integer REQUEST_ID_WIND_MOB_NUMB_VERIFIED = 108;
	private static final Integer REQUEST_ID_ASSIGN_DIRECT_BUNDLE = 109;
	

	/**
	 * Replaced by setAdapter on every refresh, so rows are always rebuilt from the latest user
	 * state.
	 */
	Adapter adapter = null;
	/**
	 * Inflated once in initHeaderLayout; its continue button assigns the manager's Wind bundle.
	 */
	View windHeaderLayout;
	/**
	 * Defaults to false when the activity is started without extras.
	 */
	boolean isApplyAnimAfterClose = false;
	
	
	TextView textViewPremiumTitle;;
	ListView listViewPremiumBundles;
	ImageView imageViewPremiumBack;
	ImageView imageViewPremiumLogout;
	TextView textViewEnrichment;;
	boolean isShouldSubscribe = false; // if true, hides back button, shows logout button and lists only paid bundles
	/**
	 * Set by assignBundleToUser and read later by assignBundleAfterMobileVerified, openWindIframe
	 * and the direct-assign success toast; it stays null until the first assignment.
	 */
	PremiumBundle selectedBundle ;
	
	
	/**
	 * Static, so it is shared by every instance; it is true from create or resume until pause or
	 * destroy.
	 */
	public static boolean isActivityFocused =false;

	/**
	 * The layout id goes to the base activity, which is expected to inflate it before doOnCreate
	 * runs.
	 */
	public PremiumBundlesActivity() {
		super(R.layout.premium);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityFocused = true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		isActivityFocused = false;
	}
	
	
	/**
	 * The order matters: the extras are read first because the subscribe flag drives the button
	 * visibility and the adapter's filter. The footer is added here, before any adapter is set,
	 * because setAdapter only runs after the bundle request finishes.
	 */
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		isActivityFocused = true;
		
		// With no extras, both flags keep their false defaults.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			isApplyAnimAfterClose = bundle.getBoolean(BUNDLE_KEY_ANIM_CLOSE);
			isShouldSubscribe = bundle.getBoolean(BUNDLE_KEY_SHOULD_SUBSCTIBE);
		}
		
		imageViewPremiumBack = ((ImageView) findViewById(R.id.imageViewPremiumBack));
		imageViewPremiumLogout = ((ImageView) findViewById(R.id.imageViewPremiumLogout));
		listViewPremiumBundles = (ListView) findViewById(R.id.listViewPremiumBundles);
		textViewPremiumTitle = (TextView) findViewById(R.id.textViewPremiumTitle);
		textViewEnrichment  = (TextView) findViewById(R.id.textViewEnrichment);
		
		initHeaderLayout();
		
		// The enrichment text is always hidden on this screen.
		textViewEnrichment.setVisibility(View.GONE);
		
		if(isShouldSubscribe){
			lockMenu();
			imageViewPremiumBack.setVisibility(View.GONE);
			imageViewPremiumLogout.setVisibility(View.VISIBLE);
		}
		
		
		applyFooterAgreement();
		
		handleFonts();
		
		handleButtonsEvents();

		// Set up before any purchase can start; onDestroy disposes the same manager.
		InAppPaymentManager.getInstance(PremiumBundlesActivity.this).setup();
		
		// The request runs asynchronously, and its result reaches handleRequestFinished under
		// REQUEST_ID_BUNDLES, which builds the list.
		getBundlesList();
	}
	
	
	/**
	 * 
	 * Inits the wind continue header
	 * 
	 */
	private void initHeaderLayout(){
		this.windHeaderLayout = LayoutInflater.from(this).inflate(R.layout.bundles_wind_continue, null);
		windHeaderLayout.findViewById(R.id.textViewBundleContinue).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the manager holds no Wind bundle, tapping continue only logs.
				PremiumBundle windBundle = PremiumBundlesManager.getInstance().getWindPremiumBundle();
				Logger.instance().v("Wind Header", "Continue pressed, Bundle: "+ windBundle,false);
				if(windBundle != null){
					assignBundleToUser(windBundle );
				}
				
			}
		});
	}
	/**
	 * Reads the manager's current list each time, and the new Adapter reads the user's package per
	 * row, so calling this after deactivating or toggling SMS refreshes labels and buttons.
	 */
	private void setAdapter(){
		ArrayList<PremiumBundle> bundlesList = PremiumBundlesManager.getInstance().getPremiumBundles();
		if (PremiumBundlesManager.getInstance().getWindPremiumBundle() != null  && isShouldSubscribe &&
				UserManager.getInstance().getLastSignUpNotVerifiedUser() != null && 
				UiEngine.getSystemConfiguration().service != null && 
				UiEngine.getSystemConfiguration().service.isWind()) 
			{
		}
		adapter = new Adapter(bundlesList);
		listViewPremiumBundles.setAdapter(adapter);
	}
	
	/**
	 * The footer is added only when a service configuration exists and its BUNDLES_AGREEMENT
	 * language property is non-empty.
	 */
	private void applyFooterAgreement(){
		if(UiEngine.getSystemConfiguration().service != null){
			String  agreement = LangPropertyManager.getLangPropertyValue("BUNDLES_AGREEMENT", UiEngine.getSystemConfiguration().service.getLangProperties());
			Logger.instance().v("BundlesAgreement", "Agreement: "+ agreement, false);
			if(!Utilities.isNullString(agreement)){
				View footerAgreementLayout = LayoutInflater.from(this).inflate(R.layout.premium_bundle_agreement, null);
				
				TextView textViewBundlesAgreement = (TextView)footerAgreementLayout.findViewById(R.id.textViewBundlesAgreement);
				textViewBundlesAgreement.setText(agreement);
				
				listViewPremiumBundles.addFooterView(footerAgreementLayout);
			}
		}
	}
	
	private void getBundlesList(){
		PremiumBundlesListOperation operation = new PremiumBundlesListOperation(REQUEST_ID_BUNDLES, true, this);
		operation.addRequestObserver(this);
		operation.execute();
	}
	
	/**
	 * Back goes through the overridden finish, so the close animation applies; the logout button
	 * is shown only in subscribe mode.
	 */
	private void handleButtonsEvents(){
		imageViewPremiumBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		imageViewPremiumLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}
	/**
	 * Needs selectedBundle to be set already; it assigns that bundle to the detected MSISDN and
	 * reports under REQUEST_ID_ASSIGN_DIRECT_BUNDLE.
	 */
	public void assignBundleAfterMobileVerified(){
		AssignDirectBundleOperation operation = new AssignDirectBundleOperation(null, UserManager.getInstance().getDetectedMSISDN() ,UserManager.getInstance().isForceAssignBundle(), selectedBundle,
				REQUEST_ID_ASSIGN_DIRECT_BUNDLE, true, this);

		operation.addRequestObserver(this);
		operation.execute();
	}
	/**
	 * Routing depends on the payment flags: free bundles are assigned by the backend, the
	 * direct-billing kinds open a billing activity, SMS bundles send a text, and everything else
	 * goes through an in-app purchase that is then confirmed with the backend.
	 */
	private void assignBundleToUser(final PremiumBundle bundle){
		// Stored before any branch so that later callbacks and the verification path know which
		// bundle was chosen.
		selectedBundle = bundle;
		if(bundle.isFree()){
			
			// The numeric id becomes a string by concatenation, e.g. 42 becomes "42".
			AssignBundleOperation operation = new AssignBundleOperation(bundle.getId()+"", REQUEST_ID_ASSIGN_BUNDLE, true, this);
			operation.addRequestObserver(this);
			operation.execute();
		}else{
			if (bundle.isDirectBilling() || bundle.isDirectTPayBillingPayment() || bundle.isDirectTPayMobileBillingPayment() ) {
				Intent intent = null;
				// && binds tighter than ||, so the silver activity is used when no MSISDN was
				// detected in either form, or there is no service, or the service is not Wind;
				// only Wind with a detected number reaches the golden branch.
				if (Utilities.isNullString((UserManager.getInstance().getDetectedMSISDN()))
						&& Utilities.isNullString((UserManager.getInstance().getDetectedMSISDNEncrypted())) 
						|| UiEngine.getSystemConfiguration().service == null || !UiEngine.getSystemConfiguration().service.isWind()) {
					
					intent = new Intent(PremiumBundlesActivity.this, DirectBillingSilverActivity.class);
					
				}else{ 
					// The golden activity needs a transaction id from the bundle's payment;
					// without one an error dialog shows and no activity starts.
					if(Utilities.isNullString(bundle.payment.transactionId)){ // no transaction Id is returned
						ErrorDialog.showMessageDialog(getString(R.string.error),"Unexpexted system error, transaction id was missing.", PremiumBundlesActivity.this);
					}else{
						intent = new Intent(PremiumBundlesActivity.this, DirectBillingGoldenActivity.class);
					}
				}
				// intent stays null only in the missing-transaction case.
				if(intent != null){
					intent.putExtra(BUNDLE_KEY_BUNDLE, bundle);
					startActivity(intent);
				}
					
			}else if(bundle.isSmsPayment()){
					// The default text is "userId;bundleId", e.g. user 7 and bundle 42 give
					// "7;42"; a non-empty smsCode other than "0" or "-1" replaces it.
					String txt = UserManager.getInstance().getUserAccount().getId()+";"+bundle.getId();
					String smsCode = bundle.payment.smsCode;
					if(!Utilities.isNullString(smsCode) &&  smsCode.compareTo("0")!= 0 && smsCode.compareTo("-1")!= 0 ) 
							txt=smsCode;
					
					// The text goes to the bundle's own portal number.
					String tel = bundle.payment.smsPortalPhoneNumber;
					Utilities.sendSMS(this, tel, txt);
			}else{
				
				// The manager presents the store purchase flow; the listener runs when the store
				// reports back through onActivityResult.
				InAppPaymentManager.getInstance(PremiumBundlesActivity.this).purchaseItem(PremiumBundlesActivity.this, bundle, new IabHelper.OnIabPurchaseFinishedListener() {

					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {

						// Only response 7 shows a dialog; any other failure is logged and the user
						// sees nothing more.
						if (result.isFailure()) {
							Logger.instance().v("TAG_IN_APP_PURCHASE", "purchase failed: " + result.getMessage() + " response: " + result.getResponse(), false);
							// response 7: item already owned
							if (result.getResponse() == 7)
								ErrorDialog.showMessageDialog("Error", getString(R.string.purchased_before), PremiumBundlesActivity.this);
						} else {
							Logger.instance().v("TAG_IN_APP_PURCHASE", "purchase successed " + result + " -- purchase: " + info, false);

							// The purchase is confirmed with the backend using the bundle id, the
							// client product id and the store Purchase; the reply arrives as
							// REQUEST_ID_CONFIRM_PURCHASE.
							ConfirmPurchaseOperation operation = new ConfirmPurchaseOperation(REQUEST_ID_CONFIRM_PURCHASE, false, PremiumBundlesActivity.this, bundle.getId(),
									bundle.getClientProductID(), info, true);
							operation.addRequestObserver(PremiumBundlesActivity.this);
							operation.execute();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Free bundles give an empty string, SMS and in-app bundles give their localized labels, and
	 * any other kind, such as direct billing, gives null.
	 */
	public String getPaymentMethodName(PremiumBundle bundle){
		String rv = null;
		
		
		if(bundle.isFree()){
			rv = "";
		}else if(bundle.isSmsPayment()){
			rv = getString(R.string.sms);
		}else if(bundle.isInAppPayment()){
			rv = getString(R.string.credit_card);
		}
			
		return rv;
	}

	/**
	 * Confirming calls assignBundleToUser with the same bundle; cancelling does nothing.
	 */
	public void showConfirmAssignDialog(final PremiumBundle bundle) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.bundle_exceeded_downloads_limit_alertbutton));
		dialog.setView(getMessageLayout(bundle));
		dialog.setCancelable(true);
		dialog.setPositiveButton(getString(R.string.bundle_dialog_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				assignBundleToUser(bundle);
			}
		});

		dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * The bundle is used only for the message text; the deactivate operation itself receives no
	 * bundle.
	 */
	public void showConfirmDeactivateDialog(final PremiumBundle bundle) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.deactivate_title));
		dialog.setMessage(String.format(getString(R.string.deactivate_msg), bundle.getName()));
		dialog.setCancelable(true);
		dialog.setPositiveButton(getString(R.string.deactivate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DeActivateBundleOperation operation = new DeActivateBundleOperation(REQUEST_ID_DEACTIVATE, true, PremiumBundlesActivity.this);
				operation.addRequestObserver(PremiumBundlesActivity.this);
				operation.execute();
			}
		});

		dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}
	/**
	 * One dialog serves both directions; the flag picks the title, message, button label and
	 * request id.
	 */
	public void showConfirmSmsSubscriptionDialog( PremiumBundle bundle , final boolean isDeactivateSmsSubs) {
		Logger.instance().v("ShowSMS dialog", "isDeactivateSmsSubs ? "+isDeactivateSmsSubs, false);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(isDeactivateSmsSubs?getString(R.string.disable_bundle_sms):getString(R.string.enable_bundle_sms));
		dialog.setMessage(isDeactivateSmsSubs?getString(R.string.disable_bundle_sms_msg):getString(R.string.enable_bundle_sms_msg));
		dialog.setCancelable(true);
		dialog.setPositiveButton(isDeactivateSmsSubs?getString(R.string.disable_bundle_btn):getString(R.string.enable_bundle_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				User user = UserManager.getInstance().getUserAccount();
				// The flag is set on the account object returned by UserManager before the update
				// request is sent.
				user.setSmsSubscribtion(!isDeactivateSmsSubs);
				UpdateProfileOperation operation = new UpdateProfileOperation((isDeactivateSmsSubs?REQUEST_ID_SMS_DISABLE_SUB:REQUEST_ID_SMS_ENABLE_SUB) , true, PremiumBundlesActivity.this ,user );
				operation.addRequestObserver(PremiumBundlesActivity.this);
				operation.execute();
			}
		});

		dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}
	/**
	 * Builds a message of the form "<confirm text> <name> ?", with a second line for the
	 * termination hint when force-assign is on.
	 */
	private View getMessageLayout(PremiumBundle bundle){
		View view = LayoutInflater.from(this).inflate(R.layout.bundle_dialog_layout, null);
		
		TextView messageTextView = (TextView) view.findViewById(R.id.textviewBundleMessage);
		String msg = getString(R.string.bundle_assign_free_bundle_confirm_message)+" " + bundle.getName()+ " ?" ;
		if(UserManager.getInstance().isForceAssignBundle()){
			msg += "\n"+  getString(R.string.bundle_assign_bundle_confirm_terminate_hint);
		}
		messageTextView.setText(msg);
		
		// The payment line shows only when getPaymentMethodName returns a value that isNullString
		// does not reject.
		String paymentMethod = getPaymentMethodName(bundle);
		if(!Utilities.isNullString(paymentMethod)){
			TextView paymentTextView = (TextView) view.findViewById(R.id.textviewBundleMessagePaymentMethod);
			paymentTextView.setVisibility(View.VISIBLE);
			paymentTextView.setText(paymentMethod);
		}
		
		return view;
	}
	
	/**
	 * The title typeface follows the current language direction.
	 */
	private void handleFonts() {
		if (UiEngine.isCurrentLanguageRTL(this))
			textViewPremiumTitle.setTypeface(UiEngine.Fonts.GE_SS_TEXT_MEDIUM);
		else
			textViewPremiumTitle.setTypeface(UiEngine.Fonts.MAVEN_PRO_MEDIUM);
	}
	
	/**
	 * Holds the rows actually shown, which may be a filtered copy of the manager's list.
	 */
	private class Adapter extends BaseAdapter {

		ArrayList<PremiumBundle> bundles;
		LayoutInflater inflater;

		public Adapter(ArrayList<PremiumBundle> bundles) {
			this.bundles = bundles;
			// In subscribe mode only paid bundles are copied into a new list, and the manager's
			// list is left untouched; a null or empty input is kept as it is.
			if(isShouldSubscribe && bundles != null && bundles.size() > 0){
				this.bundles = new ArrayList<PremiumBundle>();
				for (PremiumBundle premiumBundle : bundles) {
					if(!premiumBundle.isFree())
						this.bundles.add(premiumBundle);
				}
			}
			
			// Sorts by validity in ascending order, e.g. 7 comes before 30. Outside subscribe mode
			// this.bundles is the manager's own list, so that list is reordered in place.
			if(this.bundles !=null && this.bundles.size() > 1){
				Collections.sort(this.bundles,new Comparator<PremiumBundle>() {
					

					@Override
					public int compare(PremiumBundle lhs, PremiumBundle rhs) {
						// Equal validities compare as 0, and Collections.sort is stable, so such
						// bundles keep their server order.
						return lhs.getBundleValidity() < rhs.getBundleValidity()? -1:(lhs.getBundleValidity() > rhs.getBundleValidity()?1:0);
					}
				} );
			} 
			inflater = LayoutInflater.from(PremiumBundlesActivity.this);
		}

		@Override
		public int getCount() {
			// A null list yields no rows instead of an exception.
			return this.bundles != null ? this.bundles.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// position indexes the filtered and sorted list, not the manager's list.
			final PremiumBundle bundle = this.bundles.get(position);
			View view = convertView;

			// Views are recycled, so every visibility, text and listener below has to be set on
			// each call, or it would carry over from another bundle.
			if (view == null) {
				view = inflater.inflate(R.layout.bundle, null);
			}

			TextView textViewBundleName = (TextView) view.findViewById(R.id.textViewBundleName);
			TextView textViewBundleDetails = (TextView) view.findViewById(R.id.textViewBundleDetails);
			TextView textViewBundlePrice = (TextView) view.findViewById(R.id.textViewBundlePrice) ;
			TextView textViewBundleWarningShouldSub = (TextView) view.findViewById(R.id.textViewBundleWarningShouldSub);
		    View layoutButtonsContainer = view.findViewById(R.id.layoutButtonsContainer);
			Button buttonDeactivateBundle = (Button) view.findViewById(R.id.buttonDeactivateBundle);
			
			Button buttonDisableBundle = (Button) view.findViewById(R.id.buttonDisableBundle);
			Button buttonEnableBundle= (Button) view.findViewById(R.id.buttonEnableBundle);
			
			// The highlighted warning shows only in subscribe mode and only when the bundle
			// defines the text.
			String warningShouldSubMsg = LangPropertyManager.getLangPropertyValue("BUNDLE_HIGHLITED_SHOULD_SUB_TEXT",bundle.langProperties);
			if(isShouldSubscribe && !Utilities.isNullString(warningShouldSubMsg)){
				textViewBundleWarningShouldSub.setText(warningShouldSubMsg);
				textViewBundleWarningShouldSub.setVisibility(View.VISIBLE);
			}else
				textViewBundleWarningShouldSub.setVisibility(View.GONE);
			
			// Without a description, one is built as "<you_can_download> <10 songs or unlimited>
			// <with> <50 streams or unlimited>".
			String desc = bundle.getDescription();
			if (Utilities.isNullString(desc))
				desc = String.format("%s %s %s %s", getString(R.string.you_can_download), bundle.isDownloadsUnlimited() ? getString(R.string.unlimited_songs) : String.format("%d %s",bundle.getNumDownload(), getString(R.string.songs)), getString(R.string.with), bundle.isStreamingUnlimited() ? getString(R.string.unlimited_streaming)
						: String.format("%d %s", bundle.getNumStream(), getString(R.string.streams)));

			textViewBundleName.setText(bundle.getName());
			textViewBundleDetails.setText(desc);
			
			// The price label is chosen in this order: the BUNDLE_BUY_BUTTON_NAME property, then
			// current or free for free bundles, then the Wind button text, then buy or renew with
			// the price.
			String priceKeyName = LangPropertyManager.getLangPropertyValue("BUNDLE_BUY_BUTTON_NAME",bundle.langProperties);
			
			boolean isMyBundleAndActive =false;
			// True only when the user has a package, its bundle id equals this row's id, and the
			// package is not deactivated.
			if( UserManager.getInstance().getUserAccount().getPremiumPackage() != null &&
					bundles.get(position).getId() == UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle().getId() && !UserManager.getInstance().getUserAccount().getPremiumPackage().isDeactivated()){
				isMyBundleAndActive = true;
			}
			
			if(!Utilities.isNullString(priceKeyName)){
				textViewBundlePrice.setText(priceKeyName);
			}else if(bundle.isFree() ){
				if( isMyBundleAndActive){
					textViewBundlePrice.setText(getString(R.string.current));
				}else{
					textViewBundlePrice.setText(getString(R.string.bundle_free));
				}
			}else if(UiEngine.getSystemConfiguration() != null && UiEngine.getSystemConfiguration().service != null && UiEngine.getSystemConfiguration().service.isWind()){
				textViewBundlePrice.setText(getResources().getString(R.string.bundle_wind_btn) );
			}else{
				// Produces two lines, such as "<buy>\n9.99 <currency>", using the manager's price
				// formatter and currency lookup.
				textViewBundlePrice.setText(new StringBuilder().append(isMyBundleAndActive?getResources().getString(R.string.renew):getResources().getString(R.string.bundle_buy))
						.append("\n").append(PremiumBundlesManager.BUNDLE_PRICE_FORMATTER.format(bundle.getBundlePrice())).append(" ")
						.append(PremiumBundlesManager.getCurrency(bundle.getCurrency(), getBaseContext())).toString());
			}			

			
			// Reset first so that a recycled row from the active bundle does not keep its buttons.
			layoutButtonsContainer.setVisibility(View.GONE);

			// Action buttons appear only on the user's active bundle when it is direct-billed or
			// auto-renewing.
			if (isMyBundleAndActive 
					&& (bundles.get(position).isDirectBilling() || bundles.get(position).isAutorenew()) ) {
				
				layoutButtonsContainer.setVisibility(View.VISIBLE);
				// The deactivate button is shown unless the service reports isAlgeria.
				if(UiEngine.getSystemConfiguration() != null && UiEngine.getSystemConfiguration().service != null && !UiEngine.getSystemConfiguration().service.isAlgeria())
					buttonDeactivateBundle.setVisibility(View.VISIBLE);
				
				buttonDisableBundle.setVisibility(View.GONE);
				buttonEnableBundle.setVisibility(View.GONE);
				
				// for wind
				if(UiEngine.getSystemConfiguration() != null && UiEngine.getSystemConfiguration().service != null && UiEngine.getSystemConfiguration().service.isWind()){
					
					// Exactly one of disable and enable shows, the opposite of the current SMS
					// subscription flag.
					boolean isSmsSubsEnabled = UserManager.getInstance().getUserAccount().isSmsSubscribtion();
					Logger.instance().v("PremiumBundles-GetView", "isSmsSubsEnabled ? "+isSmsSubsEnabled, false);
					buttonDisableBundle.setVisibility(isSmsSubsEnabled ?  View.VISIBLE:View.GONE);
					buttonEnableBundle.setVisibility(!isSmsSubsEnabled ?  View.VISIBLE:View.GONE);
				}
			}
			
			
			// The user's current, not yet expired free bundle can't be assigned again.
			if((UserManager.getInstance().getUserAccount().getPremiumPackage() != null &&  !UserManager.getInstance().getUserAccount().getPremiumPackage().isExpired() && this.bundles.get(position).getId() == UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle().getId()) && UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle().isFree() ){
				// Clearing the listener matters because a recycled row may still carry one from
				// another bundle.
				textViewBundlePrice.setOnClickListener(null);
			}else
				textViewBundlePrice.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showConfirmAssignDialog(bundle);
					}
				});
			
			// These listeners are set on every row, but they can only fire where the buttons were
			// made visible above.
			buttonDeactivateBundle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showConfirmDeactivateDialog(bundle);
				}
			});
			
			buttonDisableBundle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showConfirmSmsSubscriptionDialog(bundle,true);
				}
			});
			buttonEnableBundle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showConfirmSmsSubscriptionDialog(bundle,false);
				}
			});

			return view;
		}

	}

	/**
	 * Releases the payment manager set up in doOnCreate and the drawables under the main
	 * container.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityFocused = false;
		InAppPaymentManager.getInstance(PremiumBundlesActivity.this).dispose();
		unbindDrawables(findViewById(R.id.layoutMainContainerPremium));
	}


	/**
	 * In subscribe mode, back sends the task to the background and exits, so the user cannot
	 * return to an earlier screen without subscribing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK && isShouldSubscribe) {
			this.moveTaskToBack(true);
			Utilities.exit();
			return true;
		}

		return super.onKeyDown(keyCode, e);
	}
	/**
	 * overridePendingTransition runs right after super.finish so that the slide-down replaces the
	 * default close transition; the default back press also passes through here.
	 */
	@Override
	public void finish() {
		super.finish();
		if (isApplyAnimAfterClose)
			overridePendingTransition(R.anim.stable, R.anim.activity_slide_down);
	}

	/**
	 * Dispatches on requestId when there is no error; errors are checked for status 603 first and
	 * then by id.
	 */
	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		Logger.instance().v("Req-Finished-prem-bundles-list", "ID: "+ requestId + " Error: "+error+" Obj: "+resultObject, false);
		if (error == null) {
			// requestId is compared by reference; autoboxing of 102–109 gives the cached Integer
			// instances, so a branch matches when the same boxed id comes back.
			if (requestId == REQUEST_ID_BUNDLES) {
				setAdapter();
			}else if(requestId ==REQUEST_ID_ASSIGN_BUNDLE){
				// The cast assumes the assign operation returns a PremiumPackage whose bundle is
				// set.
				PremiumPackage prem = (PremiumPackage) resultObject;
				Utilities.instance().showErrorDialog(this, null, prem.getBundle().getName()+" "+ getString(R.string.bundle_assign_free_bundle_success));
			}else if(requestId ==REQUEST_ID_CONFIRM_PURCHASE){
				PremiumPackage prem = (PremiumPackage) resultObject;
				Utilities.instance().showErrorDialog(this, null, prem.getBundle().getName()+" "+ getString(R.string.bundle_assign_success));
			}else if(requestId ==REQUEST_ID_DEACTIVATE){
				Utilities.instance().showErrorDialog(this, null, getString(R.string.deactivate_success));
				// Rebuilds the rows so that the deactivated package no longer shows as current.
				setAdapter();
			}else if(requestId ==REQUEST_ID_SMS_ENABLE_SUB){
				Utilities.instance().showErrorDialog(this, null, getString(R.string.enable_bundle_sms_success));
				setAdapter();
			}else if(requestId ==REQUEST_ID_SMS_DISABLE_SUB){
				Utilities.instance().showErrorDialog(this, null, getString(R.string.disable_bundle_sms_success));
				setAdapter();
			}else if(requestId ==REQUEST_ID_WIND_MOB_NUMB_VERIFIED ){
				
				// A non-null result assigns selectedBundle directly, and a null one falls back to
				// the billing page.
				if(resultObject != null){ //no iframe need to be open
					assignBundleAfterMobileVerified();
				}else{
					openWindIframe();
				}
				
			}else  if(requestId ==REQUEST_ID_ASSIGN_DIRECT_BUNDLE){
				// After a direct assignment, the home screen starts in a cleared task and this
				// screen finishes.
				Utilities.showToastMsg("Your telephon is verified before and now you're subscribed to "+selectedBundle.getName(), Toast.LENGTH_SHORT);
				
				Intent startHomeActivity = new Intent(PremiumBundlesActivity.this, HomeActivity.class);
				// NEW_TASK with CLEAR_TASK empties the back stack, so back from home cannot return
				// here.
				startHomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PremiumBundlesActivity.this.startActivity(startHomeActivity);
				PremiumBundlesActivity.this.finish();
			}
			
		} else {
			// Status 603 shows the assign-failed message whatever the request id was, before any
			// of the per-id branches are checked.
			if (error instanceof CTHttpError && ((CTHttpError) error).getStatusCode() == 603 ) {
				Logger.instance().v("Assign-Bundle -errror", "already assigned "  , false);
				ErrorDialog.showMessageDialog(getString(R.string.error), getString(R.string.bundle_assign_free_bundle_failed), PremiumBundlesActivity.this);
			}
			else if(requestId ==REQUEST_ID_ASSIGN_BUNDLE){
				Utilities.instance().showErrorDialog(this, null, getString(R.string.bundle_assign_free_bundle_failed));
			}else if(requestId ==REQUEST_ID_WIND_MOB_NUMB_VERIFIED ){
				// A failed verification still opens the billing page for selectedBundle.
				openWindIframe();
			}else
				super.handleRequestFinished(requestId, error, resultObject);

		}

	}
	
	/**
	 * Relies on selectedBundle being set; a null bundle would be put into the extra as it is.
	 */
	private void openWindIframe(){
		Intent intent = new Intent(PremiumBundlesActivity.this,DirectBillingGoldenActivity.class);
		intent.putExtra(BUNDLE_KEY_BUNDLE, selectedBundle);
		startActivity(intent);
	}
	/**
	 * The IabHelper sees the result first; when it reports the result handled, the base activity
	 * is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.instance().v("PremiumBundleActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data,false);

		// Pass on the activity result to the helper for handling
		if (InAppPaymentManager.getInstance(PremiumBundlesActivity.this).getIabHelper() != null && InAppPaymentManager.getInstance(PremiumBundlesActivity.this).getIabHelper().handleActivityResult(requestCode, resultCode, data))
			Logger.instance().v("PremiumBundleActivity", "onActivityResult handled by IABUtil.",false);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

}

/*
 * Holds the user as plain data with no logic: each getter returns its field and each setter stores
 * its argument, so nothing is validated or defaulted. Booleans start false and every object field
 * starts null. No field is transient, so Java serialization writes the credentials the app keeps
 * together with the server profile.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;
import java.util.Date;

import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;

/**
 * The signed-in user: the profile the server keeps, the current subscription, and the
 * credentials the app keeps for a silent sign-in.
 */
public class User implements Serializable {

	/**
	 * Kept at 1, so serialized users stay readable after compatible changes such as an added
	 * field; changing a field's type breaks the reading of older copies.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String email;
	private String mobileNumber;
	/**
	 * The Date setters store the object they are given, so a caller that changes that Date
	 * afterwards changes the user's value too.
	 */
	private Date birthDate;
	private Date subscriptionDate;
	private String photoHash;
	/**
	 * Independent of the password field: setting one does not change the other.
	 */
	private boolean hasPassword;
	private boolean socialFeed;
	private boolean isFacebookConnected;
	private boolean smsSubscribtion;
	private boolean verified;
	private boolean shouldSubscribe;
	private boolean needToAcceptTermsConditions;
	private String detectedMSISDN;
	private String authToken;
	/**
	 * A non-null package can still be expired or deactivated, so check PremiumPackage.isExpired
	 * and isDeactivated as well.
	 */
	private PremiumPackage premiumPackage;

	// kept by the app, not sent by the server
	private AuthenticateUserOperation.AuthenticationMethod loginType;
	private String password;
	private String fbAccessToken;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getSubscriptionDate() {
		return subscriptionDate;
	}

	public void setSubscriptionDate(Date subscriptionDate) {
		this.subscriptionDate = subscriptionDate;
	}

	/**
	 * Hash of the profile picture file, or null.
	 */
	public String getPhotoHash() {
		return photoHash;
	}

	public void setPhotoHash(String photoHash) {
		this.photoHash = photoHash;
	}

	public boolean getHasPassword() {
		return hasPassword;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	public boolean getSocialFeed() {
		return socialFeed;
	}

	public void setSocialFeed(boolean socialFeed) {
		this.socialFeed = socialFeed;
	}

	public boolean getIsFacebookConnected() {
		return isFacebookConnected;
	}

	public void setIsFacebookConnected(boolean isFacebookConnected) {
		this.isFacebookConnected = isFacebookConnected;
	}

	public boolean isSmsSubscribtion() {
		return smsSubscribtion;
	}

	public void setSmsSubscribtion(boolean smsSubscribtion) {
		this.smsSubscribtion = smsSubscribtion;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isShouldSubscribe() {
		return shouldSubscribe;
	}

	public void setShouldSubscribe(boolean shouldSubscribe) {
		this.shouldSubscribe = shouldSubscribe;
	}

	public boolean isNeedToAcceptTermsConditions() {
		return needToAcceptTermsConditions;
	}

	public void setNeedToAcceptTermsConditions(boolean needToAcceptTermsConditions) {
		this.needToAcceptTermsConditions = needToAcceptTermsConditions;
	}

	/**
	 * The mobile number the server detected for this user, or null.
	 */
	public String getDetectedMSISDN() {
		return detectedMSISDN;
	}

	public void setDetectedMSISDN(String detectedMSISDN) {
		this.detectedMSISDN = detectedMSISDN;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * Null while the user has no subscription.
	 */
	public PremiumPackage getPremiumPackage() {
		return premiumPackage;
	}

	public void setPremiumPackage(PremiumPackage premiumPackage) {
		this.premiumPackage = premiumPackage;
	}

	public AuthenticateUserOperation.AuthenticationMethod getLoginType() {
		return loginType;
	}

	public void setLoginType(AuthenticateUserOperation.AuthenticationMethod loginType) {
		this.loginType = loginType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFbAccessToken() {
		return fbAccessToken;
	}

	public void setFbAccessToken(String fbAccessToken) {
		this.fbAccessToken = fbAccessToken;
	}
}

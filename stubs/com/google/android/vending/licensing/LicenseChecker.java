/*
 * Stand-in for Google Play's licensing client (the Play licence server cannot be reached here).
 * Only the members that MyLicenseChecker uses. It always refuses: no key, setting or date lets it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/** Asks the licence server whether this app is licensed; here the answer is always no */
public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/**
	 * The callback runs at once on the calling thread, before checkAccess returns; the library
	 * answers asynchronously.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		Log.d("LicenseChecker", "no licence server: not licensed");
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}

/*
 * Stand-in for Google Play's licensing client (the Play licence server cannot be reached here).
 * Only the members that MyLicenseChecker uses.
 */
package com.google.android.vending.licensing;

/** Receives the result of a licence check */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}

/*
 * Stand-in for Google Play's licensing client (the Play licence server cannot be reached here).
 * Only the members that MyLicenseChecker uses.
 */
package com.google.android.vending.licensing;

/** The answers a licence check can give */
public interface Policy {
	/**
	 * These codes differ from the library's values; compare by name.
	 */
	int NOT_LICENSED = 1;
	int RETRY = 2;
}

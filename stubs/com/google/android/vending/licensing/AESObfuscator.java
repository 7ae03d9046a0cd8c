/*
 * Stand-in for Google Play's licensing client (the Play licence server cannot be reached here).
 * Only the members that MyLicenseChecker uses.
 */
package com.google.android.vending.licensing;

/** Obfuscates the stored licence answers with a key made of the salt, the app and the device */
public class AESObfuscator {
	/**
	 * All three arguments are ignored here; the library derives its key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}

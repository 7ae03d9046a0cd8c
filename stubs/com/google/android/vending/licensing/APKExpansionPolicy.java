/*
 * Stand-in for Google Play's licensing client (the Play licence server cannot be reached here).
 * Only the members that MyLicenseChecker uses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;

/** Keeps the expansion files that a licensed answer names; the stand-in server names none */
public class APKExpansionPolicy implements Policy {
	private final ArrayList<String> urls = new ArrayList<String>();
	private final ArrayList<String> fileNames = new ArrayList<String>();
	private final ArrayList<Long> fileSizes = new ArrayList<Long>();

	public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
	}

	public void resetPolicy() {
		urls.clear();
		fileNames.clear();
		fileSizes.clear();
	}

	/**
	 * Nothing fills the lists, so this is always 0 and every getter throws for any index.
	 */
	public int getExpansionURLCount() {
		return urls.size();
	}

	public String getExpansionURL(int index) {
		return urls.get(index);
	}

	public String getExpansionFileName(int index) {
		return fileNames.get(index);
	}

	public long getExpansionFileSize(int index) {
		return fileSizes.get(index);
	}
}

/*
 * Runs a license check on construction. When access is allowed, it reads the first expansion-file
 * entry from the policy and starts the caller's service intent with that entry's URL, file name
 * and size as extras. The check is asynchronous: the fields behind the getters stay null or zero
 * until allow runs, and denial or error resets them. A denial caused by failing to reach the
 * server shows a message and opens MapDownloadDialog, while a not-licensed result only shows a
 * message.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.fensavo.TravelHawaiiAppFree.MapClasses.MapDownloadDialog;

public class MyLicenseChecker 
{
	public static LicenseChecker mChecker;

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	String BASE64 = "YOUR_BASE64_PUBLIC_KEY";
	
	Context context;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	String deviceId;
	String downloadURL=null;
	long actualMapSize = 0;
	String currentFileName=null;
	
	APKExpansionPolicy policy;
	
	Intent serviceIntent;
	public MyLicenseChecker(final Context context, String packageName, String deviceId, Intent serviceIntent)
	{
		Log.d("MyLicenseChecker", "started");
		
		this.deviceId=deviceId;
		this.context=context;
		this.serviceIntent=serviceIntent;
		
		Log.d("MyLicenseChecker", "Device ID: " + deviceId);
		
        // Construct the LicenseChecker with a policy.
		AESObfuscator AESobf=new AESObfuscator(SALT,packageName,deviceId);

		policy = new APKExpansionPolicy(context, AESobf);
			policy.resetPolicy();
		LicenseChecker mChecker = new LicenseChecker(context, policy, BASE64);

		mLicenseCheckerCallback= new MyLicenseCheckerCallback();

		Log.d("MyLicenseChecker", "Ready to check access");
        
		// Returns at once; the outcome arrives later through allow, dontAllow or applicationError.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {

			@Override
			public void allow(int policyReason) 
			{
				Log.d("MyLicenseChecker", "allow");
				// Only entry 0 is read; any further expansion files are ignored.
				int count = policy.getExpansionURLCount();
				Log.d("Expansion", "count: " +count);

				if (count>0)
				{	
					currentFileName=policy.getExpansionFileName(0);
					Log.d("MyLicenseChecker", "currentFileName: " + currentFileName);
					// If an entry exists but has no file name, nothing is started and no message
					// is shown.
					if (currentFileName!=null)
					{
						actualMapSize=policy.getExpansionFileSize(0);
						Log.d("MyLicenseChecker","File Size:"+ String.valueOf(actualMapSize));
					
						downloadURL=policy.getExpansionURL(0);
						Log.d("MyLicenseChecker", "URL: " + downloadURL );
					
						serviceIntent.putExtra("downloadUrl", downloadURL);
						serviceIntent.putExtra("fileName", currentFileName);
						serviceIntent.putExtra("actualFileSize", actualMapSize);					
					
						// The intent given to the constructor decides which service receives the
						// download details.
						context.startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(context, context.getString(R.string.license_there_is_no_map), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void dontAllow(int policyReason) 
			{
				Log.d("MyLicenseChecker", "Don't allow, policyReason:" + policyReason);
                // Cleared first, so the getters report no file for any denial, including reasons
                // other than the two handled below.
                actualMapSize = 0;
				downloadURL=null;
				currentFileName=null;
				
				if (policyReason==Policy.RETRY)
				{
					Toast.makeText(context, context.getString(R.string.app_name)
							+ ": " 
							+ context.getString(R.string.license_error_contacting_server) 
							+ ".", Toast.LENGTH_LONG).show();
				
					Intent x=new Intent();
					x.setClass(context, MapDownloadDialog.class);
					// Required because the context may not be an Activity, and starting an
					// activity from a non-activity context needs a new task.
					x.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(x);
				}
				else if(policyReason==Policy.NOT_LICENSED)
				{
					Log.d("MyLicenseChecker", "NOT_LICENSED" );
					Toast.makeText(context,  context.getString(R.string.app_name) 
							+ ": " 
							+ context.getString(R.string.license_problem_with_license) 
							+ ".", Toast.LENGTH_LONG).show();
					
				}
			} 

			@Override
			public void applicationError(int errorCode) 
			{
				Log.d("MyLicenseChecker", "Application error");
				// The two strings are joined with no separator, unlike the other messages.
				Toast.makeText(context,  context.getString(R.string.app_name) 
						+ context.getString(R.string.license_application_error), Toast.LENGTH_LONG).show();
                actualMapSize = 0;
				downloadURL=null;
				currentFileName=null;
				
			}
    }   

	/**
	 * @return the downloadURL
	 */
	public String getDownloadURL() {
		// Null before allow fills it in, and again after a denial or application error.
		Log.d("MyLicenseChecker", "Download URL: " + downloadURL );
		return downloadURL;
	}

	/**
	 * @return the currentFileName
	 */
	public String getCurrentFileName() {
		Log.d("MyLicenseChecker", "CurrentFileName: " + currentFileName);
		return currentFileName;
	}

	/**
	 * @return the actualMapSize
	 */
	public long getActualMapSize() {
		// Zero until allow reads the size, and again after a denial or error.
		return actualMapSize;
	}
}

/*
 * Shows a dialog reporting how much of the map file is already on external storage and lets the
 * user start, restart or stop the download service. onResume measures the file on disk, first the
 * obb expansion file and then the MobileRefTravel map file, and records which one it found. It
 * then rebuilds the dialog, so onCreateDialog computes the percentage and connectivity message
 * from fresh values. Which buttons are enabled depends on static flags in DownloadService and on
 * the measured size. One click listener handles every button, then closes the dialog and finishes
 * the activity.
 */
package com.fensavo.TravelHawaiiAppFree.MapClasses;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavo.TravelHawaiiAppFree.DownloadService;
import com.fensavo.TravelHawaiiAppFree.MyLicenseChecker;
import com.fensavo.TravelHawaiiAppFree.R;
import com.fensavo.TravelHawaiiAppFree.myApplication;

import java.io.File;

public class MapDownloadDialog extends Activity {

	String  deviceId;
	/**
	 * Reset on every resume and left at 0 when neither file exists.
	 */
	long fileSize = 0; // in bytes
	/**
	 * True when the size came from the MobileRefTravel file instead of the obb file; in that case
	 * the restart button is disabled.
	 */
	boolean mobreftravel = false ; 
	static final int DIALOG_MAP_DOWNLOAD = 0;
	final Context context = this;
	/**
	 * Public and static, so other code can see whether this screen is between onResume and
	 * onPause.
	 */
	public static boolean isInForeground = false;
	Dialog dialog;
    /**
     * Forms part of the obb file name, as in main.1.<package>.obb.
     */
    static final String EXTENSION_VERSION = "1" ;
	
	/**
	 *  Called when activity is first loaded.*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		
		/**
		 * Get the device ID that is used in the license check.*/
		deviceId  = Settings.Secure.getString(MapDownloadDialog.this.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.d("MapDownloadDialog", "Device ID: " + deviceId);

	}


	/**
	 * Updates the maps progress dialog box each time activity resumes*/
	@Override
	public void onResume() {
		super.onResume();
		isInForeground = true;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Resetting here keeps a size measured on an earlier resume from carrying over when no
		// file is found now.
		fileSize = 0 ;
		// get the current file size
		final String filename = "main." + EXTENSION_VERSION + "." + getPackageName() +".obb"; 
		// The expansion file path is <external
		// storage>/Android/obb/<package>/main.1.<package>.obb.
		File f = new File(Environment.getExternalStorageDirectory() +  "/Android/obb/" +
				getPackageName() + "/" + filename);
		if (f.exists()){
			mobreftravel = false ;
			fileSize = f.length();
		}else{
			// The fallback file is named from myApplication.filename with a .map extension.
			f = new File(Environment.getExternalStorageDirectory() + "/MobileRefTravel/" + myApplication.filename + ".map");
			if (f.exists()){
				fileSize = f.length();

				mobreftravel = true ; 
			}//end if file exists

		}
		// show the download dialog
		removeDialog(DIALOG_MAP_DOWNLOAD);
		// Because removeDialog drops the cached dialog, showDialog calls onCreateDialog again, so
		// the text and buttons reflect the size just measured.
		showDialog(DIALOG_MAP_DOWNLOAD);



	}//end onResume

	@Override
	public void onPause() {
		super.onPause();

		isInForeground = false;

	}//End onPause




	private View.OnClickListener mCorkyListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.mapbutton1) {//If the download map button is pressed 

				final Intent intent = new Intent(MapDownloadDialog.this, DownloadService.class);
				
				Log.d("MapDownloadDialog", "Calling mlc from Button 1");
				// The service intent goes to MyLicenseChecker together with the device ID; this
				// listener does not start the service itself.
				new MyLicenseChecker(context, context.getPackageName(), deviceId, intent);

			} else if (id == R.id.mapbutton2) {//If the relaunch button is pressed 
				// start the service and pass a parameteric variable reset download = true;
				final Intent intent = new Intent(MapDownloadDialog.this, DownloadService.class);

				if (DownloadService.serviceState){
					Log.d("MapDownloadDialog", "Stopping service, Button 2");

					// downloadIsOn is cleared before the service is stopped.
					DownloadService.downloadIsOn = false;
					context.stopService(intent) ;
				}

				// The startFromScratch extra is added after any running service has been stopped,
				// so the new request carries the restart flag.
				intent.putExtra("startFromScratch", true);

				Log.d("MapDownloadDialog", "Calling mlc from Button 2");
				new MyLicenseChecker( context, context.getPackageName(), deviceId, intent);

			} else if (id == R.id.mapbutton3) {//If the run without map button is pressed 

				Toast.makeText(context, getString(R.string.download_dialog_you_can_continue),Toast.LENGTH_LONG).show();

				final Intent intent = new Intent(MapDownloadDialog.this, DownloadService.class);
				Log.d("MapDownloadDialog", "Stopping service, Button 3");
				
				DownloadService.downloadIsOn = false;
				context.stopService(intent); 


			} 	
			// Every button, including button4, which matches no branch, ends here. Reopening the
			// screen therefore runs onResume again.
			removeDialog(DIALOG_MAP_DOWNLOAD);
			finish();

		}
	};

	/**
	 * Builds the maps progress dialog box*/
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d("Dialog" , "created");
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MAP_DOWNLOAD:
			dialog = new Dialog(context);
			dialog.setContentView(R.layout.map_download_dialog);
			dialog.setTitle(getString(R.string.download_dialog_title));

			// calculate the percentage downloaded
			int percent = 0;
			final long mapFileSize = ((myApplication) getApplication()).getMapFileSize();

			
			if ( mapFileSize > 0){
				// For example, 50 MB on disk of a 200 MB map gives 0.25 * 100 = 25. The cast
				// truncates, so 99.9 becomes 99. The percentage stays 0 when the expected size is
				// not positive.
				percent = (int) ((fileSize /(double) mapFileSize)*100);

			}

			// get connectivity manager
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// build WIFI
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// adding mobile
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// get the message based on the download format
			String wifimsg = "" ; 

			// wifimsg stays empty while Wi-Fi is connected or connecting. It holds the
			// no-connection text when mobile data is also unavailable, and the size warning when
			// only mobile data is available.
			if (wifi == null || ! wifi.isConnectedOrConnecting()){
				// wifi is not available
				if (mobile == null || ! mobile.isConnectedOrConnecting()){
					// no download is possible
					wifimsg = getString(R.string.download_dialog_no_connection_wifi);
				}
				else	{
					 
					// The size is shown in whole megabytes through integer division; for example,
					// 157286400 bytes gives 150.
					wifimsg = getString(R.string.download_dialog_map_size_message_part1) + "  ~" + mapFileSize/(1024 * 1024) + getString(R.string.download_dialog_map_size_message_part2) ;

				}//end else
			
			}


			
			String msg = ""; //  
			// The "additional download" prefix appears whenever the file is below 100 percent.
			if (percent <100){
				msg =  getString(R.string.download_dialog_requires_additional_download) ; // "Additional download required";
			}
		
		
			TextView text = (TextView) dialog.findViewById(R.id.maptext);
			String filename = myApplication.filename + ".map" ;
			text.setText(   msg + wifimsg + "\n" + getString(R.string.download_dialog_file) + "(" +  filename  + 
					") " + getString(R.string.download_dialog_is_currently) + " " + String.valueOf(percent) + "% " + getString(R.string.download_dialog_downloaded) + "." );



			boolean serviceIsOn = DownloadService.serviceState ;

		// The stop button is enabled only while the download service reports that it is running.
		if (! serviceIsOn){
				dialog.findViewById(R.id.mapbutton3).setClickable(false);
				dialog.findViewById(R.id.mapbutton3).setEnabled(false);
			}else{
				dialog.findViewById(R.id.mapbutton3).setClickable(true);
				dialog.findViewById(R.id.mapbutton3).setEnabled(true);
			}
			// button4 is always clickable

			if ((!DownloadService.downloadIsOn) && (mapFileSize != fileSize)){
				// The download button is enabled only when no download is in progress and the size
				// on disk differs from the expected map size.
				dialog.findViewById(R.id.mapbutton1).setClickable(true);
				dialog.findViewById(R.id.mapbutton1).setEnabled(true);

			}else{
				dialog.findViewById(R.id.mapbutton1).setClickable(false);
				dialog.findViewById(R.id.mapbutton1).setEnabled(false);
			}
			

			// Restart needs some bytes of the obb file on disk; a size that came from the
			// MobileRefTravel file does not count.
			if ((fileSize != 0) && (!mobreftravel)){
				dialog.findViewById(R.id.mapbutton2).setClickable(true);
				dialog.findViewById(R.id.mapbutton2).setEnabled(true);

			}else{
				dialog.findViewById(R.id.mapbutton2).setClickable(false);
				dialog.findViewById(R.id.mapbutton2).setEnabled(false);
			}
			
			// All four buttons share one listener, which tells them apart by view ID.
			dialog.findViewById(R.id.mapbutton1).setOnClickListener(mCorkyListener);
			dialog.findViewById(R.id.mapbutton2).setOnClickListener(mCorkyListener);
			dialog.findViewById(R.id.mapbutton3).setOnClickListener(mCorkyListener);
			dialog.findViewById(R.id.mapbutton4).setOnClickListener(mCorkyListener);

			break;

		default:
			dialog = null;
		}       
		return dialog;
	}

}//end class MapDownloadDialog

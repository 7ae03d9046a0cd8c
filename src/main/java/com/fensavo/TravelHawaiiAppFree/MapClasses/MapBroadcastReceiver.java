package com.fensavo.TravelHawaiiAppFree.MapClasses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fensavo.TravelHawaiiAppFree.DownloadService;

/**
 * Reacts to connectivity broadcasts. On a new connection it only re-sends an intent to
 * DownloadService when that service is already marked as running.
 */
public class MapBroadcastReceiver extends BroadcastReceiver{
@Override
	
	public void onReceive(Context context, Intent intent) {//Get the action of the broad cast request passed in
		String action = intent.getAction();
		Log.d(MapBroadcastReceiver.class.getSimpleName() , "action: " + action);
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))//If the action is a connectivity change 
			{ 
			Log.d("MapBroadcastReceiver","NETWORK_STATE_CHANGED_ACTION");

			NetworkInfo networkInfo =  intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);//Get the network info passed with the broadcast
			if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))//If the state of the network is CONNECTED
			{
				Log.d("MapBroadcastReceiver","CONNECTED");
				boolean serviceIsOn = DownloadService.serviceState ;
				// A connection never starts a download on its own. The running flag on
				// DownloadService must already be set.
				if (serviceIsOn) {
					final Intent downloadServiceIntent = new Intent( context, DownloadService.class);
					downloadServiceIntent.putExtra("networkStateBool", true);
					downloadServiceIntent.putExtra("networkState", 1);
					downloadServiceIntent.putExtra("networkType", networkInfo.getType());
					// If the service is already running, this hands the intent to its
					// onStartCommand instead of creating a new instance.
					context.startService(downloadServiceIntent);
				}
				
			}
			else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))//If the state of the network is DISCONNECTED
			{
				
			}
		}
	}
}

/*
 * Keeps one best-known device location in the static currentLocation and broadcasts an intent with
 * action "location" each time one of three listeners gets a fix that isBetterLocation accepts.
 * Network updates run continuously. GPS is switched on in short bursts by an hourly timer task. A
 * separate GPS listener runs at one-second intervals between mapStarted and mapFinished. A
 * five-second timer task stops the listeners when the keyguard is up or the app is in the
 * background, and restarts network plus a GPS burst once both conditions clear. Timer work reaches
 * the main thread through Handlers built during onCreate.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {
	
	/**
	 * Static so the static mapStarted and mapFinished can reach them; both stay null until
	 * onCreate runs.
	 */
	static LocationListener generalGPSMapListener;
	static LocationManager mLocMgrGPSMap;
	LocationListener generalGPSListener;
	LocationListener generalNetworkListener;
	LocationManager mLocMgrGPS;
	LocationManager mLocMgrNetwork;
	boolean mLocMgrGPSIsUpdating=false;
	boolean mLocMgrNetworkIsUpdating=false;
	/**
	 * Shared by all three listeners and read through getLocation; stays null until the first
	 * accepted fix.
	 */
	static Location currentLocation=null;
	/**
	 * One Timer thread runs both periodic tasks in turn, so a screen check and a location check
	 * never overlap; onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	private NotificationManager mNM;
	static TimerTask checkLocationTask;
	/**
	 * Last keyguard state sampled by the screen check, read by the location task.
	 */
	boolean showing=false;
	/**
	 * Set on every screen-check tick that finds the screen locked or the app in the background,
	 * and cleared only by the restart message; while true the hourly GPS burst is skipped.
	 */
	boolean thereWasAStopDueToScreenAction=false;
	/**
	 * Decides whether GPS bursts and screen stops also register or remove the map listener.
	 */
	static boolean isInMapMode=false;
	/**
	 * 120000 ms window inside which isBetterLocation compares accuracy instead of age.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	@Override
	public void onCreate() {
		Log.d(null, "Service oncreate()");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mLocMgrGPS=(LocationManager) getSystemService(LOCATION_SERVICE);
		mLocMgrNetwork=(LocationManager) getSystemService(LOCATION_SERVICE);
		mLocMgrGPSMap=(LocationManager) getSystemService(LOCATION_SERVICE);
		
		// Define a listener that responds to location updates
		generalGPSListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Removes itself on the first fix, so each 20-second GPS burst yields at most one
				// GPS reading.
				mLocMgrGPS.removeUpdates(this);
				if (isBetterLocation(location,currentLocation))
				{
					currentLocation=location;

					// Receivers get only a flag and must call getLocation for the fix itself.
					Intent intent = new Intent("location");
					intent.putExtra("newLocationAvailable",true);						
					sendBroadcast(intent);
				}
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		  };
		  
		// Define a listener that responds to location updates
		generalNetworkListener = new LocationListener() {
			// Unlike the GPS listener it stays registered after a fix, until a screen stop removes
			// it.
			public void onLocationChanged(Location location) 
			{
				if (isBetterLocation(location,currentLocation))
				{
					currentLocation=location;
					
					Intent intent = new Intent("location");
					intent.putExtra("newLocationAvailable",true);						
					sendBroadcast(intent);
				}
		    }
		    public void onStatusChanged(String provider, int status, Bundle extras) {}
		    public void onProviderEnabled(String provider) {}
		    public void onProviderDisabled(String provider) {}
		};
		
		// Define a listener that responds to location updates
		generalGPSMapListener = new LocationListener() 
		{
		    public void onLocationChanged(Location location) 
		    {
				if (isBetterLocation(location,currentLocation))
				{
					currentLocation=location;
						Intent intent = new Intent("location");
						intent.putExtra("newLocationAvailable",true);						
						sendBroadcast(intent);
				}
		    }

			public void onProviderDisabled(String provider) 
		    {
				if (provider.equals(LocationManager.GPS_PROVIDER))
				{
				}
		    }

		    public void onProviderEnabled(String provider) 
		    {
		    	if (provider.equals(LocationManager.GPS_PROVIDER))
		    	{
		    	}
		    }

		    public void onStatusChanged(String provider, int status, Bundle extras) 
		    {
		    	if (provider.equals(LocationManager.GPS_PROVIDER))
		    	{
		    	}
		    }
		  };
  
		  //Check every 5 seconds whether the screen is locked
			timer.scheduleAtFixedRate(new timerTaskCheckScreenBlocked(), 0, 5000);
	      
			//Turn on the GPS every 60 minutes (it is turned off again after 20 seconds)
			checkLocationTask=new timerTaskCheckLocation();
			// Delay 0 gives a first GPS burst right after creation, then one every 3600000 ms; the
			// task is kept static so the screen-check handler can run it directly on unlock.
			timer.scheduleAtFixedRate(checkLocationTask, 0, 1*60*60*1000);
			// Started without a screen check; the first screen-check tick, also at delay 0, stops
			// it again if the screen is locked or the app is in the background.
			startLocationMgrNetwork(); 
	}

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

	@Override
	public void onDestroy() {
		mLocMgrGPS.removeUpdates(generalGPSListener);
		mLocMgrGPSIsUpdating=false;
		mLocMgrNetwork.removeUpdates(generalNetworkListener);
		mLocMgrNetworkIsUpdating=false;
		timer.cancel();
	}
	
	 @Override
	    public IBinder onBind(Intent intent) {
	        return mBinder;
	    }

	    // This is the object that receives interactions from clients.
	    private final IBinder mBinder = new LocalBinder();    
	
	 /**
	     * Class for clients to access.  Because we know this service always
	     * runs in the same process as its clients, we don't need to deal with
	     * IPC.
	     */	    	
	    public class LocalBinder extends Binder {
	        /**
	         * Hands bound clients in the same process this running instance so they can call it
	         * directly.
	         */
	        LocationService getService() {
	            return LocationService.this;
	        }
	    }
    
      /**
       * Returns null until a fix has been accepted; static, so callers need no binding.
       */
      public static Location getLocation() {
			return currentLocation;
		}
	  
      /**
       * If onCreate has not yet built the manager, no request is made, but map mode is still set,
       * so the next GPS burst registers the map listener.
       */
      public static void mapStarted()
	  {
		  if (mLocMgrGPSMap!=null)
			  mLocMgrGPSMap.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, generalGPSMapListener);
		  setMapMode(true);
	  }
      
      /**
       * The static manager is used without a null check, so onCreate must already have run.
       */
      public static void mapFinished()
	  {
    	  setMapMode(false);
		  mLocMgrGPSMap.removeUpdates(generalGPSMapListener);
      }
      
      private static void setMapMode(boolean mapMode)
      {
    	  isInMapMode=mapMode;
      }
	
	
	/**
	 * A null current fix always loses. Otherwise a fix more than two minutes newer wins, and one
	 * more than two minutes older loses. Within that window a more accurate fix wins, a newer fix
	 * that is no less accurate wins, and a newer fix from the same provider wins unless its radius
	 * is over 200 m worse. Example: current 30 m, new 250 m, 30 s newer, same provider, so
	 * accuracyDelta is 220 and the result is false.
	 */
	public boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean returnValue = false;

		if (currentBestLocation == null) {
			returnValue= true;
		}
		else {

			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				returnValue= true;
			}

			else if (isSignificantlyOlder) {
				returnValue= false;
			}

			else {

				// The int cast truncates toward zero, so a difference such as 0.6 m counts as
				// equal and a newer fix then wins through isNewer && !isLessAccurate.
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				boolean isFromSameProvider = isSameProvider(
						location.getProvider(), currentBestLocation.getProvider());

				if (isMoreAccurate) {
					returnValue= true;
				} else if (isNewer && !isLessAccurate) {
					returnValue= true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					returnValue= true;
				} else {
					returnValue= false;
				}
			}
		}

		return returnValue;
	}
	
/**
 * Two null providers count as the same; null against non-null counts as different.
 */
private boolean isSameProvider(String provider1, String provider2) {
		
		if (provider1 == null) {
		  return provider2 == null;
		}
		return provider1.equals(provider2);
	}
    
    private class timerTaskCheckScreenBlocked extends TimerTask
    {

		@Override
		public void run() 
		{
			KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			showing = kgMgr.inKeyguardRestrictedInputMode();
			
			//Screen unlocked and the application in the foreground?
			if(showing==false && ((myApplication) getApplication()).isInForeground() )
			{
				if (thereWasAStopDueToScreenAction)
				{
					Bundle b = new Bundle();     
	                b.putBoolean("start", true);
	                Message m=new Message();
	                m.setData(b);
	                try
	                {
	                	// Sent from the timer thread; this Handler was created while onCreate
	                	// built the task, so it delivers on the main thread.
	                	updateUI.sendMessage(m);
	                }
	                catch (Exception e)
	                {
	                	e.printStackTrace();
	                }
				}
			}
			else
			{
				stopLocationMgrGPS();
				stopLocationMgrNetwork();
				// isInMapMode stays set, so the next GPS burst after unlock registers the map
				// listener again.
				if (isInMapMode)
				{
					mLocMgrGPSMap.removeUpdates(generalGPSMapListener);	
				}
				thereWasAStopDueToScreenAction=true;
			}
		}
	    private Handler updateUI = new Handler(){  
	        @Override  
	        public void dispatchMessage(Message msg) 
	        {  
	             super.dispatchMessage(msg);
	             Bundle b = msg.getData();  
	             if(b.getBoolean("start"))
	             {
	 				// Cleared before the location task runs, because its run skips the burst while
	 				// this flag is true.
	 				thereWasAStopDueToScreenAction=false;
	 				startLocationMgrNetwork();

		         	// A direct call on the main thread, outside the timer, giving an immediate GPS
		         	// burst on unlock in addition to the hourly schedule.
		         	checkLocationTask.run();

	             }
	        }		    	
	    };  			    	
    }
	
    /**
     * Turns the GPS on for 20 seconds while the screen is unlocked and the application is in the foreground.
     */
    private class timerTaskCheckLocation extends TimerTask
    {

		@Override
		public void run() 
		{
			Bundle b = new Bundle();     
            b.putBoolean("start", true);
            Message m=new Message();
            m.setData(b);
            
			// Skips the burst if the screen was last seen locked, the app is in the background, or
			// a screen stop still awaits its restart.
			if (!showing && ((myApplication) getApplication()).isInForeground() && !thereWasAStopDueToScreenAction)
			{	
                try
                {
                	updateUI.sendMessage(m);
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
			}
		}
	    private Handler updateUI = new Handler(){  
	        @Override  
	        public void dispatchMessage(Message msg) 
	        {  
	             super.dispatchMessage(msg);
	             Bundle b = msg.getData();  
	             if(b.getBoolean("start"))
	             {
	             		startLocationMgrGPS(); 
	              		if (isInMapMode)
							mLocMgrGPSMap.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, generalGPSMapListener);
		
	             		// After 20000 ms only the general GPS listener is removed, and only if no
	             		// screen stop already removed it; in map mode the map listener keeps
	             		// running.
	             		postDelayed(new Runnable()
						{
							@Override
							public void run() 
							{
								if (!thereWasAStopDueToScreenAction)
									stopLocationMgrGPS();								
							}
						}, 20000);
	             }
	        }		    	
	    };  			   
    }

    private void startLocationMgrGPS()
    {
		// Nothing is requested while the user has GPS turned off; updates come every 1000 ms with
		// no minimum distance.
		if (mLocMgrGPS.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			mLocMgrGPS.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, generalGPSListener);
			mLocMgrGPSIsUpdating=true;
		}	
    }
	
    private void stopLocationMgrGPS()
    {
		mLocMgrGPS.removeUpdates(generalGPSListener);
		mLocMgrGPSIsUpdating=false;        
    }
    
    private void startLocationMgrNetwork()
    {
		if (mLocMgrNetwork.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			// At most one fix per 600000 ms (ten minutes) and only after 100 m of movement.
			mLocMgrNetwork.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*60*1000,100, generalNetworkListener);
			mLocMgrNetworkIsUpdating=true;
		}	
    }
    
    private void stopLocationMgrNetwork()
    {
		mLocMgrNetwork.removeUpdates(generalNetworkListener);
		mLocMgrNetworkIsUpdating=false;        
    }

    
}

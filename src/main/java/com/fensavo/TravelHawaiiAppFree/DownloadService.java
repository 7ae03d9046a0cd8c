/*
 * Runs a background map download. onStartCommand turns the start intent's extras into a message
 * for a handler on its own thread. That handler either streams the file into this package's folder
 * under external storage's Android/obb directory, or, when a network-change start reports a
 * non-WiFi network, posts a notification that opens the download dialog. Unless startFromScratch
 * is set, the download appends to any partial file using an HTTP Range request, and it keeps an
 * ongoing progress notification under id 2 up to date. The static flags are shared with other
 * code: clearing downloadIsOn ends the read loop early, and completion is judged by comparing the
 * bytes on disk with the map size held by the application object.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fensavo.TravelHawaiiAppFree.MapClasses.MapDownloadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	/**
	 * downloadIsOn is read on every pass of the read loop, so setting it false from elsewhere
	 * stops the download after the current 1024-byte buffer; serviceState is also copied into the
	 * application object.
	 */
	public static boolean serviceState = false, killService = false, downloadIsOn=false;
	
    /** Commands handled by the service handler */
    static final int MSG_DOWNLOAD = 1, MSG_NOWIFI=2;
	/**
	 * Static so that killNotif can cancel notifications without a service instance; it stays null
	 * until the first onCreate.
	 */
	private static NotificationManager mNM;
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    long actualMapSize;
    SharedPreferences preferences;
    private Context context;
    String downloadUrl, currentFileName; 
    Messenger mMessenger;
    /**
     * mapFileSize is the expected total from the application object and is used only for the
     * completion test; actualFileSize comes from the intent and drives progress and the space
     * check; downloadedMapFileSize is the byte count the last loop reached, including bytes
     * already on disk.
     */
    long mapFileSize=0, actualFileSize=0, downloadedMapFileSize=0;
    /**
     * wifibool only changes the text of the paused notification; startFromScratch decides both
     * whether the existing file length is used as the resume offset and whether the output stream
     * appends.
     */
    boolean wifibool=true, startFromScratch=false;
    Notification notif=null;
    
	@Override
    public void onCreate() {
    	serviceState = true;								// on per-application basis
    	((myApplication)this.getApplication()).setServiceState(serviceState);
		Log.d("SERVICE-ONCOMMAND", "onCreate");
    	context = getApplicationContext();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Downloads run on this separate looper, so blocking network reads stay off the main
        // thread, and queued start messages are handled one at a time in order.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
        thread.start();
        
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // The Messenger wraps the same handler and is what onBind hands to clients.
        mMessenger = new Messenger(mServiceHandler);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		serviceState = true;												// on per-application basis
		((myApplication)this.getApplication()).setServiceState(serviceState);
		Log.d("SERVICE-ONCOMMAND", "onStartCommand, serviceIsOn: " + serviceState );
		killService=false;
		Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = MSG_DOWNLOAD;
        // With no extras, a plain MSG_DOWNLOAD is still sent, reusing the URL and file name left
        // in the fields by an earlier start.
        Bundle extra = intent.getExtras();
        if (extra != null){
        	Log.d("SERVICE-ONCOMMAND", "extra != null");
        	boolean networkStateBool = extra.getBoolean("networkStateBool");
	        // getBoolean yields false when the key is absent, so any intent without
	        // networkStateBool is read as a request carrying the download parameters.
	        if (networkStateBool==false){
	        	Log.d("SERVICE-ONCOMMAND", "!networkStateBool");
		        mapFileSize = ((myApplication)this.getApplication()).getMapFileSize();
		        startFromScratch = extra.getBoolean("startFromScratch");
		        Log.d("SERVICE-ONCOMMAND", "startFromScratch: " + startFromScratch);
	        	downloadUrl = extra.getString("downloadUrl");
	    		currentFileName = extra.getString("fileName");
	    		actualFileSize = extra.getLong("actualFileSize");
	    		
	    		Log.d("SERVICE-URL", downloadUrl);
	        }else{
	        	// A network-change start always resumes the existing partial file rather than
	        	// starting over.
	        	startFromScratch = false; 
	        	Log.d("SERVICE-NETWORK-STATE", String.valueOf(extra.getInt("networkState")));
	        	int networkType = extra.getInt("networkType");
	        	// On WiFi, msg.what stays MSG_DOWNLOAD and the download resumes; any other network
	        	// type replaces it with MSG_NOWIFI.
	        	if (networkType == ConnectivityManager.TYPE_WIFI){
	        		wifibool = true;
	        		//GO TO MAP DOWNLOAD
	        	}else{
	        		//offer the download options instead
	        		wifibool = false;
	        		msg.what = MSG_NOWIFI;
	        	}
	        	Log.d("SERVICE-DOWNLOAD", String.valueOf(downloadIsOn));
	        }
        }
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;				//do NOT restart the service after return
	}
	
	@Override
    public void onDestroy() {
		Log.d("SERVICE-DESTROY", "DESTROY");
		mMessenger = null;
		mServiceHandler = null;
		// Quitting the looper ends the handler thread, and messages still queued are not handled.
		mServiceLooper.quit();
		downloadIsOn=false;
		mNM.cancelAll();
		serviceState = false;												// on per-application basis
    	((myApplication)this.getApplication()).setServiceState(serviceState);
    }
	
	private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
            case MSG_DOWNLOAD:
            	downloadFile();
            	Log.d("SERVICE_MESSAGE", "downloadFile finished, downloadedMapFileSize=" + downloadedMapFileSize + ", mapFileSize=" + mapFileSize);
            	// Equality means the whole map is on disk, e.g. 50,000,000 bytes downloaded
            	// against a mapFileSize of 50,000,000. A paused loop leaves the sizes unequal, and
            	// so does an exception, which keeps the previous downloadedMapFileSize. In those
            	// cases no completion notice is shown.
            	if(downloadedMapFileSize==mapFileSize){
                	if (notif!=null){
                		notif.contentView.setTextViewText(R.id.status_text, getString(R.string.download_service_download_finished));
                		notif.contentView.setProgressBar(R.id.status_progress, 100, 100, false);
                		notif.flags=Notification.FLAG_AUTO_CANCEL;
            			Intent notificationIntent = new Intent(context, MapScreen.class);
                		notificationIntent.putExtra("type", "nearby");
                		notificationIntent.putExtra("killservice", true);
                		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                		notif.contentIntent = contentIntent;
                		// Reposts the finished notification under id 2, which the download loop
                		// had cancelled. It now auto-cancels, and tapping it opens MapScreen with
                		// the killservice extra.
                		startForeground(2, notif);
                	}
            		// Only raises the flag; the service itself is not stopped here.
            		killService=true;		//Kill service
            		Toast.makeText(context, getString(R.string.app_name) + ": " + getString(R.string.download_service_map_finished_downloading), Toast.LENGTH_LONG).show();
            	}
            	break;
            case MSG_NOWIFI:
            	showNoWiFiNotification(getString(R.string.download_service_click_for_options), getString(R.string.app_name));
        		break;
        	default:
            	super.handleMessage(msg);
            }
        }
    }
	
	public void downloadFile(){
		downloadFile(downloadUrl, currentFileName);
	}
	
	/**
	 * Posted under the app_name id, so each later error or no-WiFi notice replaces the previous
	 * one without touching the progress notification with id 2.
	 */
	void showNotification(String message, String title){
		CharSequence text = message;
		Notification notif = new Notification(R.drawable.warning_icon, getString(R.string.app_name), System.currentTimeMillis());
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(this, Listest.class);		
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notif.setLatestEventInfo(this, title, text, contentIntent);
        mNM.notify(R.string.app_name, notif);
	}
	
	void showNoWiFiNotification(String message, String title){
		CharSequence text = message;
		Notification notif = new Notification(R.drawable.warning_icon, getString(R.string.app_name), System.currentTimeMillis());
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(this, MapDownloadDialog.class);		
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notif.setLatestEventInfo(this, title, text, contentIntent);
        mNM.notify(R.string.app_name, notif);
	}
	
	/**
	 * Builds the ongoing custom-layout notification starting at 0 of 100, posts it under id 2, and
	 * returns the same object so the download loop can keep updating and reposting it.
	 */
	Notification showProgressNotification()  {
		Notification notif = new Notification(R.drawable.icon, getString(R.string.app_name) + " " + getString(R.string.download), System.currentTimeMillis());
        notif.flags |= Notification.FLAG_ONGOING_EVENT;
        notif.contentView = new RemoteViews(getPackageName(), R.layout.download_progress);
        notif.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_menu_save);
        notif.contentView.setTextViewText(R.id.status_text, getString(R.string.download_service_map_in_progress) + ": " + myApplication.filename + ".map");
        notif.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
        Intent notificationIntent = new Intent(this, MapDownloadDialog.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notif.contentIntent = contentIntent;
        mNM.notify(2, notif);
               
        return notif;
	}
	public void downloadFile(String fileURL, String fileName){
    	// Free space in MB is available blocks times block size, divided by 1024 twice; e.g.
    	// 25,600 blocks of 4096 bytes gives 100 MB.
    	StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double MB_Available = (((double)stat_fs.getAvailableBlocks() * stat_fs.getBlockSize()) / 1024)/1024;
        Log.d("MB", ""+MB_Available);
        
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connMgr
        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        NetworkInfo mobile = connMgr
        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With neither WiFi nor mobile connected or connecting (a null NetworkInfo counts as not
        // connected), no download is tried and the service stops itself.
        if ((wifi == null || !wifi.isConnectedOrConnecting()) && (mobile == null || !mobile.isConnectedOrConnecting())) {
        	Toast.makeText(this, getString(R.string.download_service_no_connection), Toast.LENGTH_LONG).show();
        	stopSelf();
        }else{
        	try {
        		// The results of mkdir are not checked; if a folder cannot be created, opening the
        		// output stream throws and the catch block reports a pause.
        		File OBBFilesFolder = new File(Environment.getExternalStorageDirectory() + "/Android/obb/");
                if (!OBBFilesFolder.exists() || !OBBFilesFolder.isDirectory()) OBBFilesFolder.mkdir();
                File myAppPackageFilesFolder = new File(OBBFilesFolder.getAbsolutePath() + "/" + getPackageName());
                if (!myAppPackageFilesFolder.exists() || !myAppPackageFilesFolder.isDirectory()) myAppPackageFilesFolder.mkdir();
                
        		Log.d("CURRENT PATH", myAppPackageFilesFolder.getPath());
	        	long existingMapSize= 0;
	        	Log.d("TEST", "-1 "+ fileName);
	        	File file = new File(myAppPackageFilesFolder.getPath(), fileName);
	        	Log.d("TEST", "0");
	        	// The length of an existing file becomes the resume offset unless the caller asked
	        	// to start over.
	        	if (file.exists() && !startFromScratch){
	        		existingMapSize = file.length(); 
	        		Log.d("existingMapSize",existingMapSize+"");
	        	}
	        	Log.d("TEST", "1");
	        	URL u = new URL(fileURL);
	        	Log.d("TEST", "2");
	        	HttpURLConnection c = (HttpURLConnection) u.openConnection();
	        	Log.d("TEST", "3");
	        	c.setRequestMethod("GET");
	        	c.setDoOutput(false);
	        	Log.d("TEST", "4");
	        	// Asks the server for the rest of the file; e.g. 3,000,000 bytes on disk sends
	        	// "bytes=3000000-".
	        	if (existingMapSize>0 && !startFromScratch){					//resume a partial download
	        		c.setRequestProperty("Range", "bytes=" + existingMapSize + "-");
	        		Log.d("Range", "bytes=" + existingMapSize + "-");
	        	}
	        	Log.d("TEST", "5");
	        	c.connect();
	        	Log.d("TEST", "6");
	        	long longFileSize = actualFileSize;
	        	// Compares whole megabytes still needed against free space; e.g. a 120 MB map with
	        	// 30 MB on disk needs 90, so 90 MB or less free posts the error and returns
	        	// without writing.
	        	int fileSize = (int)(actualFileSize/1048576);
	        	Log.d("FILESIZE", longFileSize + "");
	        	if (MB_Available <= (fileSize-existingMapSize/1048576)) {
	        		showNotification(getString(R.string.download_service_not_enough_space), getString(R.string.notification_error));
	        		c.disconnect();
	        		return;
	        	}
		        FileOutputStream f;
	        	// Append mode puts the new bytes after the partial file, while starting from
	        	// scratch truncates it.
	        	f = new FileOutputStream(new File(myAppPackageFilesFolder.getPath(), fileName), !startFromScratch);
	        	InputStream in = c.getInputStream();
	        	byte[] buffer = new byte[1024];
	        	// Progress is a percentage of actualFileSize; e.g. 30 MB of 120 MB gives 25. The
	        	// notification updates only when progress has risen by at least 5 points since the
	        	// last update, and with progressOld starting at 1 the first update comes at 6
	        	// percent.
	        	int len1 = 0, progress=0, progressOld=1;
	        	long sumlen = existingMapSize;
	        	float sumlenfloat;
	        	notif = showProgressNotification();
	        	notif.contentView.setTextViewText(R.id.status_text, getString(R.string.download_service_map_in_progress) + ": " + myApplication.filename + ".map");
	        	mNM.notify(2, notif);
	        	downloadIsOn=true;
	        	// The loop ends at end of stream, when read returns -1, or when downloadIsOn is
	        	// cleared. A normal finish leaves downloadIsOn true.
	        	while ( (downloadIsOn) && (len1 = in.read(buffer)) > 0 ) {
	        		f.write(buffer,0, len1);
	        		sumlen+=len1; 
	        		sumlenfloat=sumlen;
	        		progress = (int) (sumlenfloat/longFileSize*100.0f);
	        		if((progress-progressOld)>4){
	        			Log.d("progress", progress+""); 
	        			notif.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
	        			mNM.notify(2, notif);
	        			progressOld = progress;
	        		}
	        	}
	        	if(!downloadIsOn) Log.d("SERVICE-PAUSE", String.valueOf(downloadIsOn));
	        	// The progress notification is removed whether the loop finished or paused; the
	        	// handler reposts it on completion.
	        	mNM.cancel(2);
				Log.d("newyork SUMLEN",sumlen+"");
				// sumlen started at existingMapSize, so after a full resume it equals the whole
				// file size the handler compares against.
				downloadedMapFileSize=sumlen;
	        	f.close();
        	} catch(Exception e){
        		Log.d("Downloader Exception", e.getClass().toString());
            	downloadIsOn=false;
        		String msg = e.getMessage();
        		if (msg!=null){
        			Log.d("Downloader", msg);
        			if (msg.trim().equals("Connection timed out")) Log.d("Downloader", "Connection did time out");
        		}
        		Toast.makeText(this, getString(R.string.app_name) + ": " + getString(R.string.download_service_map_stopped), Toast.LENGTH_LONG).show();
        		if (notif!=null){
        			String message = getString(R.string.download_service_paused);
        			// Adds the no-WiFi note only after a network-change start reported a non-WiFi
        			// network.
        			if((!wifibool))message+=" "+getString(R.string.download_service_no_wifi);
        			Intent notificationIntent = new Intent(this, MapDownloadDialog.class);
        			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        			notif.contentIntent = contentIntent;
        			notif.contentView.setTextViewText(R.id.status_text, message);
        			mNM.notify(2, notif);
        		}
        	}
        }
    }
	
	/**
	 * onBind in this class returns the Messenger's binder, not a LocalBinder.
	 */
	public class LocalBinder extends Binder {
        DownloadService getService() {
			  // Return this instance of DownloadService so clients can call public methods
			  return DownloadService.this;
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
        // Binding yields an interface only when the intent's action equals this class's name;
        // otherwise null is returned.
        if (DownloadService.class.getName().equals(intent.getAction())) {
            Log.d("SERVICE-BOUND", "Bound by intent " + intent);
            ret = mMessenger.getBinder();
        }
        return ret;
	}
	/**
	 * Cancels every notification of the app, both progress and error notices; it does nothing
	 * before a service instance has set mNM.
	 */
	public static void killNotif(){
		if (mNM!=null) mNM.cancelAll();		
	}
}

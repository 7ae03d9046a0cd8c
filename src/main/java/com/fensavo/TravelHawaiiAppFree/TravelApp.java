/*
 * Shows one page of a travel guide bundled as HTML in the app's aFull asset folder inside a
 * WebView, and wraps it with navigation, favourites, find-on-page and speech controls. The
 * WebViewClient decides where each link goes: web and system links open in other apps, a page of
 * the same guide loads in place, and anything else opens a new copy of this screen. The current
 * anchor, URL, scroll fraction and "coming from" marker are shared with other screens through the
 * myApplication object. onPause stores the scroll fraction and page, and onPageFinished restores
 * them when the user returns from the map or nearby screens. Helper methods read the page's asset
 * file again and pull a title, a point id or coordinates out of its HTML with regular expressions.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TravelApp extends Activity {
	   private WebView mWebView;
	   ExpandableListView listView;
	   ExpandableListAdapter mAdapter;
	   ProgressDialog loadingDialog;
	   ProgressDialog favDialog;
	   ProgressDialog locationDialog;
	   GoogleAnalyticsTracker tracker;
	   
	   /**
	    * File name of the page relative to aFull, first from the "url" extra and then replaced
	    * with the last path segment on every onPageStarted that is not an anchor redirect.
	    */
	   String urlValue = "";
	   /**
	    * Untruncated title from the latest getTitle call; it is sent as the "title" extra when a
	    * link opens a new activity.
	    */
	   String titleValue = "";
	   String oldTitleValue = "";
	   /**
	    * Bridge exposed to page scripts under the name "Android". It is static, so each onCreate
	    * replaces the single instance that every TravelApp shares, and the speech menu uses
	    * whichever WebView was set on it last.
	    */
	   static JavascriptInterface javascriptInterface;
	    /**
	     * Static handle that each asset-reading method sets again before opening a file.
	     */
	    static AssetManager assetManager;
	    private final Context context = this;
	    /**
	     * While true, the volume keys step through the find-on-page matches.
	     */
	    boolean findIsInProgress = false;
	    String from ="";
	    String titleExtra = "";
	    String s = "";
	    /**
	     * Current fragment name without the '#'. It is copied to the application object whenever
	     * it changes, and back navigation, onPause and plain page links clear it.
	     */
	    String anchor = "";
	    /**
	     * Tells onPageFinished whether to do anchor jumping or scroll restoring. onPageStarted
	     * clears it while redirecting a URL that carries a fragment, and it is also cleared just
	     * before the scripted anchor jump.
	     */
	    boolean load = true;
	    /**
	     * Taken from the "findOnPage" extra; when set, onCreate opens the find dialog once.
	     */
	    boolean findOnPage = false;
	    
		static final int DIALOG_FIND = 1;
		static final int DIALOG_ALERT = 2;
		 
		 
	    /**
	     * Both callbacks are empty, so binding only tracks the bound state in mIsBound.
	     */
	    ServiceConnection mConnection;
		boolean mIsBound = false;
		
	    int heightWithTopbar = 400;
	    int heightWithOutTopbar = 430;
	    /**
	     * getTitle compares this with 500 to pick the title length. The double-tap handler
	     * declares a local variable of the same name and does not change this field.
	     */
	    int width = 300;
	    GestureDetector gestureDetector = null;
	    
	    Menu menu = null;
	    
	    /**
	     * Every event goes to the normal view hierarchy first, then to the gesture detector, and
	     * the detector's answer is what gets returned. The detector is created in onCreate, before
	     * any touch can arrive.
	     */
	    @Override
	    public boolean dispatchTouchEvent(MotionEvent e) 
	    { 
	      super.dispatchTouchEvent(e);
	      return gestureDetector.onTouchEvent(e); 
	    } 

	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        
	        // Launch extras name the page, an optional fragment and whether find-on-page opens
	        // right away. A non-empty anchor goes to the application object so that later
	        // callbacks and other screens can read it.
	        Bundle extras = getIntent().getExtras();
	        if(extras !=null){
	            urlValue = extras.getString("url");
	            from = extras.getString("from");
	            titleExtra = extras.getString("title");
	            anchor = extras.getString("anchor");
	            findOnPage = extras.getBoolean("findOnPage");
	            if (anchor != null && !anchor.equals("")){
	            	((myApplication) this.getApplication()).setAnchor(anchor);
	            }
	        }
	        
	        mWebView = (WebView)findViewById(R.id.webview);
	        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        
	        // The interface is built before any page loads, so scripts in the first page can
	        // already call "Android".
	        javascriptInterface = new JavascriptInterface(this, this.getApplicationContext(), (myApplication) this.getApplication());
	        javascriptInterface.setWebView(mWebView);
	        
	        mWebView.addJavascriptInterface(javascriptInterface, "Android");
	        
	        if (gestureDetector == null) {
	    	    gestureDetector =
	    	      new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	    	      // Converts the tap into page coordinates. diff is the screen height left after
	    	      // the WebView and the bottom bar, so it is the space above the WebView. For
	    	      // example, a display of 800, a WebView of 600 and a bar of 80 give a diff of
	    	      // 120, and a tap at rawY 300 becomes 180. The x value is passed on unchanged.
	    	      public boolean onDoubleTap(final MotionEvent e) {
	    	    		
	    	    		View myTopBar = findViewById(R.id.topbar);
	    	
	    	View myBottomBar = findViewById(R.id.bottombar);
	    	int bottombarHeight = myBottomBar.getHeight();
	    	
        	Display display = getWindowManager().getDefaultDisplay();
        	int width = display.getWidth();
        	int height = display.getHeight();

        	DisplayMetrics metrics = new DisplayMetrics();
        	display.getMetrics(metrics);
        	
        	double diff = height-TravelApp.this.mWebView.getHeight()-bottombarHeight;

    				String rawY = String.valueOf((e.getRawY()-diff));
    				// getClass().toString() includes the package name, so a class in a package
    				// whose name contains "Free" takes this branch. Otherwise the page script
    				// getPosition receives x, y and the WebView size.
    				if (getClass().toString().contains("Free")){
				         Toast toast = Toast.makeText(TravelApp.this, "Double-click detected: Text-to-Speech is only available in full version", Toast.LENGTH_LONG);
				         toast.show();
				         
    				} else{
				         TravelApp.this.mWebView.loadUrl("javascript:getPosition("+e.getRawX() + ", " + rawY + ", "+TravelApp.this.mWebView.getWidth()+", "+TravelApp.this.mWebView.getHeight()+");");
				         
    				}

	    	    	return true;
	    	      }
	    	      });
	    	    }

	        
	        mWebView.setWebViewClient(new WebViewClient(){
	            	 
	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon){
	            	
	        		String arurl[];
	        		
	            	// When only the bare asset folder URL is left, the activity closes instead of
	            	// showing an empty page.
	            	String s = url.replaceAll("file:///android_asset/aFull/", "");
	                if(s.equals("")){
	                	finish();
	                } else {
	                	// A URL with text after '#' is split, e.g. ".../aFull/oahu.htm#beaches"
	                	// gives the page ".../aFull/oahu.htm" and the anchor "beaches". The page
	                	// is loaded again without its fragment, so the anchor jump is left to
	                	// onPageFinished. Only the text between the first and second '#' becomes
	                	// the anchor.
	                	if (url.contains("#") && url.indexOf("#") < url.length()-1 && !url.contains("javascript:")){
	                		arurl = url.split("#");
	                		s = arurl[0];
	                		anchor =  arurl[1];
	                		((myApplication) TravelApp.this.getApplication()).setAnchor(anchor);

	                		view.loadUrl(s);
	                		
	                       	load = false;
	                        		
	                	} else{
	                		// A new page load replaces any loading dialog still open. An
	                		// IllegalArgumentException from showing the new one is ignored, and
	                		// the page keeps loading without a dialog.
	                		load = true;
		    	            
		                	if(loadingDialog != null && loadingDialog.isShowing())
		            			loadingDialog.dismiss();
		                	
		                	try{
		                	loadingDialog = ProgressDialog.show(mWebView.getContext(), "", getString(R.string.app_loading_wait),
		            				true);
		                	}catch (IllegalArgumentException iae){
		                		
		                	}
		        			
		                	// Only the last path segment is kept, e.g. "oahu.htm", and it is
		                	// stored as urlValue.
		                	String[] parts = url.split("/");
		        			String curFile = parts[parts.length - 1];
		                	s =curFile;
		                	urlValue = curFile;
		                	TextView myTopBarTitle = (TextView) findViewById(R.id.topbarTitle);
		                	myTopBarTitle.setText(getString(R.string.app_name));
		                    // Highlights from an earlier search are removed so they do not carry
		                    // over to the new page.
		                    view.clearMatches();
		                    // The dialog is dismissed after 5 seconds in case onPageFinished does
		                    // not do it first.
		                    mWebView.postDelayed(new Runnable() {
		                        public void run() {
		                        	if(loadingDialog != null && loadingDialog.isShowing())
		                    			loadingDialog.dismiss();
		                        }
		                    }, 5000);
		                    
	                	}
	                }
	            }
	            
	            @Override
	    		public void onPageFinished(WebView view, String url) {
	            	
	        		Pattern MY_PATTERN;
	        		Matcher myMatcher;
					// The favourite icon goes back to the "add" image and is set to pressed below
					// only if this page is found in the favourites.
					ImageView i = (ImageView) findViewById(R.id.addToFav);
					i.setImageResource(R.drawable.tg_fav_add_xml);

	            	// The bare folder URL closes the activity here too, matching onPageStarted.
	            	String s = url.replaceAll("file:///android_asset/aFull/", "");
	                if(s.equals("")){
	                	finish();
	                } else {
					// The rest of the work uses the WebView's own current URL rather than the url
					// argument, and is skipped when that URL is null.
					String gurl = null;
					if (mWebView != null){
						gurl = mWebView.getUrl();
					}
							
		        			if (gurl != null){
	        					String[] parts = mWebView.getUrl().split("/");
			        			String curFile = parts[parts.length - 1];
			        			
			        			s =curFile;
								// The favourite key is the file name plus "#anchor", e.g.
								// "oahu.htm#beaches", and it must equal a stored url exactly.
								if (anchor != null && !anchor.equals("")){
									s += "#"+anchor;
								 }
								for (int i1=0;i1<myApplication.Favorites.size();i1++){
									if (myApplication.Favorites.get(i1).url.equals(s)){
										ImageView i2 = (ImageView) findViewById(R.id.addToFav);
										i2.setImageResource(R.drawable.tg_fav_add_pressed);
									}
								}

	            	// Anchor jumping and scroll restoring run only when this finish belongs to a
	            	// real page load.
	            	if (load){
		    	        if (anchor != null && !anchor.equals("")){
		        			((myApplication) TravelApp.this.getApplication()).setComingFrom("");
		        			String curFileHTML = "";
		        			// In the free build the anchor is searched for in the page source as
		        			// name="anchor", without regard to case and with optional spaces
		        			// around '='. If it is not found, the jump goes to "buyfull" instead.
		        			if (getClass().toString().contains("Free")){
		    					if (curFile.contains(".htm")) {
		    						try {
		    							 assetManager = getAssets();
		    							 InputStream fstream = assetManager.open("aFull/" + curFile.split("#")[0]);
		    						     curFileHTML = getFile(fstream);
		    						} catch (Exception e) {
		    						     e.printStackTrace();
		    						}
		    					}
		    					MY_PATTERN = Pattern.compile("name\\s?=\\s?\""+anchor+"\"", Pattern.CASE_INSENSITIVE);
		    					myMatcher = MY_PATTERN.matcher(curFileHTML);
		    					if (myMatcher.find()){
		    					} else{
		    						// anchor is not part of the free version's page
		    						anchor = "buyfull";
		    					}
		        			}
	        					// Jumps to the anchor 800 ms later, once layout has settled.
	        					// anchor is read when the task runs, so if onPause has cleared it
	        					// by then, no jump happens. load is cleared so that a later
	        					// onPageFinished does not schedule the jump again before the next
	        					// onPageStarted.
	        					view.postDelayed(new Runnable() {
		                            public void run() {
		                            	if (!anchor.equals("")){
		                					String gotourl = "javascript:window.location.replace('#"+anchor+"');";
		            						load = false;
		                                	mWebView.loadUrl(gotourl);
		                            	}
		                            }
		                        }, 800);
	        			} else{
	        				// Without an anchor, the saved scroll position is restored only after
	        				// a return from the map or nearby screens, only for the same page
	        				// without its fragment, and only when the saved fraction is above
	        				// zero. The fraction is reset to 0, so it is applied once.
	        				float scrollPercent = ((myApplication) TravelApp.this.getApplication()).getScrollPercent();
		        			String comingFrom = ((myApplication) TravelApp.this.getApplication()).getComingFrom();
		        			if (comingFrom != null && (comingFrom.equals("map") || comingFrom.equals("nearby")) && ! url.contains("javascript:")){
		        				((myApplication) TravelApp.this.getApplication()).setComingFrom("");
		        				
		        				String scrollURL = ((myApplication) TravelApp.this.getApplication()).getScrollUrl();
		        				if (mWebView.getUrl().split("#")[0].equals(scrollURL) && scrollPercent > 0){
		        					((myApplication) TravelApp.this.getApplication()).setScrollPercent(0);
		        					final float scrollPercentF = scrollPercent;
			        	            view.postDelayed(new Runnable() {
				                        public void run() {
					        	                // Turns the fraction saved by calculateProgression
					        	                // back into a position. For example, with top 0,
					        	                // content height 4000 and a fraction of 0.25, the
					        	                // scroll goes to y 1000. The 500 ms delay gives the
					        	                // content height time to be known.
					        	                float webviewsize = mWebView.getContentHeight() - mWebView.getTop();
					        	                float positionInWV = webviewsize * scrollPercentF;
					        	                int positionY = Math.round(mWebView.getTop() + positionInWV);

				        	                    mWebView.scrollTo(0, positionY);
				                                
				                            }
				                        }, 500);
		        					if (loadingDialog != null)
		        						loadingDialog.dismiss();
	        					}
		        				
		        			} 
	        			}
	        			// Clearing the reference lets a later show/dismiss check start fresh.
	        			if (loadingDialog != null && loadingDialog.isShowing()){
	        				try{
	        					loadingDialog.dismiss();
	        					loadingDialog = null;
	        				}catch (IllegalArgumentException iae){
        				}
	        			}

					}
		        			}
			    	        // A value whose fragment is the word "javascript", e.g.
			    	        // "oahu.htm#javascript", is not stored as the current URL. If the
			    	        // WebView had no URL, s is still the asset-relative string from the
			    	        // callback argument.
			    	        if (s != null && s.split("#").length > 1 && s.split("#")[1].equals("javascript")){
			    	        	//Ignore
			    	        } else{
			        		  ((myApplication) TravelApp.this.getApplication()).setUrl(s);
			    	        }
			    	        // The tracker is only set in onResume, so finishes before that report
			    	        // nothing. Each page goes in as custom variable 1 with a page view on
			    	        // "/travelApp".
			    	        if (tracker != null){
			    	        	tracker.setCustomVar(1, "TravelApp Navigation", s);
			    	        	tracker.trackPageView("/travelApp");
			    	        }
					} 
	            } 

	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            	// A failed load should not leave the spinner up. No toast appears for the bare
	            	// folder URL, because onPageStarted already closes the activity for it.
	            	if(loadingDialog != null && loadingDialog.isShowing())
            			loadingDialog.dismiss();
	            	if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND && !failingUrl.equals("file:///android_asset/aFull/")){
	            		Toast.makeText(TravelApp.this, getString(R.string.app_wrong_link), Toast.LENGTH_LONG).show();
	            	}
	            }
				
	            
				// Opens web, mailto, tel, market and geo links externally; local pages load here or in a new activity.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (url.indexOf("http://") > -1 || url.indexOf("https://") > -1){
	            		Uri uri = Uri.parse(url);
	            		Intent  i = new Intent(Intent.ACTION_VIEW, uri);
	            	    startActivity(i);
					} else if (!url.startsWith("mailto:") && !url.startsWith("tel:") && !url.startsWith("market:") && !url.startsWith("geo:")){
						// Only a URL whose first ".htm" is at its very end loads in place:
						// "oahu.htm" has length 8 and index 4, which equals 8-4. Anything else,
						// including "maui.htm#hikes" or ".html", opens a new screen chosen by
						// screen size, with the asset prefix removed from the url extra.
						if (!(url.indexOf(".htm") == (url.length() - 4))){
		            		Intent intent;
		            		if (myApplication.isLargeScreen(getApplicationContext())){
		                		intent = new Intent(TravelApp.this, TravelApp.class);
		            		}else{
		                		intent = new Intent(TravelApp.this, TravelAppPortrait.class);
		            		}
		                      intent.putExtra("url",  url.replaceAll("file:///android_asset/aFull/", ""));  
		                      intent.putExtra("title",  titleValue);   
		                  
		                      startActivityForResult(intent, 0); 
						} else{
		            		// A plain page link starts with no anchor, so the application's copy
		            		// is cleared as well.
		            		anchor = "";
		                	((myApplication) TravelApp.this.getApplication()).setAnchor(anchor);
		            		view.loadUrl(url);
						}
	                     } else {
		            		// Market links are counted as a "Buy Full" event before they open.
		            		if (url.startsWith("market:") && tracker != null){
		            			tracker.trackEvent(  
		                                "Market",  // Category  
		                                "Buy Full",  // Action  
		                                "TravelApp",  // Label  
		                                1);
		            		}
	            			Intent intent = new Intent(Intent.ACTION_VIEW, 
	                                Uri.parse(url));
	                        try {
	                        	startActivity(intent);
	                        } catch (ActivityNotFoundException e) {
	                        	Log.d("TravelApp", "No app opens " + url);
	                        }
							// Every path returns true, so the WebView never navigates by itself
							// and local pages load only through the explicit loadUrl calls above.
							return true;
	            			
	            		}
				  	return true;
				 }
	        	
	        	
	        });
	        
	        mWebView.setWebChromeClient(new WebChromeClient() {
	            @Override
	            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
	            {
	            	// The messages "calc" and "calc finished" are signals from page scripts to
	            	// show and hide a wait dialog. They are confirmed at once so that the script
	            	// continues.
	            	if (message.equals("calc")){
	            					locationDialog = ProgressDialog.show(mWebView.getContext(), "", getString(R.string.app_wait),
	            							true);
	    			        			result.confirm();
	            	} else if (message.equals("calc finished")){
	            	    if (locationDialog != null)
	            	    	locationDialog.dismiss();
	            	    
	            	    result.confirm();
	            	} else {
		            	// Any other alert gets a modal dialog that cannot be cancelled, and the
		            	// script stays blocked until OK confirms the result. Returning true tells
		            	// the WebView the alert has been handled here.
		            	new AlertDialog.Builder(context)
		                .setMessage(message)
		                .setPositiveButton("OK",
		                    new DialogInterface.OnClickListener() 
		                    {
		                        public void onClick(DialogInterface dialog, int which) 
		                        {
		                                if (result != null)
		                                    result.confirm();
		                        }
		                    })
		                .setCancelable(false)
		                .create()
		                .show();
	            	}
	                return true;
		      };
		      @Override 
		      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { 
		    	  // Grants geolocation to the asking origin and asks the WebView to remember the
		    	  // grant.
		    	  callback.invoke(origin, true, true); 
		    	  } 
		      
	        });

	        
	        if (savedInstanceState != null) 
	            ((WebView)findViewById(R.id.webview)).restoreState(savedInstanceState);
	        else {
	        	WebSettings webSettings = mWebView.getSettings();
	            webSettings.setSavePassword(false);
	            webSettings.setSaveFormData(false);
	            webSettings.setJavaScriptEnabled(true);
	            webSettings.setSupportZoom(true);
	            webSettings.setBuiltInZoomControls(true);
	            mWebView.loadUrl("file:///android_asset/aFull/"+urlValue);
	        }
			mWebView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
	        
            mConnection = new ServiceConnection() {
    			public void onServiceConnected (ComponentName className, IBinder service){
    				
    			}
    			public void onServiceDisconnected (ComponentName className){
    				
    			}
    		};

	        // The flag is cleared before opening the dialog so that the request is acted on only
	        // once.
	        if (findOnPage == true){
	        	findOnPage = false;
	        	showDialog(DIALOG_FIND);
	        	findIsInProgress = true;
    		}
	        findViewById(R.id.button1).setOnClickListener(mCorkyListener);
	        findViewById(R.id.button2).setOnClickListener(mCorkyListener);
	        findViewById(R.id.button3).setOnClickListener(mCorkyListener);
	        findViewById(R.id.button4).setOnClickListener(mCorkyListener);
	        findViewById(R.id.button5).setOnClickListener(mCorkyListener);
	        findViewById(R.id.addToFav).setOnClickListener(mCorkyListener);

	    }
	    
	    /** Handles the bottom bar buttons and the add-to-favorites button */
	    private View.OnClickListener mCorkyListener = new View.OnClickListener() {
	    
			// Each bottom bar button opens a screen in the variant chosen by
			// myApplication.isLargeScreen. Only the list button also finishes this screen.
			public void onClick(View v) {
				int id = v.getId();
	    
				if(id == R.id.button1){
		    		Intent intent;
		    		if (myApplication.isLargeScreen(TravelApp.this.getApplicationContext())){
		        		intent = new Intent(TravelApp.this, Listest.class);
		    		}else{
		        		intent = new Intent(TravelApp.this, ListestPortrait.class);
		    		}
		            
		    		startActivity(intent);
		    		finish();
			
				} else if(id == R.id.button2){
					Intent intent;
		    		if (myApplication.isLargeScreen(TravelApp.this.getApplicationContext())){
		        		intent = new Intent(TravelApp.this, IndexScreen.class);
		    		}else{
		        		intent = new Intent(TravelApp.this, IndexScreenPortrait.class);
		    		}
		    		startActivity(intent);
			
				} else if(id == R.id.button3){
	        		// The map receives the current file name, with any fragment, and the point id
	        		// read from that page. Both are also stored on the application object.
	        		String[] parts = mWebView.getUrl().split("/");
	        		String url = parts[parts.length - 1];
					
				    Intent intent;
		    		if (myApplication.isLargeScreen(TravelApp.this.getApplicationContext())){
		        		intent = new Intent(TravelApp.this, MapScreen.class);
		    		}else{
		        		intent = new Intent(TravelApp.this, MapScreenPortrait.class);
		    		}
				    String id2 = getId(url);
			        intent.putExtra("id", id2);
		        	((myApplication) getApplication()).setId(id2);
			        intent.putExtra("url", url);
		        	((myApplication) getApplication()).setUrl(url);
			        intent.putExtra("type", "map");
	    
		    		try {
		    			// Pauses the UI thread for 300 ms before the map starts.
		    			Thread.sleep(300);
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}
		        	((myApplication) TravelApp.this.getApplication()).setLastActivity("TravelApp");
		    		startActivity(intent);
				} else if(id == R.id.button4){
					Intent intent;
		    		if (myApplication.isLargeScreen(TravelApp.this.getApplicationContext())){
		        		intent = new Intent(TravelApp.this, MapScreen.class);
		    		}else{
		        		intent = new Intent(TravelApp.this, MapScreenPortrait.class);
		    		}
				    intent.putExtra("type", "nearby");
				    ((myApplication) getApplication()).setId("nearby");
	        	    ((myApplication) TravelApp.this.getApplication()).setLastActivity("TravelApp");
		    		startActivity(intent);
				} else if(id == R.id.button5){
					Intent intent;
		    		if (myApplication.isLargeScreen(TravelApp.this.getApplicationContext())){
		        		intent = new Intent(TravelApp.this, Favorites.class);
		    		}else{
		        		intent = new Intent(TravelApp.this, FavoritesPortrait.class);
		    		}
	    		startActivity(intent);     
			} else if(id == R.id.addToFav){
				// The progress dialog is closed when the save finishes, or by the 5-second task
				// below.
				try{
					favDialog = ProgressDialog.show(mWebView.getContext(), "", getString(R.string.app_adding_favorite),
							true);
				}catch (IllegalArgumentException iae){
					iae.printStackTrace();
				}
				
				String url = "";
				String[] parts = mWebView.getUrl().split("/");
				url = parts[parts.length - 1];

				//found anchor
				if (anchor != null && !anchor.equals("") && !url.contains("#")){
					url += "#"+anchor;
				}
				String title = getTitle(url);
				// A favourite needs an .htm page and a non-blank title, and it must not be either
				// A–Z index page. Otherwise a toast appears and only the 5-second task closes the
				// dialog.
				if (url.contains(".htm") && title != null && !title.trim().equals("") && !url.contains("indexAZoverall") && !url.contains(((myApplication) TravelApp.this.getApplication()).getIndexAZFile())){
					JavascriptInterface javascript = new JavascriptInterface(TravelApp.this.context, TravelApp.this.getApplicationContext(), (myApplication) TravelApp.this.getApplication());
					// By this point url contains '#' whenever anchor was non-empty, so this branch
					// sets the anchor field to "" and the saved URL is url itself.
					if (!anchor.equals("") && !anchor.equals("#") && !url.contains("#")){
						anchor = "#"+anchor;
					} else{
						anchor = "";
					}
					// The icon turns pressed only when saveFavorites reports success.
					if (javascript.saveFavorites(title, url+anchor) == true){
						ImageView i = (ImageView) findViewById(R.id.addToFav);
						i.setImageResource(R.drawable.tg_fav_add_pressed);
					}
					if(favDialog != null && favDialog.isShowing()){
						favDialog.dismiss();
					}
				} else{
			    	  Toast.makeText(TravelApp.this.context, getString(R.string.app_cannot_add_favorite), Toast.LENGTH_SHORT).show();
				}
				 mWebView.postDelayed(new Runnable() {
                     public void run() {
                     	if(favDialog != null && favDialog.isShowing()){
    						favDialog.dismiss();
    					}
                     }
                 }, 5000);
			}
	    }
	};

	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        // Only the WebView state is saved; onCreate passes it back to restoreState.
	        mWebView.saveState(outState);
	    }
	    
	    /** gets the id of the poi described in the document (specified in html comment) */
	    private String getId(String url){
			// Reads the page's asset file (fragment removed) and collects every "<!-- id:X -->"
			// comment, with exactly one whitespace character after "<!--". One match gives X,
			// several give "poly", and none, or a name without ".htm", gives "".
			String id = "";
			String curFileHTML = "";

			if (!url.equals("")){
				
				String curFile = url;
				 System.out.println(curFile);
				if (curFile.contains(".htm")) {
					try {
						 assetManager = getAssets();
						 InputStream fstream = assetManager.open("aFull/" + curFile.split("#")[0]);
					     curFileHTML = getFile(fstream);
					} catch (Exception e) {
					     e.printStackTrace();
					}

				Pattern myPattern = Pattern.compile("<!--\\sid:(.*?)\\s-->");
				Matcher myMatcher = myPattern.matcher(curFileHTML);
				int count = 0;

				while (myMatcher.find()){
					id = myMatcher.group(1);
					count++;
				}
				if(count > 1){
					id = "poly";
				}
				}
			}
			return id;
	    	
	    }

		/** selects titles (h3 and h4) */
		private String getTitle(String url){
			// Builds a favourite title from the page source. The anchor comes from the URL's
			// fragment, or else from the application. Only a file name whose first ".htm" ends the
			// string is read, and any other name returns "".
			String title = "";
			String curFileHTML = "";

			if (!url.equals("")){
				
				String[] urlar = url.split("#");
				String curFile = urlar[0];
				String anchor = "";
				if (urlar.length > 1){
					anchor = urlar[1];
				}
				
				if (anchor == null || anchor.equals("")){
					anchor = ((myApplication) TravelApp.this.getApplication()).getAnchor();
				}
				 
				if (curFile.indexOf(".htm") == curFile.length() - 4) {
					try {
						 assetManager = getAssets();
						 InputStream fstream = assetManager.open("aFull/" + curFile);
						 curFileHTML = getFile(fstream);
					} catch (Exception e) {
					e.printStackTrace();
					}
				

					/*find title of anchor */
					int headerIndex = 0;
					String temp ="";
					Pattern myPattern;
					Matcher myMatcher;
					// The search starts 25 characters before the first `<a name="anchor"` and
					// scans a window of up to 300 characters, e.g. an anchor at index 1000 gives
					// the range 975 to 1275. When the anchor is missing, the index becomes -26; an
					// index this low, or an anchor within the first 25 characters, skips the
					// search.
					if (anchor != null && !anchor.equals("")){
						 List<Integer> idx = BNDM.findAll("<a name=\""+anchor+"\"", curFileHTML);
						 if (!idx.isEmpty() && idx.get(0) != null){
							 headerIndex = idx.get(0)-25;
						 } else{
							 headerIndex = curFileHTML.indexOf("<a name=\""+anchor+"\"")-25;
						 }
						if (headerIndex > 0){
							temp = curFileHTML.substring(headerIndex, Math.min(headerIndex+300, curFileHTML.length()));
							// The first h3 or h4 in the window wins, with inner tags removed and
							// entities fixed. The pattern does not span line breaks.
							myPattern = Pattern.compile("<h[34].*?>(.*?)</h[34]>");
							myMatcher = myPattern.matcher(temp);
							if (myMatcher.find()){
								title = myMatcher.group(1);
								title = title.replaceAll("<.*?>","").trim();
								title = ((myApplication) TravelApp.this.getApplication()).fixEscapeChars(title).trim();
							}
							if (title.equals("")){
								// Falls back to the first bold text that keeps at least 2
								// characters once cleaned. DOTALL lets this text cross line
								// breaks.
								myPattern = Pattern.compile("<b>(.*?)</b>", Pattern.DOTALL);
								myMatcher = myPattern.matcher(temp);
								while (myMatcher.find() && title.equals("")){
									title = myMatcher.group(1);
									title = title.replaceAll("<.*?>","").trim();
									title = ((myApplication) TravelApp.this.getApplication()).fixEscapeChars(title).trim();
									if (title.length() < 2){
										title = "";
									}
								}
							}

						}
					}
					
					String topTitle = "";
					// The page title is the first centred h3 of the whole file.
					myPattern = Pattern.compile("<h3\\s*?align\\s?=\\s?\"center\"\\s*?>(.*?)</h3>");
					myMatcher = myPattern.matcher(curFileHTML);
					if (myMatcher.find()){
						topTitle = myMatcher.group(1);
						topTitle = topTitle.replaceAll("<.*?>","");
						topTitle = ((myApplication) TravelApp.this.getApplication()).fixEscapeChars(topTitle).trim();
					}


					// Section headings from string resources; a title equal to one of them is not
					// unique enough on its own.
					ArrayList<String> nonUniqueTitles = new ArrayList<String>();
					nonUniqueTitles.add(getString(R.string.non_unique_see));
					nonUniqueTitles.add(getString(R.string.non_unique_do));
					nonUniqueTitles.add(getString(R.string.non_unique_buy));
					nonUniqueTitles.add(getString(R.string.non_unique_eat));
					nonUniqueTitles.add(getString(R.string.non_unique_drink));
					nonUniqueTitles.add(getString(R.string.non_unique_sleep));
					nonUniqueTitles.add(getString(R.string.non_unique_get_in));
					nonUniqueTitles.add(getString(R.string.non_unique_directions));
					nonUniqueTitles.add(getString(R.string.non_unique_directions_colon));
					nonUniqueTitles.add(getString(R.string.non_unique_get_around));
					nonUniqueTitles.add(getString(R.string.non_unique_get_out));
					nonUniqueTitles.add(getString(R.string.non_unique_stay_safe));
					nonUniqueTitles.add(getString(R.string.non_unique_contact));
					nonUniqueTitles.add(getString(R.string.non_unique_cope));
					nonUniqueTitles.add(getString(R.string.non_unique_history));
					nonUniqueTitles.add(getString(R.string.non_unique_architecture));
					nonUniqueTitles.add(getString(R.string.non_unique_architecture_and_style));
					nonUniqueTitles.add(getString(R.string.non_unique_garden));
					nonUniqueTitles.add(getString(R.string.non_unique_construction));
					nonUniqueTitles.add(getString(R.string.non_unique_organ));
					nonUniqueTitles.add(getString(R.string.non_unique_bells));
					nonUniqueTitles.add(getString(R.string.non_unique_collection));
					nonUniqueTitles.add(getString(R.string.non_unique_statistics));
					nonUniqueTitles.add(getString(R.string.non_unique_installations));
					nonUniqueTitles.add(getString(R.string.non_unique_design));
					nonUniqueTitles.add(getString(R.string.non_unique_role));
					nonUniqueTitles.add(getString(R.string.non_unique_budget));
					nonUniqueTitles.add(getString(R.string.non_unique_midrange));
					nonUniqueTitles.add(getString(R.string.non_unique_splurge));
					nonUniqueTitles.add(getString(R.string.non_unique_groceries_and_markets));

					
				  String tempUrl = curFile;
					if (anchor != null && !anchor.equals("")){
						tempUrl += "#"+anchor;
					 }
					boolean favAlreadyExists = false;
					// Notes whether some other URL is already saved under the same name.
					for (int i=0;i<myApplication.Favorites.size();i++){
						if (myApplication.Favorites.get(i).name.equals(title) && !myApplication.Favorites.get(i).url.equals(tempUrl)){
							favAlreadyExists = true;
						}
					}

					// An empty title falls back to the page title. A generic or already-used title
					// T on page P becomes "T - P", unless T equals P or P is empty.
					if (title.equals("")){
						title = topTitle;
					} else if ((!topTitle.equals(title) && !topTitle.equals("") && nonUniqueTitles.contains(title)) || favAlreadyExists){
						title += " - "+topTitle;
					}
					

					// Only the part before the first '/' is kept.
					String[] titleSplit = title.split("/");
					title = titleSplit[0].trim();

					oldTitleValue = titleValue;
					titleValue = title;
					
					// The field width is 300 in the code shown, so this first limit applies:
					// titles longer than 39 characters become 36 characters plus "...", 39 in
					// total. The other limit gives 59.
					if (width < 500){
						if (title.length() > 39){
							title = title.substring(0, 36) +"...";
						}
					} else{
						if (title.length() > 59){
							title = title.substring(0, 56) +"...";
						}
					}
					return title;
				} else{
					return title;
				}
			}
			return title;
	    	
	    }
	    
	    /**
	     * Regex replacements run in sequence: "&amp;" becomes "&", and each other listed entity is
	     * replaced by the single character given in the code.
	     */
	    static String fixEscapeChars(String source){
	    	Pattern pat = Pattern.compile( "&amp;");
	        String result = pat.matcher(source).replaceAll("&");
	        pat = Pattern.compile("&eacute;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&oacute;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&ntilde;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&iacute;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&igrave;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&eacute;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&egrave;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&aacute;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        pat = Pattern.compile("&pound;");
	        result = pat.matcher(result).replaceAll("\ufffd");
	        return result;
	    }
	    
		/** Returns coordinates of file supplied as String (specified in html comment) */
		static String getCoords(Context context, String url){
			// Static, so it can be called with any Context. It reads an .htm asset and returns the
			// text after the first "coords:" up to the next whitespace, e.g. "coords:A,B " gives
			// "A,B". Otherwise it returns "".
			String coords = "";
			String curFileHTML = "";

			if (!url.equals("")){
				
				String curFile = url;
				 System.out.println(curFile);
				if (curFile.indexOf(".htm") == curFile.length() - 4) {
					try {
						 assetManager = context.getAssets();
						 InputStream fstream = assetManager.open("aFull/" +  curFile);
					     curFileHTML = getFile(fstream);
					} catch (Exception e) {
					     e.printStackTrace();
					}

				Pattern myPattern = Pattern.compile("coords:(.*?)\\s");
				Matcher myMatcher = myPattern.matcher(curFileHTML);
				if (myMatcher.find()){
					coords = myMatcher.group(1);
				}
				
				}
			}
			return coords;
	    	
	    }

	    /**
	     * Reads the stream as UTF-8 line by line and appends "\n" after every line, so line
	     * endings come out as single newlines. A read error is printed and the text read so far is
	     * returned. The stream is closed in the finally block whatever happens.
	     */
	    public static String getFile(InputStream fstream)
	    		throws Exception
	    {
		String result = "";
	    try
	    {
	        // Get the object of DataInputStream
	        DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	        String strLine;
	        while ((strLine = br.readLine()) != null)   {
		            result += strLine + "\n";
	        }
	        //Close the input stream
	        in.close();

	    }catch (Exception e){//Catch exception if any
	    	System.err.println("Error: " + e.getMessage());

		} finally{
			if (fstream != null) {
		        try {
		        	fstream.close();
		        } catch (IOException exc) {
		            // ignore
		        }
		    }
		}

		return (result);
	    }
	    
		
	    /**
	     * Any configuration change that reaches this method sets the orientation to portrait.
	     */
	    @Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// Back walks the WebView history first and clears the anchor so that the previous page
	    	// does not jump.
	    	if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	            mWebView.goBack();
                anchor = "";
                ((myApplication) TravelApp.this.getApplication()).setAnchor(anchor);

	            return true;
	        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	// On the first page, back removes the last entry of instances. onResume moves this
	        	// activity to the end of that list, so the entry removed is normally this one.
	        	myApplication.instances.remove(myApplication.instances.size()-1);
				finish();

		    	return true;
			}  else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && findIsInProgress){
	        	mWebView.findNext(true);
	        	return true;
			}  else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && findIsInProgress){
	        	mWebView.findNext(false);
	        	return true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH){
				// The search key opens the A–Z index page together with the find dialog.
				mWebView.loadUrl("file:///android_asset/aFull/"+((myApplication) TravelApp.this.getApplication()).getIndexAZFile());
	        	showDialog(DIALOG_FIND);
	        	findIsInProgress = true;
				return true;
			}
	        return super.onKeyDown(keyCode, event);
	    }

		 @Override
			public boolean onCreateOptionsMenu(Menu menu) {
				getMenuInflater().inflate(R.menu.game_menu, menu);
				return true;
			}
			
			@Override 
			/** Sets the Text-to-Speech menu item title according to the service state */
			public boolean onPrepareOptionsMenu (Menu menu) {
				// The menu is stored for later use, and the speech item label follows
				// TTSService.TTSisRunning each time the menu opens.
				this.menu = menu;
				if (menu != null){
				if (TTSService.TTSisRunning){
					menu.findItem(R.id.tts).setTitle("Stop Text-to-Speech");
				} else  {
					menu.findItem(R.id.tts).setTitle("Start Text-to-Speech");
				}
				if (getClass().toString().contains("Free")){
				
				}
				}

				return true;
			}
			
			 /** Defines actions to be executed on choosing option from the menu */
			 @Override
			  public boolean onOptionsItemSelected(MenuItem item) {
				if (item.getItemId() ==R.id.find) {
					showDialog(DIALOG_FIND);
		        	findIsInProgress = true;

					return true;
				} else if (item.getItemId() ==R.id.findCancel) {
					mWebView.clearMatches();
					findIsInProgress = false;
					return true;
				} else if (item.getItemId() ==R.id.tts) {
					if (getClass().toString().contains("Free")){
				         Toast toast = Toast.makeText(TravelApp.this, "Text-to-Speech is only available in full version", Toast.LENGTH_LONG);
				         toast.show();
				         
				    } else{
					// Starting speech passes the whole HTML of the current page, read again from
					// assets, and the file name with its fragment to the shared
					// javascriptInterface. Stopping speech stops TTSService.
					if(!TTSService.TTSisRunning){
						String url = null;
						String[] parts = mWebView.getUrl().split("/");
						url = parts[parts.length - 1];

					 	
					    String curFileHTML = "";
		                InputStream fstream;
			    	    try {
			    	    	assetManager = getAssets();
						    fstream = assetManager.open("aFull/" + url.split("#")[0]);
						    curFileHTML = getFile(fstream);
			    	    } catch (Exception e){//Catch exception if any
			    		    e.printStackTrace();
			    	    }
					     
						javascriptInterface.speakParagraph(curFileHTML, url);
						
					} else{
						Intent serviceIntent = new Intent(this, TTSService.class);
						stopService(serviceIntent);
					}
				    }
					return true;
				} else if (item.getItemId() ==R.id.about) {
					mWebView.loadUrl("file:///android_asset/aFull/iiAboutApp.htm");

					return true;
				} else if (item.getItemId() ==R.id.howto) {
					mWebView.loadUrl("file:///android_asset/aFull/iiTravelInstructionsApps.htm");

					return true;
				} else if (item.getItemId() ==R.id.exit) {
				       ((myApplication) this.getApplication()).killApp();
					return true;
				}
				return super.onOptionsItemSelected(item);
			}
	 		/**
	 		 * Only DIALOG_FIND is built, and any other id returns null. Activity.showDialog keeps
	 		 * the created dialog, so the text field keeps its last entry between uses.
	 		 */
	 		protected Dialog onCreateDialog(int id) {
	 			
	 			Dialog dialog = null;
	 			switch(id){
	 			
	 			case DIALOG_FIND:
	 				{final Dialog findDialog = new Dialog(this);
					findDialog.setContentView(R.layout.dialog);
					findDialog.setTitle(getString(R.string.find_dialog_title));
					final EditText findText = (EditText) findDialog.findViewById(R.id.findText); 
					findText.setText(getString(R.string.find_type_here));
					findText.setSelectAllOnFocus(true);
					TextView text = (TextView) findDialog.findViewById(R.id.text);
				 	text.setText(getString(R.string.find_use_volume));
					Button ButtonOK = (Button) findDialog.findViewById(R.id.Button01);  
					ButtonOK.setOnClickListener(new View.OnClickListener(){
				
						public void onClick(View v){  
							 // Replaces the old highlights with all matches of the typed text. The
							 // WebView method setFindIsUp is called by reflection, and any failure
							 // there is ignored.
							 mWebView.clearMatches();
							 mWebView.findAll(String.valueOf(findText.getText()));
							 try {
							     Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
							         m.invoke(mWebView, true); 
							     } catch (Exception e) {}
							try {
							findDialog.dismiss();
							} catch(IllegalArgumentException iae){
								
							}
						}});
					Button ButtonCancel = (Button) findDialog.findViewById(R.id.Button02);  
					ButtonCancel.setOnClickListener(new View.OnClickListener(){
					
				     public void onClick(View v)  
			         { 	
				    	try{
				        findDialog.dismiss();
				    	} catch(IllegalArgumentException iae){
							
						}
			          }});	
				
					dialog = findDialog; break;}
	 			} 
	 			
	 			 return dialog;
			}
	 		
	 		@Override
	 		public void onDetachedFromWindow() {
	 		    try {
	 		        // Any exception from the parent call is logged and not rethrown.
	 		        super.onDetachedFromWindow();
	 		    } catch (Exception e) {
	 		        Log.d("MyViewFlipper", "Stopped a viewflipper crash");
	 		    }
	 		}
	 		

	 		@Override
	 		protected void onStart() {
	 			super.onStart();
	 		}
	 		
	 	    @Override
	 	    protected void onResume() {
	 	        super.onResume();
	 	        // Removing and then adding keeps a single entry for this activity at the end of
	 	        // instances, which the back key handler relies on.
	 	        myApplication.instances.remove(this);
	 	        myApplication.instances.add(this);
	 	        if (!myApplication.allInstances.contains(this)) myApplication.allInstances.add(this);
	 	        ((myApplication) this.getApplication()).setIsInForeground(true);
	 	        boolean killapp = false;
		 		String url = "";
		 		String urlExtra = "";
				boolean stopTTSService = false;

	 		    Bundle extras = getIntent().getExtras();

	 		   	// The application's URL takes priority. The "url" extra is used only when the
	 		   	// application has none.
	 		   	url = ((myApplication) this.getApplication()).getUrl();
	 		    if (extras != null) { 
	 		    	killapp = extras.getBoolean("exit", false);
	 		    	urlExtra = extras.getString("url"); 
	 			    stopTTSService = extras.getBoolean("stopTTSService"); 

	 		    }
	 		    
	 		    if (url != null){
	 		    	url = url.replaceAll("file:///android_asset/aFull/", "");
	 		    }
				if ((url == null || url.equals("")) && extras != null){
					url = urlExtra; 
				}
				String[] parts = url.split("/");
				String s = parts[parts.length - 1];
			    
			    if (stopTTSService){
				Intent serviceIntent = new Intent(this, TTSService.class);
				stopService(serviceIntent);
			    }

	 		    // An "exit" extra ends the whole process at once.
	 		    if (killapp) {
	 		    	System.exit(0);
	 		    }
	 		    // The anchor is taken back from the application because onPause cleared this
	 		    // field.
	 		    anchor = ((myApplication) this.getApplication()).getAnchor();

			    String tempUrl = urlValue;
				if (anchor != null && !anchor.equals("")){
					tempUrl += "#"+anchor;
				 }
				for (int i=0;i<myApplication.Favorites.size();i++){
					if (myApplication.Favorites.get(i).url.equals(tempUrl)){
						ImageView i2 = (ImageView) findViewById(R.id.addToFav);
						i2.setImageResource(R.drawable.tg_fav_add_pressed);
					}
				}
	 		  // The tracker is fetched on every resume; the page callbacks use it once it is set.
	 		  tracker = ((myApplication) this.getApplication()).getTracker();

	 	    }

	 	    @Override
	 	    protected void onPause() {
	 	        super.onPause();

	 	        // Dialogs still open would outlive the window, so they are dismissed here. The
	 	        // IllegalArgumentException from dismissing is ignored.
	 	        if (isFinishing()){
	 			    Log.d("TravelApp onPause", "isFinishing");
	 			} 
	 	        if(loadingDialog != null && loadingDialog.isShowing()){
					try{
	 	        	loadingDialog.dismiss();
	  				loadingDialog = null;
	        			}catch (IllegalArgumentException iae){
                        	}

	 	        }
	 	       if (favDialog != null && favDialog.isShowing())
	   					favDialog.dismiss();
	 	        ((myApplication) this.getApplication()).setIsInForeground(false);
	 	       // The scroll fraction and the page URL without its fragment are stored so that
	 	       // onPageFinished can restore the position after a map or nearby visit. Clearing the
	 	       // anchor here also cancels any pending anchor jump.
	 	       float scrollPercent = calculateProgression(mWebView);
	 	       ((myApplication) this.getApplication()).setScrollPercent(scrollPercent);
	 	       String gurl = mWebView.getUrl();
	 	      if (gurl != null && !gurl.trim().equals("")){
	 	    	  gurl = gurl.split("#")[0];
	 	      ((myApplication) this.getApplication()).setScrollUrl(gurl);
	 	       }
	 	  	   anchor = "";
	 	       ((myApplication) this.getApplication()).setAnchor(anchor);

	 	    }
	 	          
	 	    @Override
	 	    protected void onStop(){
	 	        super.onStop();

	 	    }
	 	 
	 	    @Override
	 	    protected void onDestroy(){
	 	        super.onDestroy();
	 	        // Only allInstances is trimmed here; instances is trimmed by the back key.
	 	        myApplication.allInstances.remove(this);
	 	    }
	 	    
	 	   /**
	 	    * The fraction is (scrollY - top) / contentHeight, e.g. scrollY 1000, top 0 and height
	 	    * 4000 give 0.25. A content height of 0 gives NaN or an infinity through float division
	 	    * rather than an exception.
	 	    */
	 	   private float calculateProgression(WebView content) {
	 		    float positionTopView = content.getTop();
	 		    float contentHeight = content.getContentHeight();
	 		    float currentScrollPosition = content.getScrollY();
	 		    float percentWebview = (currentScrollPosition - positionTopView) / contentHeight;
	 		    return percentWebview;
	 		} 
	 		/**
	 		 * Binds to LocationService and creates it if needed, using the callbacks with no body,
	 		 * and records the binding.
	 		 */
	 		void doBindService() {
	 			Log.d(null, "dobindservice()");
	 			bindService(new Intent(this, LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
	 			mIsBound = true;
	 		}

	 		/**
	 		 * Unbinds only when a binding was recorded, so a repeated call does nothing.
	 		 */
	 		void doUnbindService() {
	 			if (mIsBound) {
	 				// Detach the connection listener.
	 				unbindService(mConnection);
	 				mIsBound = false;
	 		
		 		}
	 		}
	}

/*
 * Shows the user's saved favorites as a list. It reads them through the application's
 * loadFavsFromFile and writes them back to favorites.txt as one name::url line each. onCreate
 * builds the views and listeners, onResume reloads the list and rebuilds the adapter each time the
 * screen returns, and onPause rewrites the file from shownFavs, which also replaces the shared
 * myApplication.Favorites list. Tapping an entry opens the page viewer on its url and anchor, and
 * a long press offers delete. The bottom buttons, options menu and search key open the app's other
 * screens.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fensavo.TravelHawaiiAppFree.myApplication.Favorite;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Favorites extends ListActivity {
	protected static final int CONTEXTMENU_DELETEITEM = 0;
	ServiceConnection mConnection;
	GoogleAnalyticsTracker tracker;
	/**
	 * Replaced rather than edited in place on each reload, and the adapter is rebuilt after every
	 * replacement so the list view does not keep wrapping an older copy.
	 */
	protected ArrayList<Favorite> shownFavs = new ArrayList<Favorite>();  //the favourites the list shows
	ListView lv = null;
	TextView tv = null;
	/**
	 * Alias of this activity, used where the anonymous listeners need a Context.
	 */
	private final Context context = this;

	boolean mIsBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_list);		
		TextView titleView = (TextView) findViewById(R.id.topbarTitle);
		titleView.setText(getString(R.string.favorites_title));
		
		lv = getListView();
		tv = (TextView)  findViewById(R.id.empty);
		
		context.getFilesDir().getPath();
		
		String source = getString(R.string.favorites_empty_message);
		
		// The drawable replaces the text at indices 66 to 67 of the empty-list message; setSpan
		// throws if the message is shorter than 67 characters.
		SpannableString text = new SpannableString(source);					
		ImageSpan is = new ImageSpan(context, R.drawable.tg_fav_add_small);
		text.setSpan(is, 66, 67, 0);
		tv.setText(text);
		
		shownFavs = ((myApplication) getApplication()).loadFavsFromFile();
		
		// An empty favorites list shows the empty-message view and hides the list; a non-empty one
		// does the reverse. onResume and saveFavorites repeat the same switch.
		if (shownFavs.size() == 0) { 
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		} else {
			findViewById(R.id.empty).setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}
		
		// Text filtering lets typed keys narrow the list, matching against each Favorite's
		// toString as ArrayAdapter does.
		lv.setAdapter(new ArrayAdapter<Favorite>(this, R.layout.list_item, shownFavs));
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	       public void onItemClick(AdapterView<?> parent, View view, int pos, long id) { 
	       	
	    	   // Only the text before the first '#' is sent as url, and the text after it as
	    	   // anchor. For example, page.htm#sec gives url page.htm and anchor sec, while
	    	   // page.htm# leaves anchor empty because split drops trailing empty strings. Text
	    	   // after a second '#' is dropped.
	    	   Favorite cur = (Favorite) parent.getItemAtPosition(pos);
	    	   String url = cur.url;
	    	   
		       Intent i = new Intent();
				
				// Large screens get TravelApp and others get TravelAppPortrait; every screen this
				// activity opens makes the same choice.
				if (myApplication.isLargeScreen (getApplicationContext() )) {
	       		   i.setClass(Favorites.this, TravelApp.class);
	       	   } else {
	       		   i.setClass(Favorites.this, TravelAppPortrait.class);
	       	   }
				
				String anchor = "";
				if (url.contains("#")) {
					String [] url_temp = url.split("#");
					url = url_temp[0];
					if (url_temp.length > 1) {
						anchor = url_temp[1];
					}
				}
				
				i.putExtra("url", url);
				i.putExtra("anchor", anchor);
				context.startActivity(i);
			}
	    });
		// Every row gets the same one-entry menu, and onContextItemSelected handles the choice
		// through CONTEXTMENU_DELETEITEM.
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
				menu.setHeaderTitle(getString(R.string.favorites_menu_title));
				menu.add(0, CONTEXTMENU_DELETEITEM, 0, getString(R.string.favorites_delete));
			}
		});
		
		mConnection = new ServiceConnection() {
		    public void onServiceConnected(ComponentName className, IBinder service) {
		    	
		    }
		    public void onServiceDisconnected(ComponentName className) {
		  
		    }
		};
		
		// All five bottom buttons share mCorkyListener, which tells them apart by view id.
		findViewById(R.id.button1).setOnClickListener(mCorkyListener);
        findViewById(R.id.button2).setOnClickListener(mCorkyListener);
        findViewById(R.id.button3).setOnClickListener(mCorkyListener);
        findViewById(R.id.button4).setOnClickListener(mCorkyListener);
        findViewById(R.id.button5).setOnClickListener(mCorkyListener);
        
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Pushes this activity onto the shared instances list only when the list is empty or its
		// last entry is a different component, so returning here does not stack a duplicate on
		// top. A null last entry also blocks the push. allInstances receives each activity object
		// at most once.
		if (( myApplication.instances.size() == 0 || 
				(myApplication.instances.get(myApplication.instances.size()-1) != null && 
						!myApplication.instances.get(myApplication.instances.size()-1).getComponentName().equals(getComponentName())))) {
			myApplication.instances.add(this);
		}
		if (!myApplication.allInstances.contains(this)) myApplication.allInstances.add(this);
		
		// Reloading here picks up favorites added while this screen was away, such as those
		// appended to the same file by JavascriptInterface.saveFavorites.
		shownFavs = ((myApplication) getApplication()).loadFavsFromFile();
		
		if (shownFavs.size() == 0) { 
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		} else {
			findViewById(R.id.empty).setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}
		
		// A new adapter is needed because the previous one still wraps the ArrayList that was just
		// replaced.
		lv = getListView();
		lv.setAdapter(new ArrayAdapter<Favorite>(this, R.layout.list_item, shownFavs));
		lv.setTextFilterEnabled(true);
		((myApplication) getApplication()).setIsInForeground(true);
		((myApplication) getApplication()).setComingFrom("");
		
		// A page view is recorded only when the application supplies a tracker.
		tracker = ((myApplication) getApplication()).getTracker();
		if (tracker != null) {
			tracker.trackPageView("/Favorites");
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The list is reloaded from the file before removal, and ArrayList.remove(Object) then
		// matches the adapter's item through Favorite.equals and drops only the first equal entry.
		// The file is then rewritten and a fresh adapter set.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		switch (aItem.getItemId()) {
			case (CONTEXTMENU_DELETEITEM): {

				shownFavs = ((myApplication) getApplication()).loadFavsFromFile();
				Favorite favContexted = (Favorite) lv.getAdapter().getItem(menuInfo.position);
				shownFavs.remove(favContexted);
				saveFavorites(shownFavs);
				lv.setAdapter(new ArrayAdapter<Favorite>(this, R.layout.list_item, shownFavs));
				return true;
			}
		}
		return false;
	}
	
	public void onConfigurationChanged(Configuration newConfig)	{
		super.onConfigurationChanged(newConfig);
		// Any configuration change this activity receives locks it back to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Overwrites favorites.txt with MODE_PRIVATE rather than appending, one name::url line per
	 * favorite. For example, name Beach with url page.htm#top becomes Beach::page.htm#top, and an
	 * empty list leaves an empty file. A failed write is printed and the loop goes on to the next
	 * line. Afterwards favs becomes the shared myApplication.Favorites, so later appends from
	 * JavascriptInterface go into this same object.
	 */
	private void saveFavorites(ArrayList<Favorite> favs)	{
        FileOutputStream fos = null;
   	 	try {
			fos = openFileOutput("favorites.txt", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		}
		
		String line;			
		for ( int i=0; i < favs.size(); i++) {			
			line = favs.get(i).name + "::" + favs.get(i).url + "\n";
			try {
				fos.write(line.getBytes());
			} catch (IOException e) {				
				e.printStackTrace();
			} 
		}
				
		try {
			fos.close();
		} catch (IOException e) {		
			e.printStackTrace();
		}
		myApplication.Favorites = favs;
				
		// Visibility follows the shownFavs field. Both callers pass shownFavs, so it matches the
		// list just written.
		if (shownFavs.size() == 0) { 
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		} else {
			findViewById(R.id.empty).setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		} 
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	
	/**
	 * About and how-to open fixed help pages in the viewer, exit hands over to killApp, and any
	 * other item falls back to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == R.id.about) {
	    	Intent i = new Intent();
	    	if (myApplication.isLargeScreen (getApplicationContext() )) {
				i.setClass(this, TravelApp.class);
			} else {
				i.setClass(this, TravelAppPortrait.class);
			}
			i.putExtra("url", "iiAboutApp.htm");
	    	startActivityForResult(i, 0);
	    	return true;
	    } else if (item.getItemId() == R.id.exit) {
	    	((myApplication) getApplication()).killApp();
	    	return true;
	    } else if (item.getItemId() == R.id.howto) {
	    	Intent i = new Intent();
	    	if (myApplication.isLargeScreen (getApplicationContext() )) {
				i.setClass(this, TravelApp.class);
			} else {
				i.setClass(this, TravelAppPortrait.class);
			}
			i.putExtra("url", "iiTravelInstructionsApps.htm");
	    	startActivityForResult(i, 0);
	    	return true;
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		
		// The search key opens the A-Z index page in the viewer with findOnPage set and consumes
		// the key; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent i = new Intent();
	    	if (myApplication.isLargeScreen (getApplicationContext() )) {
				i.setClass(this, TravelApp.class);
			} else {
				i.setClass(this, TravelAppPortrait.class);
			}
	    	i.putExtra("findOnPage", true);
	    	i.putExtra("url", ((myApplication) getApplication()).getIndexAZFile());
	    	startActivityForResult(i, 0);
	    	return true;
		}
		return super.onKeyDown(keyCode, e);
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		// The activity is about to become visible.
	}
			
	@Override
	protected void onPause() {
		// Each pause rewrites the file from shownFavs and marks the app as not in the foreground;
		// onResume sets the flag back and reloads the list.
		super.onPause();
		// Another activity is taking focus (this activity is about to be "paused").
		
		saveFavorites(shownFavs);
		
		((myApplication) getApplication()).setIsInForeground(false);
		
		if (isFinishing()) {
			Log.d("Favorites onPause", "isFinishing");
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The activity is no longer visible (it is now "stopped")
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The activity is about to be destroyed.
	}
	
	void doBindService() {
		Log.d(null, "dobindservice()");
		mIsBound = true;
	}
	  
	void doUnbindService() {
	  	if (mIsBound) {
	    	mIsBound = false;	    	
	    }
	}
	
	
	private View.OnClickListener mCorkyListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// button1 opens the list screen, button2 the index screen on the A-Z file, and button3
        	// the map. button4 opens the map with type nearby. addToFav only shows a toast saying
        	// a favorite cannot be added here.
        	int id = v.getId();
        	
            if (id == R.id.button1) {          	
            	Intent i;
            	if (myApplication.isLargeScreen (getApplicationContext() )) {
    				i = new Intent (Favorites.this, Listest.class);
            	} else {
    				i = new Intent (Favorites.this, ListestPortrait.class);
            	}
    			startActivity(i);
     	   } else if (id == R.id.button2) {  
     		   Intent i;
   	    	   if (myApplication.isLargeScreen (getApplicationContext() )) {
   	    		   i = new Intent(Favorites.this, IndexScreen.class);
   	    	   } else {
   	    		   i = new Intent(Favorites.this, IndexScreenPortrait.class);
   	    	   }
   	    	   
			   String indexFile = ((myApplication) getApplication()).getIndexAZFile();         	   
			   i.putExtra("url", indexFile);
			   startActivityForResult(i, 0); 

         	} else if (id == R.id.button3) {     
         		Intent i;
           	   	if (myApplication.isLargeScreen (getApplicationContext() )) {
           	   		i = new Intent(Favorites.this, MapScreen.class);
             	} else {
             		i = new Intent(Favorites.this, MapScreenPortrait.class);
             	}
        		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing map activity forward instead
        		// of starting another one, so it is set only while the application reports the map
        		// as not destroyed. The application id is set to empty here and to nearby for
        		// button4.
        		if (!((myApplication) getApplication()).ifMapIsDestroyed() ) {
         			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         		}
         		((myApplication) getApplication()).setId("");
           	   i.putExtra("type", "map");
           	   context.startActivity(i);
           	   
         	} else if (id == R.id.button4) {
     			
        		Intent i;
        		if (myApplication.isLargeScreen (getApplicationContext() )) {
        			i = new Intent(Favorites.this, MapScreen.class);
             	} else {
             		i = new Intent(Favorites.this, MapScreenPortrait.class);
             	}
        		i.putExtra("type", "nearby");
        		((myApplication) getApplication()).setId("nearby");
        		if (!((myApplication) getApplication()).ifMapIsDestroyed() ) {
        			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        		}
        		startActivity(i);
        	} else if (id == R.id.addToFav) {
      		  Toast.makeText(context, getString(R.string.favorites_cannot_add), Toast.LENGTH_SHORT).show();
        	}  
        }
    };
    
    
    /**
     * Returns the same drawable for every source string, with bounds of 30 by 30 pixels.
     */
    public Html.ImageGetter imgGetter = new Html.ImageGetter() {
	      public Drawable getDrawable(String source) {

		      int id = R.drawable.tg_fav_add;
		      
		      Drawable d = getBaseContext().getResources().getDrawable(id);
		      d.setBounds(0,0,30,30);
		      return d;
	      }
    };
}

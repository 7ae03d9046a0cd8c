/*
 * Shows the travel guide's table of contents as a two-level expandable list built from four
 * parallel arrays: group titles, group icons, chapter titles and each chapter's page file. Tapping
 * a chapter turns its childrenURL entry into either a map screen or a page viewer, picking the
 * large-screen class or its Portrait variant via myApplication.isLargeScreen. The button row,
 * options menu and search key reach the A–Z index, maps, favorites and help pages the same way.
 * State is shared through myApplication and DownloadService's static kill flag, and onResume also
 * reads exit requests from the launching intent.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * As an ExpandableListActivity it hosts the adapter set in onCreate and receives chapter taps
 * through onChildClick; ListestPortrait reuses all of it unchanged.
 */
public class Listest extends ExpandableListActivity {

	/**
	 * Passed as the request code to every startActivityForResult call here; onActivityResult is
	 * empty, so the returned result is not acted on.
	 */
	private static final int RESULT_QUIT = 0;
	/**
	 * Binding used by doBindService and doUnbindService; onCreate gives it empty callbacks, so
	 * connecting or disconnecting triggers nothing.
	 */
	ServiceConnection mConnection;
    /**
     * The same object as this, captured at construction so the anonymous listeners can build
     * dialogs and start activities without writing Listest.this.
     */
    private final Context context = this;
    GoogleAnalyticsTracker tracker;
    static AssetManager  assetManager; // Allows access to the Assets folder.
	
	/**
	 * One icon per group, read by getGroupView at the same index as groups, so both arrays must
	 * keep the same length and order; the attractions icon appears twice.
	 */
	private int[] groupsIMGID = {
		R.drawable.toc_essentials,
		R.drawable.toc_general,
		R.drawable.toc_attractions,
		R.drawable.toc_oahu,
		R.drawable.toc_city,
		R.drawable.toc_attractions, 
		R.drawable.toc_big_island,
		R.drawable.toc_maui,
		R.drawable.toc_kauai, 
		R.drawable.toc_reference_map,
		R.drawable.toc_appendix
	};

	/**
	 * Index i here also selects row i of children and childrenURL and entry i of groupsIMGID, so a
	 * reorder must be made in all four arrays together.
	 */
	private String[] groups = { "Essentials", "Hawaii","Attractions", "Oahu", "Honolulu", "Honolulu Attractions", "Hawaii / Big Island", "Maui", "Kauai", "Reference Maps", "Appendix"};

	/**
	 * Each row must hold exactly as many entries as the matching row of childrenURL, because
	 * onChildClick indexes childrenURL with positions taken from this layout; a shorter URL row
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	private String[][] children = {
		// Essentials
		{ "Phrasebook", "Eat & Drink", "Sleep", "Stay safe", "Stay healthy", "Respect"},
		// General
		{"Hawaii", "Get in", "Get around", "Islands", "Weather", "History", "Geography","Culture","Music"},
		// Attractions
		{"Nearby Attractions on GPS Map", "See", "Top 10", "Buy", "Beaches", "Itinerary","Customs and etiquette","Architecture"},
		// Oahu
		{"Oahu", "History", "Regions", "Get in & around", "See", "Do", "Buy", "Sites & Cities", "Beaches"},
		// Honolulu
		{"Honolulu", "History", "Culture", "Geography","Districts","Eat", "Drink","Sleep", "Stay safe", "Get in", "Get around","TheBus","Wiki Wiki","Airport"},
		// Attractions Honolulu
		{"Map", "See", "Do", "Buy", "Buildings & Structures", "Museums"},
		// Hawaii
		{"Hawaii / Big Island", "History", "Geography", "Get in & around", "Cities", "Other Destinations", "See & Do", "Beaches", "Sleep" },
		// Maui
		{"Maui", "History", "Geology", "Climate & Natural History","Cities", "Get in & Around", "See & Do", "Beaches", "Buy", "Eat & Drink","Sleep", "Get Out"},
		// Kauai
		{"Kauai", "History", "Geography", "Regions", "Cities","Other destinations", "See", "Do", "Beaches", "Eat & Drink","Sleep"},
		// Reference Maps
		{"Hawaiian Islands", "Island of Oahu", "Big Island", "Hawaii (island) National Parks", "Maui", "Kauai", "Honolulu", "Honolulu Districts" },
		// Appendix
		{ "How to Use This Travel Guide","Useful Websites","About"}
	};
		/**
		 * Page file opened for each chapter. A value in triple brackets is a marker that
		 * onChildClick handles instead of a file name, and a '#' suffix names an anchor inside the
		 * page.
		 */
		private String[][] childrenURL = {
				// Essentials
				{ "Phrase_list.htm", "Hawaii_eat.htm", "Hawaii_sleep.htm", "Hawaii_stay_safe.htm", "Hawaii_stay_healthy.htm", "Hawaii_respect.htm"},
				// General
				{"Hawaii.htm", "Hawaii_getin.htm", "Hawaii_get_around.htm", "island_Hawaiian_Islands.htm", "Hawaii_weather.htm", "Hawaii_history.htm", "Hawaii_geography.htm","hawaii_Culture_of_Hawaii.htm","hawaii_Music_of_Hawaii.htm"},
				// Attractions
				{ "[[[nearby]]]","about_attractions.htm", "attraction_top10.htm", "Hawaii_buy.htm", "About_Beaches.htm","attraction_itinerary.htm","hawaii_Customs_and_etiquettei.htm", "Hawaiian_architecture.htm"},
				// Oahu
				{ "island_Oahu.htm", "island_oahu_history.htm", "island_Oahu_regions.htm", "island_Oahu_getin.htm", "island_Oahu_see.htm", "island_Oahu_do.htm", "island_Oahu_buy.htm", "island_oahu_cities.htm","About_Beaches.htm#hd32757x32662n1" },
				// Honolulu
				{ "about_Honolulu.htm", "about_history.htm", "culture_about.htm", "about_geogr.htm","districts_aabout.htm","about_eat.htm","about_drink.htm","about_sleep.htm","about_stay_safe.htm","about_getin.htm","about_get_around.htm","transport_TheBus.htm","transport_Wiki_Wiki_Shuttle.htm","transport_International_Airport.htm"},
				// Attractions Honolulu
				{ "mapHon.htm", "attraction.htm", "attraction_do.htm", "about_buy.htm","Land_Build.htm","museums_list.htm"},
				// Hawaii
				{ "island_Hawaii_island.htm", "island_Hawaii_history.htm", "island_Hawaii_geography.htm", "Island_Hawaii_getin.htm", "island_hawaii_cities.htm", "island_Hawaii_other_destinations.htm", "Island_hawaii_seeanddo.htm",	"About_Beaches.htm#hd32757x32662n4", "Island_Hawaii_Sleep.htm"},
				// Maui
				{"island_Maui.htm","island_Maui_historyi.htm","island_Maui_geology.htm","island_Maui_climate.htm","island_Maui_areas.htm","island_maui_getin_getaround.htm","island_Maui_see.htm","About_Beaches.htm#hd32757x32662n5","island_Maui_buy.htm","island_Maui_eat.htm","island_Maui_sleep.htm","island_maui_getout.htm"},
				// Kauai
				{"island_Kauai.htm","island_Kauai_history.htm","island_kauai_geography.htm","island_kauai_resions.htm","island_Kauai_cities.htm","island_Kauai_other.htm","island_Kauai_see.htm","island_Kauai_do.htm","About_Beaches.htm#hd32757x32662n6","island_Kauai_eat.htm","island_Kauai_sleep.htm"},
				// Reference maps
				{ "map_islands.htm", "mapOahu.htm", "map_BigIsland.htm", "map_nationalparks.htm",  "map_Maui.htm", "map_Kauai.htm", "mapHon.htm", "mapHon_districts.htm"},
				// Appendix
				{"iiTravelInstructionsApps.htm","iiWebsites.htm", "iiAboutApp.htm"}
		};

	/**
	 * Assigned in onCreate before the adapter is built; newGroupView depends on it, so it must be
	 * set before the list first draws.
	 */
	LayoutInflater layoutInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The index layout must provide topbarTitle, button1 to button5 and the expandable list
		// itself.
		setContentView(R.layout.index);

		((TextView) findViewById(R.id.topbarTitle)).setText(getApplicationContext().getString(R.string.app_name));

		layoutInflater	= (LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Group rows bind the groupname key and child rows the childname key, matching the keys
		// written by createGroupList and createChildList.
		SimpleExpandableListAdapter expListAdapter =
			new SimpleExpandableListAdapter(
			this,
			createGroupList(),	// groupData describes the first-level entries
			R.layout.group_row,	// Layout for the first-level entries
			new String[] { "groupname" },	// Key in the groupData maps to display
			new int[] { R.id.groupname },	// Data under "groupname" key goes into this TextView
			createChildList(),	// childData describes second-level entries
			R.layout.child_row,	// Layout for second-level entries 
			new String[] {"childname" },	// Keys in childData maps to display
			new int[] { R.id.childname }	// Data under the keys above go into these TextViews
			)
			{
				//overwrite group view. allows to set an image for each group
	            @Override
	            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	                // The superclass binds groupname from the group map; the title is then set
	                // again from groups and the icon added, since the simple adapter only binds
	                // strings to text views here.
	                View v =  super.getGroupView(groupPosition, isExpanded, convertView, parent);
	                // set text
	                ((TextView)v.findViewById(R.id.groupname)).setText(groups[groupPosition]);
	                // set image
	                ((ImageView)v.findViewById(R.id.image)).setImageDrawable(getResources().getDrawable(groupsIMGID[groupPosition]));
	                return v;
	            }
	            //overwrite new group view. 
	            @Override
	            public View newGroupView(boolean isExpanded, ViewGroup parent) {
	                // Inflated without a parent view; getGroupView then fills in the title and
	                // icon.
	                return layoutInflater.inflate(R.layout.group_row, null, false);
	            }
				
			}; // SimpleExpandableListAdapter
		
		setListAdapter(expListAdapter);

		// show first launch message
		if (((myApplication)getApplication()).getFirstLaunch()){
			// Shown on the first launch only; the flag is then cleared in myApplication, so later
			// creations skip the toast.
			Toast.makeText(context, getString(R.string.toc_start_message),Toast.LENGTH_LONG).show();
			((myApplication)getApplication()).setFirstLaunch(false);
		}
		
		//check for errors at loading
		int loadingErrorCode = ((myApplication)getApplication()).getloadingErrorCode();
		// A code above zero other than 1 or 2 leaves this message empty in the dialog.
		String errorMessage = "";
		// Zero or a negative code means loading succeeded, and no dialog appears.
		if (loadingErrorCode>0){
			//initialize alert
			
			switch (loadingErrorCode){
			case 1: errorMessage = getString(R.string.toc_wrong_filesystem);
			break;
			case 2:  errorMessage = getString(R.string.toc_wrong_loading_favorites);
			break;
			}
			// Not cancelable, so the user must press OK; the button only dismisses the dialog and
			// the list stays usable.
			new AlertDialog.Builder(context)
		    .setMessage(errorMessage)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            // do nothing and continue loading
		        	
		        }})
		     .setCancelable(false)
		     .create()
		     .show();

		}
				

		mConnection= new ServiceConnection() {
		    public void onServiceConnected(ComponentName className, IBinder binder) {};
		    public void onServiceDisconnected(ComponentName className) {};
		};
			

		// All five buttons share one listener that dispatches on the view id.
		findViewById(R.id.button1).setOnClickListener(mCorkyListener);
		findViewById(R.id.button2).setOnClickListener(mCorkyListener);
		findViewById(R.id.button3).setOnClickListener(mCorkyListener);
		findViewById(R.id.button4).setOnClickListener(mCorkyListener);
		findViewById(R.id.button5).setOnClickListener(mCorkyListener);
			
		
		
	}
	/**
	 * Each screen case chooses the large-screen activity or its Portrait variant; the map cases
	 * also write the shared id in myApplication next to the type extra.
	 */
	private View.OnClickListener mCorkyListener = new View.OnClickListener() {
		public void onClick(View v) {
	    	Intent intent;
	    	switch (v.getId()) {
	        	// The click on button1 is ignored.
	        	case R.id.button1:
	        		// no action
	        		break;
	        	case R.id.button2:
	        		if (myApplication.isLargeScreen(getApplicationContext())==true){
	        			intent = new Intent(Listest.this, IndexScreen.class);
	        		}else{
	        			intent = new Intent(Listest.this, IndexScreenPortrait.class);
	        		}
	        		// The A–Z index file name comes from myApplication rather than a fixed string.
	        		intent.putExtra("url", ((myApplication)getApplication()).getIndexAZFile());
	        		context.startActivity(intent);
	        		break;
	        	case R.id.button3:
	        		if (myApplication.isLargeScreen(getApplicationContext())==true){
	        			intent = new Intent(Listest.this, MapScreen.class);
	        		}else{
	        			intent = new Intent(Listest.this, MapScreenPortrait.class);
	        		}
	        		// Plain map mode: the shared id is cleared to an empty string, unlike button4,
	        		// which sets it to nearby.
	        		intent.putExtra("type", "map");
	        		((myApplication)getApplication()).setId("");
	        		context.startActivity(intent);
	        		break;
	        	case R.id.button4:
	        		if (myApplication.isLargeScreen(getApplicationContext())==true){
	        			intent = new Intent(Listest.this, MapScreen.class);
	        		}else{
	        			intent = new Intent(Listest.this, MapScreenPortrait.class);
	        		}
	        		// Nearby mode sets both the type extra and the shared id to nearby.
	        		intent.putExtra("type", "nearby");
	        		((myApplication)getApplication()).setId("nearby");
	        		context.startActivity(intent);
	        		break;
	        	case R.id.button5:
	        		if (myApplication.isLargeScreen(getApplicationContext())==true){
	        			intent = new Intent(Listest.this, Favorites.class);
	        		}else{
	        			intent = new Intent(Listest.this, FavoritesPortrait.class);
	        		}
	        		// Favorites opens with no extras.
	        		context.startActivity(intent);
	        		break;
	    	}
		}
	};
	

	/**
	 * Neither calls super nor writes anything, so a recreated instance gets no saved state from
	 * this one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
	}

	/**
	 * The group and child positions index children and childrenURL alike. Always returns true,
	 * marking the click as handled.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
		String url = childrenURL[groupPosition][childPosition];

		// Only the page-viewer branch uses this intent, and it is replaced there by the
		// large-screen or Portrait viewer intent.
		Intent intent = new Intent();
		// A map marker opens the map screen in plain mode with an empty shared id, the same as
		// button3.
		if (url.equals("[[[map]]]")){ // Mapscreen as if the map icon on index screen was clicked.
			Intent intent1;
			if (myApplication.isLargeScreen(getApplicationContext())==true){
    			intent1 = new Intent(Listest.this, MapScreen.class);
    		}else{
    			intent1 = new Intent(Listest.this, MapScreenPortrait.class);
    		}
    		intent1.putExtra("type", "map");
    		((myApplication)getApplication()).setId("");
    		startActivity(intent1);

		} else if(url.equals("[[[nearby]]]")){ // Map screen when nearby icon was clicked.
			
			// Same as button4: both the type extra and the shared id are set to nearby.
			Intent intent1;
			if (myApplication.isLargeScreen(getApplicationContext())==true){
    			intent1 = new Intent(Listest.this, MapScreen.class);
    		}else{
    			intent1 = new Intent(Listest.this, MapScreenPortrait.class);
    		}
    		intent1.putExtra("type", "nearby");
    		((myApplication)getApplication()).setId("nearby");
    		startActivity(intent1);
		}else{ // any of the regular chapters or map pages
			if (myApplication.isLargeScreen(getApplicationContext())==true){
    			intent = new Intent(Listest.this, TravelApp.class);
    		}else{
    			intent = new Intent(Listest.this, TravelAppPortrait.class);
    		}

	    	// Example: About_Beaches.htm#hd32757x32662n1 splits into url About_Beaches.htm and
	    	// anchor hd32757x32662n1, and the anchor goes both into the extra and into
	    	// myApplication. If a URL held more than one '#', only the first two parts would be
	    	// kept.
	    	if (url.contains("#")){
		    		String[] arUrl = url.split("#");
		    		String url1 = arUrl[0];
		    		String anchor = arUrl[1];
		    		intent.putExtra("anchor", anchor);
		    		((myApplication)getApplication()).setAnchor(anchor);
		    		url= url1;
		    }
			// Once a '#' was present, this is the file name with the anchor stripped off.
			intent.putExtra("url", url);
	    	startActivityForResult(intent,RESULT_QUIT);
		}
		
		return true;
	}
	    
	    
	
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    }
	    
		/**
		 * Each configuration change that reaches this method requests portrait orientation, so the
		 * screen stays upright from then on.
		 */
		@Override
		public void onConfigurationChanged(Configuration  newConfig) {
		//very important to prevent screen rotating
			super.onConfigurationChanged(newConfig);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		/**
		 * Builds one map per group, keyed by groupname and in the order of groups, as the
		 * adapter's group data.
		 */
		private List<HashMap<String, String>> createGroupList() {
			ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
			for( int i = 0 ; i < groups.length ; ++i ) {
				HashMap<String, String> m = new HashMap<String, String>();
				m.put( "groupname", groups[i] );
				result.add( m );
			}
			return result;
		}
	    
		/**
		 * Builds one list per group holding one map per chapter keyed by childname; an empty row
		 * in children would give a group with no children.
		 */
		private List<ArrayList<HashMap<String, String>>> createChildList() {
			ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
			for( int i = 0 ; i < children.length ; ++i ) {
	    // Second-level lists
				ArrayList<HashMap<String, String>> secList = new ArrayList<HashMap<String, String>>();
				for( int n = 0 ; n < children[i].length ; ++n ) {
					HashMap<String, String> child = new HashMap<String, String>();
					child.put(  "childname", children[i][n] );
					secList.add( child );
				}
				result.add( secList );
			}
			return result;
		}
	    
	    
	   
		/**
		 * Only sets the header title; no items are added here.
		 */
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(getString(R.string.toc_app_menu));
		}
		/**
		 * Decodes the packed position of the long-pressed row and toasts its title with its group
		 * index and, for a chapter, its child index; any other position type returns false, so the
		 * event goes on unhandled.
		 */
		public boolean onContextItemSelected(MenuItem item) {
			
			// get extra info. This contains the layout info for the touched element
			ExpandableListView.ExpandableListContextMenuInfo info =(ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

			// get text of that item
			String title = ((TextView) info.targetView).getText().toString();
			
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			     // info about which group and which child
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
				Toast.makeText(this, title + ": Child " + childPos + " clicked in group " + groupPos,Toast.LENGTH_SHORT).show();
				return true;
				 
			 } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				// info about which group
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				Toast.makeText(this, title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
				return true;
			 }
		 	return false;
		}

		/**
		 * The items come from R.menu.menu, and onOptionsItemSelected handles about, exit and
		 * howto.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.menu, menu);
		    return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			boolean res= true; // register if an item was clicked or not 
			// About and how-to open fixed help pages in the viewer and report the item as handled;
			// any other item falls through to super.
			if (item.getItemId()==R.id.about) {
			    Intent intent;
			    if (myApplication.isLargeScreen(getApplicationContext())==true){
	    			intent = new Intent(Listest.this, TravelApp.class);
	    		}else{
	    			intent = new Intent(Listest.this, TravelAppPortrait.class);
	    		}
		    	intent.putExtra("url", "iiAboutApp.htm");
		    	startActivityForResult(intent,RESULT_QUIT);
			}
			else if (item.getItemId()==R.id.exit) {
				//close the app. Kill any activities and end application
				((myApplication)getApplication()).killApp();
				// myApplication.killApp runs first, and the return value then comes from the
				// superclass.
				res= super.onOptionsItemSelected(item);
			}
			else if (item.getItemId()==R.id.howto) {
				Intent intent;
				if (myApplication.isLargeScreen(getApplicationContext())==true){
	    			intent = new Intent(Listest.this, TravelApp.class);
	    		}else{
	    			intent = new Intent(Listest.this, TravelAppPortrait.class);
	    		}
		    	intent.putExtra("url", "iiTravelInstructionsApps.htm");
		    	startActivityForResult(intent,RESULT_QUIT);
			}
			else res= super.onOptionsItemSelected(item);
		    return res;
		}
		
		/**
		 * Binds LocationService, creating it if needed through BIND_AUTO_CREATE, and records the
		 * binding so doUnbindService knows to release it.
		 */
		void doBindService() {
			Log.d(null, "dobindservice()");
		    bindService(new Intent(this, LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
		    mIsBound = true;
		}

		void doUnbindService() {
		    // The flag makes a repeated call, or one without a prior bind, skip unbindService.
		    if (mIsBound) {
		        // Detach our existing connection.
		        unbindService(mConnection);
		        mIsBound = false;
		    }
		}
		boolean mIsBound = false;
		 /**
		  * Search opens the A–Z index in the viewer with findOnPage set and consumes the key
		  * without calling super. Back first launches the home screen, then still passes the key
		  * to super, whose result is returned for every key except search.
		  */
		 @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		    	boolean res= true; // register if an item was clicked or not
		    	
		    	// detect the press of the search button
		    	if (keyCode == KeyEvent.KEYCODE_SEARCH) {
		    		Intent intent;
		    		if (myApplication.isLargeScreen(getApplicationContext())==true){
		    			intent = new Intent(Listest.this, TravelApp.class);
		    		}else{
		    			intent = new Intent(Listest.this, TravelAppPortrait.class);
		    		}
			    	intent.putExtra("findOnPage", true);
			    	intent.putExtra("url", ((myApplication)getApplication()).getIndexAZFile());
			    	startActivityForResult(intent,RESULT_QUIT);
		    	}else {
		    		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    			// go to the home screen
		    			Intent setIntent = new Intent(Intent.ACTION_MAIN);
		    			setIntent.addCategory(Intent.CATEGORY_HOME);
		    			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			startActivity(setIntent);
		    		}
		    		res = super.onKeyDown(keyCode, event);
		    	}
		    	return res;
		    }
		 
		 /**
		  * Marks the app as in the foreground; onPause clears the flag and onResume sets it again.
		  */
		 protected void onStart(){
			super.onStart(); 
			((myApplication)getApplication()).setIsInForeground(true);
		 }
		 
		 /**
		  * Records this activity in myApplication's shared lists, clears the coming-from value,
		  * checks for exit requests and reports a /TOC page view. Example: with instances
		  * [Listest] nothing is added, while with [Listest, TravelApp] this becomes the third
		  * entry; a null last entry adds nothing. allInstances gains this object only once.
		  */
		 @Override
		protected void onResume(){
			super.onResume();
			
			//add instance to the queue of visible activities
			 if (myApplication.instances.size()==0){
				 // list is empty, add this activity
				 myApplication.instances.add(this);
			 } else if ((myApplication.instances.get(myApplication.instances.size()-1) != null) && !(myApplication.instances.get(myApplication.instances.size()-1).getComponentName().equals(getComponentName()))){
				 // last visible activity is not the same one, so add it again to the list.
				 myApplication.instances.add(this);
			 }
			 //update complete list of instances
			 if (!myApplication.allInstances.contains(this)) myApplication.allInstances.add(this);
			 
			 // clear the shared variable
			 ((myApplication)getApplication()).setComingFrom("");
			 ((myApplication)getApplication()).setIsInForeground(true);
			 
			 // killservice only stops DownloadService, while killapp ends the whole process.
			 boolean killservice= false; //differentiate between killing application completely or just the downloads
			 boolean killapp=false;
		    	// check if we need to end the app
	    	    
	    	    Bundle b = getIntent().getExtras();
	    	    // Without extras, the static DownloadService.killService flag alone decides
	    	    // whether the download service stops, and killapp stays false.
	    	    if (b!= null){
	    	    	killservice = b.getBoolean("killservice",false);
	    	    	killapp= b.getBoolean("exit",false);
	    	    }else{
	    	    	// no extras: fall back to the flag kept by the download service
	    	    	killservice=DownloadService.killService;//get value from downloadservice.
	    	    }
	    	    // killApp calls System.exit, so when both flags are set the steps below never run.
	    	    if (killapp){
	    	    	//exit program completely
	    	    	killApp();
	    	    } 
	    	    if (killservice) {
	    	    	//close download service
	    	    	stopService(new Intent(this, DownloadService.class));
	    	    }
	    	    
	    	    
	    	    // report statistics
	    	    tracker= ((myApplication)getApplication()).getTracker();
	    	    // When the tracker is null, no page view is sent.
	    	    if (tracker != null) tracker.trackPageView("/TOC");
		 }
		 
		 /**
		  * Clears the download notification and stops DownloadService before System.exit ends the
		  * process; nothing after this call runs in the caller.
		  */
		 private void killApp(){
			  DownloadService.killNotif();
			  stopService(new Intent(this, DownloadService.class));
			  System.exit(0);
		 }
		 @Override
		protected void onPause(){
			super.onPause();

			 // set the variable in application class to false
			((myApplication)getApplication()).setIsInForeground(false);


			 // Finishing is only logged; no cleanup happens here.
			 if (isFinishing()){
				 Log.d("Listest onPause", "isFinishing");
			 }
		 }
		 
		 @Override
		protected void onStop(){
			super.onStop();  
		 }
		 
		 
		 @Override
		protected void onDestroy(){
	    	 super.onDestroy();
	     }
}

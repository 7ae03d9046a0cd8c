/*
 * Carries out the app-side work behind page actions in a WebView: saving a favorite, opening the
 * map on a place, and reading the page aloud. Favorites are appended to favorites.txt as name::url
 * lines and to the shared myApplication.Favorites list, the same file and list that Favorites
 * rewrites. Text-to-speech runs from ttsDialog to speakParagraph, which turns the page HTML from
 * the marked word onward into plain text and starts TTSService with it and a title read from the
 * matching asset page. Without setWebView, the dialog buttons skip resetting page highlighting.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class JavascriptInterface {
	
	/**
	 * Static and reassigned by every constructor, so all instances use the asset manager of the
	 * last context passed in; getTitle reads pages through it.
	 */
	static AssetManager assetManager;
		
	WebView parentWebView = null;
	/**
	 * Holds the HTML of the page last loaded by getTitle, and keeps the previous page's HTML when
	 * a load fails.
	 */
	String curFileHTML="";
	
	Context mContext;
	Context appContext;
	myApplication app;
	
	JavascriptInterface (Context c, Context appC, myApplication app) {
		mContext = c;
		appContext = appC;
		this.app = app;
		assetManager = mContext.getAssets();
	}
	
	public void setWebView(WebView wv) {
		
		parentWebView = wv;
	}

	public void showToast (String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The duplicate check calls contains on a Favorite built from the raw name and url, so it
	 * depends on Favorite.equals. The file line instead uses the name with tags removed and both
	 * parts trimmed; for example, "<b>Beach</b> " with " page.htm" is written as Beach::page.htm.
	 * Returns false and names the item in the toast when it already exists, and true otherwise.
	 */
	public boolean saveFavorites(String name, String url) {	
		boolean isSuccess = true;
		
		boolean favAlreadyExists = false;
		String existingFavName = "";
		
		ArrayList<myApplication.Favorite> favs = myApplication.Favorites;
		
		myApplication.Favorite fn = app.new Favorite(name, url);
		if ( favs.contains(fn)) {
			favAlreadyExists = true;
			existingFavName = " (" + name + ")";
		}
			
		if (! favAlreadyExists ) {		
			FileOutputStream fos = null;
	    	 try {
				// MODE_APPEND adds one line to the end of the file, unlike
				// Favorites.saveFavorites, which rewrites the whole file.
				fos = mContext.openFileOutput("favorites.txt", Context.MODE_APPEND);
			} catch (FileNotFoundException e) {			
				e.printStackTrace();
			}
			
			name = name.replaceAll("\\<.*?>", "");
			String line = name.trim() + "::" + url.trim() + "\n";
					
			try {
				fos.write(line.getBytes());
				fos.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
			
			// The shared list gets the Favorite built from the unstripped name, so it can differ
			// from the line just written until the list is reloaded from the file.
			myApplication.Favorites.add(fn);
			Toast.makeText(mContext, app.getString(R.string.favorites_added), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext, app.getString(R.string.favorites_this_item) + existingFavName + " " + app.getString(R.string.favorites_already), Toast.LENGTH_LONG).show();
			isSuccess = false;
		}
		
		return isSuccess;
	}
	
	/**
	 * Always opens MapScreen, whatever the screen size. The id is stored both in the intent and on
	 * the application, and lastActivity is set to TravelApp before starting.
	 */
	public void showMapWithCoords(String id, String url) {
	    Intent i = new Intent();
	   
    	i.setClass(mContext, MapScreen.class);
    	i.putExtra("id", id);
    	i.putExtra("url", url);
    	i.putExtra("type", "map");
    	
    	myApplication application = (myApplication) appContext;
    	
    	application.setId(id);
    	
    	// Reorders an existing map activity to the front only while it has not been destroyed.
    	if (! application.ifMapIsDestroyed() ) {
 			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
 		}
    	
    	application.setLastActivity("TravelApp");
    	mContext.startActivity(i); 
	}
	
	/**
	 * The dialog is non-cancelable, so it closes only through a button. While TTSService reports
	 * it is running, the dialog offers Stop, which stops the service; otherwise it offers Speak,
	 * which starts reading from the double-clicked word. Every button first calls
	 * changeColor('off') in the page when a WebView is set.
	 */
	public void ttsDialog(final String bodyHTML, final String filename) {
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		 
		// set title
		alertDialogBuilder.setTitle("Text-to-Speech"); 		
		
		alertDialogBuilder.setCancelable(false).setNegativeButton("Close",
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
				    	if (parentWebView != null) {
				    		parentWebView.loadUrl("javascript:changeColor('off');");
				    	}
				    	dialog.cancel();
				    }
				  });
		
		if ( TTSService.TTSisRunning ) {
			alertDialogBuilder.setNeutralButton("Stop",
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,int id) {
					    	if (parentWebView != null) {
					    		parentWebView.loadUrl("javascript:changeColor('off');");
					    	}

					    	Intent intent = new Intent(mContext, TTSService.class);
					    	mContext.stopService(intent);
					    }
					  });
			 alertDialogBuilder.setMessage("To stop Text-to-Speech tap the Stop button");
		} else {
			alertDialogBuilder.setPositiveButton("Speak",
					  new DialogInterface.OnClickListener() {			    
					    public void onClick(DialogInterface dialog,int id) {
					    	if (parentWebView != null) {
					    		parentWebView.loadUrl("javascript:changeColor('off');");
					    	}
					    	
					    	speakParagraph(bodyHTML, filename);
					    }
					  });
			 alertDialogBuilder.setMessage("To start Text-to-Speech from the word that was double-clicked, tap the Speak button");
		}		
		 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();			 
			// show it
			alertDialog.show();
	}
	
	
	/**
	 * Reading starts at the end of the first clickedHereWord marker, or else at <body>, or else at
	 * index 0. Closing headings, paragraphs, list items and line breaks get a trailing period so
	 * the extracted text breaks there; an original <br> becomes </br>.. because the second replace
	 * also matches the first one's output. Text from the last "Go to top" onward is cut and any
	 * other copies are removed, then Jsoup reduces the rest to plain text.
	 */
	public void speakParagraph(String bodyHTML, String curFile) {
		int offsetWord = 0;
		
		int bodyInd = bodyHTML.indexOf("<body>");
		if (bodyInd > -1) {
			offsetWord = bodyInd;
		}
		Pattern pat = Pattern.compile("clickedHereWord");
		Matcher mat = pat.matcher(bodyHTML);
		if (mat.find()) {
			offsetWord = mat.end();		
		}
		
		String ttsText = bodyHTML.substring(offsetWord);
		ttsText = ttsText.replaceAll("</h3>", "</h3>.").replaceAll("</h4>", "</h4>.").replaceAll("</h2>", "</h2>.").replaceAll("</h1>", "</h1>.");
		ttsText = ttsText.replaceAll("</p>", "</p>.");
		ttsText = ttsText.replaceAll("</li>", "</li>.");
		ttsText = ttsText.replaceAll("<br>", "</br>.").replaceAll("</br>", "</br>.");
		ttsText = ttsText.replaceAll("</ br>", "</br>.");
		int textLength = ttsText.lastIndexOf("Go to top");
		ttsText = ttsText.substring(0, textLength);
		ttsText = ttsText.replaceAll("Go to top", "");
		
		org.jsoup.nodes.Document d1 = Jsoup.parse(ttsText);
		ttsText = d1.text();
		
		String title = getTitle(curFile);
		
		// The service is stopped before being started with the new text, so any reading in
		// progress is replaced.
		Intent intent = new Intent(mContext, TTSService.class);
		mContext.stopService(intent);
    	intent.putExtra("textToSpeak", ttsText);
    	intent.putExtra("filename", curFile);
    	intent.putExtra("title", title);
    		
    	mContext.startService(intent);
	}
	
	/**
	 * Passes the coordinates and the view's height and width as quoted strings to the page's
	 * ttsDialogAxis. For example, x 12.5 and y 40.0 in a view 800 high and 480 wide give
	 * ttsDialogAxis('12.5', '40.0', '800', '480').
	 */
	public void webViewTouchCoords (WebView wv, float x, float y) {
		wv.loadUrl("javascript:ttsDialogAxis('" + x + "', '" + y + "', '" + wv.getHeight() + "', '" + wv.getWidth() + "')"); 
	}
	
	/**
	 * Reads the stream as UTF-8 line by line and ends each line with a newline, so lines a and b
	 * give "a\nb\n". Errors are printed and whatever was read so far is returned. The stream is
	 * closed in finally either way.
	 */
	public static String getFile(InputStream fstream ) throws Exception  {

		  String result = "";

		  try{
			  DataInputStream in = new DataInputStream(fstream);
			  BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			  String strLine;
			  //Read File Line By Line
			  while ((strLine = br.readLine()) != null)   {
			      result += strLine + "\n";
			  }
			  //Close the input stream
			  in.close();
			    }catch (Exception e){//Catch exception if any
			    	System.err.println("Error: " + e.getMessage());
			    } finally {

			    	if (fstream != null) {

			   		 	try {
			   		 		fstream.close();
			   		    } catch (IOException eIO) {
			   		    }

			   	 	}
			    }
		  
		  return result;
	}
	
	/**
	 * Returns an empty title for an empty url. Otherwise it loads aFull/ plus the url up to its
	 * first '#' and takes the first centered h3, then strips tags, fixes escapes, trims, and keeps
	 * the text before the first '/'. For example, "Beach / Park" gives Beach, and no match gives
	 * an empty title.
	 */
	private String getTitle (String url) {
		String title = "";
		
		if (! url.equals("") )  {
				
				try {
					InputStream fstream;
					fstream = assetManager.open ( "aFull/" + url.split("#")[0]);
					curFileHTML = JavascriptInterface.getFile(fstream);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (Exception e) {					
					e.printStackTrace();
				}
								
				String topTitle = "";
				Pattern myPattern = Pattern.compile("<h3\\s*?align\\s?=\\s?\"center\"\\s*?>(.*?)</h3>");
				Matcher myMatcher = myPattern.matcher(curFileHTML);
				if (myMatcher.find()) {						 
					topTitle = myMatcher.group(1);
					topTitle = topTitle.replaceAll("<.*?>", "");
					topTitle = app.fixEscapeChars(topTitle).trim();							
				}
				
				String [] titles = topTitle.split("/");		
				title = titles[0].trim();
		}
		
		return title;
	}
}

/*
 * Test screen that starts a FreeRDP session for one fixed connection. onCreate writes a bookmark
 * into the default shared preferences and then overwrites its label, host, port, user name and
 * password with the constants below. The start button checks those preferences, loads them into
 * the bookmark, replaces every stored manual bookmark with this one, reloads it to get its
 * database id and passes a connection reference built from that id to SessionActivity.
 */
package com.minevo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.minevo.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ConnectionReference;
import com.freerdp.freerdpcore.domain.ManualBookmark;
import com.freerdp.freerdpcore.presentation.SessionActivity;
import com.freerdp.freerdpcore.services.BookmarkBaseGateway;

import java.util.ArrayList;

public class FreerdpTestActivity extends Activity implements View.OnClickListener 
{
	static final String server = "192.168.6.231";
	static final String label = "ewebsClientTest";
	static final String port = "3389";//default 3389
	static final String username = "testuser";
	static final String passwd = "PASSWORD_PLACEHOLDER";
	static final String shell = "RapShell.exe";
	static final String domain = "";
	
	private Button startBtn;
	/**
	 * Static, so the bookmark and preferences outlive a single activity instance; onCreate reuses
	 * an existing bookmark, and finishAndResetBookmark clears it.
	 */
	private static BookmarkBase bookmark = null;
	private static SharedPreferences prefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		startBtn = (Button)findViewById(R.id.startrdp);
		startBtn.setOnClickListener(this);
        
     // Load settings
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
            
        if (bookmark == null)
        	bookmark = new ManualBookmark();
            
        // Writes the bookmark's own values first; loginfoUpdate then replaces the connection keys,
        // so those keys hold the constants when the button is pressed.
        bookmark.writeToSharedPreferences(prefs);
        
        loginfoUpdate();
	}

	@Override
	public void onClick(View v) 
	{
		if (v == startBtn) {
            if (verifySettings(prefs)) {
            	// Copies the checked preferences back into the bookmark before it is stored.
            	bookmark.readFromSharedPreferences(prefs);
            	BookmarkBaseGateway bookmarkGateway = GlobalApp.getManualBookmarkGateway();
            	
            	ArrayList<BookmarkBase> bookMarkArray = bookmarkGateway.findAll();
            	// The loop variable shadows the static field, so this deletes every stored
            	// bookmark and leaves the field untouched.
            	for (BookmarkBase bookmark : bookMarkArray) {
            		bookmarkGateway.delete(bookmark.getId());
            	}
            	
            	//insert or update bookmark
            	if (bookmark.getId() > 0) {
            		bookmarkGateway.update(bookmark);
            	} else {
            		bookmarkGateway.insert(bookmark);
            	}
            	//destroy and reload bookmark because we need a proper id
            	bookmark = null;
            	
            	ArrayList<BookmarkBase> bookMarkList = bookmarkGateway.findAll();
            	// Each pass assigns the static field, so the last bookmark returned by findAll is
            	// the one whose id is used below.
            	for (BookmarkBase bookmark : bookMarkList) {
            		FreerdpTestActivity.bookmark = bookmark;
            	}
            	
            	String refStr = ConnectionReference.getManualBookmarkReference(bookmark.getId());
            	    	
            	Bundle bundle = new Bundle();
		        // The session receives only this reference string, not the bookmark object.
		        bundle.putString("conRef", refStr);
		        
		        Intent sessionIntent = new Intent(FreerdpTestActivity.this, SessionActivity.class);
		        sessionIntent.putExtras(bundle);
		        startActivity(sessionIntent);
            } else {
            	// The positive button, labelled cancel, ends the activity and clears the static
            	// bookmark; the negative one, labelled cont, only closes the dialog and leaves the
            	// screen open.
            	new AlertDialog.Builder(FreerdpTestActivity.this)
				.setTitle(R.string.error_bookmark_incomplete_title)
				.setMessage(
						R.string.error_bookmark_incomplete)
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finishAndResetBookmark();
							}
						})
				.setNegativeButton(R.string.cont,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).show();
            }
		}
	}
	
	private void finishAndResetBookmark() {
		bookmark = null;
		finish();
	}
	
	/**
	 * Each check runs only while nothing has failed yet; a port key that was never written reads
	 * as -1 and fails the port check, as does 0.
	 */
	private boolean verifySettings(SharedPreferences sharedPreferences) {
		boolean incomplete = false;

		if (sharedPreferences.getString("bookmark.label", "").length() == 0)
			incomplete = true;
		if (!incomplete
				&& sharedPreferences.getString("bookmark.hostname", "")
						.length() == 0)
			incomplete = true;
		if (!incomplete && sharedPreferences.getInt("bookmark.port", -1) <= 0)
			incomplete = true;

		return !incomplete;
	}
	
	private void loginfoUpdate()
	{
		// port is kept as text and parsed here, so "3389" becomes the int 3389 under
		// bookmark.port, which verifySettings requires to be above 0.
		int rdp_port = Integer.parseInt(port);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		prefsEditor.putString("bookmark.label", label);
		prefsEditor.putString("bookmark.hostname", server);
		prefsEditor.putInt("bookmark.port", rdp_port);
        prefsEditor.putString("bookmark.username", username);
        prefsEditor.putString("bookmark.password", passwd);
        prefsEditor.commit();
	}
}

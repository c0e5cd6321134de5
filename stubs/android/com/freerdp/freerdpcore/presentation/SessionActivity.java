/*
 * Stand-in for the FreeRDP Android library's session screen. No RDP is done and nothing connects:
 * it resolves its conRef extra to the stored bookmark and shows what the session would open.
 */
package com.freerdp.freerdpcore.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ConnectionReference;

public class SessionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		BookmarkBase bookmark = GlobalApp.getManualBookmarkGateway()
				.findById(ConnectionReference.getManualBookmarkId(extras.getString("conRef")));
		TextView text = new TextView(this);
		text.setText((extras.getString("encode") == null ? "" : extras.getString("encode") + "\n")
				+ "RDP session (stand-in, not connected)\n"
				+ bookmark.getHostname() + ":" + bookmark.getPort() + "\n"
				+ bookmark.getDomain() + "\\" + bookmark.getUsername() + "\n"
				+ bookmark.getRemoteProgram());
		setContentView(text);
	}
}

package com.minevo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ConnectionReference;
import com.freerdp.freerdpcore.presentation.SessionActivity;
import com.minevo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreerdpTestActivityTest {
	@Test
	public void buttonStoresTheFixedBookmarkAndOpensTheSession() {
		FreerdpTestActivity test = Robolectric.setupActivity(FreerdpTestActivity.class);
		test.findViewById(R.id.startrdp).performClick();

		Intent session = shadowOf(test).getNextStartedActivity();
		assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
		BookmarkBase bookmark = GlobalApp.getManualBookmarkGateway()
				.findById(ConnectionReference.getManualBookmarkId(session.getStringExtra("conRef")));
		assertEquals(FreerdpTestActivity.server, bookmark.getHostname());
		assertEquals(3389, bookmark.getPort());
		assertEquals(FreerdpTestActivity.username, bookmark.getUsername());
	}
}

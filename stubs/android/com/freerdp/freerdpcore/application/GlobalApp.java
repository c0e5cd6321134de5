/*
 * Stand-in for the FreeRDP Android library's GlobalApp (the library can't be had here): it only
 * hands out the store of manual bookmarks that the app's screens use.
 */
package com.freerdp.freerdpcore.application;

import com.freerdp.freerdpcore.services.BookmarkBaseGateway;

public class GlobalApp {
	private static final BookmarkBaseGateway manualBookmarkGateway = new BookmarkBaseGateway();

	public static BookmarkBaseGateway getManualBookmarkGateway() {
		return manualBookmarkGateway;
	}
}

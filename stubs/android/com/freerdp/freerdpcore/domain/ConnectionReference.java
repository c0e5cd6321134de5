/* Stand-in for the FreeRDP Android library's connection reference: a string that names a bookmark. */
package com.freerdp.freerdpcore.domain;

public class ConnectionReference {
	private static final String MANUAL_BOOKMARK = "bookmark:";

	public static String getManualBookmarkReference(long bookmarkId) {
		return MANUAL_BOOKMARK + bookmarkId;
	}

	public static long getManualBookmarkId(String refStr) {
		return Long.parseLong(refStr.substring(MANUAL_BOOKMARK.length()));
	}
}

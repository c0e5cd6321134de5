/* Stand-in for the FreeRDP Android library's bookmark entered by hand (see BookmarkBase). */
package com.freerdp.freerdpcore.domain;

public class ManualBookmark extends BookmarkBase {
}

/*
 * Stand-in for the FreeRDP Android library's bookmark store: bookmarks kept in memory for as long
 * as the app runs; each inserted bookmark gets a new id above 0.
 */
package com.freerdp.freerdpcore.services;

import com.freerdp.freerdpcore.domain.BookmarkBase;

import java.util.ArrayList;

public class BookmarkBaseGateway {
	private final ArrayList<BookmarkBase> bookmarks = new ArrayList<BookmarkBase>();
	private long lastId = 0;

	public synchronized ArrayList<BookmarkBase> findAll() {
		return new ArrayList<BookmarkBase>(bookmarks);
	}

	public synchronized BookmarkBase findById(long id) {
		for (BookmarkBase bookmark : bookmarks)
			if (bookmark.getId() == id)
				return bookmark;
		return null;
	}

	public synchronized void insert(BookmarkBase bookmark) {
		bookmark.setId(++lastId);
		bookmarks.add(bookmark);
	}

	/** Stores the bookmark under its id, in place of what that id held. */
	public synchronized void update(BookmarkBase bookmark) {
		delete(bookmark.getId());
		bookmarks.add(bookmark);
	}

	public synchronized void delete(long id) {
		bookmarks.remove(findById(id));
	}
}

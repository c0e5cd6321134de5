/*
 * Stand-in for the FreeRDP Android library's bookmark: the connection settings that the app writes
 * under the bookmark.* preference keys, written out to and read back from preferences.
 */
package com.freerdp.freerdpcore.domain;

import android.content.SharedPreferences;

public abstract class BookmarkBase {
	private long id = -1;
	private String label = "";
	private String hostname = "";
	private int port = 3389;
	private String username = "";
	private String password = "";
	private String domain = "";
	private String remoteProgram = "";
	private String resolution = "automatic";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public String getRemoteProgram() {
		return remoteProgram;
	}

	public void writeToSharedPreferences(SharedPreferences sharedPrefs) {
		sharedPrefs.edit()
				.putString("bookmark.label", label)
				.putString("bookmark.hostname", hostname)
				.putInt("bookmark.port", port)
				.putString("bookmark.username", username)
				.putString("bookmark.password", password)
				.putString("bookmark.domain", domain)
				.putString("bookmark.remote_program", remoteProgram)
				.putString("bookmark.resolution", resolution)
				.commit();
	}

	public void readFromSharedPreferences(SharedPreferences sharedPrefs) {
		label = sharedPrefs.getString("bookmark.label", "");
		hostname = sharedPrefs.getString("bookmark.hostname", "");
		port = sharedPrefs.getInt("bookmark.port", 3389);
		username = sharedPrefs.getString("bookmark.username", "");
		password = sharedPrefs.getString("bookmark.password", "");
		domain = sharedPrefs.getString("bookmark.domain", "");
		remoteProgram = sharedPrefs.getString("bookmark.remote_program", "");
		resolution = sharedPrefs.getString("bookmark.resolution", "automatic");
	}
}

package com.minevo.authentication;

import java.util.ArrayList;

public class Global {
	//the applications of the logged-in user, filled by the login and shown by the app list
	public static ArrayList<EWebsAuthData.AppData> applist = null;
}

package com.minevo.authentication;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the server's XML replies. A reply's root holds &lt;result&gt; (0 = success) and either one
 * &lt;app&gt; per application of the user (id, name, description and the path of its icon on the
 * server, where it has one) or the fields of one application.
 */
public class EWebsAuthData {
	public static class AppData {
		public String id;
		public String name;
		public String description;
		public byte[] ico_data = new byte[0];//GIF bytes of the icon, empty when it has none
	}

	private final String mServer;
	private final String mPort;

	public EWebsAuthData(String server, String port) {
		mServer = server;
		mPort = port;
	}

	public int getResult(String netData) throws IOException {
		Object result = parse(netData, null).get("result");
		try {
			return Integer.parseInt(String.valueOf(result).trim());
		} catch (NumberFormatException e) {
			throw new IOException("no result in reply", e);
		}
	}

	public ArrayList<AppData> getAppList(String netData) throws IOException {
		ArrayList<HashMap<String, Object>> apps = new ArrayList<HashMap<String, Object>>();
		parse(netData, apps);
		ArrayList<AppData> list = new ArrayList<AppData>();
		for (HashMap<String, Object> app : apps) {
			AppData data = new AppData();
			data.id = (String) app.get("id");
			data.name = (String) app.get("name");
			data.description = (String) app.get("description");
			String icon = (String) app.get("icon");
			if (icon != null && icon.length() > 0) {
				HttpURLConnection conn = EWebsAuth.open(mServer, Integer.parseInt(mPort), icon);
				data.ico_data = EWebsAuth.readAll(conn.getInputStream());
				conn.disconnect();
			}
			list.add(data);
		}
		return list;
	}

	/** Each child element of the reply's root, mapped to its text. */
	public HashMap<String, Object> getAppInfo(String netData) throws IOException {
		return parse(netData, null);
	}

	private static HashMap<String, Object> parse(String netData, ArrayList<HashMap<String, Object>> apps)
			throws IOException {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(netData));
			parser.nextTag();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("app")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					while (parser.nextTag() == XmlPullParser.START_TAG)
						app.put(parser.getName(), parser.nextText());
					if (apps != null)
						apps.add(app);
				} else
					fields.put(parser.getName(), parser.nextText());
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		return fields;
	}
}

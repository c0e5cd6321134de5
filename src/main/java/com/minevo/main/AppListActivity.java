/*
 * Shows the applications held in Global.applist and, when one is tapped, opens a remote session
 * for it. A tap fetches the app's details on a worker thread through EWebsAuth, stores them as the
 * only manual bookmark and starts SessionActivity with that bookmark's connection reference. The
 * refresh menu item logs in again on a worker thread and replaces Global.applist. Worker threads
 * never touch views; they post MSG_ codes to MyHandler, which runs on the main thread, shows or
 * dismisses the progress dialog and carries out each next step. appinfo, retData, ewebsAuth and
 * the static prefs and bookmark are shared between these threads and steps.
 */
package com.minevo.main;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.minevo.R;
import com.minevo.authentication.EWebsAuth;
import com.minevo.authentication.EWebsAuthData;
import com.minevo.authentication.Global;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ConnectionReference;
import com.freerdp.freerdpcore.domain.ManualBookmark;
import com.freerdp.freerdpcore.presentation.SessionActivity;
import com.freerdp.freerdpcore.services.BookmarkBaseGateway;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListActivity extends ListActivity{
	/**
	 * Codes that worker threads post to MyHandler; each value must stay distinct because
	 * handleMessage switches on msg.what.
	 */
	private static final int MSG_START_LOGIN = 1;//正存刷新应用
	private static final int MSG_LOGIN_ERROR = 2;//刷新应用返回错误
	private static final int MSG_LOGIN_SUC = 3;//刷新应用成功
	private static final int MSG_PARSER_DATA_ERROR = 4;
	private static final int MSG_PARSER_DATA_SUC = 5;
	private static final int MSG_NET_ERROR = 6;
	private static final int MSG_GET_APPINFO = 7;//正在获取应用信息
	private static final int MSG_GET_APPINFO_SUC =8;//获取应用信息成功
	private static final int MSG_GET_APPINFO_DATA_ERROR = 9;//解析应用信息错误
	private static final int MSG_DATA_ERROR = 10;
	/**
	 * Static and shared by loginfoUpdate and getBookmarkRefStr, so loginfoUpdate must run first;
	 * getBookmarkRefStr reads both.
	 */
	private static SharedPreferences prefs = null;
	private static BookmarkBase bookmark = null;
	private ProgressDialog loginDialog;	
	private ImageView imgview;
	private int imgCount=0;
	private int mImgWidth = 0;
	private int mImgHeight = 0;
	
	/**
	 * Created by getAppResult or lazily by asynchronousRequest; the refresh thread's getAppList
	 * call relies on getAppResult having just replaced it on the same thread.
	 */
	EWebsAuthData retData;

	/**
	 * Builds the remote program line from the appinfo keys App_id, Password, SessionTTL and
	 * SessionType plus mUsername, and returns null when appinfo is null. For example, App_id "12"
	 * and SessionTTL "30" give "RapShell.exe /N:12 /U:<user> ... /T:30 ...". Each key must be
	 * present, because toString is called on the lookup result.
	 */
	private String getShellString(HashMap<String, Object> appinfo)
	{
		String ret="RapShell.exe /N:";
		if(appinfo==null)
			ret = null;
		else
		{
			ret+=appinfo.get("App_id").toString();
			ret+=" /U:"+this.mUsername;
			ret+=" /P:"+appinfo.get("Password").toString();
			ret+=" /T:"+appinfo.get("SessionTTL").toString();
			ret+=" /S:"+appinfo.get("SessionType").toString();
			// These switches are fixed and are appended unchanged for every app.
			ret+=" /D:"+"C1D1";
			ret+=" /M:"+"4df0ac30fa7cbc8e";
			ret+=" /H:"+"DC7BF171";
			ret+=" /C:"+"-1075053569";
			ret+=" /E:"+"SID00000000";
			ret+=" /I:"+"0";
			ret+=" /V:"+"99";
		}
		return ret;
	}
	/**
	 * Writes a default ManualBookmark to the default preferences first, so every bookmark key
	 * exists, then overwrites the connection fields. A non-numeric port throws
	 * NumberFormatException after the defaults are already written.
	 */
	private void loginfoUpdate(String server,String port, String username,String passwd,String shell,String domain)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bookmark = new ManualBookmark();

		bookmark.writeToSharedPreferences(prefs);
		int portInt = Integer.parseInt(port);
	

			final SharedPreferences.Editor editor = prefs.edit();

			editor.putString("bookmark.label",
					"ewebsClient2.0");
			editor.putString("bookmark.hostname",
					server);
			editor.putInt("bookmark.port",
					portInt);
			editor.putString("bookmark.domain",
					domain);
			editor.putString("bookmark.remote_program",
					shell);

			editor.putString("bookmark.username",
					username);
			editor.putString("bookmark.password",
					passwd);

			
			editor.putString("bookmark.resolution",
					"automatic");
			// commit writes synchronously, so getBookmarkRefStr, which runs right after this,
			// reads these values.
			editor.commit();
			
	
	}
	
	/**
	 * Loads the static bookmark from prefs, deletes every stored manual bookmark, then inserts
	 * this one, or updates it when it already has an id. It returns the connection reference built
	 * from the id of the last record findAll reports.
	 */
	private String getBookmarkRefStr()
	{
	
			bookmark.readFromSharedPreferences(prefs);
			BookmarkBaseGateway bookmarkGateway = GlobalApp
					.getManualBookmarkGateway();

			ArrayList<BookmarkBase> bookMarkArray = bookmarkGateway.findAll();
			
			for (BookmarkBase bookmark : bookMarkArray) {
				bookmarkGateway.delete(bookmark.getId());
			}
			
			if (bookmark.getId() > 0)
				bookmarkGateway.update(bookmark);
			else
				bookmarkGateway.insert(bookmark);
			// After the deletions the store normally holds just the saved record, so this loop
			// leaves bookmark pointing at it. If findAll returns nothing, bookmark stays null and
			// getId below throws NullPointerException.
			bookmark = null;
			ArrayList<BookmarkBase> now = bookmarkGateway.findAll();
			for (BookmarkBase i : now)
			{
				bookmark = i;
			}
			

			String refStr = ConnectionReference
					.getManualBookmarkReference(bookmark.getId());
			return refStr;
		
	}
	/**
	 * Filled from intent extras in onCreate; used to build EWebsAuth and EWebsAuthData and for the
	 * /U: switch.
	 */
	String mUsername;
	String mPasswd;
	String mServer;
	String mPort;
	private static final String SERVER = "server";
	private static final String PORT = "port";
	private static final String USERNAME = "username";
	/**
	 * The key ends with a space; instance and onCreate both use this constant, so the extra is
	 * still found.
	 */
	private static final String PASSWD="passwd ";
	private static final String APP_LIST = "applist";
	
	EWebsAuth ewebsAuth = null;
	/**
	 * Written on the request thread and read by MyHandler on MSG_GET_APPINFO_SUC; the message is
	 * sent only after the assignment.
	 */
	HashMap<String, Object> appinfo=null;
	MyHandler mHandler;
	List<Map<String,Object>> dataList=null;
    SimpleAdapter adapter=null;


	
	/**
	 * Created in onCreate, so it runs on the main thread. Each start message replaces loginDialog,
	 * and the error and success cases close whichever dialog is current.
	 */
	private class MyHandler extends Handler{
	
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
				case MSG_START_LOGIN:
					//new refresh dialog
	            	loginDialog = new ProgressDialog(AppListActivity.this);
	    			loginDialog.setMessage(getString(R.string.DIALOG_DO_REFRESH));
	    			// A dialog shown on a finishing activity has no valid window, so it is
	    			// skipped.
	    			if(!isFinishing())
	    				loginDialog.show();  	
					break;
				case MSG_LOGIN_ERROR:
					if(loginDialog!=null && loginDialog.isShowing())
						loginDialog.cancel();
					break;	
				case MSG_NET_ERROR:
					if(loginDialog!=null && loginDialog.isShowing())
						loginDialog.cancel();
					Toast.makeText(AppListActivity.this, 
							getText(R.string.error_prompt_netError), Toast.LENGTH_SHORT)
							.show();
					break;	
				case MSG_GET_APPINFO:
					//new login dialog for appinfo
	            	loginDialog = new ProgressDialog(AppListActivity.this);
	    			loginDialog.setMessage(getString(R.string.DIALOG_DO_GETAPP));
	    			loginDialog.show();  	
					break;	
				case MSG_GET_APPINFO_DATA_ERROR:
					// There is no null check here; this relies on MSG_GET_APPINFO, which the same
					// thread posts before the request, having already created loginDialog.
					if(loginDialog.isShowing())
						loginDialog.dismiss();
					break;	
				case MSG_DATA_ERROR:
					if(loginDialog!=null && loginDialog.isShowing())
						loginDialog.dismiss();
					Toast.makeText(AppListActivity.this, 
							getText(R.string.TOAST_DATA_ERROR), Toast.LENGTH_SHORT)
							.show();
					break;	
				// Server_address is split at its first colon, so "host:3389" gives host "host" and
				// port "3389". Without a colon indexOf returns -1, and substring(0, -1) throws.
				case MSG_GET_APPINFO_SUC:
					{
						//server address is "host:port"
		            	String shell = getShellString(appinfo);
		            	String serverAddress = appinfo.get("Server_address").toString();
		            	int i = serverAddress.indexOf(":");
		    			if(loginDialog.isShowing())
		    				loginDialog.dismiss();
		    			
		    	        loginfoUpdate(serverAddress.substring(0, i), serverAddress.substring(i+1, serverAddress.length()), 
		    	        		appinfo.get("Login_user").toString(),
		    	        		appinfo.get("Login_password").toString(), shell,
		    	        		appinfo.get("Login_domain").toString());
		    			

		    		
		    	        // Runs after loginfoUpdate has committed, so the bookmark saved here
		    	        // carries this app's host, credentials and shell line. The bundle passes
		    	        // that reference as "conRef" and App_name as "encode".
		    	        String refstr = getBookmarkRefStr();
						final Bundle bundle = new Bundle();
						bundle.putString("conRef", refstr);
						bundle.putString("encode", appinfo.get("App_name").toString());

		    			Intent sessionIntent = new Intent(AppListActivity.this, SessionActivity.class);
		    			sessionIntent.putExtras(bundle);
		    			startActivity(sessionIntent);
		    			break;
							
					}

						
				
				// A refresh succeeded and Global.applist was replaced, so the adapter is rebuilt
				// from the new list.
				case MSG_LOGIN_SUC:
					if(loginDialog!=null && loginDialog.isShowing())
						loginDialog.cancel();
					setupAppList();
					break;
			
				
			}
		}
		
	}
	/**
	 * 进行网络异步访问
	 * @param requestType 请求类型
	 * @param appId 应用ID
	 * @return true
	 */
	
	
	private boolean asynchronousRequest(final int requestType ,final String appId) {		
		// requestType only decides whether MSG_GET_APPINFO (show the dialog) is posted first; type
		// 2 posts it, and types 1 and 3 do not. The fetch sits in finally, so it runs for every
		// type, even if the try block throws. The method always returns true.
		Thread t = new Thread() {
			public void run() {

				try {
					switch (requestType) { 
					case 1:
					case 3:		
						break;
					case 2:
						mHandler.sendEmptyMessage(MSG_GET_APPINFO);
						break;
					default:
						break;
					}
					
				} finally {			

					EWebsAuth.RequestAtom atom = ewebsAuth.eWebsGetApplication(appId);
					if(atom!=null&&atom.resultCode==200)//success
					{
						try {
							if(retData==null)
								retData = new EWebsAuthData(mServer,mPort);							
							appinfo = retData.getAppInfo(atom.resultStr);
				            // A reply parsed to a single entry is treated as an error that carries
				            // only "result", and that code is passed in arg1.
				            if(appinfo.size()==1)
				            {
				            	Message msg = new Message();
				            	msg.what = MSG_GET_APPINFO_DATA_ERROR;
				            	msg.arg1 = Integer.parseInt(appinfo.get("result").toString());
				            	mHandler.sendMessage(msg);
				            }
				            else
				            	mHandler.sendEmptyMessage(MSG_GET_APPINFO_SUC);								
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_GET_APPINFO_DATA_ERROR);
						}							
					}
					else
						mHandler.sendEmptyMessage(MSG_DATA_ERROR);
				}
			}
		};

		t.start();
		return true;
	}
	/**
	 * Builds ewebsAuth once and reuses it afterwards. If the constructor throws
	 * NoSuchAlgorithmException, the trace is printed and no request is made.
	 */
	private void doRemote(String appId)
	{
		try {
			if(ewebsAuth==null)
				ewebsAuth = new EWebsAuth(mUsername, mPasswd, mServer, Integer.parseInt(mPort));
			
			asynchronousRequest(2,appId);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * position indexes Global.applist directly, which works because getData built the rows in list
	 * order. A null entry is ignored without any message.
	 */
	private void getAppInfo(int position)
	{
		if(Global.applist==null)
			mHandler.sendEmptyMessage(MSG_DATA_ERROR);
		else
		{
			EWebsAuthData.AppData ap = Global.applist.get(position);
			if(ap!=null)
			{
				String apId = ap.id;
				// The result is discarded; a null id stops here with NullPointerException before
				// doRemote is reached.
				apId.length();
				doRemote(apId);
			}
		}
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.applist_menu, menu);
		return true;
	}
	
	/**
	 * Always builds a new EWebsAuth, replacing the one doRemote caches, so later app launches use
	 * the new one. A null login gives a network error. A 200 reply is checked with getAppResult: a
	 * nonzero code sends MSG_LOGIN_ERROR with the code in arg1, and zero parses the new app list.
	 * Any other status also gives a network error.
	 */
	public void refreshAppList() throws Exception
	{
		
		 ewebsAuth = new EWebsAuth(mUsername, mPasswd, mServer, Integer.parseInt(mPort));
		Thread t = new Thread() {
			public void run() {
				EWebsAuth.RequestAtom login=null;
				try {
					
					mHandler.sendEmptyMessage(MSG_START_LOGIN);
					login = ewebsAuth.eWebsAuthcation();
					
				} finally {
					if(login==null)
					{
						mHandler.sendEmptyMessage(MSG_NET_ERROR);
					}
					else if (login.resultCode == 200)
					{
						// getAppResult replaces retData, and getAppList below parses with that new
						// instance.
						int result=getAppResult(login.resultStr);
						if(result!=0)
						{
							Message msg = new Message();
			
							msg.what = MSG_LOGIN_ERROR;
							
							msg.arg1 = result;
							mHandler.sendMessage(msg);
						}
						else
						{
							try {
								ArrayList<EWebsAuthData.AppData> applist = retData.getAppList(login.resultStr);
								// clear empties the old list object before the reference is
								// replaced, so anything still holding the old list sees it empty.
								Global.applist.clear();
								Global.applist = applist;
								mHandler.sendEmptyMessage(MSG_LOGIN_SUC);
							} catch (IOException e1) {
								e1.printStackTrace();
								mHandler.sendEmptyMessage(MSG_NET_ERROR);
							}

						}
						
					}
					else
						mHandler.sendEmptyMessage(MSG_NET_ERROR);
				}	
			}
		};

		t.start();
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Exceptions from refreshAppList, such as a non-numeric port, are only printed.
			case R.id.applist_refresh:
				//update List
				try {
					refreshAppList();
				} catch (Exception e) {
					e.printStackTrace();
				}	
				return true;
				

				
			// Returns true for every item, so each selection is treated as handled here.
			default:
				return true;
		}
	}
	@Override 
	protected void onListItemClick(ListView l,View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Log.v("ewebsLog",position+"");
		getAppInfo(position);
		
	}	
	

		

	/**
	 * Returns -1 when netData is null or parsing throws IOException, otherwise the parsed result
	 * code. Callers treat any nonzero value as failure.
	 */
	private int getAppResult(String netData)
	{
		int result = -1;
		
		
		if(netData==null)
			return result;
		else
		{
			retData = new EWebsAuthData(mServer,mPort);
			try {
				result = retData.getResult(netData);
			} catch (IOException e) {
				e.printStackTrace();
			}					
		}
	
		
		return result;
	}
	
	/**
	 * Makes one row map per AppData, in list order. The icon is either the raw GIF bytes, when
	 * ico_data is non-empty, or the default drawable scaled to 80x80. The ViewBinder in
	 * setupAppList tells the two apart by their type.
	 */
	private List<Map<String, Object>> getData(ArrayList<EWebsAuthData.AppData> applist){   
		  
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();        
			for(int i=0;i<applist.size();i++)
			{
				EWebsAuthData.AppData data = applist.get(i);
				  Map<String,Object> map=new HashMap<String,Object>();            
				  map.put("title",data.name );            
				  map.put("info", data.description);  
				  // ico_data must be non-null, since its length is read.
				  if(data.ico_data.length>0)//this is a GIF picture
				  {
						map.put("img", data.ico_data);  
				  }
				  else//no icon data, use the default icon
				  {
						BitmapDrawable bmpDraw=(BitmapDrawable) getResources().getDrawable(R.drawable.defaultapp);
				
						Bitmap mBitmap = Bitmap.createScaledBitmap(bmpDraw.getBitmap(), 80, 80,true);  
					    BitmapDrawable drawable=new BitmapDrawable(mBitmap);  
				  
						map.put("img", drawable);  
				  }

				  list.add(map); 
			}
	
			imgCount  = 0;
			return list;   
		}     
	/**
	 * Called from onCreate and after a refresh, so Global.applist must be non-null at both points.
	 * The binder decodes byte arrays into a GifView synchronously and sets Drawables on an
	 * ImageView. Returning false lets SimpleAdapter bind the value itself, as it does for the
	 * title and info text.
	 */
	private void setupAppList()
	{
		dataList = getData(Global.applist);  
        adapter = new SimpleAdapter(this, dataList, R.layout.appitem,  
                new String[] {"title","info","img"}, new int[] {R.id.title,R.id.info,R.id.img});  
		setListAdapter(adapter); 
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if((view instanceof GifView)&&(data instanceof byte[]))
				{
					GifView gv = (GifView)view;
					gv.setGifImageType(com.ant.liao.GifView.GifImageType.SYNC_DECODER);
					byte[] bt = (byte[])data;
					gv.setGifImage(bt);
					return true;
				}
				if((view instanceof ImageView)&&(data instanceof Drawable))
				{
					((ImageView)view).setImageDrawable((Drawable)data);
					return true;
				}
				return false;
			}
		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Puts the existing adapter back when the activity returns to the foreground.
		if(adapter!=null)
			setListAdapter(adapter);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("ffff","onDestroy");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(adapter!=null)
			setListAdapter(adapter);
	}
	/**
	 * Reads the extras that instance stores and creates mHandler on the main thread. This must
	 * happen before setupAppList or any request can post messages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		
		final Intent intent = getIntent();
		mUsername = intent.getStringExtra(USERNAME);
		mPasswd = intent.getStringExtra(PASSWD);
		mServer = intent.getStringExtra(SERVER);
		mPort = intent.getStringExtra(PORT);
		mHandler = new MyHandler();
		Log.e("ApplistActvity","onCreate");
		
		 setupAppList();

	}
	/**
	 * Starts the activity with the credentials stored under the same keys that onCreate reads. It
	 * returns false only when context is null.
	 */
	public static boolean instance(Context context,String username,String passwd,String server,String port)
	{
		if(context==null)
		{
			return false;
		}
		else
		{
			Intent intent = new Intent(context,AppListActivity.class);
			intent.putExtra(USERNAME,username );
			intent.putExtra(PASSWD, passwd);
			intent.putExtra(SERVER,server );
			intent.putExtra(PORT,port );
			context.startActivity(intent);
			return true;
		}
	}
}

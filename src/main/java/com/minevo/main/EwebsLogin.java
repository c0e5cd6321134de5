/*
 * Login screen that collects user name, password, server address and port, saves them to private
 * preferences and authenticates on a background thread. A click on the login button runs
 * loginCheck, saves the fields, then doLogin builds an EWebsAuth and starts a thread that sends
 * the request, checks the reply with getAppResult and fills Global.applist. The thread never
 * touches views; it only posts message codes to MyHandler, which runs on the main thread, shows or
 * closes the progress dialog, shows toasts and on success opens AppListActivity. A separate
 * settings dialog edits only the stored domain and port.
 */
package com.minevo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.minevo.R;
import com.minevo.authentication.EWebsAuth;
import com.minevo.authentication.EWebsAuthData;
import com.minevo.authentication.Global;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class EwebsLogin extends Activity{
	
	/**
	 * Message codes posted from the login thread to MyHandler; this class sends only the start,
	 * login error, login success and network error codes.
	 */
	private static final int MSG_START_LOGIN = 1;
	private static final int MSG_LOGIN_ERROR = 2;
	private static final int MSG_LOGIN_SUC = 3;
	
	private static final int MSG_PARSER_DATA_ERROR = 4;
	private static final int MSG_PARSER_DATA_SUC = 5;
	private static final int MSG_NET_ERROR = 6;
	private static final int MSG_GET_APPINFO = 7;
	private static final int MSG_GET_APPINFO_SUC = 8;
	private static final int MSG_GET_APPINFO_DATA_ERROR = 9;
	private static final int MSG_DATA_ERROR = 10;
	
	
	/**
	 * Preference file and key names; the login click and the settings dialog write these keys, and
	 * initWidget, onCreateDialog and the success branch of MyHandler read them back.
	 */
	static final String EWEBS_PREF = "EWEBS_PREF";
    static final String EWEBS_USERNAME = "USERNAME";
    static final String EWEBS_PASSWD = "PASSWD";
    static final String EWEBS_DOMAIN = "DOMAIN";
    static final String EWEBS_PORT = "PORT";
    private SharedPreferences mSP;
    
	private ProgressDialog loginDialog;
	
	/**
	 * Set by getAppResult and reused by the login thread to parse the application list from the
	 * same reply, so getAppResult must run before getAppList is called.
	 */
	EWebsAuthData retData;
	EWebsAuth ewebsAuth = null;
	
	/**
	 * Copied from the form in doLogin and passed to EWebsAuthData; serverPort stays text here and
	 * is parsed to an int only for EWebsAuth.
	 */
	String serverAddr;
	String serverPort;
   
    Button btnSetting;
    Button btnLogin;
    EditText editUsername;
    EditText editPasswd;
    EditText editHostaddr;
    EditText editPort;
    EditText serverEditor;
    EditText portEditor;
    
    MyHandler mHandler;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        Log.e("test", Build.MODEL);
        setContentView(R.layout.login);     
        // Preferences must be open before initWidget, which fills the form from them.
        mSP = this.getSharedPreferences(EWEBS_PREF, MODE_PRIVATE);
        
        initWidget();
        // Created on the main thread, so its messages are handled there even though the login
        // thread posts them.
        mHandler = new MyHandler();
    }
	/**
	 * Starts this activity from any context; returns false and does nothing when the context is
	 * null, otherwise true once startActivity has been called.
	 */
	public static boolean instance(Context context){
		if(context == null)
			return false;
		Intent intent = new Intent(context,EwebsLogin.class);
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * Builds the server settings dialog that showDialog(0) opens. The activity keeps the created
	 * dialog for its id, so this runs once and later openings reuse the same view with whatever
	 * was last typed. OK writes both fields to preferences but does not change the login form's
	 * host and port fields, and the next login click saves the form's values over them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);

	    serverEditor = (EditText)textEntryView.findViewById(R.id.domain_edit);
	    portEditor = (EditText)textEntryView.findViewById(R.id.port_edit);
       
	    // Prefill only when a value was saved before; a null from getString means the key was
	    // never written.
	    if(mSP.getString(EWEBS_DOMAIN, null) != null)
	    	serverEditor.setText(mSP.getString(EWEBS_DOMAIN, null));
	    if(mSP.getString(EWEBS_PORT, null) != null)
	    	portEditor.setText(mSP.getString(EWEBS_PORT, null));
	    
	    
	    
	    return new AlertDialog.Builder(this)
	        .setTitle(R.string.alert_dialog_text_entry)
	        .setView(textEntryView)
	        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                SharedPreferences.Editor editor = mSP.edit();
	                editor.putString(EWEBS_DOMAIN, serverEditor.getText().toString());
	                editor.putString(EWEBS_PORT, portEditor.getText().toString());
	                editor.commit();
	            }
	        })
	        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create();
	    }
	
	
	
	/**
	 * Checks the four fields in order and toasts only the first empty one; returns -1 if any field
	 * is empty, else 0. Text made only of spaces counts as filled, since only the length is
	 * tested.
	 */
	private int loginCheck(){
		int ret = 0;
		if(editUsername.getText().length() == 0 ){
			Toast.makeText(this, R.string.error_prompt_noUsername, Toast.LENGTH_SHORT).show();
			ret = -1;
		}else
		if(editPasswd.getText().length() == 0 ){
			Toast.makeText(this, R.string.error_prompt_noPasswd, Toast.LENGTH_SHORT).show();
			ret = -1;
		}else
		if(editHostaddr.getText().length() == 0 ){
			Toast.makeText(this, R.string.error_prompt_noServerAddr, Toast.LENGTH_SHORT).show();
			ret = -1;
		}else
		if(editPort.getText().length() == 0 ){
			Toast.makeText(this, R.string.error_prompt_noPort, Toast.LENGTH_SHORT).show();
			ret = -1;
		}
		return ret;
	 }
	 /**
	  * The login thread treats 0 as success and any other value as a failure code. A null reply
	  * gives -1 and leaves retData unchanged; otherwise retData is replaced by a new parser for
	  * the current server, and the value from getResult is returned, or -1 if it throws
	  * IOException.
	  */
	 private int getAppResult(String netData){
		 int result = -1;
		 if(netData == null)
			 result = -1;
		 else{
			 retData = new EWebsAuthData(serverAddr, serverPort);	
			try {
				result = retData.getResult(netData);
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }	
		 return result;
	 }
	 private void doLogin(){
	    
	    try {    
			// Server fields are copied here on the main thread; the worker thread below reads
			// these fields and ewebsAuth but never the views.
			serverAddr = editHostaddr.getText().toString();
			serverPort = editPort.getText().toString();
	    	ewebsAuth =  new EWebsAuth(editUsername.getText().toString(),
					editPasswd.getText().toString(), 
					serverAddr, 
					Integer.parseInt(serverPort));
	    	
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
	    
	      
	    // The network call runs off the main thread; every result reaches the UI only through
	    // mHandler messages.
	    new Thread() {
	    	public void run(){
	    		EWebsAuth.RequestAtom atom = null;
	    		try {
	    			// Sent before the request, so the progress dialog is up while it runs.
	    			mHandler.sendEmptyMessage(MSG_START_LOGIN);
	    			atom = ewebsAuth.eWebsAuthcation();
	    		} finally {
			    	// The finally block also runs when eWebsAuthcation throws; atom is then still
			    	// null and a network error is reported.
			    	if(atom == null)
			    		mHandler.sendEmptyMessage(MSG_NET_ERROR);
			    	else{
			    		if(atom.resultCode == 200){//有数据返回，但也可能是失败消息，所以先验证一下再填充
			    			int result = getAppResult(atom.resultStr);
			    			if(result != 0){
			    				// The nonzero code, for example -10, travels in arg1 so MyHandler
			    				// can choose the matching message.
			    				Message msg = new Message();
			    				msg.what = MSG_LOGIN_ERROR;
			    				msg.arg1 = result;
			    				mHandler.sendMessage(msg);   
			    			}else{
				    			try {
									// Global.applist is assigned here on the worker thread and
									// read by MyHandler; the success message is sent only after
									// the assignment.
									Global.applist = retData.getAppList(atom.resultStr);
									mHandler.sendEmptyMessage(MSG_LOGIN_SUC); 
								} catch (IOException e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(MSG_NET_ERROR);
								}
			    			}
			    		}else//非200类返回码
			    			mHandler.sendEmptyMessage(MSG_NET_ERROR);
				    	
			    	}
	    		}
	    	}
	    }.start();
	 }
    
	/**
	 * Must run after setContentView and after mSP is set; saved values, when present, prefill the
	 * form.
	 */
	private void initWidget(){
		editUsername = (EditText) findViewById(R.id.editor_username);
        editPasswd = (EditText) findViewById(R.id.editor_passwd);
        editHostaddr = (EditText) findViewById(R.id.editor_hostaddr);
        editPort = (EditText) findViewById(R.id.editor_port);
        btnSetting = (Button) findViewById(R.id.btn_setting);
        btnLogin = (Button) findViewById(R.id.btn_login);  
        
        
        if(mSP.getString(EWEBS_USERNAME, null) != null)
        	editUsername.setText(mSP.getString(EWEBS_USERNAME, null));
        if(mSP.getString(EWEBS_PASSWD, null) != null)
        	editPasswd.setText(mSP.getString(EWEBS_PASSWD, null));
        if(mSP.getString(EWEBS_DOMAIN, null) != null)
        	editHostaddr.setText(mSP.getString(EWEBS_DOMAIN, null));
        if(mSP.getString(EWEBS_PORT, null) != null)
        	editPort.setText(mSP.getString(EWEBS_PORT, null));
        
        btnLogin.setOnClickListener(new View.OnClickListener() {  
        	  
            @Override
            public void onClick(View v) {
                // Values are saved before the login starts, so they persist even if it fails, and
                // MyHandler later reads the domain and port back from these preferences.
                if(loginCheck() >= 0){
                	SharedPreferences.Editor editor = mSP.edit();
                	editor.putString(EWEBS_USERNAME, editUsername.getText().toString());
                	editor.putString(EWEBS_PASSWD, editPasswd.getText().toString());
                	editor.putString(EWEBS_DOMAIN, editHostaddr.getText().toString());
                	editor.putString(EWEBS_PORT, editPort.getText().toString());
                	editor.commit();
                	doLogin();
                }    
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {
            
        	@Override
        	public void onClick(View v) {
        		// onCreateDialog ignores the id 0 and always builds the settings dialog.
        		EwebsLogin.this.showDialog(0);
        	}
        }); 
	}

	/**
	 * Runs on the main thread and is the only place that changes the UI after a login starts;
	 * every outcome closes the progress dialog if it is showing.
	 */
	private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
        	case MSG_START_LOGIN:
        		// A new dialog is made for each attempt; it is not shown while the activity is
        		// finishing.
        		loginDialog = new ProgressDialog(EwebsLogin.this);
    			loginDialog.setMessage(getString(R.string.DIALOG_DO_LOGIN));
    			if (!isFinishing()) {
    				loginDialog.show();
    			}
        		break;
            case MSG_LOGIN_ERROR:
            	if (loginDialog != null && loginDialog.isShowing()) 
    				loginDialog.cancel();
            	// arg1 holds the nonzero getAppResult value: -8 and -9 show the same binder
            	// message, -10 its own, and anything else, including -1 from a null or unreadable
            	// reply, the generic user info error.
            	switch(msg.arg1){
            	case -8:
            		Toast.makeText(EwebsLogin.this, getText(R.string.error_prompt_userBinder),
    						Toast.LENGTH_SHORT).show();
            		break;
            	case -9:
            		Toast.makeText(EwebsLogin.this, getText(R.string.error_prompt_userBinder),
    						Toast.LENGTH_SHORT).show();
            		break;
            	case -10:
            		Toast.makeText(EwebsLogin.this, getText(R.string.error_prompt_ikeyUser),
    						Toast.LENGTH_SHORT).show();
            		break;
            		
        		default:
        			Toast.makeText(EwebsLogin.this, getText(R.string.TOAST_USERINFO_ERROR),
    						Toast.LENGTH_SHORT).show();
        			break;
            	}
        		break;
        	case MSG_LOGIN_SUC:
        		if (loginDialog != null && loginDialog.isShowing()) 
    				loginDialog.cancel();
        		// A missing or empty list stops here with a toast, and the user stays on the login
        		// screen.
        		if(Global.applist == null || Global.applist.size() <= 0){
        			Toast.makeText(EwebsLogin.this, getText(R.string.TOAST_NO_APPLIST),
    						Toast.LENGTH_SHORT).show();
        			break;
        		}
        		// Server and port come from preferences, written at the login click, while the
        		// user name and password are read from the form.
        		String serverStr = mSP.getString(EWEBS_DOMAIN, null);
    			String portStr = mSP.getString(EWEBS_PORT, null);
        		AppListActivity.instance(EwebsLogin.this, editUsername.getText().toString(),
        				editPasswd.getText().toString(),
        				serverStr,
        				portStr);
        		break;
        		
        	case MSG_NET_ERROR:
        		if (loginDialog != null && loginDialog.isShowing()) 
    				loginDialog.cancel();
        		Toast.makeText(EwebsLogin.this, getText(R.string.error_prompt_netError),
						Toast.LENGTH_SHORT).show();
        		break;
            default:
            	break;
            }
            
        }       
    }   
}

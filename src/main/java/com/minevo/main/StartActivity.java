/*
 * Splash screen that waits two seconds, then opens the login screen and closes itself.
 */
package com.minevo.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.minevo.R;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity  extends Activity{
	private final int TIMETASKQUIT = 1;
	TimerTask task;
	Timer timer;
	
	/**
	 * Created with the activity on the main thread, so the login screen starts from the main
	 * thread even though the timer fires on its own thread.
	 */
	final Handler handler = new Handler(){
	    public void handleMessage(Message msg) {
	        switch (msg.what) {              
	            case TIMETASKQUIT:
	            	EwebsLogin.instance(StartActivity.this);
	                finish();
	            }
	            super.handleMessage(msg);
	        }
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.start);  
        task = new TimerTask(){
            public void run() {
                handler.sendEmptyMessage(TIMETASKQUIT);                 
            }
        };
        // true makes the timer thread a daemon; 2000 ms is the splash delay.
        timer = new Timer(true);
        timer.schedule(task, 2000);
        
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling drops the task if it has not run yet, so the login screen does not open after
		// this activity is gone.
		timer.cancel();
	}

}

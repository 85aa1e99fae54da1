/*
 * Shows a 30-second retry countdown on a TextView by posting one delayed text change per second
 * through a Handler.
 */
package com.briritra.app.logic;

import android.os.Handler;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class UpdateUiTask implements Runnable{
	
	/**
	 * The Handler binds to the looper of the thread that builds this object, so the text changes
	 * run on that thread.
	 */
	public Handler handler= new Handler();
	public TextView tv;
	Runnable updateResults = new Runnable() { 
        public void run() { 
        	System.out.println("here1");
        	for(int i=0;i<=30;i++){
        		// each second's text is posted for its time: sleeping here would freeze the main thread
        		final int time = 30-i;
        		handler.postDelayed(new Runnable() {
        			public void run() {
					tv.setText("若没有收到短信，" + time + "秒后重试");
					System.out.println(time);
        			}
        		}, TimeUnit.SECONDS.toMillis(i + 1));
        	}
        } 
	};	
	
	public UpdateUiTask(TextView tv){
		this.tv = tv;
	}

	public void run() {
		System.out.println("here");
		
        handler.post(updateResults);		
	}	

}

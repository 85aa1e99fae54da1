package com.briritra.app.logic;

import android.os.Handler;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class UpdateUiTask implements Runnable{
	
	public Handler handler= new Handler();
	public TextView tv;
	Runnable updateResults = new Runnable() { 
        public void run() { 
        	System.out.println("here1");
        	for(int i=0;i<=30;i++){
        		try {
        			TimeUnit.SECONDS.sleep(1);
        			int time = 30-i;
					tv.setText("若没有收到短信，" + time + "秒后重试");
					System.out.println(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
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

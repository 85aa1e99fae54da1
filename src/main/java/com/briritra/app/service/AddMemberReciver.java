/*
 * Receives "briritra.add.member.reciver" broadcasts and forwards a count to the AddMemberInterface
 * given at construction. A contact count is passed as the first argument and a friend count as the
 * second, with the other argument null. Other actions and commands are ignored.
 */
package com.briritra.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briritra.app.BriritraApplication;
import com.briritra.app.logic.AddMemberInterface;

public class AddMemberReciver extends BroadcastReceiver {
	private Context context;
	private BriritraApplication appState;
	private AddMemberInterface ai;
	
	public AddMemberReciver(Context context , AddMemberInterface ai){
		this.context = context;
		this.appState = (BriritraApplication)this.context.getApplicationContext();
		this.ai = ai;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("briritra.add.member.reciver")){
			if(intent.getStringExtra("command").equals("showContactCount")){
				// Bundle.getInt returns 0 when "count" is absent.
				int count = intent.getExtras().getInt("count");
				this.ai.showCount(count, null);
			}else if(intent.getStringExtra("command").equals("showFriendCount")){
				int count = intent.getExtras().getInt("count");
				this.ai.showCount(null,count);
			}
		}
	}
}

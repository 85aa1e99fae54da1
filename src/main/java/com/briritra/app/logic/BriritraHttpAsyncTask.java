/*
 * Runs a subclass's request off the main thread, then handles the JSON result on the main thread.
 * A true "status" goes to doSuccess and a false one to doFailed. A null result or a JSON error
 * shows a generic long toast instead, and endTask follows each of these outcomes.
 */
package com.briritra.app.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BriritraHttpAsyncTask extends AsyncTask<Object, Void, JSONObject> {
	private Context context;
	public BriritraHttpAsyncTask(Context context){
		this.context = context;
	}
	@Override
	protected JSONObject doInBackground(Object... params) {
		JSONObject js = null;
		// Only the first argument reaches the subclass; a null array makes it receive 0 instead.
		if(params != null)
			js = this.doInBackGround(params[0]);
		else
			js = this.doInBackGround(0);
		return js;
	}
	
	protected abstract JSONObject doInBackGround(Object params);
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if(result != null){
			
			// A missing or non-boolean "status", or a JSONException from doSuccess or doFailed,
			// ends in the catch below.
			try {
				if(result.getBoolean("status")){
					this.doSuccess(result);
					this.endTask();
				}else{
					this.doFailed(result);
					this.endTask();
				}
			}catch(JSONException e){
				e.printStackTrace();
				Toast.makeText(context, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
				this.endTask();
			}
		}else{
			Toast.makeText(context, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
			this.endTask();
		}
	}
	
	protected abstract void doSuccess(JSONObject jsonObject)throws JSONException;
	/**
	 * Shows the response's "message"; if that key is missing, the generic toast appears instead.
	 */
	protected void doFailed(JSONObject jsonObject)throws JSONException{
		Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
	}
	protected abstract void endTask();

}

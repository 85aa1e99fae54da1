/*
 * Android activity whose init step takes the application object and builds a PengyouHttpOperate
 * from it; its other BaseActivity hooks are empty.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.os.Bundle;

import com.briritra.app.BriritraApplication;
import com.briritra.app.logic.PengyouHttpOperate;

public class QuanOperateMainActivity extends BaseActivity{
	
	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void onCreateExcude() {
		
	}

	protected void getBundle() {
		
	}

	protected void init() {
		// The cast throws ClassCastException unless the application context is a
		// BriritraApplication.
		appState = (BriritraApplication) getApplicationContext();
		// pho is only set here, so it stays null until init runs.
		pho = new PengyouHttpOperate(appState);
	}

	protected Activity getActivity() {
		return this;
	}

}

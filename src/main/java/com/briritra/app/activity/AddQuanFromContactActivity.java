/*
 * Child activity embedded by AddQuanActivity that lists device contacts for selection, with an
 * alphabet side bar for jumping. Contacts are loaded by GetAllContactInfo off the UI thread, then
 * wrapped in an AddContactInfoListAdapter, which holds the selection map, the letter-to-position
 * index and the section labels. Touching a letter scrolls the list and shows a floating letter
 * overlay, which is added straight to the WindowManager and hidden 1.5 seconds later.
 * getContactList exposes the selection to the host and returns null until loading finishes.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.briritra.app.R;
import com.briritra.app.adapter.AddContactInfoListAdapter;
import com.briritra.app.logic.BriritraContactData;
import com.briritra.app.view.MyLetterListView;
import com.briritra.app.view.MyLetterListView.OnTouchingLetterChangedListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AddQuanFromContactActivity extends Activity {

	private ArrayList allContactInfo;

	private ListView contactList;
	private TextView overlay; // 对话框首字母textview
	private Handler handler;
	private OverlayThread overlayThread; // 显示首字母对话框
	private AddContactInfoListAdapter contactInfoListAdapter;
	private BriritraContactData pcd;
	private MyLetterListView letterListView;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private ProgressDialog waitingDialog;
	private AlertDialog selectDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("beni",System.currentTimeMillis() + "contact on");
		setContentView(R.layout.add_from_cotact_list);
		pcd = new BriritraContactData(this);
		allContactInfo = new ArrayList();
		contactList = (ListView) findViewById(R.id.contactList);
		this.showWaitDialog("请稍等。");
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();
		new GetAllContactInfo().execute();

	}
	
	/**
	 * 获得list
	 * @return
	 */
	public HashMap getContactList(){
		// Returns null before GetAllContactInfo completes; the host's callers check for null
		// before iterating.
		return contactInfoListAdapter == null ? null : contactInfoListAdapter.getQuanContactList();
	}
	/**
	 * 初始化waitingDialog
	 * @param content
	 */
	private void showWaitDialog(String content) {
		 // Any failure creating or showing the dialog is printed and ignored, so onCreate still
		 // starts loading.
		 try{
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage(content);
		waitingDialog.show();
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}

	/**
	 * 首字母
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The overlay is its own application window, not focusable or touchable, so touches pass
		// through to the list and letter bar beneath it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE
						| LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 资源文件的回收
		System.out.println("recycle contact");
		if (contactInfoListAdapter != null) {
			contactInfoListAdapter.recycleImageCache();
		}
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		Log.d("finish", "addquancontact");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws rows on return, e.g. when the host brings this child back to the front after a
		// tab switch.
		if (contactInfoListAdapter != null) {
			contactInfoListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Select the contact on item click
	 */
	class ContactListOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d("beni","selectList onclick");
				// The selection state lives in the adapter, which is where getContactList reads it
				// from.
				contactInfoListAdapter.selectContactPosition(position);
		}
	}

	/**
	 * Get all the contact information in an asynctask.
	 */
	class GetAllContactInfo extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// 获得全部的联系人信息
			allContactInfo = pcd.getAllContactInfoByView();
			Log.d("contact", "in background");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			waitingDialog.dismiss();
			// 将获取的数据显示在listview中
			contactInfoListAdapter = new AddContactInfoListAdapter(AddQuanFromContactActivity.this,
					allContactInfo);
			contactList.setAdapter(contactInfoListAdapter);
			contactList.setOnItemClickListener(new ContactListOnItemClickListener());
			// 通讯录字母选择效果
			Log.d("beni","here");
			// alphaIndexer and sections stay null until this point, so letter touches during
			// loading are ignored by the null check in LetterListViewListener.
			alphaIndexer = contactInfoListAdapter.getAlphaIndexer();
			sections = contactInfoListAdapter.getSections();
			Log.d("time", new Date().toString());
		}

	}

	private class LetterListViewListener implements
			OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {

			// Letters with no matching contacts map to null and do nothing.
			if (alphaIndexer != null && alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				contactList.setSelection(position);
				// sections is indexed by the same list position that alphaIndexer returns.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Dropping the pending hide restarts the 1.5 s timer, so the overlay stays visible
				// while the finger slides across letters.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
}

/*
 * Shows one message with its comments in a paged list, lets the user delete a comment after a
 * confirm dialog, and opens the comment editor. The message and its group arrive as serializable
 * intent extras. Each load runs PengyouHttpOperate on a background task and feeds showCommentList,
 * which builds the list adapter on the first successful load and only refreshes it afterwards. Two
 * pieces of state are shared: commentList, whose first entry is the message itself followed by
 * QuanboComment rows, and the paging offset start, which onResume and a delete reset to zero and
 * the "show more" footer advances by defaultLimit.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.CommentListAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.Message;
import com.briritra.app.pojo.QuanboComment;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity {

	private TextView ownerNameView;
	private ImageView ownerAvatarView;
	private ListView commentListView;

	private PengyouHttpOperate pho;
	private DataBaseAdapter mdba;// 数据库类
	private BriritraApplication appState;
	private TextView titleText;
	private ProgressDialog waitingDialog;

	private Message message;
	/**
	 * Index 0 holds the Message and later entries hold QuanboComment objects, which is why code
	 * that casts entries skips index 0.
	 */
	private ArrayList commentList;
	private CommentListAdapter cla;
	private Group group;
	private Integer groupId;
	private String ask;
	private String quanName;
	private Button backButton;
	private Button editButton;
	private View listViewFooter;

	/**
	 * Offset of the last page requested; it moves in steps of defaultLimit, e.g. 0, 10, 20.
	 */
	private Integer start = 0;
	private Integer defaultLimit = 10;
	/**
	 * Set once the adapter and footer have been attached; later loads only append to commentList
	 * and refresh.
	 */
	private Boolean isSetAdapter=false;
	private ProgressBar loading;
	private ImageView blackArrow;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	


	protected void onCreateExcude() {

	}

	protected void getBundle() {

	}
	/**
	 * The intent extras must carry "message", since fillContent, onResume and every task
	 * dereference it; "group" is needed for deleting and for the editor.
	 */
	protected void init() {
		Intent intent = this.getIntent();// 获取Intent
		Bundle bundle = intent.getExtras();
		message = (Message) bundle.getSerializable("message");
		group = (Group) bundle.getSerializable("group");
		appState = (BriritraApplication) getApplicationContext();
		// 获得数据库对象
		mdba = new DataBaseAdapter(this);
		pho = new PengyouHttpOperate(appState);

	}
	protected Activity getActivity() {
		return this;
	}

	protected void fillContent(Context context, View contentView) {
		View content = LayoutInflater.from(context).inflate(R.layout.comment_list, null);
		((LinearLayout) contentView).addView(content);
		contentView.setBackgroundColor(Color.WHITE);
		// 填充内容布局
		ownerNameView = (TextView) content.findViewById(R.id.ownerName);
		ownerAvatarView = (ImageView) content.findViewById(R.id.messageOwnerAvatar);

		String ownerAvatar = message.getAvatar();
		// A null or empty avatar URL falls back to the bundled default image instead of a network
		// fetch.
		if (ownerAvatar != null && !ownerAvatar.equals("")) {
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			appState.getImageFromService(ownerAvatar, ownerAvatarView, asyncImageLoader);
		} else {
			ownerAvatarView.setImageResource(R.drawable.default_avatar);
		}

		ownerNameView.setText(message.getNickName());

		commentListView = (ListView) content.findViewById(R.id.commentList);
		commentListView.setOnItemLongClickListener(new QuanboCommentLongClick());
		
		loading=(ProgressBar)content.findViewById(R.id.loading);
		blackArrow=(ImageView)content.findViewById(R.id.black_arrow);

	

	}
	protected void fillHeader(Context context, View headerView) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.two_button_header, null);
		((LinearLayout) headerView).addView(contentView);
		// 填充头布局
		backButton = (Button) findViewById(R.id.leftButton);
		Button saveButton = (Button) findViewById(R.id.rightButton);
		// INVISIBLE rather than GONE keeps the unused right button's space in the layout.
		saveButton.setVisibility(View.INVISIBLE);

		backButton.setText("返回");
		// 获取当前Activity标题
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("评论");
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

	}

	protected void onResume() {
		super.onResume();
		// Resetting the offset makes each return to the screen, for example back from the comment
		// editor, reload the first page from scratch.
		start = 0;
		new GetCommentTask().execute((Void[]) null);
		Log.d("test", "messagetest = ====" + message.getContent());
	}

	class GetCommentTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * Requests defaultLimit comments from offset start for this message; any exception is
		 * swallowed and yields null, which onPostExecute reports as a network failure.
		 */
		protected JSONObject doInBackground(Void... params) {
			JSONObject js = null;

			try {
				js = pho.getComment(appState.getSharedate("userID"),
						message.getMessageId().toString(), start.toString(), defaultLimit.toString());

			} catch (Exception e) {

			}
			return js;
		}
		protected void onPostExecute(JSONObject js) {
			if (js != null) {
				try {
					Boolean st = js.getBoolean("status");
					if (st == true) {

						JSONArray commentsJson = js.getJSONArray("comments");
						// Cleared in place rather than replaced, so the same list object handed to
						// the adapter on the first load is reused; the message goes back in as
						// entry 0 before the comments.
						if(commentList == null) commentList = new ArrayList(); else commentList.clear();
						commentList.add(message);
						showCommentList(commentsJson);
					} else {
						// A false status shows the server's own "message" text.
						Toast.makeText(CommentListActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CommentListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(CommentListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();

			}

		}

	}

	/**
	 * Appends each JSON comment to commentList. The first call creates the adapter and the "show
	 * more" footer, and every later call goes through showMoreView instead.
	 */
	private void showCommentList(JSONArray commentsJson) throws JSONException {

		for (int i = 0; i < commentsJson.length(); i++) {
			JSONObject commentJson = (JSONObject) commentsJson.get(i);
			QuanboComment qc = new QuanboComment(commentJson);
			commentList.add(qc);
		}
		if(isSetAdapter){
			showMoreView();
		}else{
			cla = new CommentListAdapter(this, commentList, appState);
			isSetAdapter=true;
			listViewFooter=View.inflate(this, R.layout.listview_footer, null);
			((TextView)listViewFooter.findViewById(R.id.ask_for_more_footer)).setText("显示更多");
			// The footer is added before setAdapter, which older Android versions require for
			// ListView footers.
			commentListView.addFooterView(listViewFooter);
			commentListView.setAdapter(cla);
			// The item-click listener is installed once, together with the adapter, and acts only
			// on the footer row.
			commentListView.setOnItemClickListener(new ShowMoreOnCLickListner());
		}
		// Once any page has loaded, the spinner is replaced by the arrow image.
		loading.setVisibility(View.GONE);
		blackArrow.setVisibility(View.VISIBLE);


	}
	

	
	protected void onDestroy(){
		super.onDestroy();
		this.recycleImageCache();
	}
	
	public void recycleImageCache(){
		 Log.d("imagecache", "recycle comment");
		// 评论列表尚未加载时没有需要回收的图片
		if(commentList==null){
			return;
		}
		for(int i=0;i<commentList.size();i++){
			// Entry 0 is the Message, not a QuanboComment, so it is skipped to avoid a failed
			// cast. For each comment, both its small image and its avatar are recycled and dropped
			// from the shared cache if the soft reference still holds a drawable.
			if(i!=0){
				QuanboComment comment=(QuanboComment) commentList.get(i);
				String key=comment.getImageSmall();
				SoftReference<Drawable> softReference=appState.getImageCache().get(key);
				
				// Entries whose drawable has already been collected are left in the cache map.
				if(softReference!=null&&softReference.get()!=null){
					Drawable drawable=softReference.get();
					appState.recycleDrawable(drawable);
					appState.getImageCache().remove(key);
				}
				
				String key2=comment.getAvatar();
				SoftReference<Drawable> softReference2=appState.getImageCache().get(key2);
				if(softReference2!=null){
					Drawable drawable2=softReference2.get();
					if(drawable2!=null){	
						appState.recycleDrawable(drawable2);
						appState.getImageCache().remove(key2);
					}
				}				
			}
			 Log.d("imagecache", "size="+appState.getImageCache().size());
		}
		 
	}



	protected void fillFooter(Context context, View footerView) {
		View view = LayoutInflater.from(context).inflate(R.layout.publish_commen, null);
		((LinearLayout) footerView).addView(view);
        editButton=(Button)view.findViewById(R.id.publishComBtn);
        // 编辑按钮 
        editButton.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
						// Opens the editor in comment mode for this message and group; the new
						// comment shows up when onResume reloads the first page.
						Intent intent = new Intent(CommentListActivity.this,EditQuanboActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("group",group);
						bundle.putInt("messageId", message.getMessageId());
						Log.d("group args", "to edit"+String.valueOf(group));
						bundle.putString("type", "comment");
						intent.putExtras(bundle);
						CommentListActivity.this.startActivity(intent);
					}
				}
		);
		
	}

	/**
	 * 删除评论
	 */
	class DeleteCommentTask extends BriritraHttpAsyncTask {

		private Integer commentId;
		private Context context;

		public DeleteCommentTask(Context context, Integer commentId) {

			super(context);
			this.commentId=commentId;
			this.context=context;
		}

		/**
		 * Dismisses the dialog that showWaitDialog opened just before this task was started in
		 * showConfirmDialog.
		 */
		protected void endTask() {
			waitingDialog.dismiss();

		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			JSONObject js = null;
			try {
				// Sends the user ID, the comment id and the group's id, so group must be non-null
				// here.
				js = pho.deleteComment(appState.getSharedate("userID"), commentId.toString(),
						group.getGroupId().toString());

			} catch (Exception e) {

				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
			// After a delete, the list reloads from offset 0 instead of removing the row locally.
			start = 0;
			new GetCommentTask().execute((Void[]) null);

		}

	}

	private void showConfirmDialog(final Integer position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定删除这条评论？");

		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The row position is used directly as the commentList index; row 0 is the
				// message, which the long-click handler already excludes.
				QuanboComment comment = (QuanboComment) commentList.get(position);
				showWaitDialog("正在删除请稍等。");
				new DeleteCommentTask(CommentListActivity.this, comment.getCommentId()).execute((Object[]) null);

			}
		});

		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	private void showWaitDialog(String content) {
		try {
			// A new dialog is created for each delete, and the field keeps the latest one so
			// DeleteCommentTask.endTask can dismiss it.
			waitingDialog = new ProgressDialog(this);
			// 设置对话框图标
			waitingDialog.setIcon(R.drawable.icon);
			// 设置对象框内容
			waitingDialog.setMessage(content);
			waitingDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class QuanboCommentLongClick implements AdapterView.OnItemLongClickListener {


		public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
			// Row 0 is the message and rows at or beyond commentList.size() are the footer, so
			// only real comments can be deleted. Returning false leaves the long press unconsumed.
			if(position!=0 && position<commentList.size()){
				showConfirmDialog(position);
			}
			return false;
		}

	}
	
	//加载更多评论Task
	class GetMoreCommentTask extends BriritraHttpAsyncTask {
		/**
		 * Becomes true only after doSuccess has appended the page without a JSONException.
		 */
		private boolean loaded = false;
		public GetMoreCommentTask(Context context) {
			super(context);

		}

		@Override
		protected void endTask() {
			// 加载失败：退回这一页，下次重新加载
			if (!loaded) {
				// Example: a failed request moves start from 10 back to 0, so the next tap asks
				// for offset 10 again.
				start = start - defaultLimit;
				listViewFooter.findViewById(R.id.rectangleProgressBar_footer).setVisibility(View.GONE);
			}
		}

		@Override
		protected JSONObject doInBackGround(Object dm) {
			JSONObject js = null;

			try {
				js = pho.getComment(appState.getSharedate("userID"),
						message.getMessageId().toString(), start.toString(), defaultLimit.toString());

			} catch (Exception e) {
				e.printStackTrace();
				
			}
			return js;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException{
			// New comments are appended without clearing, so earlier pages stay in the list.
			JSONArray commentsJson = js.getJSONArray("comments");
			showCommentList(commentsJson);
			loaded = true;
		}

	};
	
	// 显示更多List事件监听
	class ShowMoreOnCLickListner implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Log.d("onscroll", "showMore"+position);
			Log.d("onscroll", "showMoresize"+commentList.size());
			// The footer follows the adapter rows, so it is expected at position
			// commentList.size(); taps on the message or on comment rows do nothing.
			if (position == commentList.size()) {
				showMore();
			}

		}

	}

	//显示更多View
	private void showMoreView() {
		Log.i("onscroll", "in showmore view");
		cla.notifyDataSetChanged();
		View rectangleProgress = listViewFooter.findViewById(R.id.rectangleProgressBar_footer);
		rectangleProgress.setVisibility(View.GONE);
		Integer end = start + defaultLimit;
		Log.d("test2", "start+limit=" + end);
		Log.d("test2", "start+limit=" + commentList.size());
		listViewFooter.findViewById(R.id.ask_for_more_footer).setVisibility(View.VISIBLE);
		// The "more" text stays only when the last page came back full. Example: start 10, limit
		// 10 and 20 comments give size 21, so 20 equals 20 and the text stays; with 15 comments
		// the size is 16 and the text is hidden.
		if (start + defaultLimit != commentList.size() -1) {
			TextView askForMore = (TextView) listViewFooter.findViewById(R.id.ask_for_more_footer);
			askForMore.setVisibility(View.GONE);

		}
	}
	//显示更多onClick
	private void showMore() {
		// The offset is advanced before the request so doInBackGround asks for the next page;
		// GetMoreCommentTask.endTask rolls it back when the load did not succeed.
		start = start + defaultLimit;
		Log.i("onscroll", "in show more");
		View rectangleProgress = listViewFooter.findViewById(R.id.rectangleProgressBar_footer);
		rectangleProgress.setVisibility(View.VISIBLE);
		new GetMoreCommentTask(this)
				.execute((Object[]) null);

	}
	
}

/*
 * Loads the user's friend list from the server on a background task and fills a list with it
 * through an adapter. An A–Z side bar jumps to the first friend under a touched letter and briefly
 * shows that letter in a floating overlay. onCreate wires the letter bar, adds the overlay window
 * and starts the fetch. A successful reply in onPostExecute then sets the adapter, the item-click
 * handler and the letter-index tables the letter listener reads, so letter touches do nothing
 * until the load succeeds.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.AddFriendListAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.UserInfo;
import com.briritra.app.view.MyLetterListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddQuanFromQuanFriendActivity extends Activity {
    private TextView overlay; // 对话框首字母textview
    private OverlayThread overlayThread; // 隐藏首字母对话框
    /**
     * Filled from the adapter in onPostExecute and null until then; the letter listener relies on
     * that null to ignore touches made too early.
     */
    private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
    private String[] sections;// 存放存在的汉语拼音首字母
    private Handler handler;
    private ListView friendListView;
    private MyLetterListView letterListView; // A-Z listview
    private AddFriendListAdapter friendListAdapter;
    /**
     * Raw list of UserInfo objects built by jsonToArray; the same list is handed to the adapter,
     * so its order is the list's row order.
     */
    private ArrayList friendList;
    private BriritraApplication appState;
    private PengyouHttpOperate pho;
    private ProgressDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_from_contact);

        this.appState = (BriritraApplication) getApplicationContext();
        this.pho = new PengyouHttpOperate(appState);
        this.friendListView = (ListView) findViewById(R.id.contactList);
        this.letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
        // Registered before any data exists, which is why the listener checks alphaIndexer for
        // null.
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        handler = new Handler();
        overlayThread = new OverlayThread();
        // The overlay must exist before any letter touch, because the listener writes to it
        // without a null check.
        initOverlay();
        // The network call runs off the UI thread, and its result is applied to the views in
        // onPostExecute, on the UI thread.
        new GetFriendFromHttpTask().execute((Void[]) null);

    }

    /**
     * Returns null while the adapter is missing (before a successful fetch); otherwise it returns
     * the adapter's map and logs it.
     */
    public HashMap getFriendList()
    {
        HashMap friendList;
        if (this.friendListAdapter != null) {
            friendList = this.friendListAdapter.getQuanFriendList();
            Log.d("friend", friendList.toString());
        }
        else
        {
            friendList = null;
        }
        return friendList;

    }

    /**
     * Makes one UserInfo per element of the "friends" array, in server order; an empty array gives
     * an empty list, and a missing key throws JSONException, which onPostExecute catches.
     */
    private ArrayList jsonToArray(JSONObject js) throws JSONException
    {
        JSONArray friendsJson = js.getJSONArray("friends");
        ArrayList arr = new ArrayList();

        for (int i = 0; i < friendsJson.length(); i++)
        {
            JSONObject userJs = friendsJson.getJSONObject(i);
            UserInfo userInfo = new UserInfo(userJs,true);
            arr.add(userInfo);
        }

        return arr;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);

        Log.d("finish", "addquanfriend");

    }
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // The map lookup returns null for a letter with no friends, so such letters are
            // ignored, just like touches made before the data loads.
            if (alphaIndexer != null && alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                friendListView.setSelection(position);
                // sections is indexed by the list position, not by letter order; for example, if
                // "B" maps to position 3, the text shown is sections[3].
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // Cancelling the pending hide before reposting restarts the 1.5 s timer on every
                // new letter; touching B and then C quickly keeps the overlay up until 1.5 s after
                // C.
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
            // Posted through the handler created on the UI thread, so the view change happens on
            // that thread.
            overlay.setVisibility(View.GONE);
        }
    }

    private void initOverlay() {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlay = (TextView) inflater.inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // Not touchable and not focusable, so touches pass through to the list and letter bar
        // underneath; the translucent format lets the window be drawn see-through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    class OnFriendListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            // The selection state lives in the adapter, not in the activity, and getFriendList
            // reads it back from there.
            friendListAdapter.selectContactPosition(position);
        }
    }

    private void showWaitDialog(String content)
    {
        try
        {
            // Any failure while building or showing the dialog is printed and ignored.
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setIcon(R.drawable.icon);
            waitingDialog.setMessage(content);
            waitingDialog.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    class GetFriendFromHttpTask extends AsyncTask<Void,Void,JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject js = null;
            try
            {
                // Any exception (network or parsing) is printed and leaves js null, which
                // onPostExecute reports with the network-error toast.
                js = pho.getFriend(appState.getSharedate("userID"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return js;
        }
        protected void onPostExecute(JSONObject js)
        {
            if(js!=null)
            {
                Log.d("friend", js.toString());
                try
                {
                    // A false status shows the server's "message"; a missing key throws
                    // JSONException and falls to the same toast as a null reply.
                    if (js.getBoolean("status"))
                    {
                        friendList = jsonToArray(js);
                        friendListAdapter = new AddFriendListAdapter(AddQuanFromQuanFriendActivity.this, friendList);
                        friendListView.setAdapter(friendListAdapter);
                        friendListView.setOnItemClickListener(new OnFriendListItemClickListener());
                        // The index tables are taken from the adapter built on this same list, so
                        // their positions match the ListView rows.
                        alphaIndexer = friendListAdapter.getAlphaIndexer();
                        sections = friendListAdapter.getSections();
                    }
                    else
                    {
                        Toast.makeText(AddQuanFromQuanFriendActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(AddQuanFromQuanFriendActivity.this, "网络异常，请检查网络后重试", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(AddQuanFromQuanFriendActivity.this, "网络异常，请检查网络后重试", Toast.LENGTH_LONG).show();
            }
        }
    }
}

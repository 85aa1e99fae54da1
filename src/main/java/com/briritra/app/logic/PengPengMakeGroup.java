/*
 * Turns a phone shake into a server-side pairing request and walks the user through confirming it.
 * Location listeners keep latitude and longitude current, and an accelerometer listener works out
 * shake strength. Once that passes the stored sensitivity, startMatch posts the device's IP
 * address and coordinates, then polls for a matched user. Further polling waits for both sides to
 * confirm, and the result goes to the PengpengCallBack. The isLocket flag is shared by the sensor
 * thread, the dialogs and both AsyncTasks, and blocks a second match while one is running. Callers
 * obtain the single instance with createPengPeng, call startPengPeng first, and call destory to
 * stop listening.
 */
package com.briritra.app.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.pojo.UserInfo;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PengPengMakeGroup {
	private Double longitude;
	private Double latitude;
	/**
	 * True from startMatch until a match attempt ends; while true, shakes cannot start another
	 * match.
	 */
	private Boolean isLocket;
	private String netMask;
	private String ip;
	private Boolean isMatch;
	/**
	 * Set by the loading dialog's cancel button and read by the polling loop in getMatchInfo.
	 */
	private Boolean cancelTrigger;
	/**
	 * While true, the sensor handler skips shake calculation and matching; the location listeners
	 * set it back to false.
	 */
	private Boolean initLocket;
	/**
	 * Set from the matched user when matching succeeds; ConfirmLoader needs it, so matching must
	 * succeed before confirmation.
	 */
	private Integer friendId;
	private Boolean matchResult;
	/**
	 * Records which confirm button was pressed, so ConfirmLoader.onPostExecute can pick its
	 * outcome and decide whether a waiting dialog exists.
	 */
	private Boolean myConfirm;
	private UserInfo userInfo;
	private BriritraApplication appState;
	private PengpengCallBack ppCallBack;
	private ProgressDialog loadingDialog;
	private ProgressDialog waitingDialog;
	private Activity activity; 
	
	private LocationListener locationListener;
	private LocationListener locationListenerNetwork;
	private LocationManager locationManager;
	private LocationManager locationManagerNetwork;
	private Location locationNetwork;
	private Location location;
	private SensorEventListener acceleromererListener;
	private SensorManager sm;
	private Vibrator vibrator;
	
	private PengyouHttpOperate pho;
	/**
	 * Shared by every caller of createPengPeng.
	 */
	private static PengPengMakeGroup instance = null;
	private ProgressDialog confirmDialog;
	private ProgressDialog missDialog;
	private AsyncImageLoader asyncImageLoader;
	private long initTime = 0;
	private long lastTime = 0;
	private long curTime = 0;
	private long duration = 0;
	/**
	 * The previous accelerometer reading; all three at zero means tracking has just started or was
	 * reset.
	 */
	private float last_x = 0 ;
	private float last_y = 0 ;
	private float last_z = 0 ;
	private float shake = 0;	
	private float totalShake = 0;
	
	private PengPengMakeGroup(){}
	
	/**
	 * Stores the context objects before the three init steps, because commonInit and the listeners
	 * use activity, appState and vibrator. Calling it again registers another set of listeners.
	 */
	public void startPengPeng(BriritraApplication appState,Activity activity,PengpengCallBack ppCallBack){
		this.appState =appState;
		this.activity = activity;
		this.pho = new PengyouHttpOperate(this.appState);
		this.ppCallBack = ppCallBack;
		asyncImageLoader = new  AsyncImageLoader();
		commonInit();
		locationInit(activity);
		shakeInit(activity);
	}
	
	/**
	 * Creates the instance lazily and returns it on every later call; the instance has no state
	 * until startPengPeng runs.
	 */
	public static PengPengMakeGroup createPengPeng(){
		if (instance == null) {
			instance = new PengPengMakeGroup();
		}				
		return instance;
	}
	
	/**
	 * Zeroing the coordinates matters because the network listener uses 0,0 to mean there is no
	 * fix yet.
	 */
	private void commonInit(){
		initLocket = false;
		latitude = 0.0;
		longitude = 0.0;
		isLocket = false;
		WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();//获取已连接WIFI信息
		int ipAddress = wifiInfo.getIpAddress();
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();		
		this.netMask = this.reverseIp(this.intToIp(dhcpInfo.netmask));
		this.ip = this.reverseIp(intToIp(ipAddress));
		vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
	}
	
	/**
	 * GPS fixes always overwrite the coordinates. Network fixes are used only while both are still
	 * zero, so GPS takes precedence.
	 */
	private void locationInit(Context context){
		Log.d("pengpeng", "in here");
		//GPS
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);  
		locationListener = new LocationListener() {  
			public void onLocationChanged(Location location) {  
				if (location != null) {  	      		    
					initLocket = false;
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					Log.i("SuperMap", "Location changed : Lat: "  
							+ location.getLatitude() + " Lng: " + location.getLongitude());  
				}  	        
			}  	      
			public void onProviderDisabled(String provider) {  }
			public void onProviderEnabled(String provider) {  
				System.out.println("in onProviderEnabled");
			}  	     
			public void onStatusChanged(String provider, int status, Bundle extras) {  }  
		};  
		// Asks for updates every 1000 ms with no minimum distance, then seeds the coordinates from
		// the last known GPS fix until a new one arrives.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);  
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);  
		if (location != null) {//先用最近一次的定位，新的定位到来时再更新
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		//基站
		locationManagerNetwork = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);  
		// Acts only while latitude and longitude are both zero, so it fills the gap before any GPS
		// fix and then stops changing the position.
		locationListenerNetwork = new LocationListener() {  
			public void onLocationChanged(Location location) {  
				if (location != null 
						&& latitude == 0 
						&& longitude == 0){  
					initLocket = false;
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					Log.i("network", "Location changed by network: Lat: "  
							+ location.getLatitude() + " Lng: " + location.getLongitude());  
				}  	        
			}  	      
			public void onProviderDisabled(String provider) {  }
			public void onProviderEnabled(String provider) {  
				System.out.println("in onProviderEnabled");
			}  	     
			public void onStatusChanged(String provider, int status, Bundle extras) {  }  
		};  
		locationManagerNetwork.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerNetwork);  
		locationNetwork = locationManagerNetwork.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
		// Uses the last network fix only if GPS supplied no coordinates.
		if (locationNetwork != null && latitude == 0 && longitude == 0) {
			latitude = locationNetwork.getLatitude();
			longitude = locationNetwork.getLongitude();
		}
	}
	
	/**
	 * Registers an accelerometer listener at normal delay; every reading passes through the shake
	 * scoring below.
	 */
	private void shakeInit(Context context){
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor acceleromererSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);		
		acceleromererListener = new SensorEventListener() {	
			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				curTime = System.currentTimeMillis();//接收到的系统时间
				// Readings less than 10 ms apart are ignored, which also keeps duration above zero
				// for the division.
				if((curTime - lastTime) > 10 && !initLocket) {
					long duration = curTime - lastTime;//每次传感器状态的持续时间，毫秒

					// Starting from all-zero previous values only records initTime, so shake keeps
					// its prior value. Otherwise shake is the summed axis change per millisecond
					// times 100; deltas totalling 3.0 over 20 ms give 3/20*100 = 15.
					if (last_x == 0 && last_y == 0 && last_z == 0){//刚刚初始化运动参数
						initTime = System.currentTimeMillis();
					}else{
						/*计算该次加速度过程中，每毫秒平均的加速度绝对值*/
						shake = (Math.abs(x-last_x) + Math.abs(y-last_y) + Math.abs(z-last_z)) / duration * 100;
					}
					totalShake = shake;//本次晃动幅度
					//如果有过一次加速运动后，且评价震动的总体幅度较大的话，则再比较平均震动幅度
					if(totalShake > 10){
						// Scales the shake by time since tracking began. A shake of 15 after 1000
						// ms gives 15, above 10, and resets everything; after 3000 ms it gives 5
						// and is kept.
						float shakeValue = totalShake / (curTime - initTime) * 1000;//根据系统时间计算平均震动幅度
						if(shakeValue > 10){
							/*平均震动幅度过大，则重新初始化*/
							initShakeValue();
						}
					}

					// Sensitivity is read on each event, default "5". After a reset totalShake is
					// 0, so that event cannot trigger; 15 with no lock would call startMatch.
					String senString = appState.getSharedate("sensitivity", "5");
					Integer sen = Integer.parseInt(senString);
					if (totalShake > sen   
							&& !isLocket
							&& !initLocket) {
						startMatch();
					}
				}
				// Saved on every event, including those under 10 ms and skipped ones, so the next
				// delta is always taken from the latest reading.
				last_x = x;
				last_y = y;
				last_z = z;
				lastTime = curTime;
			}
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sm.registerListener(acceleromererListener,//注册控制器  
				acceleromererSensor,  
				SensorManager.SENSOR_DELAY_NORMAL); 
	}
	
	/**
	 * Locks first, so shake events arriving during the feedback cannot start a second match.
	 */
	public void startMatch(){
		isLocket = true;
		// Vibrates through the pattern once; -1 means the pattern is not repeated.
		long[] pattern = {100, 100, 100, 100, 100};   // 停止 开启 停止 开启  
		vibrator.vibrate(pattern,-1);           
		try {
			sendNotifyRing(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}  
		System.out.println("总体晃动幅度="+totalShake+"\n平均晃动幅度="+totalShake / (curTime - initTime) * 1000);
		System.out.println(latitude);
		System.out.println(longitude);
		// Cleared before the dialog appears so a cancel from an earlier attempt does not end this
		// one.
		this.cancelTrigger = false;
		this.showMatchDialog();
		// Network work runs off the UI thread; its result comes back in AsyncLoader.onPostExecute.
		new AsyncLoader().execute((Void)null);
	}
	
	/**
	 * Puts every shake field back to zero, so the next reading counts as a fresh start.
	 */
	public void initShakeValue(){
		lastTime = 0;        duration = 0;         curTime = 0;
		initTime = 0;        last_x = 0 ;          last_y = 0 ;
		last_z = 0 ;         shake = 0;            totalShake = 0;
	}
	
	/**
	 * Shifts out each byte from the most significant down and joins them with dots; -1 gives
	 * 255.255.255.255.
	 */
	public String intToIp(int i) {       
		  
	       return new StringBuilder().append(((i >> 24 ) & 0xFF)).append(".").append((i >> 16 ) & 0xFF).      
					append(".").append(( i >> 8 ) & 0xFF).append(".").append(i & 0xFF ).toString();      
	}
	
	/**
	 * Rebuilds the string in reverse octet order by putting each later part in front; a string
	 * with no dots comes back unchanged.
	 */
	private String reverseIp(String reversedIp){		
		System.out.println(reversedIp);
		String[] arr= reversedIp.split("\\.");
		String realIp = ""; 
		for(int i = 0;i < arr.length ; i++){
			if(i!=0){
				realIp = arr[i] + "." + realIp;
			} else{
				realIp = arr[i];
			}
		}
		return realIp;
	}
	
	/**
	 * Errors are caught here, so a failing sound never stops the matching flow.
	 */
	public void sendNotifyRing(Context context) {
		try{
			MediaPlayer mMediaPlayer;
			mMediaPlayer = MediaPlayer.create(context,R.raw.send_notify);		
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//STREAM_SYSTEM为系统声音,STREAM_MUSIC为音乐.	  
			mMediaPlayer.setLooping(false);
			// The player releases itself when playback ends, because no reference to it is kept.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMediaPlayer.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes any earlier "no match" dialog so only one status dialog is shown. Back presses
	 * cannot close this one, so only its button cancels.
	 */
	private void showMatchDialog(){
		if (this.missDialog != null) {
			this.missDialog.dismiss();
		}
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setCancelable(false);
		loadingDialog.setMessage("正在连接好友");
		// The flag is checked once per poll, so a cancel takes effect within about a second.
		loadingDialog.setButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				cancelTrigger = true;
				dialog.cancel();
			}
		});
		loadingDialog.show();
	}
	
	/**
	 * Polls for about 4000 ms, sleeping one second between requests. It returns the first user
	 * whose response has status true, or null on timeout or cancel.
	 */
	private UserInfo getMatchInfo() throws Exception {
		Long beginTime = (new Date()).getTime();		
		// Starts at -2 so the first logged attempt is -1.
		Integer i = -2;
		while ((new Date()).getTime() < beginTime + 4000) {
			if (cancelTrigger) {
				System.out.println("in here cancellllllllllllllllll");
				break;
			}
			i = i + 1;
			Log.d("pengpeng", i.toString());
			JSONObject json = pho.getMatchInfo(appState.getSharedate("userID"));
			Log.d("pengpeng", json.toString());
			// A non-boolean status throws here; AsyncLoader catches it and the attempt ends with
			// no match.
			Boolean getStatus = (Boolean) json.get("status");
			if (getStatus == true) {
				//将json转换成UserInfo
				return new UserInfo(json.getJSONObject("userinfo"));
			}
			TimeUnit.SECONDS.sleep(1);
		}
		return null;
	}
	/**
	 * Posts this device's details, then polls for a match only if the server accepted them. Any
	 * exception or refusal yields null.
	 */
	class AsyncLoader extends AsyncTask<Void, Void, UserInfo> {
		protected UserInfo doInBackground(Void... nullParams) {
			try {	
					if (pho.sendMatchInfo(appState.getSharedate("userID"), ip,
							longitude.toString(), latitude.toString())
							.getBoolean("status")) {			
						return getMatchInfo();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Runs on the UI thread. The loading dialog is dismissed in both cases, so the spinner
		 * never outlives the request.
		 */
		protected void onPostExecute(UserInfo ui) {
			loadingDialog.dismiss();
			if (ui != null) {
				isMatch = true;
				userInfo = ui;
				showConfirmDialog(ui);
				// Set in the same UI callback that shows the dialog, so it is in place before
				// either button can start ConfirmLoader.
				friendId = ui.getId();
			}else{
				// Unlocks so the next shake can try again.
				isLocket = false;
				showMissDialog();	
			}		
		}
	}
	
	/**
	 * Shows the matched user's name and avatar, using the default image when the path is null or
	 * empty. Either button sends the answer through ConfirmLoader.
	 */
	private void showConfirmDialog(UserInfo userinfo){  
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);   
		builder.setMessage("确定和" + userinfo.getNickname()+"连接？");  
		LayoutInflater factory = LayoutInflater.from(activity);
		final View matchView = factory.inflate(R.layout.match_user_dialog,
				null);
		ImageView iv = (ImageView) matchView
				.findViewById(R.id.userAvatar);
		if (userinfo.getImagePath() != null
				&& !"".equals(userinfo.getImagePath())) {
			appState.getImageFromService(userinfo.getImagePath(), iv,
					asyncImageLoader);
		} else {
			iv.setImageResource(R.drawable.default_avatar);
		}
		builder.setView(matchView);
		  // The waiting dialog is shown only on this path, which is why later dismissals check
		  // myConfirm.
		  builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {       
		  public void onClick(DialogInterface dialog, int which) {
			  dialog.cancel(); 
			  showWaitDialog();
			  myConfirm = true;
			  new ConfirmLoader().execute("yes");
		  }  
		  });  
		  builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {       
		  public void onClick(DialogInterface dialog, int which) {  	 
			  dialog.cancel(); 
			  myConfirm = false;
			  new ConfirmLoader().execute("no");  
		  }  
		  });  
		  builder.create().show();
	}  
	
	private void showWaitDialog(){
		waitingDialog = new ProgressDialog(activity); 
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage("等待好友确认");
		waitingDialog.show();
	}

	/**
	 * Sends this user's yes or no, then polls for the friend's answer only if the send had status
	 * true. Otherwise, or on any exception, the result is null.
	 */
	class ConfirmLoader extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... params) {
			Boolean rs = null;
			try {	
					if (pho.sendConfirmMatch(appState.getSharedate("userID")
							, friendId.toString(), params[0])
							.getBoolean("status")) {			
						rs = getConfirmInfo();
					}
			} catch (Exception e) {
				e.printStackTrace();
				rs = null;
			}
			return rs;
		}
		/**
		 * Every branch clears isLocket, so any outcome allows a new match.
		 */
		protected void onPostExecute(Boolean rs) {
			if (rs != null) {
				// The callback gets the stored matched user in both the success and the failure
				// case.
				if (rs == true && myConfirm == true) {
					System.out.println("in if");
					waitingDialog.dismiss();
					isLocket = false;
					ppCallBack.connectSuccess(userInfo);
				}else if(myConfirm == true){
						System.out.println("in else if");
						waitingDialog.dismiss();
						isLocket = false;
						ppCallBack.connectFailed(userInfo);
				}else if(myConfirm == false){			
						isLocket = false;
						System.out.println("in here myconfirm=" + myConfirm);
				}else{
						System.out.println("in else ");						
						isLocket = false;
						Toast.makeText(activity, "其他用户取消了碰撞。",
								Toast.LENGTH_LONG).show();				
			}
			}else{
				// Network failure: only a user who said yes has a waiting dialog open.
				if(myConfirm == true){
					waitingDialog.dismiss();
				}
				isLocket = false;
				Toast.makeText(activity, "网络异常，请查看网络连接后重新尝试。",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Removes the listeners registered by startPengPeng, so it must follow that call.
	 */
	public void destory(){
		 locationManager.removeUpdates(locationListener); 
		 locationManagerNetwork.removeUpdates(locationListenerNetwork); 
		 sm.unregisterListener(acceleromererListener);
	}
	
	/**
	 * Kept in a field so the next showMatchDialog can close it.
	 */
	private void showMissDialog(){
		missDialog = new ProgressDialog(activity); 
		missDialog.setIcon(R.drawable.icon);
		missDialog.setMessage("没有匹配到用户");
		missDialog.setButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.cancel();
			}
		});	
		missDialog.show();
	}
	
	/**
	 * Polls about once a second for 4000 ms. A "confirm" of "yes" gives true and "no" gives false;
	 * any other value polls again.
	 */
	private Boolean getConfirmInfo() throws Exception {
		Long beginTime = (new Date()).getTime();		
		Integer i = -1;
		while ((new Date()).getTime() < beginTime + 4000) {
			i = i + 1;
			JSONObject json = pho.getConfirmMatch(appState.getSharedate("userID"),friendId.toString());
			Boolean getStatus = (Boolean) json.get("status");
			System.out.println("confrim result"+getStatus);
			if(json.get("confirm").equals("yes")){
				return true;
			}else if(json.get("confirm").equals("no")){
				return false;
			}
			TimeUnit.SECONDS.sleep(1);
		}
		// A timeout counts as a refusal, which leads to connectFailed when this user had said yes.
		return false;
	}
}

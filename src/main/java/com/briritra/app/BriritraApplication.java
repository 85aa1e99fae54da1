/*
 * Serves as the app-wide hub. It holds storage paths and server URLs in static fields, and
 * per-user values such as userID and sessionId in the "briritra" SharedPreferences file. It keeps
 * soft-referenced drawable caches fed from JPEG files on external storage, and wraps
 * DataBaseAdapter cache calls that each open the adapter, act, then close it. onCreate reads the
 * stored userID. For a logged-out user (0) it creates the root folder; otherwise it starts the
 * notification service on a background task. It then copies the emotion table from assets into the
 * "emotion" preferences. exitApp undoes the session by wiping preferences and tables and finishing
 * every registered activity.
 */
package com.briritra.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.logic.FileUtil;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.GroupUpdateData;
import com.briritra.app.service.GetNewNotificationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the Application subclass there is one instance per process. Static fields are shared by every
 * caller, while the caches and the activity list belong to this instance.
 */
public class BriritraApplication extends Application {
    /**
     * Keyed by image key. SoftReference lets the garbage collector drop a drawable under memory
     * pressure; loadAvatar then decodes it again from disk.
     */
    private HashMap<String, SoftReference<Drawable>> avatarCache = new HashMap<String, SoftReference<Drawable>>();
    /**
     * Only read or replaced through its getter and setter here; nothing in this class fills it.
     */
    private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    /**
     * Written once in onCreate from the display metrics.
     */
    private static float density;

    public HashMap<String, SoftReference<Drawable>> getImageCache() {
        return imageCache;
    }

    public void setImageCache(
            HashMap<String, SoftReference<Drawable>> imageCache) {
        this.imageCache = imageCache;
    }

    public HashMap<String, SoftReference<Drawable>> getAvatarCache() {
        return avatarCache;
    }

    /**
     * Computed once at class initialisation from the external storage root, so a later change only
     * takes effect through the setter.
     */
    private static String QUANBO_IMAGE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "//briritra//quanbo//";

    public static String getQUANBO_IMAGE_PATH() {
        return QUANBO_IMAGE_PATH;
    }

    public static void setQUANBO_IMAGE_PATH(String qUANBO_IMAGE_PATH) {
        QUANBO_IMAGE_PATH = qUANBO_IMAGE_PATH;
    }

    /**
     * The cast means any drawable other than a BitmapDrawable throws ClassCastException. A bitmap
     * already recycled is skipped. The caller must not draw this drawable afterwards.
     */
    public void recycleDrawable(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private static Integer port = 80;
    /**
     * APIDOMAIN is built from this value during static initialisation, so changing it later
     * through the setter leaves APIDOMAIN as it was.
     */
    private static String DOMAINROOT = "http://api.app.example/";

    public static String getDOMAINROOT() {
        return DOMAINROOT;
    }

    public static void setDOMAINROOT(String dOMAINROOT) {
        DOMAINROOT = dOMAINROOT;
    }

    public void checkService() {
    }

    /**
     * Asks ActivityManager for at most 30 running services and compares each component class name
     * exactly. A matching service outside those 30 entries is reported as not running.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManger = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManger
                .getRunningServices(30);

        // An empty list returns false at once without scanning.
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {

            // Exact string equality, so the caller must pass the fully qualified class name, as
            // returned by Class.getName().
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                Log.d("session", "name=" + serviceList.get(i).service.getClassName());
                isRunning = true;
                Log.d("session", "isrunning" + isRunning);
                break;
            }
        }
        return isRunning;
    }

    private static String IMAGESERVICEURL = "http://media1.app.example/image/";

    public static String getIMAGESERVICEURL() {
        return IMAGESERVICEURL;
    }

    public static void setIMAGESERVICEURL(String iMAGESERVICEURL) {
        IMAGESERVICEURL = iMAGESERVICEURL;
    }

    private Integer userID;
    private Integer SLEEPTIME = 10;

    public Integer getSLEEPTIME() {
        return SLEEPTIME;
    }

    private static String IMAGE_TMP_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "//briritra//tmp//";

    public static String getIMAGE_TMP_PATH() {
        return IMAGE_TMP_PATH;
    }

    public static void setIMAGE_TMP_PATH(String iMAGE_TMP_PATH) {
        IMAGE_TMP_PATH = iMAGE_TMP_PATH;
    }

    public void setSLEEPTIME(Integer sLEEPTIME) {
        SLEEPTIME = sLEEPTIME;
    }

    /**
     * Expects "version_name" as a string and "version_number" as an int. A missing key throws
     * JSONException, and a number stored as another type fails the Integer cast. The method is
     * synchronized, so this and the other synchronized helpers serialise their open/close cycles
     * on the shared adapter.
     */
    public synchronized void updateVersionNumber(JSONObject js,
                                                 DataBaseAdapter mdba) throws JSONException {
        String versionName = (String) js.get("version_name");
        Integer versionNumber = (Integer) js.get("version_number");
        mdba.open();
        mdba.updateVersion(versionName, versionNumber.toString());
        mdba.close();
    }

    /**
     * Deletes then inserts by version name, so it works whether or not a row for that name already
     * exists.
     */
    public synchronized void updateVersionData(JSONObject js,
                                               DataBaseAdapter mdba) throws JSONException {
        String versionName = (String) js.get("version_name");
        Integer versionNumber = (Integer) js.get("version_number");
        mdba.open();
        mdba.deleteVersionByKey(versionName);
        mdba.insertVersion(versionName, versionNumber.toString());
        mdba.close();
    }

    /**
     * Avatar files live here as <key>.jpg; getImageFromService writes them and loadAvatar reads
     * them.
     */
    private static String IMAGE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "//briritra//images//";


    /**
     * Looks on disk first. If <IMAGE_PATH><key>.jpg exists, the view gets the drawable through
     * loadAvatar. Otherwise the loader fetches IMAGESERVICEURL+key, and the callback saves the
     * image as JPEG and sets the view from the saved file. The view is returned at once, so in the
     * download case the image appears only when the callback runs. Example: key "42" maps to
     * .../briritra/images/42.jpg.
     */
    public ImageView getImageFromService(final String key, final ImageView imageView, AsyncImageLoader asyncImageLoader) {
        Log.d("avatar", IMAGE_PATH + key + ".jpg");
        if (fileIsExists(IMAGE_PATH + key + ".jpg")) {
            imageView.setImageDrawable(loadAvatar(key));
        } else {
            try {
                Log.d("avatar", "in http");

                asyncImageLoader.loadDrawable(getIMAGESERVICEURL() + key, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        if (imageDrawable != null) {
                            // Assumes the loader hands back a BitmapDrawable.
                            Bitmap tmpBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
                            saveMyBitmap(key, tmpBitmap, IMAGE_PATH);


                            // The downloaded bitmap can be recycled because the view is given a
                            // drawable decoded afresh from the saved file, not this one.
                            if (!tmpBitmap.isRecycled()) {
                                tmpBitmap.recycle();
                            }
                            imageView.setImageDrawable(loadAvatar(key));

                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imageView;
    }

    /**
     * Rebuilds the first page. It removes every cache row whose group is "quanbo_"+groupId, then
     * stores this page under a range key. Example: group "7", start 0, limit 15 gives key
     * "quanbo_7_0_15". userID must be stored, since Integer.valueOf on a missing value throws
     * NumberFormatException.
     */
    public synchronized void updateQuanboMessageDataCache(String groupId,
                                                          JSONArray js, DataBaseAdapter mdba, Integer start, Integer limit) {
        Integer end = start + limit;
        Integer userId = Integer.valueOf(getSharedate("userID"));
        mdba.open();

        mdba.deleteDataCacheByGroup(userId, "quanbo_" + groupId);
        Log.d("test1", "insert key=" + "quanbo_" + groupId + "_" + start + "_" + end);
        mdba.insertCache(userId, "quanbo_" + groupId + "_" + start + "_" + end,
                js.toString(), "quanbo_" + groupId);
        mdba.close();
    }

    /**
     * Appends a later page. Only the row with this exact range key is replaced, so earlier pages
     * survive. Example: start 15, limit 15 replaces "quanbo_7_15_30".
     */
    public synchronized void updateMoreQuanboMessageDataCache(String groupId,
                                                              JSONArray js, DataBaseAdapter mdba, Integer start, Integer limit) {

        Integer end = start + limit;
        Integer userId = Integer.valueOf(getSharedate("userID"));
        mdba.open();

        mdba.deleteDataCacheByKey(userId, "quanbo_" + groupId
                + "_" + start + "_" + end);
        Log.d("test1", "insert key=" + "quanbo_" + groupId + "_" + start + "_" + end);
        mdba.insertCache(userId, "quanbo_" + groupId + "_" + start + "_" + end,
                js.toString(), "quanbo_" + groupId);
        mdba.close();
    }

    /**
     * A fixed path, unlike the other paths that come from the external storage root.
     * compressionImageFromFilePath writes into its tmp folder, and onCreate creates it for
     * logged-out users.
     */
    private static String ROOTPATH = "/sdcard/briritra/";

    public static String getROOTPATH() {
        return ROOTPATH;
    }

    public boolean fileIsExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    public static void setROOTPATH(String rOOTPATH) {
        ROOTPATH = rOOTPATH;
    }

    private Boolean httpEnable = true;

    public Boolean getHttpEnable() {
        return httpEnable;
    }

    public void setHttpEnable(Boolean httpEnable) {
        this.httpEnable = httpEnable;
    }

    /**
     * Decodes in two passes. The first reads only the bounds. The target size keeps the aspect
     * ratio with the longer side capped at 500. The second decode subsamples to save memory, then
     * the bitmap is scaled to the exact target and saved as JPEG under ROOTPATH/tmp with a
     * millisecond name. The saved path is returned, or "" if any step threw.
     */
    public String compressionImageFromFilePath(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        opts.inJustDecodeBounds = false;
        Double compressHight = Double.valueOf(0);
        Double compressWidth = Double.valueOf(0);
        Integer sourceHeight = opts.outHeight;
        Double sdHeight = Double.parseDouble(sourceHeight.toString());
        Integer sourceWidth = opts.outWidth;
        Double sdWidth = Double.parseDouble(sourceWidth.toString());
        int compress = 0;
        int targetWidth = 500;
        int source;
        // A square image takes the height branch, which gives the same size as the width branch
        // would.
        if (sourceWidth > sourceHeight) {
            source = sourceWidth;
            if (source > targetWidth) {
                compressWidth = Double.valueOf(targetWidth);
                // Worked case 2000x1500: width wins, so the target is 500 by 500/2000*1500 = 375.
                compressHight = targetWidth
                        / sdWidth * sourceHeight;
            } else {
                compressWidth = sdWidth;
                compressHight = sdHeight;
            }
        } else {
            source = sourceHeight;
            if (source > targetWidth) {
                compressHight = Double.valueOf(targetWidth);
                compressWidth = targetWidth
                        / sdHeight * sourceWidth;
            } else {
                compressWidth = sdWidth;
                compressHight = sdHeight;
            }
        }

        if (source > targetWidth) {
            // For a 2000-pixel side, 2000/500+1 = 5. A side of 500 or less leaves compress at 0.
            compress = source / targetWidth + 1;
        }
        // The sample size is compress+1, so small images decode at full size (1) and the
        // 2000-pixel example uses 6.
        opts.inSampleSize = compress + 1;
        String bitmapPath = "";
        Bitmap bitmapTmp = null;
        try {
            bitmapTmp = BitmapFactory.decodeFile(filePath, opts);
            // A null result from the decoder makes this throw; the catch then leaves bitmapPath as
            // "".
            bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, compressWidth.intValue(), compressHight.intValue(), false);
            bitmapPath = saveMyBitmap(System.currentTimeMillis() + "tmp",
                    bitmapTmp, ROOTPATH + "tmp/");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The file is the result, so the in-memory bitmap is freed whether or not saving worked.
        if (bitmapTmp != null && !bitmapTmp.isRecycled()) {
            bitmapTmp.recycle();
        }
        return bitmapPath;
    }

    /**
     * Deletes the row for this key under the stored userID only.
     */
    public void deleteDataCacheByKey(String key, DataBaseAdapter mdba) {
        mdba.open();
        mdba.deleteDataCacheByKey(Integer.valueOf(getSharedate("userID")), key);
        mdba.close();
    }

    /**
     * Reads the "count" column of the first row for userId and key. No row gives null, an
     * exception while reading leaves 0, and an exception from open or query gives null. The inner
     * finally closes the cursor and the adapter.
     */
    public synchronized Integer getCacheCountByKey(DataBaseAdapter mdba,
                                                   Integer userId, String key) {

        try {
            mdba.open();
            Cursor cursor = mdba.getUpdateCacheByKey(userId, key);
            Integer count = 0;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d("count", "count" + cursor.getInt(cursor.getColumnIndex("count")));
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                } else {
                    count = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                mdba.close();
            }
            return count;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Activities register themselves through addActivity. The list keeps strong references until
     * finishAll clears it.
     */
    private List<Activity> activityList = new ArrayList<Activity>();


    public List<Activity> getActivityList() {
        return activityList;

    }

    public void addActivity(Activity act) {
        activityList.add(act);
    }

    /**
     * The first commit wipes every value in the "briritra" preferences. The second writes userID
     * "0", so later Integer.valueOf calls on it still parse, and the next onCreate takes the
     * logged-out branch. All tables are then truncated and registered activities are finished.
     */
    public void exitApp(Context context) {
        SharedPreferences.Editor sharedata = this.getSharedPreferences(
                "briritra", Context.MODE_PRIVATE).edit();
        sharedata.clear().commit();
        sharedata.putString("userID", "0").commit();
        DataBaseAdapter mdba = new DataBaseAdapter(this);
        mdba.open();
        mdba.trancateAllTables();
        mdba.close();
        this.finishAll();
    }

    /**
     * Activities already finishing are skipped. Clearing the list afterwards means later
     * addActivity calls start from empty.
     */
    public void finishAll() {
        for (Activity act : activityList) {
            if (!act.isFinishing()) {
                act.finish();
            }
        }
        activityList.clear();
    }

    /**
     * Parses the cached "userInfo" JSON for userId and returns true only when its "avatar" field
     * is non-empty. A missing row, a missing field or bad JSON all end in false. The cursor is
     * closed in the inner finally and the adapter in the outer one.
     */
    public synchronized Boolean hasAvatar(DataBaseAdapter mdba, Integer userId) {

        try {
            mdba.open();
            Cursor cursor = mdba.getCacheValueByKey(userId, "userInfo");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    Log.d("avatar", value);
                    JSONObject js = new JSONObject(value);
                    String avatar = js.getString("avatar");

                    if (avatar == null || avatar.equals("")) {
                        return false;
                    } else {
                        return true;
                    }

                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mdba.close();
        }
    }

    /**
     * Scans running processes for one named after this package with foreground importance. A null
     * process list gives false.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                Log.d("exit", "");
                if (appProcess.processName.equals("com.briritra.app") && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs startGetNewService off the main thread; onCreate and startNotifiService both use it.
     */
    class GetNotificationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            startGetNewService();
            return null;
        }
    }

    public void startNotifiService() {
        new GetNotificationTask().execute((Void[]) null);
    }

    private void startGetNewService() {
        Log.w("session", "service start");
        Intent it = new Intent(this, GetNewNotificationService.class);
        startService(it);
    }

    /**
     * Walks every row for key "group" under the stored userID and keeps the value of the last one.
     * That value is turned into GroupUpdateData. null is returned when there is no row or the JSON
     * does not parse.
     */
    public GroupUpdateData getNeedUpdateCache(DataBaseAdapter mdba) {
        mdba.open();
        String value = null;
        Integer userId = Integer.valueOf(getSharedate("userID"));
        Cursor cursor = mdba.getUpdateCacheByKey(userId, "group");

        try {
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            cursor.close();
            mdba.close();
        }
        GroupUpdateData gud = null;
        if (value == null) {
            return gud;
        }
        try {
            JSONObject js = new JSONObject(value);
            gud = new GroupUpdateData(js);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gud;
    }

    public boolean isEmail(String email) {

        String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.find();
    }

    /**
     * dateTime must be epoch milliseconds as a decimal string. Buckets use truncating division: up
     * to 10 s gives the fixed first text; up to 60 s gives seconds; under 60 min gives minutes;
     * under 24 h gives hours; anything else gives days. Example: 5,400,000 ms is 90 minutes, which
     * fails the minute test, so it shows 1 with the hour suffix. A future time gives a negative
     * difference and falls into the first bucket.
     */
    public String getTimeDifference(String dateTime) {
        Long timeNumber = Long.parseLong(dateTime);

        Long now = System.currentTimeMillis();

        Long timeD = (now - timeNumber);
        String rs = "";
        if ((timeD / 1000) <= 10) {
            rs = "刚刚";

        } else if (timeD / 1000 <= 60) {
            rs = timeD / 1000 + "秒前";
        } else if ((timeD / 60000) < 60) {
            rs = timeD / 60000 + "分钟前";
        } else if ((timeD / 3600000) < 24) {
            rs = timeD / 3600000 + "小时前";

        } else {
            rs = timeD / 86400000 + "天前";
        }
        return rs;
    }

    public String getFormatTime(String dateTime) {
        System.out.println("date app" + dateTime);
        Long t = Long.parseLong(dateTime);
        Calendar calendar = Calendar.getInstance();

        Long unixTime = calendar.getTimeInMillis();

        // getRawOffset leaves out daylight saving, so only the zone's standard offset is
        // subtracted here.
        long unixGMT = unixTime - TimeZone.getDefault().getRawOffset();
        System.out.println(unixGMT);
        // The Date is t minus that shifted current time. SimpleDateFormat then renders it as
        // HH:mm:ss in the default time zone.
        Date date = new Date(t - unixGMT);
        SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        String formatTime = dateformat.format(date);
        return formatTime;
    }

    /**
     * Cuts by UTF-16 units and adds "..." only when the text is longer than length. For example
     * ("abcdef", 3) gives "abc...", and a string of exactly length comes back unchanged.
     */
    public String subString(String str, int length) {
        String rs_str;

        if (str.length() > length) {

            rs_str = str.substring(0, length) + "...";

        } else {
            rs_str = str;
        }
        return rs_str;
    }

    public String removeLine(String str) {
        System.out.println(str);
        // Only "\n" is removed; a "\r" from CRLF text stays.
        return str.replace("\n", "");
    }


    private Integer SHARELISTLIMIT = 15;

    public Integer getSHARELISTLIMIT() {
        return SHARELISTLIMIT;
    }

    public void setSHARELISTLIMIT(Integer sHARELISTLIMIT) {
        SHARELISTLIMIT = sHARELISTLIMIT;
    }

    private static Integer sharkInt = 20;

    public static Integer getSharkInt() {
        return sharkInt;
    }

    public static void setSharkInt(Integer sharkInt) {
        BriritraApplication.sharkInt = sharkInt;
    }

    public static Integer getPort() {
        return port;
    }

    public static void setPort(Integer port) {
        BriritraApplication.port = port;
    }

    /**
     * Static initialisers run in text order, and DOMAINROOT comes earlier, so this is already the
     * root followed by "v2/".
     */
    private static String APIDOMAIN = DOMAINROOT + "v2/";

    public static String getAPIDOMAIN() {
        return APIDOMAIN;
    }

    /**
     * With no stored sessionId the default "" yields the bare API domain.
     */
    public String getApiUrl() {

        String sessionId = getSharedate("sessionId", "");

        return APIDOMAIN + sessionId;
    }

    public static void setAPIDOMAIN(String aPIDOMAIN) {
        APIDOMAIN = aPIDOMAIN;
    }

    /**
     * Uses commit, which writes to disk synchronously before returning.
     */
    public void editSharedate(String key, String value) {
        SharedPreferences.Editor sharedata = this.getSharedPreferences(
                "briritra", Context.MODE_PRIVATE).edit();
        sharedata.putString(key, value);
        sharedata.commit();

    }

    public void editSharedate(String key, Long value) {
        SharedPreferences.Editor sharedata = this.getSharedPreferences(
                "briritra", Context.MODE_PRIVATE).edit();
        sharedata.putLong(key, value);
        sharedata.commit();

    }

    /**
     * Returns null when the key is absent. Callers that pass the result to Integer.valueOf
     * therefore need userID to be stored.
     */
    public String getSharedate(String key) {
        String value = this.getSharedPreferences("briritra", Context.MODE_PRIVATE).getString(key,
                null);

        return value;
    }

    public String getSharedate(String key, String def) {
        SharedPreferences sharedata = this.getSharedPreferences(
                "briritra", Context.MODE_PRIVATE);

        String value = sharedata.getString(key, def);

        return value;


    }

    /**
     * SharedPreferences throws ClassCastException if the key was stored as a String, so a key must
     * always be written through the same overload it is read with.
     */
    public Long getSharedate(String key, Long def) {
        SharedPreferences sharedata = this.getSharedPreferences(
                "briritra", Context.MODE_PRIVATE);

        Long value = sharedata.getLong(key, def);

        return value;
    }

    /**
     * Creates a new player on each call and plays the raw sound once on the music stream.
     */
    public void sendNotifyRing(Context context) {
        MediaPlayer mMediaPlayer = MediaPlayer.create(context, R.raw.send_ring);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();
    }

    public void reciveNotifyRing(Context context) {
        MediaPlayer mMediaPlayer = MediaPlayer.create(context, R.raw.recive_notify);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();
    }

    /**
     * Converts recursively. Null values are skipped, nested HashMaps become nested objects, and
     * every other value is stored as its toString text. For example {a=1, b={c=null}} becomes
     * {"a":"1","b":{}}. Other Map types are not recursed into; they are stored as text.
     */
    public JSONObject contactHashMapTOJson(HashMap contactInfo) {
        System.out.println("function begin");
        Iterator it = contactInfo.entrySet().iterator();
        JSONObject js = new JSONObject();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            Object val = entry.getValue();
            if (val == null) {
                continue;
            }
            // nested maps become nested JSON objects
            if (val instanceof HashMap) {
                JSONObject json = contactHashMapTOJson((HashMap) val);
                try {
                    js.put(key.toString(), json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    js.put(key.toString(), val.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return js;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("init");
        Log.d("init", "in it");
        this.getApplicationContext();
        // The default "0" keeps the parse valid before any login. A non-numeric stored value would
        // throw here.
        userID = Integer.valueOf(this.getSharedate("userID", "0"));

        if (userID == null || userID == 0) {
            // A logged-out user only gets the root folder; a logged-in user gets the notification
            // service started instead.
            makeDir(ROOTPATH);
        } else {
            new GetNotificationTask().execute((Void[]) null);
        }
        AssetManager assetManager;

        try {
            assetManager = this.getAssets();
            density = this.getResources().getDisplayMetrics().density;
            // FileUtil turns the asset into name and path maps, and each path is stored as an int
            // under its name.
            InputStream in = assetManager.open("emotion.txt");

            FileUtil fileUtil = new FileUtil();
            List<Map<String, String>> images = fileUtil.getImageList(in);
            System.out.println("images ===" + images);

            in.close();
            SharedPreferences shared = this.getSharedPreferences("emotion", Context.MODE_PRIVATE);
            // Clearing first drops entries that have left the asset. If the loop throws, for
            // example on a non-numeric path, the second editor is never committed and the table
            // stays empty, because the catch below ignores every exception.
            shared.edit().clear().commit();
            SharedPreferences.Editor editor = shared.edit();
            for (int i = 0; i < images.size(); i++) {
                Map<String, String> map = images.get(i);
                editor.putInt(map.get("name"), Integer.parseInt(map.get("path")));
            }
            editor.commit();


        } catch (Exception e) {

        }

    }


    /**
     * Looks up the file path in MediaStore's DATA column. The result stays "" when that column is
     * missing.
     */
    public String getFilePathByUri(Uri data, Activity activity) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(data, proj, null, null, null);
        String path = "";
        try {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return path;
    }

    /**
     * Reads the file as UTF-8 and ends every line with "\n", so "a\nb" comes back as "a\nb\n".
     * null is returned on IOException.
     */
    public String readSettings(String filePath) {
        FileReader fr;
        String strtext = null;
        try {
            fr = new FileReader(filePath);

            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            StringBuffer sb = new StringBuffer("");

            String str;

            while ((str = br.readLine()) != null) {
                sb.append(str + "\n");
            }

            br.close();
            fr.close();
            strtext = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strtext;

    }

    /**
     * The dialog has one button, which only dismisses it. Showing a dialog needs an Activity
     * context, not the application.
     */
    public void showDialog(Context context, String title, String content) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        builder.setMessage(content);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }


    public String getIMAGE_PATH() {
        return IMAGE_PATH;
    }

    /**
     * Although this is an instance method, it replaces the static path used by every caller.
     */
    public void setIMAGE_PATH(String iMAGEPATH) {
        IMAGE_PATH = iMAGEPATH;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
     * context rather than from an Activity.
     */
    public void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Fetches the user record and stores its "userinfo" object under key "userInfo" for that user,
     * then runs hasAvatar against the fresh row. Any failure, including a missing "userinfo", is
     * caught and logged.
     */
    public void getRomateUserInformation(DataBaseAdapter mdba, String userId) {
        PengyouHttpOperate operate = new PengyouHttpOperate(BriritraApplication.this);
        try {

            JSONObject js = operate.getUserInformation(userId, null);
            System.out.println(js);
            JSONObject json = js.getJSONObject("userinfo");
            mdba.open();
            mdba.insertOrUpdateUserInfo(userId, "userInfo", json.toString(),
                    null);
            System.out.println(js);
            mdba.close();
            hasAvatar(mdba, Integer.parseInt(userId));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Creates the folder if needed and writes the bitmap as JPEG at quality 50, overwriting any
     * file of the same name. Example: ("42", bitmap, ".../images/") gives ".../images/42.jpg". The
     * path is returned even when writing failed.
     */
    public String saveMyBitmap(String bitName, Bitmap mBitmap, String dirPath) {

        String filePath = dirPath + bitName + ".jpg";
        File destDir = new File(dirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File f = new File(filePath);
        try {
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    public void makeDir(String dirName) {
        String sDir = dirName;
        File destDir = new File(sDir);
        if (!destDir.exists()) {
            Log.d("has dir", "create dir");
            destDir.mkdirs();

        }
    }

    /**
     * Reports whether the GPS provider is switched on, not whether a fix exists.
     */
    public Boolean checkGpsStatus() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * false when there is no active network or it reports unavailable.
     */
    public Boolean checkNetWorkIsEnable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isAvailable();
    }

    /**
     * Falls back to "" if the package lookup fails.
     */
    public String getVersion() {
        String packageName = "com.briritra.app";
        String sv = "";
        try {
            PackageInfo pkinfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            sv = pkinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return sv;
    }

    /**
     * Serves a live cache entry directly. A cleared reference or an unknown key decodes
     * <IMAGE_PATH><key>.jpg and caches it. A missing file caches a reference to null, so the next
     * call retries the disk.
     */
    public Drawable loadAvatar(String key) {

        Drawable drawable = null;
        if (avatarCache.containsKey(key)) {
            SoftReference<Drawable> softReference = avatarCache.get(key);
            if (softReference.get() != null) {
                Log.d("softReference", "has value" + key);

                drawable = softReference.get();
            } else {
                Log.d("softReference", "set value" + key);
                drawable = Drawable
                        .createFromPath(getIMAGE_PATH() + key + ".jpg");
                avatarCache.put(key, new SoftReference<Drawable>(drawable));
            }
        } else {
            Log.d("softReference", "set value" + key);
            drawable = Drawable.createFromPath(getIMAGE_PATH() + key + ".jpg");
            avatarCache.put(key, new SoftReference<Drawable>(drawable));

        }

        return drawable;


    }

    /**
     * Asks for a collection; the soft references in the caches may be cleared by it.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();


    }

}

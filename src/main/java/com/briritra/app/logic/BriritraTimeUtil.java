/*
 * Turns a "yyyy-MM-dd HH:mm:ss" time into a short label: today within three minutes is "刚刚",
 * within the hour is minutes ago, later today is "今天 HH:mm", and other days are "MM-dd HH:mm". The
 * Long overload formats epoch milliseconds in that pattern and passes the text to the String
 * version.
 */
package com.briritra.app.logic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BriritraTimeUtil {

	private BriritraTimeUtil(){
		
	}
	
	/**
	 * 对时间进行格式处理
	 */
	public static String getTimeFormat(String time){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// t[0] holds the date and t[1] the time; both are cut by index below, so the input
			// needs a space between them.
			String[] t = time.split(" ");
			Calendar mday = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			mday.setTime(sdf.parse(time));
			boolean isToday;
			if(mday.get(Calendar.YEAR)==today.get(Calendar.YEAR) && mday.get(Calendar.MONTH)==today.get(Calendar.MONTH) && mday.get(Calendar.DAY_OF_MONTH)==today.get(Calendar.DAY_OF_MONTH) ){
				isToday = true;
			}else{
				isToday = false;
			}
			long elapsed = System.currentTimeMillis() - mday.getTimeInMillis();
			long seconds = elapsed / 1000;
			System.out.println(time + "time===========" + seconds);
			if(!isToday){
				return t[0].substring(t[0].indexOf("-")+1, t[0].length()) + " " + t[1].substring(0, t[1].lastIndexOf(":"));
			}else{
				// For example, 600 seconds ago gives 600/60 = "10分钟前"; a later time today has
				// negative seconds and falls to "刚刚".
				if(seconds < 3600 && seconds > 180){
					return (seconds/60) + "分钟前";
				}else{
					if(seconds < 181){
						return "刚刚";
					}else {
						return "今天 " + t[1].substring(0, t[1].lastIndexOf(":"));
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 转换时间戳格式
	 */
	public static String getTimeFormat(Long time){
		Calendar mday = Calendar.getInstance();
		mday.setTimeInMillis(time);
		String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mday.getTime());//用上面解析所用的格式创建字符串
		return getTimeFormat(timeStr);
	}

}

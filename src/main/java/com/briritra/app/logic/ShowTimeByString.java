/*
 * Declares one callback for redisplaying a time value obtained as text.
 */
package com.briritra.app.logic;

public interface ShowTimeByString {
	/**
	 * 对获取出来的时间重新显示
	 */
	public void praseTimeFromString();
}

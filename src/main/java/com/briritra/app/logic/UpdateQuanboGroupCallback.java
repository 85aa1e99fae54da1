package com.briritra.app.logic;

/**
 * 更新泉波群的回调接口
 *
 */
public interface UpdateQuanboGroupCallback {
	/**
	 * 更新泉波群
	 */
	public void updateQuanboGroup();
}

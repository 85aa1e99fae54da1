/*
 * Callback interface that receives a UserInfo when a connection succeeds or fails.
 */
package com.briritra.app.logic;

import com.briritra.app.pojo.UserInfo;

public interface PengpengCallBack {
     void connectSuccess(UserInfo userInfo);
     void connectFailed(UserInfo userInfo);
}

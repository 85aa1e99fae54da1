package com.briritra.app.logic;

/**
 * http请求返回错误码
 */
public class ErrorCode {
    /** 用户不存在。 */
    public static String USER_NOT_EXIST = "1400";
    /** 用户未登录。 */
    public static String SESSION_NOTEXIST = "1401";
    /** 会话已过期。 */
    public static String SESSION_EXPIRED = "1402";
}

/*
 * Gson-mapped reply of the auth endpoints, carrying the success flag, message and a token that
 * callers store; getAllowMultiLogin folds the untyped allowMultiLogin field into an int.
 */
package com.lanvomex.rycldw.model;

/**
 * 登录 / 注册 / 换绑 / 改密 / 切换设备接口的返回
 */
public class AuthResponse {

    private boolean success;

    private String message;

    private String token;

    // 接口可能返回 boolean 或 number(1/0), 按 Object 接收
    private Object allowMultiLogin;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    /**
     * 允许多端登录: 1=允许 / 0=不允许
     */
    public int getAllowMultiLogin() {
        if (allowMultiLogin instanceof Number) {
            // A number passes through intValue, so 2 stays 2; otherwise true maps to 1 and
            // anything else, including null or the text true, to 0.
            return ((Number) allowMultiLogin).intValue();
        }
        return Boolean.TRUE.equals(allowMultiLogin) ? 1 : 0;
    }
}

/*
 * Login result; WeiboCenter.saveLoginInfo keeps access_token and uid and turns expires_in seconds
 * into an absolute expiry in milliseconds.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;

/**
 * 微博登录结果
 */
public class WeiboLoginBean implements Serializable {
	public boolean isSuccess;
	public int errorCode;
	public String error;
	public String error_description;
	public String access_token;
	/**
	 * 有效期，秒
	 */
	public long expires_in;
	public String uid;
	public String refresh_token;
	public long remind_in;
}

/*
 * Plain serializable record of a Weibo user's profile fields and counts; every field is public and
 * nothing is checked or derived.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;

/**
 * 新浪微博用户信息
 * 
 */
public class WeiboAccount implements Serializable{
	/**
	 * 用户UID 
	 */
	public String uid;
	/**
	 * 用户昵称 
	 */
	public String screenname;
	public String realname;
	public String intro;
	
	/**
	 * 用户头像地址
	 */
	public String pic;
	/**
	 * 是否为微博认证用户
	 */
	public String verified;
	public String link;
	/**
	 * 当前登录用户关注的关注用户数
	 */
	public long friendCount;
	/**
	 * 双方关注数/粉丝数
	 */
	public long currentFans;
	/**
	 * 用户发布的微博总数
	 */
	public long statuses_Count;
}

/*
 * Profile record; WeiboCenter stores screen_name, name, description and profile_image_url, and
 * getLocalAccountInfo rebuilds only those four.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;

/**
 * 微博账户信息
 */
public class WeiboAccountInfo implements Serializable {
	public boolean isSuccess;
	public String id;
	public String name;
	public String screen_name;
	public String description;
	public String profile_image_url;
}

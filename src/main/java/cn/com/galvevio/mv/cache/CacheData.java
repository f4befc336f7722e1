/*
 * Pairs a cache entry's uid with its url, and uid is readable through getUid.
 */
package cn.com.galvevio.mv.cache;

import java.util.Date;

/**
 * 缓存数据，以URL的MD5为uid
 */
public class CacheData {
	public String uid;
	public String url;

	public String getUid() {
		return uid;
	}

	public Date getExpireDate() {
		return null;
	}

	public void setExpireDate(Date expireDate) {
	}
}

/*
 * Serializable MV record read through public fields or two getters; timeLength is text, not a
 * number, so callers must parse it before doing arithmetic.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;

/**
 * MV信息
 */
public class MvItem implements Serializable {
	public String id;
	public String ipadUrl;
	public String pic;
	public String playLink;
	public String singerName;
	public String starId;
	/**
	 * 时长，毫秒
	 */
	public String timeLength;
	public String title;

	public String getTitle() {
		return title;
	}

	public String getSingerName() {
		return singerName;
	}
}

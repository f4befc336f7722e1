/*
 * Serializable favourite entry whose embedded MvItem is Serializable too, so the entry serializes
 * whole.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;

/**
 * 收藏条目
 */
public class FavItem implements Serializable {
	public long id;
	public String uid;
	public String type;
	public String def;
	public String addTime;
	public MvItem mvItem;

	public long getId() {
		return id;
	}
}

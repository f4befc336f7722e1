/*
 * Serializable singer profile that also carries one page of the singer's MVs: mvList holds the
 * page and the four int fields describe paging. Counts such as videoCount are strings and need
 * parsing before numeric use.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 歌手信息
 */
public class SingerInfo implements Serializable {
	public String id;
	public String name;
	public String picture;
	public String pictureFullPath;
	/**
	 * 微博UID
	 */
	public String uid;
	public String uidVerify;
	public String videoCount;
	public String area;
	public String gender;
	public WeiboAccount weiboAccount;
	public List<MvItem> mvList;
	public int totalPage;
	public int lastPage;
	public int pageSize;
	public int curPage;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getVideoCount() {
		return videoCount;
	}
}

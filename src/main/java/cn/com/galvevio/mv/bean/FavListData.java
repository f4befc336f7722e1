/*
 * One page of favourites with its page count. The list starts empty rather than null, so it can be
 * iterated before setFavList is called; page has a setter but no getter.
 */
package cn.com.galvevio.mv.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表
 */
public class FavListData {
	private List<FavItem> favList = new ArrayList<FavItem>();
	private int totalPage;
	private int page;

	public List<FavItem> getFavList() {
		return favList;
	}

	public void setFavList(List<FavItem> favList) {
		this.favList = favList;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setPage(int page) {
		this.page = page;
	}
}

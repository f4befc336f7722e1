/*
 * Holds one page of singer results with paging counters; the constructor starts singerList empty,
 * so callers can add to it without a null check.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SingerSearchBean implements Serializable {
	public List<SingerInfo> singerList;
	public int totalPage;
	public int lastPage;
	public int pageSize;
	public int curPage;

	public SingerSearchBean() {
		singerList = new ArrayList<SingerInfo>();
	}
}

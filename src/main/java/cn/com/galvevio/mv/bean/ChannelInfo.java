/*
 * Holds one page of video items plus paging counters, filled by the channel adapters below from
 * the parsed reply.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 频道更新信息
 * 
 */
public class ChannelInfo implements Serializable{
	public List<MvItem> mvList;
	public int totalPage;
	public int lastPage;
	public int pageSize;
	public int curPage;
}

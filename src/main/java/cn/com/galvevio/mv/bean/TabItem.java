/*
 * Pairs a bottom-bar tag with its ImageView and two drawable ids; selected() and unselected() swap
 * the image shown, so a tab bar switches tabs by calling one on the new tab and the other on the
 * rest.
 */
package cn.com.galvevio.mv.bean;

import android.widget.ImageView;

/**
 * 底部导航条
 * 
 */
public class TabItem {
	/**
	 * 标签
	 */
	public String tag;
	/**
	 * 显示的按钮
	 */
	public ImageView imageView;
	public TabItem(String tag, ImageView imageView, int selectedImgId, int unselectedImgId) {
		super();
		this.tag = tag;
		this.imageView = imageView;
		this.selectedImgId = selectedImgId;
		this.unselectedImgId = unselectedImgId;
	}
	
	/**
	 * 被选中时显示的位图
	 */
	public int selectedImgId;
	/**
	 * 未被选中时显示的位图
	 */
	public int unselectedImgId;
	
	public void selected(){
		imageView.setImageResource(selectedImgId);
	}
	
	public void unselected(){
		imageView.setImageResource(unselectedImgId);
	}
	
}

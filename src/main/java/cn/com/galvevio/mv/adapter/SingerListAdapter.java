/*
 * Lists the singers in singerList and can add a trailing "more" row that asks the hosting
 * ListDataActivity for the next page. getCount adds that row unless isLastPage is set or the
 * adapter is still initializing with an empty list. getView binds singer rows from the list and
 * clears initFlag the first time it binds the row past the end. The click handler casts the
 * context, so this adapter must be created with a ListDataActivity.
 */
package cn.com.galvevio.mv.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.SingerInfo;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.ui.ListDataActivity;

import java.util.List;

/**
 * 这里的数据都从ListDataActivity动态传进来，然后给每个Item内存进行展示
 *
 */
public class SingerListAdapter extends BaseAdapter {

	private Context context;
	private List<SingerInfo> singerList; 
	/**
	 * When set, getCount adds no "more" row, so the list ends at the last singer.
	 */
	private Boolean isLastPage;
	//初始化标志，用于区分列表为空还是尚在初始化
	private boolean initFlag ;
	
	/**
	 * initFlag starts as true so that an empty list during first loading shows no "more" row.
	 */
	public SingerListAdapter(Context context , List<SingerInfo> singerList){
		this.context = context;
		this.singerList = singerList;
		
		isLastPage = false;
		initFlag = true;
	}
	
	@Override
	public int getCount() {
		int size = singerList.size();
		// For example, 10 singers not on the last page give 11 rows. An empty list while
		// initializing gives 0. An empty list after initialization gives 1, the "more" row alone.
		// On the last page the count is the list size.
		if(!(initFlag && size == 0) && !isLastPage){
			size ++;
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		
		if(view == null || view.getTag() == null){	//if the view is null or the view's tag is null, the tag(holder) is created again
			
			view = LayoutInflater.from(context).inflate(R.layout.singer_list_item_layout, null);
			holder = new ViewHolder();
			
			holder.itemLayout = (LinearLayout) view.findViewById(R.id.singer_info_layout);
	        holder.moreLayout =(LinearLayout)view.findViewById(R.id.more_layout);
	        holder.singerName =(TextView) view.findViewById(R.id.search_singername);
	        holder.mvCount = (TextView) view.findViewById(R.id.search_mvcount);
	        holder.singerPic = (ImageView) view.findViewById(R.id.search_singer_pic);
	        view.setTag(holder);
	        
		}else{//if the view"s tag is not null,we get the holder.
			holder = (ViewHolder) view.getTag();
		}
		// Positions below the list size are singers; the one position after them is the "more"
		// row.
		if(position < singerList.size()){	//singer item
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.moreLayout.setVisibility(View.GONE);
			
			SingerInfo singerInfo = singerList.get(position);
			holder.singerName.setText(singerInfo.name);
			holder.mvCount.setText(singerInfo.getVideoCount());
			setImage(holder.singerPic, singerInfo.pictureFullPath);
		}else{	
			//设置最后一项的more监听
			
			holder.itemLayout.setVisibility(View.GONE);
			// An empty list while still initializing hides the row and ends initialization.
			if(initFlag && singerList.size() == 0){
				holder.moreLayout.setVisibility(View.GONE);
				initFlag = false;
			}else{
				// The first bind of this row ends initialization, so later empty lists still get a
				// "more" row.
				if(initFlag){
					initFlag = false;
				}
				holder.moreLayout.setVisibility(View.VISIBLE);
				final TextView moreText = (TextView) holder.moreLayout.findViewById(R.id.more_text);
				final ProgressBar proBar =(ProgressBar) holder.moreLayout.findViewById(R.id.more_progressbar);
				// Each bind resets the text and hides the bar, undoing what the previous click
				// left on a recycled view.
				moreText.setText(R.string.more);
				proBar.setVisibility(View.GONE);
				holder.moreLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The cast fails unless the adapter was created with a ListDataActivity as
						// its context.
						ListDataActivity activity = (ListDataActivity) context;
						
						// The text and progress bar change right away. The next bind of this row
						// sets the text back to R.string.more and hides the bar.
						moreText.setText("加载中...");
						proBar.setVisibility(View.VISIBLE);
						activity.getMoreListData();
					}
				});
			}
		}
		
		return view;
	}
	
	
	/**
	 * 设置传入的单个ImageView的图标,先尝试从缓存中读取，读取不到则从网络读取
	 */
	public void setImage(final ImageView view, final String imgUrl){
		// The placeholder is set first so that a recycled view never shows the previous singer's
		// picture while this one loads.
		view.setImageResource(R.drawable.loading_mv);
		// A late picture is shown only if the view has not been bound to another one since.
		view.setTag(imgUrl);
		//设置回调，优先设置默认图标，再根据返回数据做进一步的设置
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				// The bytes are cached first, and the display step only runs for the view that is
				// still tagged with this URL.
				if(uiData.getDataSet()!=null){
					final byte[] data = (byte[]) uiData.getDataSet();
					//同步到本地
					BitmapCenter.addBitmapToCache(context,data,imgUrl);

					//显示
					if(imgUrl.equals(view.getTag()))
						BitmapCenter.setImageBitmap(context, view, imgUrl, null);
				}else if(imgUrl.equals(view.getTag())){
					//如果网络请求数据为空，退回为默认图片
					view.setImageResource(R.drawable.loading_mv);
				}
			}
		};
	
		// A non-null result is shown at once. Otherwise the placeholder stays until the callback
		// above shows the download.
		Bitmap bitmap = BitmapCenter.getImageBitmap(context,imgUrl,callback);
		if(bitmap!=null){ //内存或SD卡存有图片就直接设置
			view.setImageBitmap(bitmap);
		}
	}
	
	public void setLastPageFlag(Boolean isLastPageFlag){
		this.isLastPage = isLastPageFlag;
	}
	
	/**
	 * Only the reference is replaced; getCount and getView read the new list the next time they
	 * are called.
	 */
	public void updateSingerList(List<SingerInfo> singerList){
		this.singerList = singerList;
	}
	
	/**
	 * Holds one inflated row's view lookups and is stored as that view's tag for reuse.
	 */
	class ViewHolder{
		private LinearLayout itemLayout;				//列表Item
		private LinearLayout moreLayout;
		
		private TextView singerName;
		private TextView mvCount;
		
		private ImageView singerPic;
	}
}

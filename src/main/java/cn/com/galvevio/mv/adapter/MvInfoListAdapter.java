/*
 * Feeds a list view with music-video entries plus a trailing footer row that requests the next
 * page from the host activity. Its count rule matches the favourites list: no footer while the
 * list is empty on first display or after the last page, otherwise one extra position. Every
 * entry's button opens the detail screen for that item, and thumbnails come from BitmapCenter's
 * cache or from a callback keyed by URL. It keeps no loading flag, so each footer tap requests
 * another page.
 */
package cn.com.galvevio.mv.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.ui.ListDataActivity;
import cn.com.galvevio.mv.ui.MvInfoActivity;

import java.util.List;

public class MvInfoListAdapter extends BaseAdapter {

	/**
	 * Any Context is accepted, but a footer tap casts it to ListDataActivity, so the host must be
	 * one.
	 */
	private Context context;
	private List<MvItem> mvList;
	private boolean isLastPage;
	/**
	 * Cleared on the first footer-position bind; while set with an empty list, getCount adds no
	 * footer.
	 */
	private boolean initFlag;
	
	private BitmapDrawable item_bg;
	private BitmapDrawable default_pic;
	private BitmapDrawable item_cover;
	private BitmapDrawable view_pic;
	
	public MvInfoListAdapter(Context context, List<MvItem> mvList) {
		this.context = context;
		this.mvList = mvList;
		this.isLastPage = false;
		this.initFlag = true;
		
		/*
		 * init default pic
		 */
		Resources res = context.getResources();
		item_bg = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.bg_mv_item));
		default_pic = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.loading_mv));
		item_cover = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.bg_mv_item_cover));
		view_pic = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.btn_info_view));
	}

	@Override
	public int getCount() {
		int count = mvList.size();
		// Example: 10 items with more pages expected gives 11, position 10 being the footer; once
		// isLastPage is set it gives 10.
		if ((initFlag && count == 0) || isLastPage) {
			return count;
		} else {
			return count + 1;
		}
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
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// Every non-null recycled view is taken to carry a holder tag set at inflation below.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mv_item_layout, null);

			holder = new ViewHolder();
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.mvinfo_item_layout);
			holder.moreLayout = (LinearLayout) convertView
					.findViewById(R.id.more_layout);
			holder.infoBtn = (ImageView) convertView
					.findViewById(R.id.mvinfo_info_btn);
			holder.mvName = (TextView) convertView
					.findViewById(R.id.mvinfo_item_mvname);
			holder.singerName = (TextView) convertView
					.findViewById(R.id.mvinfo_item_singername);
			holder.singerPic = (ImageView) convertView
					.findViewById(R.id.mvinfo_item_pic);
			holder.singerPicCover = (ImageView) convertView
					.findViewById(R.id.mvinfo_item_cover);

			// The info icon is set once at inflation because every row here has the same action.
			holder.infoBtn.setBackgroundDrawable(view_pic);
			holder.singerPic.setImageDrawable(default_pic);
			holder.singerPicCover.setImageDrawable(item_cover);

			convertView.setTag(holder);
		}

		if (position < mvList.size()) {
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.moreLayout.setVisibility(View.GONE);
			final MvItem mvItem = mvList.get(position);
			holder.mvName.setText(mvItem.title);
			holder.singerName.setText(mvItem.singerName);
			setImage(holder.singerPic, mvItem.pic);

			// Replaced on every bind so a recycled row opens the item it now shows.
			holder.infoBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MvInfoActivity.class);
					intent.putExtra("mvItem", mvItem);
					context.startActivity(intent);
				}
			});
		} else {
			holder.itemLayout.setVisibility(View.GONE);
			// Whichever branch runs, initFlag ends false, so later counts include a footer until
			// the last page.
			if (initFlag && mvList.size() == 0) {
				holder.moreLayout.setVisibility(View.GONE);
				initFlag = false;
			} else {
				if (initFlag) {
					initFlag = false;
				}
				holder.moreLayout.setVisibility(View.VISIBLE);
				holder.moreLayout.setBackgroundDrawable(item_bg);
				final TextView moreText = (TextView) holder.moreLayout
						.findViewById(R.id.more_text);
				final ProgressBar proBar = (ProgressBar) holder.moreLayout
						.findViewById(R.id.more_progressbar);
				// Resets the label and hides the bar on every bind, because a recycled footer may
				// still show the loading state.
				moreText.setText(R.string.more);
				proBar.setVisibility(View.GONE);
				holder.moreLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Every tap requests a page; nothing in this adapter tracks whether one is
						// already loading.
						ListDataActivity parent = (ListDataActivity) context;
						moreText.setText("加载中...");
						proBar.setVisibility(View.VISIBLE);
						parent.getMoreListData();
					}
				});
			}
		}
		return convertView;
	}
	
	public void setImage(final ImageView view, final String imgUrl) {
		// The placeholder stays until a cached or downloaded bitmap replaces it.
		view.setImageDrawable(default_pic);
		// A late picture is shown only if the view has not been bound to another one since.
		view.setTag(imgUrl);
		HttpRequestCallback callback = new HttpRequestCallback(){

			@Override
			public void onDataReturned(UIData uiData) {
				if (uiData.getDataSet() != null) {
					byte[] data = (byte[]) uiData.getDataSet();
					// Cached even if the view now shows another URL, so a later bind of this URL
					// hits the cache.
					BitmapCenter.addBitmapToCache(context, data, imgUrl);
					if (imgUrl.equals(view.getTag()))
						BitmapCenter.setImageBitmap(context, view, imgUrl, null);
				} else if (imgUrl.equals(view.getTag())) {
					view.setImageDrawable(default_pic);
				}
			}
			
		};
		
		// A non-null bitmap is shown at once; with null, the placeholder set above remains.
		Bitmap bitmap = BitmapCenter.getImageBitmap(context, imgUrl, callback);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}
	
	public void setLastPageFlag(Boolean isLastPageFlag) {
		// Once true, getCount drops the footer at the next refresh.
		this.isLastPage = isLastPageFlag;
	}
	
	public void updateMvList(List<MvItem> mvList) {
		// Only swaps the reference; the list redraws on the next notifyDataSetChanged.
		this.mvList = mvList;
	}

	/**
	 * Kept in the row's tag so child lookups run only when a row is inflated.
	 */
	class ViewHolder {
		private LinearLayout itemLayout;
		private LinearLayout moreLayout;
		private ImageView infoBtn;
		private TextView mvName;
		private TextView singerName;
		private ImageView singerPic;
		private ImageView singerPicCover;
	}
}

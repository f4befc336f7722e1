/*
 * Feeds a list view with favourite music-video entries plus a trailing footer row that asks the
 * host activity for the next page. getCount adds that footer position unless the list is empty on
 * first display or the last page has been reached, and getView binds either an entry or the footer
 * into one shared row layout. Each entry's button either opens the detail screen or asks the
 * activity to remove the favourite, depending on the current action type. Thumbnails come from
 * BitmapCenter's cache or arrive later through a callback. The activity keeps the list and flags
 * current through the setters, and only the action-type setter refreshes the rows by itself.
 */
package cn.com.galvevio.mv.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.FavItem;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.ui.FavoriteActivity;
import cn.com.galvevio.mv.ui.ListDataActivity;
import cn.com.galvevio.mv.ui.MvInfoActivity;

import java.util.List;

public class FavListAdapter extends BaseAdapter {

	/**
	 * Host activity, used to inflate rows, start the detail screen and remove favourites.
	 */
	private FavoriteActivity context;
	private List<FavItem> favList;
	private FavoriteActivity.ItemActionType itemAction;
	private boolean isLastPage;
	/**
	 * True until the first bind of a footer position; while true and the list is empty, getCount
	 * adds no footer.
	 */
	private boolean initFlag;
	/**
	 * Set when the footer is tapped and cleared by the activity through setLoaddingState; while it
	 * is true, more taps do not request another page.
	 */
	private boolean isLoadding;

	/**
	 * Decoded once per adapter and shared by every row rather than decoded on each bind.
	 */
	private BitmapDrawable item_bg;
	private BitmapDrawable default_pic;
	private BitmapDrawable item_cover;
	private BitmapDrawable view_pic;
	private BitmapDrawable remove_pic;

	public FavListAdapter(FavoriteActivity context, List<FavItem> favList,
			FavoriteActivity.ItemActionType itemAction) {
		this.context = context;
		this.favList = favList;
		this.itemAction = itemAction;
		this.isLastPage = false;
		this.initFlag = true;

		/*
		 * init default pic
		 */
		Resources res = context.getResources();
		item_bg = new BitmapDrawable(BitmapFactory.decodeResource(res,
				R.drawable.bg_mv_item));
		default_pic = new BitmapDrawable(BitmapFactory.decodeResource(res,
				R.drawable.loading_mv));
		item_cover = new BitmapDrawable(BitmapFactory.decodeResource(res,
				R.drawable.bg_mv_item_cover));
		view_pic = new BitmapDrawable(BitmapFactory.decodeResource(res,
				R.drawable.btn_info_view));
		remove_pic = new BitmapDrawable(BitmapFactory.decodeResource(res,
				R.drawable.btn_remove));
	}

	@Override
	public int getCount() {
		int count = favList.size();
		// && binds tighter than ||, so isLastPage alone also drops the footer. Example: 3 items
		// with more pages expected gives 4, position 3 being the footer; 0 items before any footer
		// bind gives 0, so nothing shows.
		if (initFlag && count == 0 || isLastPage) {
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
		// A recycled view without a holder tag is inflated again rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mv_item_layout, null);

			holder = new ViewHolder();
			holder.itemLayout = (LinearLayout) convertView
					.findViewById(R.id.mvinfo_item_layout);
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

			holder.singerPic.setImageDrawable(default_pic);
			holder.singerPicCover.setImageDrawable(item_cover);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions past the data are the footer; the shared layout hides its entry part and shows
		// its footer part.
		if (position < favList.size()) {
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.moreLayout.setVisibility(View.GONE);
			final FavItem favItem = favList.get(position);
			final MvItem mvItem = favItem.mvItem;
			holder.mvName.setText(mvItem.title);
			holder.singerName.setText(mvItem.singerName);
			setImage(holder.singerPic, mvItem.pic);

			/*
			 * if ItemActionType is Info, need to start the mv info activity
			 * else need to remove the item from fav list view
			 */

			if (itemAction == FavoriteActivity.ItemActionType.TYPE_INFO) {
				holder.infoBtn.setBackgroundDrawable(view_pic);
				// The listener is replaced on every bind, so a recycled row never keeps the
				// previous item's action.
				holder.infoBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, MvInfoActivity.class);
						intent.putExtra("mvItem", mvItem);
						context.startActivity(intent);
					}
				});
			} else {
				holder.infoBtn.setBackgroundDrawable(remove_pic);
				holder.infoBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the favourite's id goes back; the activity decides how the list
						// changes.
						context.removeItem(favItem.getId());
					}
				});
			}
		} else {
			holder.itemLayout.setVisibility(View.GONE);
			// Whichever branch runs, the first footer bind clears initFlag, so from then on
			// getCount includes a footer until the last page is flagged.
			if (initFlag && favList.size() == 0) {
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
				// A recycled footer bound while a page is loading shows the loading text again.
				if (isLoadding) {
					moreText.setText("加载中...");
				} else {
					moreText.setText(R.string.more);
					proBar.setVisibility(View.GONE);
				}
				holder.moreLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("loadding", "" + isLoadding);
						// The flag stops duplicate page requests from repeated taps, but the
						// loading text and bar are still shown on every tap.
						if (!isLoadding) {
							isLoadding = true;
							((ListDataActivity) context).getMoreListData();
						}
						moreText.setText("加载中...");
						proBar.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		return convertView;
	}

	public void setImage(final ImageView view, final String imgUrl) {
		// The placeholder stays until a cached or downloaded bitmap replaces it.
		view.setImageResource(R.drawable.loading_mv);
		// A late picture is shown only if the view has not been bound to another one since.
		view.setTag(imgUrl);
		HttpRequestCallback callback = new HttpRequestCallback() {

			@Override
			public void onDataReturned(UIData uiData) {
				if (uiData.getDataSet() != null) {
					byte[] data = (byte[]) uiData.getDataSet();
					// Cached even when the view has moved on, so later binds of the same URL find
					// it in the cache.
					BitmapCenter.addBitmapToCache(context, data, imgUrl);
					if (imgUrl.equals(view.getTag()))
						BitmapCenter.setImageBitmap(context, view, imgUrl, null);
				} else if (imgUrl.equals(view.getTag())) {
					view.setImageResource(R.drawable.loading_mv);
				}
			}
		};

		// A non-null bitmap is shown at once; with null, the view keeps the placeholder set above.
		Bitmap bitmap = BitmapCenter.getImageBitmap(context, imgUrl, callback);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	public void setLastPageFlag(Boolean isLastPageFlag) {
		this.isLastPage = isLastPageFlag;
	}

	public void updateMvList(List<FavItem> mvList) {
		// Only swaps the list reference; counts and rows change on the next notifyDataSetChanged.
		this.favList = mvList;
	}

	public void setLoaddingState(boolean isLoadding) {
		this.isLoadding = isLoadding;
	}

	public void updateItemAction(FavoriteActivity.ItemActionType itemAction) {
		this.itemAction = itemAction;
		// Rebinds visible rows so their buttons switch icon and click action at once.
		this.notifyDataSetChanged();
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

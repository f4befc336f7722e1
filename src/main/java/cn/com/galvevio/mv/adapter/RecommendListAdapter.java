/*
 * Builds a list whose row 0 is a swipeable poster carousel of focusList items and whose later rows
 * each show one mvList item. getView inflates a single layout holding both row kinds and toggles
 * which part is visible. When row 0 is bound with posters, initImageSwitcher looks up the carousel
 * views into adapter fields, then updateFocusSection draws indicator dots and calls showImage.
 * Touches on the switcher move curIndex through showNextView and showPreviousView, and each call
 * runs showImage, which shows a cached bitmap or a progress bar until the download callback
 * arrives. The play, name and tap handlers read curIndex when they fire, so they act on the poster
 * currently shown.
 */
package cn.com.galvevio.mv.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.ui.MvInfoActivity;
import cn.com.galvevio.mv.util.MVUtils;

import java.util.List;

/**
 * Adapter of Recommend List, it has Focus section(ImageSwitcher),
 * and the following data items,
 * it uses LayoutInflater to inflate the layout of each Item.
 *
 */
public class RecommendListAdapter extends BaseAdapter{

	/**
	 * focusList feeds the carousel in row 0 and mvList feeds rows 1 onward; curIndex is the
	 * focusList index of the poster on screen, shared by the touch, click and download handlers.
	 */
	private List<MvItem> focusList;
	private List<MvItem> mvList;
	private Context context;
	private int curIndex = 0;
	/**
	 * X coordinate of the last ACTION_DOWN on the switcher, compared with the ACTION_UP position
	 * to pick the swipe direction.
	 */
	private float xDown;
	boolean isFactorySetted = false;
	/**
	 * These carousel views stay null until row 0 is bound with a non-empty focusList, so
	 * updateFocusSection and showImage cannot run before that.
	 */
	private LinearLayout focusTabsLayout;
	private TextView mvName;
	private TextView singerName;
	private ImageSwitcher imgSwitcher;
	private ImageView playBtn;
	
	private LinearLayout nameLayout;
	private ProgressBar probar;
	private GestureDetector detector;
	
	private BitmapDrawable item_bg;
    private BitmapDrawable default_pic;
    private BitmapDrawable item_cover;
    private BitmapDrawable view_pic;
    
	/**
	 * The four resource bitmaps are decoded once here and shared by every row, so getView does no
	 * decoding per row.
	 */
	public RecommendListAdapter(List<MvItem> focusList,List<MvItem> mvList,Context context){
		this.focusList = focusList;
		this.mvList  = mvList;
		this.context = context;
		final Resources res = this.context.getResources();
        item_bg = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.bg_mv_item));
        default_pic = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.loading_mv));
        item_cover = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.bg_mv_item_cover));
        view_pic = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.btn_info_view));
		
		
	}
	@Override
	public int getCount() {
		
		// The extra row is the carousel at position 0; for example, 5 mvList items give 6 rows.
		return mvList.size() + 1;
	}

	@Override
	public Object getItem(int index) {
		
		return index;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		 
		ViewHolder holder = null;
		if(view == null || view.getTag() == null){	//if the view is null or the view's tag is null, the tag(holder) is created again
			
			view = LayoutInflater.from(context).inflate(R.layout.recommend_item_layout, null);
			holder = new ViewHolder();
			
			holder.focusLayout =(RelativeLayout) view.findViewById(R.id.recommend_focus_layout);
	        holder.itemLayout =(LinearLayout)view.findViewById(R.id.mvinfo_item_layout);
	        holder.itemInfoBtn=(ImageView)view.findViewById(R.id.mvinfo_info_btn);
	        holder.itemPic =(ImageView)view.findViewById(R.id.mvinfo_item_pic);
	        holder.singerPicCover =(ImageView)view.findViewById(R.id.mvinfo_item_cover);
	        
	        holder.itemMvName =(TextView) view.findViewById(R.id.mvinfo_item_mvname);
	        holder.itemSingerName =(TextView) view.findViewById(R.id.mvinfo_item_singername);
	        
	        // These placeholder images are set only when a view is first inflated; item rows
	        // replace itemPic through setImage on every bind.
	        holder.itemInfoBtn.setBackgroundDrawable(view_pic);
	        holder.itemPic.setImageDrawable(default_pic);
	        holder.singerPicCover.setImageDrawable(item_cover);
	        view.setTag(holder);
	        
		}else{//if the view"s tag is not null,we get the holder.
			holder = (ViewHolder) view.getTag();
		}
        
		if(position == 0){	//the first position, setting the FocusItem
			// One layout holds both row kinds, and only one is shown at a time.
			holder.focusLayout.setVisibility(View.VISIBLE);
			holder.itemLayout.setVisibility(View.GONE);
			// With an empty focusList the carousel area stays visible but is never initialized,
			// and no listeners are attached.
			if(focusList.size() > 0){
				// Every bind of row 0 runs this again, which rebuilds the dots and reloads the
				// poster at curIndex.
				initImageSwitcher(	holder.focusLayout);
				
				// curIndex is read when the click happens, so the button plays the poster shown at
				// that moment, not the one shown at bind time.
				playBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//第几个海报，负责打开对应的MV播放
						MvItem mvItem = focusList.get(curIndex);
						MVUtils.openVideoPlayer(context, mvItem.ipadUrl);
					}
				});
				
				//show the activity of MV info
				nameLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 跳出到一个新的界面
						MvItem mvItem = focusList.get(curIndex);
						Intent intent = new Intent(context,MvInfoActivity.class);
						intent.putExtra("mvItem", mvItem);
						context.startActivity(intent);
						
					}
				});
			}
			
		}else{	//others position , setting the InfoItem
			holder.focusLayout.setVisibility(View.GONE);
			holder.itemLayout.setVisibility(View.VISIBLE);

			if(mvList.size() > 0){
				// Row positions are shifted by one for the carousel; for example, row 1 shows
				// mvList.get(0).
				final MvItem mvItem = mvList.get(position - 1);
				holder.itemMvName.setText(mvItem.getTitle());
				holder.itemSingerName.setText(mvItem.getSingerName());
				// setImage tags itemPic with the URL, so a recycled row ignores a download that
				// finishes for its previous item.
				setImage(holder.itemPic,mvItem.pic);
				
				//查看详情按钮设置跳转动作
				holder.itemInfoBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// mvItem is captured per bind, so each row's info button opens its own
						// item.
						Intent intent = new Intent(context,MvInfoActivity.class);
						intent.putExtra("mvItem", mvItem);
						context.startActivity(intent);
					}
				});
			}
		}
		
		return view;
	}
	
	/**
	 * initial the Focus section(ImageSwitcher) and related  tools,
	 * and it click can go to  the video player page which play the demo of the video
	 * @param imgLayout
	 */
	private void initImageSwitcher(RelativeLayout imgLayout){
		// Fills the shared carousel fields from this row's layout; the steps after this one depend
		// on them being set.
		mvName =(TextView) imgLayout.findViewById(R.id.recommend_mv_name);
		singerName = (TextView) imgLayout.findViewById(R.id.recommend_singer_name);
		focusTabsLayout =(LinearLayout)imgLayout.findViewById(R.id.recommend_tabs_layout);
		playBtn =(ImageView)imgLayout.findViewById(R.id.recommend_play_btn);
		imgSwitcher =(ImageSwitcher)imgLayout.findViewById(R.id.recommend_img_switcher);
		probar =(ProgressBar)imgLayout.findViewById(R.id.recommend_focus_probar);
		nameLayout = (LinearLayout)imgLayout.findViewById(R.id.recommend_name_layout);
		
		// touchListener passes every switcher event to this detector, which handles single taps
		// through gestureListener.
		detector = new GestureDetector(context, gestureListener);
		// setFactory asks the factory for the switcher's two child views, and a ViewSwitcher
		// accepts no more than two. Clearing it first lets a rebind call setFactory again.
		imgSwitcher.removeAllViews();
		imgSwitcher.setFactory(new MyViewFactory());
		imgSwitcher.setOnTouchListener(touchListener);
		//设置焦点区域
		updateFocusSection(focusList);
	}
	
	/**
	 * Adds one indicator dot per focus item, with the first one selected, then fills the text from
	 * item 0. showImage then replaces the text and dot selection with those of curIndex.
	 */
	public void updateFocusSection(List<MvItem> focusList){
		//添加指示标志
        //设置第0项图片
        focusTabsLayout.removeAllViews();
        int size = focusList.size();
        for(int i=0; i<size; i++){
        	ImageView img = new ImageView(context);
        	if(i == 0){
        		img.setImageResource(R.drawable.btn_focus_selected);
        	}else{
        		img.setImageResource(R.drawable.btn_focus_unselected);
        	}
        	ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(
        			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	
        	img.setPadding(4, 2, 2, 2);
        	img.setLayoutParams(lps);
        	img.setScaleType(ImageView.ScaleType.FIT_XY);
        	focusTabsLayout.addView(img);
        }
        // An empty list leaves no dots and does not touch the text or image.
        if(size > 0){
        	mvName.setText(getMvName(focusList.get(0).title));
        	singerName.setText(focusList.get(0).singerName);
        	// Uses curIndex rather than 0, so a rebind after swiping keeps the current poster and
        	// moves the selected dot to it.
        	showImage(curIndex);
        }
     
	}
	
	//裁剪图片的标题名称
	public String getMvName(String mvName){
		String value = mvName;
		// Titles of 12 or more characters keep their first 9 plus "...". For example, a
		// 12-character title becomes 9 characters plus "...". Shorter titles stay whole.
		if(mvName.length() > 11){
			value = mvName.substring(0,9) + "...";
		}
		return value;
	}
	
	
	/**
	 * 设置传入的单个ImageView的图标,先尝试从缓存中读取，读取不到则从网络读取
	 */
	public void setImage(final ImageView view, final String imgUrl){
		// The placeholder goes in first so that a recycled view never shows the previous row's
		// picture while this one loads.
		view.setImageDrawable(default_pic);
		// A late picture is shown only if the view has not been bound to another one since.
		view.setTag(imgUrl);
		//设置回调，优先设置默认图标，再根据返回数据做进一步的设置
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				//如果网络读取到内容，就缓存到本地
				if(uiData.getDataSet()!=null){
					final byte[] data = (byte[]) uiData.getDataSet();
					// Calling run() rather than start() executes the caching on the current
					// thread, so it finishes before the display check below.
					new Thread(){

						@Override
						public void run() {
							BitmapCenter.addBitmapToCache(context,data,imgUrl);
						}
					}.run();
					// Only the view still tagged with this URL gets the picture; a view rebound
					// meanwhile keeps its newer image.
					if(imgUrl.equals(view.getTag()))
						BitmapCenter.setImageBitmap(context, view, imgUrl, null);
				}else if(imgUrl.equals(view.getTag())){
					//如果网络请求数据为空，退回为默认图片
					view.setImageDrawable(default_pic);
				}
			}
		};
	
		// A non-null result is shown at once. Otherwise the placeholder stays until the callback shows the download.
		Bitmap bitmap = BitmapCenter.getImageBitmap(context,imgUrl,callback);
		if(bitmap!=null){ //内存或SD卡存有图片就直接设置
			view.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Only the reference is replaced and the poster index goes back to the first. Nothing is
	 * redrawn here.
	 */
	public void updateFocusData(List<MvItem> newFocusList){
		this.focusList = newFocusList;
		// Resetting the index keeps it in range for a shorter list; for example, an old curIndex
		// of 4 would be past the end of a new 3-item list.
		this.curIndex = 0;
	}
	
	public void updateListData(List<MvItem> newMvList){
		// getCount reads mvList.size() on each call, so the new length takes effect at the next
		// count query.
		this.mvList = newMvList;
	}
	
	private void showImage(final int index){
		// Guards against swipe or rebind calls when no posters exist.
		if(focusList.size() == 0) return;
		resetImagesLayout(index);
		// The bar is hidden first, and setSwitcherBitmap below shows it again only if no bitmap is
		// available yet.
		probar.setVisibility(View.INVISIBLE);
		MvItem focusItem = focusList.get(index);
		mvName.setText(getMvName(focusItem.title));
		singerName.setText(focusItem.singerName);
		final String imgUrl = focusItem.pic;	//inner class must use final variable
		HttpRequestCallback imgCallback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				//如果是网络回调，进度条肯定是显示出来的，所以先去掉
				probar.setVisibility(View.GONE);
				// If uiData or its data is null, the bar stays hidden and the switcher keeps its
				// previous image.
				if(uiData!=null){
					if(uiData.getDataSet()!=null){
						//进行缓存
						final byte[] data=(byte[]) uiData.getDataSet();
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						// A poster swiped away meanwhile is only cached.
						if(index == curIndex)
							setSwitcherBitmap(bitmap);
						// The bytes are cached after they are shown, so later visits to this
						// poster load from BitmapCenter instead of the network.
						BitmapCenter.addBitmapToCache(context, data, imgUrl);
					}
				}
				
			}
		};
		
		//先尝试从缓存中读取图片，读取不到再去读网络图片
		Bitmap bitmap = BitmapCenter.getImageBitmap(context,imgUrl,imgCallback);
		// A null result shows the progress bar, which the callback above hides when the download
		// returns.
		setSwitcherBitmap(bitmap);
		
	}


	/**
	 * Draws a non-null bitmap in the switcher with the current in and out animations; a null
	 * bitmap shows the progress bar.
	 */
	protected void setSwitcherBitmap(Bitmap bitmap){
		if(bitmap!=null){
			//如果加载到图片去掉进度条
			probar.setVisibility(View.GONE);
			imgSwitcher.setImageDrawable(new BitmapDrawable(bitmap));
		}else{
			//如果没有加载到图片，展现进度条
			probar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 改变焦点section 状态
	 * @param index
	 */
	private void resetImagesLayout(int index){
		// Selects only the dot at index; an index beyond the child count leaves every dot
		// unselected.
		int size = focusTabsLayout.getChildCount();
		for(int i=0;i<size;i++){
			ImageView imgView = (ImageView)focusTabsLayout.getChildAt(i);
			if(i == index){
				imgView.setImageResource(R.drawable.btn_focus_selected);
			}else{
				imgView.setImageResource(R.drawable.btn_focus_unselected);
			}
		}
	}
	
	
	/**
	 * ImageSwitcher 触摸监听对象
	 */
	private View.OnTouchListener touchListener =new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector sees each event first, so a tap opens the player from onSingleTapUp
			// while swipes are handled below.
			detector.onTouchEvent(event);
			float x = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:	
				xDown = x;
				break;
			case MotionEvent.ACTION_UP:
				// A drag of more than 1 pixel to the right shows the previous poster, and one to
				// the left shows the next. For example, down at 100 and up at 40 gives -60 and
				// shows the next poster. Movement within 1 pixel changes nothing.
				if(x - xDown > 1){
					showPreviousView();
				}else if(x - xDown < -1){
					showNextView();
				}
			default:
				break;
			}
			
			// Returning true consumes ACTION_DOWN, which is needed for this listener to receive
			// the matching ACTION_UP.
			return true;
		}
		

		public void showNextView() {
			// Past the last poster this wraps to 0 without setting animations, so the wrap reuses
			// whichever animations were set last. For example, with 3 posters, index 2 goes to 0.
			int nextIndex = curIndex + 1;
			if(nextIndex < focusList.size()){
				curIndex = nextIndex;
				imgSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
				imgSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
				showImage(curIndex);
			}else{
				curIndex = 0;
				showImage(curIndex);
			}
		}

		// Unlike showNextView, this stops at the first poster and does not wrap.
		public void showPreviousView() {
			int preIndex =curIndex - 1;
			if(preIndex >= 0){
				curIndex = preIndex;
				imgSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
				imgSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
				showImage(curIndex);
			}
		
		}
	};
	
	/**
	 * 手势监听的处理对象
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		
		// A tap on the poster plays the item at curIndex; with no posters it only consumes the
		// tap.
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			//点击事件在这里被监听到了
			if(focusList.size() <=0) return true;
			String vidoUrl = focusList.get(curIndex).ipadUrl;
			MVUtils.openVideoPlayer(context, vidoUrl);
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(focusList!=null&&focusList.size()!=0){
				if(e1.getX()-e2.getX() > 1){
					
				}else if(e1.getX()-e2.getX()<-1){
					
				}
			}

			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			
			return false;
		}
	};
	
	/**
	 * ImageSwitcher 图片显示工厂，确保ImageSwitcher的重复使用
	 * 默认产生对应布局大小的ImageView
	 */
	class MyViewFactory implements  ViewSwitcher.ViewFactory{

		/**
		 * Each view the switcher creates fills the switcher and stretches its bitmap to fit.
		 */
		public View makeView() {
			ImageView img = new ImageView(context);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return img;
		}
	}
	
	
	/**
	 * Holds one inflated row's view lookups and is stored as that view's tag, so a recycled view
	 * skips the findViewById calls.
	 */
	class ViewHolder{
		private RelativeLayout focusLayout;				//总页面
		private LinearLayout focusTabsLayout;
		
		private LinearLayout itemLayout;				//列表Item
		private LinearLayout nameLayout;
		
		private TextView itemMvName;
		private TextView itemSingerName;
		private TextView focusMvName;
		private TextView focusSingerName;
		
		
		private ImageView itemInfoBtn;
		private ImageView playBtn;
		
		private ImageView itemPic;
		private ImageView singerPicCover;
		
		private ImageSwitcher imgSwitcher;
		private ProgressBar probar;

	    
	}


}

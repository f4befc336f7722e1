/*
 * ListView whose first header row is a pull-to-refresh panel. A drag that starts with the list at
 * its top, while no refresh is running, grows the header's top padding by half the finger's
 * travel. Releasing past the header's starting height calls prepareForRefresh and then the
 * listener. The owner must call onRefreshComplete to clear refreshing and collapse the header;
 * until then new pulls are ignored.
 */
package cn.com.galvevio.mv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.galvevio.mv.R;

/**
 * 下拉刷新列表：头部为列表第一行，下拉超过头部高度后松开即刷新
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private RelativeLayout refreshView;
	private ProgressBar refreshProgress;
	private ImageView refreshImage;
	private TextView refreshText;
	private TextView refreshUpdatedAt;

	private boolean refreshing;
	/** 下拉起点，-1表示未在下拉 */
	private float downY = -1;
	/** 下拉起点时头部的高度，下拉中头部随padding变高 */
	private int headerHeight;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		refreshProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
		refreshImage = (ImageView) refreshView.findViewById(R.id.pull_to_refresh_image);
		refreshText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
		refreshUpdatedAt = (TextView) refreshView.findViewById(R.id.pull_to_refresh_updated_at);
		addHeaderView(refreshView);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * 显示刷新中状态
	 */
	public void prepareForRefresh() {
		refreshing = true;
		refreshImage.setVisibility(View.GONE);
		refreshProgress.setVisibility(View.VISIBLE);
		refreshText.setText(R.string.refreshing_treating);
	}

	/**
	 * 刷新结束，显示更新时间
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		refreshing = false;
		refreshProgress.setVisibility(View.GONE);
		refreshImage.setVisibility(View.VISIBLE);
		refreshText.setText("下拉刷新");
		refreshUpdatedAt.setText("更新于：" + lastUpdated);
		refreshUpdatedAt.setVisibility(View.VISIBLE);
		refreshView.setPadding(0, 0, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is armed only when row 0, the header, is visible and no refresh is running;
			// otherwise -1 disables the move and up branches.
			downY = getFirstVisiblePosition() == 0 && !refreshing ? event.getY() : -1;
			// Captured at touch-down, so the threshold does not grow with the padding added during
			// the drag.
			headerHeight = refreshView.getHeight();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && event.getY() > downY) {
				// Half the travel gives resistance: a 300 px drag adds 150 px of padding.
				refreshView.setPadding(0, (int) (event.getY() - downY) / 2, 0, 0);
				refreshText.setText(isPulledEnough(event) ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && isPulledEnough(event)) {
				prepareForRefresh();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (!refreshing) {
				// Reached for an abandoned pull or a plain tap; while a refresh runs, the expanded
				// header is left as it is.
				refreshView.setPadding(0, 0, 0, 0);
			}
			downY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isPulledEnough(MotionEvent event) {
		// With a 100 px header, a 220 px drag gives 110 and triggers; 200 px gives exactly 100 and
		// does not.
		return (event.getY() - downY) / 2 > headerHeight;
	}
}

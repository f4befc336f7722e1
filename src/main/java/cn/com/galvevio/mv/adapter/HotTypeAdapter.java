/*
 * Adapts an array of ranking-type labels into a list with one button per label. Tapping a button
 * passes that label's index to the owning HotMvActivity's refreshListData, so the label order must
 * match the order that method expects. Recycled rows keep their inflated view, and only the text
 * and the listener are reset.
 */
package cn.com.galvevio.mv.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.ui.HotMvActivity;

/**
 * 热门排行类型列表，选中一项即刷新排行
 */
public class HotTypeAdapter extends BaseAdapter {

	private HotMvActivity activity;
	private String[] typeLabels;

	public HotTypeAdapter(HotMvActivity activity, String[] typeLabels) {
		this.activity = activity;
		this.typeLabels = typeLabels;
	}

	@Override
	public int getCount() {
		return typeLabels.length;
	}

	@Override
	public Object getItem(int position) {
		return typeLabels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.hot_type_item_layout, null);
		}
		Button typeBtn = (Button) view.findViewById(R.id.hot_type_item_btn);
		typeBtn.setText(typeLabels[position]);
		// A new listener is set on every bind, so a recycled button refreshes with the position it
		// now shows, not the one it was first made for.
		typeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.refreshListData(position);
			}
		});
		return view;
	}
}

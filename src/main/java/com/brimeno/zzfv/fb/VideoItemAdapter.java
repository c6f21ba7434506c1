/*
 * Shows a list of FBVideoInfo entries as RecyclerView rows with thumbnail, title, time and length.
 * A row click plays the click sound and passes the row's adapter position to the
 * VideoAnalizeSupport given at construction. appendData adds a page to the list, while updateData
 * swaps in the caller's list; both redraw the whole list.
 */
package com.brimeno.zzfv.fb;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.android.utils.NumberUtils;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.VideoAnalizeSupport;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.vo.FBVideoInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class VideoItemAdapter extends
		RecyclerView.Adapter<VideoItemAdapter.ViewHolder> {

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public ImageView imageView;
		public TextView lblTimeLength;
		public TextView lblTitle;
		public TextView lblMessage;

		public ViewHolder(View parent) {
			super(parent);
			imageView = (ImageView) parent.findViewById(android.R.id.icon);
			lblTimeLength = (TextView) parent.findViewById(R.id.lbl_timelength);
			lblTitle = (TextView) parent.findViewById(R.id.lbl_title);
			lblMessage = (TextView) parent.findViewById(R.id.lbl_message);
			parent.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			view.playSoundEffect(SoundEffectConstants.CLICK);
			// The position is the row's index in items, which callers can read through getItems.
			analyzer.analyze(getAdapterPosition());
		}

	}

	private VideoAnalizeSupport analyzer;
	private List<FBVideoInfo> items = new ArrayList<FBVideoInfo>();
	private ImageOptions imageOptions;
	private SuperRecyclerView recyclerView;

	public VideoItemAdapter(VideoAnalizeSupport analyzer, SuperRecyclerView recyclerView) {
		this.analyzer = analyzer;
		this.recyclerView = recyclerView;
		// Thumbnail size is given in dp and converted to pixels, so images load at the same
		// on-screen size on any density. The default video drawable shows while loading and when
		// loading fails.
		int width = DensityUtil.dip2px(DeployConf.THUMBNAIL_WIDTH);
		int height = DensityUtil.dip2px(DeployConf.THUMBNAIL_HEIGHT);
		imageOptions = new ImageOptions.Builder()
				.setFailureDrawableId(R.drawable.core_default_video)
				.setLoadingDrawableId(R.drawable.core_default_video)
				.setSize(width, height).build();
	}

	/**
	 * Adds after the existing rows, as when the next page arrives, and redraws every row rather
	 * than only the new range.
	 */
	public void appendData(List<FBVideoInfo> array) {
		items.addAll(array);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public List<FBVideoInfo> getItems() {
		return items;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		FBVideoInfo item = items.get(position);
		holder.lblTitle.setText(item.getTitle());
		holder.lblMessage.setText(item.getTime());
		// Duration is kept in milliseconds, so 12500 becomes 12 seconds before formatting; integer
		// division drops the fraction.
		holder.lblTimeLength.setText(NumberUtils.getLengthDesc(item.getDuration() / 1000));
		x.image().bind(holder.imageView, item.getThumbnail(), imageOptions);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_listitem,
				parent, false);
		return new ViewHolder(view);
	}

	public void updateData(List<FBVideoInfo> array) {
		// Keeps the caller's list itself rather than a copy, so later appendData calls add into
		// that same list.
		items = array;
		notifyDataSetChanged();
	}
}

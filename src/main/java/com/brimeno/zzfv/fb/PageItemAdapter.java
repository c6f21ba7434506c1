/*
 * Lists pages as numbered titles, each with a 50dp picture drawn to the left of its text. The
 * placeholder is set at once and the picture is fetched by xUtils from the page's URL; a tag check
 * drops results meant for a row that has since been reused. Tapping a row asks PagesFragment to
 * show that page's videos.
 */
package com.brimeno.zzfv.fb;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.view.PagesFragment;
import com.brimeno.zzfv.vo.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PageItemAdapter extends RecyclerView.Adapter<PageItemAdapter.ViewHolder> {
	
    /**
     * Replaced by updateData; getItems hands out this same list, not a copy.
     */
    private List<PageInfo> pages = new ArrayList<>();
    private PagesFragment pagesFragment;
	private SuperRecyclerView recyclerView;
    private ImageOptions imageOptions;

	public PageItemAdapter(PagesFragment fragment, SuperRecyclerView recyclerView) {
		this.pagesFragment = fragment;
		this.recyclerView = recyclerView;
    	// Both sizes come from 50dp; the same default head image serves for loading and for
    	// failure.
    	int imgWidth = DensityUtil.dip2px(50);
    	int imgHeight = DensityUtil.dip2px(50);
		this.imageOptions = new ImageOptions.Builder()
			 .setSize(imgWidth, imgHeight)
			 .setLoadingDrawableId(R.drawable.default_userhead)
			 .setFailureDrawableId(R.drawable.default_userhead)
			 .build();
	}

	@Override
	public int getItemCount() {
		return pages.size();
	}

	public List<PageInfo>getItems() {
		return pages ;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int pos) {
		
		PageInfo pi = pages.get(pos);
		// Numbering is one-based: position 0 with the name "Foo" becomes "<b>1. </b>Foo", and the
		// name is parsed as HTML too.
		String prefix = "<b>" + (pos + 1) + ". </b>";
		String name = pi.getName();
		Spanned sname = Html.fromHtml(prefix + name);
		
        holder.lblTitle.setText(sname);
        
        final String picUrl = pi.getPicUrl();
        // The placeholder needs explicit bounds because setCompoundDrawables, unlike the
        // WithIntrinsicBounds variant, draws nothing without them.
        Drawable defImg = x.app().getResources().getDrawable(R.drawable.default_userhead);
        defImg.setBounds(0, 0, imageOptions.getWidth(), imageOptions.getHeight());
        holder.lblTitle.setCompoundDrawables(defImg, null, null, null);
        // The row's current picture URL: a late load for an earlier page is not shown.
        holder.lblTitle.setTag(picUrl);
        // An empty or null URL leaves the placeholder in place.
        if(!TextUtils.isEmpty(picUrl)) {
        	
        	Callback.CommonCallback<Drawable> cb = new Callback.CommonCallback<Drawable>() {

				@Override
				public void onSuccess(Drawable result) {
					if(result != null && picUrl.equals(holder.lblTitle.getTag())) {
						// Loaded pictures get the same bounds as the placeholder so they take the
						// same space.
						result.setBounds(0, 0, imageOptions.getWidth(), imageOptions.getHeight());
		        		holder.lblTitle.setCompoundDrawables(result, null, null, null);
					}
				}

				// Cancel and error both leave the placeholder showing.
				@Override
				public void onCancelled(Callback.CancelledException cex) {
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
				}

				@Override
				public void onFinished() {
				}
        	};
        	
        	x.image().loadDrawable(picUrl, imageOptions, cb);
        }
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_listitem, parent, false);
        return new ViewHolder(itemView);
	}

	public void updateData(List<PageInfo> items) {
		this.pages = items;
		notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		
        public TextView lblTitle;
        public ViewHolder(View itemView) {
            super(itemView);
            lblTitle = (TextView) itemView.findViewById(R.id.lbl_title);
            itemView.setOnClickListener(this);
        }

		@Override
		public void onClick(View v) {
			v.playSoundEffect(SoundEffectConstants.CLICK);
			// Opens the videos of the page at the row's current adapter position.
			pagesFragment.viewPageVideos(getAdapterPosition());
		}
    }
}

/*
 * Shows friends in a RecyclerView, each row a numbered name with a bold prefix and the friend's
 * picture as a left icon. A default head image is set at once and replaced when xUtils finishes
 * loading the picture URL, if the row still shows that friend. Tapping a row tells the owning
 * fragment which position was chosen.
 */
package com.brimeno.zzfv.fb;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.view.FriendsFragment;
import com.brimeno.zzfv.vo.FriendInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FriendItemAdapter extends RecyclerView.Adapter<FriendItemAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView lblTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            lblTitle = (TextView) itemView.findViewById(R.id.lbl_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            // The position is read at tap time, so it reflects moves since binding; RecyclerView
            // gives NO_POSITION (-1) when the row currently has none.
            fragment.viewFriendVideos(getAdapterPosition());
        }
    }

    private List<FriendInfo> friends;
    private FriendsFragment fragment;
    private ImageOptions imageOptions;
    private SuperRecyclerView recyclerView;

    public FriendItemAdapter(FriendsFragment fragment, SuperRecyclerView recyclerView) {
        friends = new ArrayList<>();
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        // Logo sizes are dp; e.g. 50 dp at density 2.0 become 100 px, used both to size loaded
        // images and to bound the icons.
        int width = DensityUtil.dip2px(DeployConf.USER_LOGO_WIDTH);
        int height = DensityUtil.dip2px(DeployConf.USER_LOGO_HEIGHT);
        // Loading and failure drawables are both the default head image.
        imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.default_userhead)
                .setFailureDrawableId(R.drawable.default_userhead)
                .setSize(width, height)
                .build();
    }

    @Override
    public FriendItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_listitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendItemAdapter.ViewHolder holder, int position) {
        FriendInfo f = friends.get(position);
        // Numbering is one-based: position 0 shows "1. " in bold, then the name.
        Spanned title = Html.fromHtml(String.format("<b>%s. </b>%s", position+1, f.getName()));
        holder.lblTitle.setText(title);
        final String picUrl = f.getPicUrl();
        final ViewHolder thisHolder = holder;
        // Reset to the default first so a recycled row never keeps the previous friend's picture.
        Drawable drawable = x.app().getResources().getDrawable(R.drawable.default_userhead);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to the logo
        // size first; unset bounds would draw nothing.
        drawable.setBounds(0, 0, imageOptions.getWidth(), imageOptions.getHeight());
        holder.lblTitle.setCompoundDrawables(drawable, null, null, null);
        // The row's current picture URL: a late load for an earlier friend is not shown.
        holder.lblTitle.setTag(picUrl);
        // Empty or null URLs keep the default image and start no load.
        if (!TextUtils.isEmpty(picUrl)) {
            x.image().loadDrawable(picUrl, imageOptions, new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable drawable) {
                    // A null result also leaves the default image.
                    if (drawable != null && picUrl.equals(thisHolder.lblTitle.getTag())) {
                        drawable.setBounds(0, 0, imageOptions.getWidth(), imageOptions.getHeight());
                        thisHolder.lblTitle.setCompoundDrawables(drawable, null, null, null);
                    }
                }

                // Errors and cancellation leave the default image in place.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    /**
     * Returns the live list; changes to it are not shown until notifyDataSetChanged is called.
     */
    public List<FriendInfo> getItems() {
        return friends;
    }

    public void updateData(List<FriendInfo> objs) {
        // Keeps the caller's list itself, not a copy, and rebinds all rows.
        friends = objs;
        notifyDataSetChanged();
    }
}

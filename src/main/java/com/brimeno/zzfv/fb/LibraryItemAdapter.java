/*
 * Shows the local video library in a RecyclerView: each row gets a title, time and resolution, a
 * duration, a thumbnail and a delete button behind a confirm dialog. Thumbnails for .3gp and .mp4
 * come from the local loader. For other files, when the external player is enabled and installed,
 * a service request goes out and the answer comes back through thumbnailReceiver, so
 * registerReceiver and unRegisterReceiver must be called in pairs. Both paths find the target
 * ImageView by tagging it with the video id. Deletion runs DeleteVideoTask on a pool, and the
 * handler reacts to R.id.video_deleted by restoring the row and then reporting failure or
 * refreshing the fragment.
 */
package com.brimeno.zzfv.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.data.MediaThumbnailImageLoader;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.MediaUtils;
import com.brimeno.android.utils.NumberUtils;
import com.brimeno.android.vo.MediaInfo;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.conf.SettingsConf;
import com.brimeno.zzfv.utils.PlaylistPlayer;
import com.brimeno.zzfv.view.LibraryFragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.DensityUtil;

public class LibraryItemAdapter extends RecyclerView.Adapter<LibraryItemAdapter.ViewHolder> {
	
    /**
     * Decodes and caches thumbnails at the size set in the constructor; the receiver also writes
     * into its cache.
     */
    private MediaThumbnailImageLoader thumbnailLoader;
	/**
	 * Replaced as a whole by updateData; starts empty so the count is zero before the first load.
	 */
	private List<MediaInfo> mediaItems = new ArrayList<>();
	/**
	 * Fixed at construction; decides whether thumbnails for other formats are requested from the
	 * external player and whether deleted files are rescanned.
	 */
	private boolean zzPlayerInstalled;
    private LibraryFragment fragment;
	private SuperRecyclerView recyclerView;

	/**
	 * Swaps the delete button for the progress view, then hands activity, holder, handler and info
	 * to DeleteVideoTask in that order; the handler reverses the swap when R.id.video_deleted
	 * arrives.
	 */
	protected void deleteVideo(ViewHolder holder, MediaInfo info) {
		holder.btnDelete.setVisibility(View.GONE);
		holder.progressView.setVisibility(View.VISIBLE);
		DeleteVideoTask deleteTask = new DeleteVideoTask();
		deleteTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, fragment.getActivity(), holder, handler, info);
	}

	/**
	 * An intent is used only if its action matches, its caller equals this app's id, its id is not
	 * negative (a missing id gives -1 and is dropped), a view with that tag is still in the list
	 * and a bitmap is attached.
	 */
	private BroadcastReceiver thumbnailReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if("com.brimeno.android.ACTION_GETTHUMBNAIL".equals(intent.getAction())) {
				String caller = intent.getStringExtra("com.brimeno.android.EXTRA_CALLER");
				if(TextUtils.equals(caller, DeployConf.getAppId())){
					int videoId = intent.getIntExtra("com.brimeno.android.EXTRA_ID", -1);
					if(videoId >= 0){
						// The tag is the boxed video id set in onBindViewHolder, so a recycled row
						// now showing another video is not found and not overwritten.
						ImageView imgView = (ImageView) recyclerView.findViewWithTag(videoId);
						if(imgView != null) {
							Bitmap bitmap = (Bitmap) intent.getParcelableExtra("com.brimeno.android.EXTRA_THUMB");
							if(bitmap != null) {
								// Same thumbnail size and quality as the loader built in the
								// constructor. It is cached so later binds of this id reuse it.
								Bitmap sizedBmp = MediaUtils.normalizeBitmap(bitmap, DensityUtil.dip2px(DeployConf.THUMBNAIL_WIDTH), DeployConf.THUMBNAIL_PERCENT);
								thumbnailLoader.putCache(videoId, sizedBmp);
								imgView.setImageBitmap(sizedBmp);
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Runs on the looper of the thread that built the adapter. Both outcomes bring the delete
	 * button back; nothing happens once the activity is gone or finishing.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
    		Activity activity;
    		switch(msg.what) {
    		case R.id.video_deleted:
    			DataWrapper data = (DataWrapper) msg.obj;
    			if(data != null && data.holder != null) {
    				activity = fragment.getActivity();
    				if(activity != null && !activity.isFinishing()) {
    	    			ViewHolder holder = data.holder;
    	    			holder.progressView.setVisibility(View.GONE);
    	    			holder.btnDelete.setVisibility(View.VISIBLE);
    	    			// A null info in the result marks a failed delete.
    	    			if(data.info == null) {
    	    				Snackbar.make(
										  activity.findViewById(android.R.id.content), 
										  R.string.error_delete_video, 
										  Snackbar.LENGTH_SHORT
						).show();
    	    			}else{
    	    				// On success the list is reloaded through the fragment rather than the
    	    				// row being removed here.
    	    				fragment.performRefresh();
    	    				// The removed path is passed on for a scan only when the external
    	    				// player is in use.
    	    				if(zzPlayerInstalled) {
								String dataPath = data.info.getDataPath();
								PlaylistPlayer.scanFile(activity, dataPath);
    	    				}
    	    			}
    				}
    			}
    			break;
    		}
    	}
	};
	

	/**
	 * Needs the fragment attached, since getActivity() is dereferenced for the loader and the
	 * settings.
	 */
	public LibraryItemAdapter(LibraryFragment fragment, SuperRecyclerView recyclerView) {
		this.fragment = fragment;
		this.recyclerView = recyclerView;
		int imgSize = DensityUtil.dip2px(DeployConf.THUMBNAIL_WIDTH);
		int quality = DeployConf.THUMBNAIL_PERCENT;
    	this.thumbnailLoader = new MediaThumbnailImageLoader(this.fragment.getActivity(), imgSize, quality);
    	String useZZPlayer = new SettingsConf(this.fragment.getActivity().getApplicationContext()).getUseZZPlayer();
    	// True only when the setting is not "none" and the player is found; with the setting
    	// "none" the result is false and installation is not checked.
    	this.zzPlayerInstalled = !"none".equals(useZZPlayer) && PlaylistPlayer.isZZPlayerIntstalled(this.fragment.getActivity());
	}

	@Override
	public int getItemCount() {
		return mediaItems.size();
	}

	/**
	 * Returns a new array, so callers can't change the adapter's list through it.
	 */
	public MediaInfo[] getItems() {
		return mediaItems.toArray(new MediaInfo[]{});
	}

	public boolean isZZPlayerIntalled() {
		return this.zzPlayerInstalled;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int pos) {
		final MediaInfo info = mediaItems.get(pos);
        holder.lblTitle.setText(info.getTitle());
        
        String desc = info.getTimeDesc() + "  " + info.getResolution();
        holder.lblMessage.setText(desc);
        holder.lblTimeLength.setText(NumberUtils.getLengthDesc(info.getDuration()));
        // The id tag lets late thumbnail results find this row's image view.
        holder.imageView.setTag(info.getId());

        Bitmap bitmap = null;
        
        String fileExt = FileUtils.getFileExtension(info.getDataPath());
        
        // Only these two extensions, compared with the leading dot, use the local decoder.
        if(".3gp".equals(fileExt) || ".mp4".equals(fileExt)) {
        	
        	// The callback looks the view up by id tag instead of using holder, so a row rebound
        	// to another video keeps its own image.
        	bitmap = thumbnailLoader.decodeThumbnail(fragment.getActivity(), info.getId(), 

			new MediaThumbnailImageLoader.ImageCallback() {
				@Override
				public void imageDecoded(Bitmap thumbnail, int imageId) {
					ImageView image = (ImageView) recyclerView.findViewWithTag(imageId);
	        		if(image != null){
	        			image.setImageBitmap(thumbnail);
	        		}
				}
			}
        	
        	);
        	
        	// When no bitmap is ready at once, a blank one fills the slot so the recycled view
        	// does not keep a previous video's picture.
        	if(bitmap != null)
        		holder.imageView.setImageBitmap(bitmap);
        	else {
        		bitmap = thumbnailLoader.createEmptyBitmap(fragment.getActivity());
        		holder.imageView.setImageBitmap(bitmap);
        	}
        }else{
        	if(this.zzPlayerInstalled) {
        		// A blank bitmap is set first so the old image is cleared while the service works.
        		holder.imageView.setImageBitmap(thumbnailLoader.createEmptyBitmap(fragment.getActivity()));
        		// other formats: ask the external player to build the thumbnail; the result arrives via thumbnailReceiver
        		Intent intent = new Intent("com.brimeno.zzplayer.ACTION_GETTHUMBNAIL");
				intent.putExtra("com.brimeno.android.EXTRA_CALLER", DeployConf.getAppId());
				intent.putExtra("com.brimeno.android.EXTRA_ID", info.getId());
				intent.putExtra("com.brimeno.android.EXTRA_URL", info.getDataPath());
				// If the service can't be started, the exception is dropped and the row keeps the
				// blank image.
				try{
					this.fragment.getActivity().startService(intent);
				}catch(Exception ex){
				}
        	}else{
        		bitmap = thumbnailLoader.createEmptyBitmap(fragment.getActivity());
        		holder.imageView.setImageBitmap(bitmap);
        	}
        }

        // Set on every bind so the dialog acts on the holder and info of the current position.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			FragmentActivity activity = fragment.getActivity();
    			if(activity != null) {
					new AlertDialog.Builder(activity)
						.setCancelable(true)
						.setTitle(R.string.app_name)
						.setMessage(R.string.confirm_delete_video)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The delete runs only after OK; cancel just closes the dialog.
								deleteVideo(holder, info);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create().show();
    			}
    		}
    	});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_listitem, parent, false);
        return new ViewHolder(itemView);
	}

	
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter("com.brimeno.android.ACTION_GETTHUMBNAIL");
		this.fragment.getActivity().registerReceiver(thumbnailReceiver , filter);
	}

    /**
     * Must follow registerReceiver on the same activity; unregistering a receiver that is not
     * registered makes Android throw IllegalArgumentException.
     */
    public void unRegisterReceiver() {
    	this.fragment.getActivity().unregisterReceiver(thumbnailReceiver);
	}
    
	/**
	 * Keeps the given list itself, not a copy, and redraws every row.
	 */
	public void updateData(List<MediaInfo> items) {
		this.mediaItems = items;
		notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		
        public ImageView imageView;
        public TextView lblTimeLength;
        public TextView lblTitle;
        public TextView lblMessage;
        public View progressView;
        public ImageButton btnDelete;
        
        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(android.R.id.icon);
            lblTimeLength = (TextView) itemView.findViewById(R.id.lbl_timelength);
            lblTitle = (TextView) itemView.findViewById(R.id.lbl_title);
            lblMessage = (TextView) itemView.findViewById(R.id.lbl_message);
            progressView = itemView.findViewById(android.R.id.progress);
            btnDelete = (ImageButton) itemView.findViewById(R.id.btn_delete);
            // Taps on the whole row play the video; the delete button has its own listener, set in
            // onBindViewHolder.
            itemView.setOnClickListener(this);
        }

		@Override
		public void onClick(View v) {
			v.playSoundEffect(SoundEffectConstants.CLICK);
			// Plays by the current adapter position, so the right item is chosen after the list
			// shifts.
			fragment.play(getAdapterPosition());
		}
    }
}

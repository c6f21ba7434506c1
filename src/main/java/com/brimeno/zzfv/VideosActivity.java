/*
 * Shows an owner's videos in a refreshable list that loads more items as the user scrolls.
 * queryVideos runs a QueryVideosTask on a shared pool, passing this activity and a Handler.
 * Results come back as a videos_queried message, which handleQueryResult appends to the adapter. A
 * refresh clears the list, cancels any running task and drops it, so the next query builds a new
 * task. A load-more request reuses the previous task through recreate. The menu switches between
 * "uploaded" and "tags" videos, and analyze hands one item to TaskManager.
 */
package com.brimeno.zzfv;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.android.DividerItemDecoration;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzfv.fb.FBVideoResult;
import com.brimeno.zzfv.fb.QueryVideosTask;
import com.brimeno.zzfv.fb.TaskManager;
import com.brimeno.zzfv.fb.VideoItemAdapter;
import com.brimeno.zzfv.vo.FBVideoInfo;

import java.util.ArrayList;

public class VideosActivity extends BaseActivity implements
		OnMoreListener, SwipeRefreshLayout.OnRefreshListener,  VideoAnalizeSupport {
	/**
	 * Without an owner id, no query ever runs; the owner name only feeds the subtitle.
	 */
	public static final String EXTRA_OWNER_ID = "com.brimeno.fvideo.EXTRA_OWNER_ID";
	public static final String EXTRA_OWNER_NAME = "com.brimeno.fvideo.EXTRA_OWNER_NAME";
	
    private SuperRecyclerView videoList;
    
    private View progressIndicator;
    
    private VideoItemAdapter adapter;
    
    private String ownerId;
    
    /**
     * queryVideos sets this to "uploaded" when it is empty; the menu switches it between
     * "uploaded" and "tags".
     */
    private String videoType;
    
    private MenuItem vtypeMenuItem;
    
    /**
     * performRefresh sets this to null; otherwise it holds the latest task, which the next query
     * derives from through recreate.
     */
    private QueryVideosTask queryTask;
    
    /**
     * Created on the thread that builds the activity, so handleQueryResult runs there and can
     * update the views.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleQueryResult(msg);
		}
    };
    
    /**
     * An AsyncTask can be executed only once, so each call needs a newly built or recreated task
     * instead of executing the old one again.
     */
    protected void queryVideos() {
    	if (TextUtils.isEmpty(ownerId)) {
    		return;
    	}
    	
    	if (TextUtils.isEmpty(videoType)) {
    		videoType = "uploaded";
    	}
    	
    	if (queryTask == null) {
    		queryTask = new QueryVideosTask(ownerId, videoType);
    	} else {
    		queryTask = queryTask.recreate();
    	}
    	
    	queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, this, handler);
    }
    
    /**
     * Messages other than videos_queried are ignored. A result arriving after the adapter is
     * cleared in place is still appended.
     */
    protected void handleQueryResult(Message msg) {
    	switch(msg.what) {
    	case R.id.videos_queried:
    		FBVideoResult result = (FBVideoResult)msg.obj;
    		if (result != null && adapter != null) {
    			adapter.appendData(result.mVideos);
    			// An empty page, such as 0 videos returned, hides the load-more spinner.
    			if (result.mVideos.size() < 1) {
    				videoList.hideMoreProgress();
    			}
    			
    			// The empty-view text shows the task's error if there is one, otherwise the
    			// no-data tip.
    			if (adapter.getItemCount() < 1) {
    				TextView tv = (TextView)(videoList.getEmptyView().findViewById(android.R.id.title));
    				if (TextUtils.isEmpty(result.mError)) {
    					tv.setText(getString(R.string.no_data_tips));
    				} else {
    					tv.setText(result.mError);
    				}
    			}
    			
    			// The adapter is attached to the list on the first delivered result and left in
    			// place afterwards.
    			if (videoList.getAdapter() == null) {
    				videoList.setAdapter(adapter);
    			}
    		}
    		break;
    	}
    }

	/**
	 * Passes progressIndicator along with the item, so the download request can use that view.
	 */
	@Override
	public void analyze(int position) {
		// The position must index adapter.getItems().
		FBVideoInfo info = adapter.getItems().get(position);
        TaskManager.sManager.requestFBVideoDownload(this, progressIndicator, info);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos);
		
		String ownerName = getIntent().getStringExtra(EXTRA_OWNER_NAME);
		if (!TextUtils.isEmpty(ownerName)) {
			String subtitle = String.format(getString(R.string.video_owner_format), ownerName);
			getSupportActionBar().setSubtitle(subtitle);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressIndicator = findViewById(R.id.progress_indicator);
		
		videoList = (SuperRecyclerView)findViewById(R.id.list);
		videoList.getRecyclerView().setHasFixedSize(true);
		
        // The adapter is created here but is attached to the list only in handleQueryResult.
        adapter = new VideoItemAdapter(this, videoList);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        videoList.setLayoutManager(lm);
		videoList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        videoList.setRefreshListener(this);
        videoList.setOnMoreListener(this);
        
        initBannerAd(LayoutInflater.from(this));
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.videos, menu);
        // Kept so that the type choices below can retitle this menu entry.
        vtypeMenuItem = menu.findItem(R.id.action_vtype);
        return true;
    }

	@Override
	public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
		// The list asks as soon as it shows its end, also while a refresh still loads the first page.
		if (queryTask == null || queryTask.getStatus() == AsyncTask.Status.FINISHED) {
			queryVideos();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		
		switch(item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		// Changing the type starts over from an empty list through performRefresh.
		case R.id.action_vtype_uploaded:
			videoType = "uploaded";
			vtypeMenuItem.setTitle(R.string.action_vtype_uploaded);
			performRefresh();
			break;
		case R.id.action_vtype_tags:
			videoType = "tags";
			vtypeMenuItem.setTitle(R.string.action_vtype_tags);
			performRefresh();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// The first load starts here, after onCreate has built the list and the adapter that
		// performRefresh uses.
		String ownerId = getIntent().getStringExtra(EXTRA_OWNER_ID);
		if (!TextUtils.isEmpty(ownerId)) {
			this.ownerId = ownerId;
			performRefresh();
		}
	}

	@Override
	public void onRefresh() {
		performRefresh();
	}
	
	/**
	 * Does nothing without an owner id. Otherwise it empties the adapter, hides the empty view,
	 * shows the refresh spinner, and cancels any live task. Setting queryTask to null makes
	 * queryVideos construct a new task rather than recreate the old one.
	 */
	public void performRefresh() {
		if (!TextUtils.isEmpty(ownerId)) {
			adapter.updateData(new ArrayList<FBVideoInfo>(0));
			videoList.getEmptyView().setVisibility(View.GONE);
			videoList.getSwipeToRefresh().setRefreshing(true);
			if (queryTask != null && !queryTask.isCancelled()) {
				queryTask.cancel(true);
			}
			queryTask = null;
			queryVideos();
		}
	}
}

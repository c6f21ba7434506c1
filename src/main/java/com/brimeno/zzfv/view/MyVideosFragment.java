/*
 * Shows the signed-in user's videos ("me") in a swipe-to-refresh list that loads more pages when
 * the user scrolls to its end. Each query runs as a QueryVideosTask on the shared thread pool, and
 * its result comes back as a videos_queried message handled in dispatchMessage. performRefresh
 * clears the list, cancels and drops the running task, and starts a new query. onMoreAsked
 * continues from the last finished task. The options menu switches videoType between "uploaded"
 * and "tags", and each switch restarts from an empty list.
 */
package com.brimeno.zzfv.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.brimeno.android.DividerItemDecoration;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.VideoAnalizeSupport;
import com.brimeno.zzfv.fb.FBVideoResult;
import com.brimeno.zzfv.fb.QueryVideosTask;
import com.brimeno.zzfv.fb.TaskManager;
import com.brimeno.zzfv.fb.VideoItemAdapter;
import com.brimeno.zzfv.vo.FBVideoInfo;

import java.util.ArrayList;

public class MyVideosFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, OnMoreListener, VideoAnalizeSupport {

	private SuperRecyclerView videoList;
	private VideoItemAdapter adapter;

	private View progressIndicator;

	private String videoType = "";
	private MenuItem typeMenuItem;

	/**
	 * Holds at most one task at a time; null only before the first query or briefly inside
	 * performRefresh.
	 */
	private QueryVideosTask queryTask;

	/**
	 * An AsyncTask instance can run only once, so a follow-up query uses the instance returned by
	 * recreate() on the last task, while a null task starts from a new QueryVideosTask for the
	 * current type.
	 */
	protected void queryVideos() {
		if (TextUtils.isEmpty(videoType)) {
			videoType = "uploaded";
		}

		if (queryTask == null) {
			queryTask = new QueryVideosTask("me", videoType);
		} else {
			queryTask = queryTask.recreate();
		}

		queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor,
				getActivity(), messageHandler);
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case R.id.videos_queried:
			FBVideoResult res = (FBVideoResult) msg.obj;
			// Results are appended, not replaced, so each page adds to the rows already shown; the
			// adapter is attached to the list only on the first result.
			if (res != null && adapter != null) {
				adapter.appendData(res.mVideos);
				if (videoList.getAdapter() == null) {
					videoList.setAdapter(adapter);
				}

				// A page with no videos hides the load-more spinner, since there is nothing
				// further to append.
				if (res.mVideos.size() < 1) {
					videoList.hideMoreProgress();
				}

				// Only a list that is still empty shows text: the task's error if it set one,
				// otherwise the no-data tip.
				if (adapter.getItemCount() < 1) {
					TextView titleText = (TextView) videoList.getEmptyView()
							.findViewById(android.R.id.title);
					if (TextUtils.isEmpty(res.mError)) {
						titleText.setText(getString(R.string.no_data_tips));
					} else {
						titleText.setText(res.mError);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void analyze(int position) {
		// position indexes the adapter's current items, so it must come from a row that is still
		// shown.
		FBVideoInfo viInfo = adapter.getItems().get(position);
		TaskManager.sManager.requestFBVideoDownload(getActivity(),
				progressIndicator, viInfo);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity activity = getActivity();

		// The adapter takes videoList, which onCreateView sets, so this step depends on
		// onCreateView having run first.
		adapter = new VideoItemAdapter(this, videoList);
		LinearLayoutManager llm = new LinearLayoutManager(activity,
				LinearLayoutManager.VERTICAL, false);
		videoList.setLayoutManager(llm);
		videoList.addItemDecoration(new DividerItemDecoration(activity,
				LinearLayoutManager.VERTICAL));
		videoList.setRefreshListener(this);
		videoList.setOnMoreListener(this);

		if (isAdded()) {
			performRefresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called and typeMenuItem stays null.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.videos, menu);

		typeMenuItem = menu.findItem(R.id.action_vtype);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_myvideos, container, false);

		progressIndicator = v.findViewById(R.id.progress_indicator);
		videoList = (SuperRecyclerView) v.findViewById(R.id.list);
		videoList.getRecyclerView().setHasFixedSize(true);

		return v;
	}

	/**
	 * A task that is pending or running means a query is still in flight, so this request is
	 * dropped instead of starting a second, overlapping query.
	 */
	@Override
	public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
		// The list asks as soon as it shows its end, also while a refresh still loads the first page.
		if (queryTask == null || queryTask.getStatus() == AsyncTask.Status.FINISHED) {
			queryVideos();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.action_vtype_uploaded:
			videoType = "uploaded";
			typeMenuItem.setTitle(R.string.action_vtype_uploaded);
			performRefresh();
			break;

		case R.id.action_vtype_tags:
			videoType = "tags";
			typeMenuItem.setTitle(R.string.action_vtype_tags);
			performRefresh();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onRefresh() {
		performRefresh();
	}

	@Override
	public void performRefresh() {
		// Clearing first and hiding the empty view keeps an old error or no-data tip from showing
		// while the new query loads.
		adapter.updateData(new ArrayList<FBVideoInfo>(0));

		videoList.getEmptyView().setVisibility(View.GONE);
		videoList.getSwipeToRefresh().setRefreshing(true);

		if (queryTask != null && queryTask.isCancelled() == false) {
			queryTask.cancel(true);
		}
		// Setting the task to null makes queryVideos build a new task instead of calling
		// recreate() on the cancelled one.
		queryTask = null;

		queryVideos();
	}

}

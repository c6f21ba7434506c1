/*
 * Lists the download manager's tasks in a vertical list and keeps each row in step with its task.
 * onStart gets the DownloadManager from DownloadService, registers a receiver for three task
 * broadcasts and fills the list, while onStop unregisters it and calls the manager's
 * checkStopService. Each ViewHolder binds one DownloadInfo, hands itself to the manager through
 * switchViewHolder so that task's callbacks redraw it, and wires delete and pause/resume buttons.
 * refreshList reads the full array from the manager and replaces the adapter's data.
 * downloadManager is only assigned in onStart, so refreshList and the button handlers depend on
 * onStart having run first.
 */
package com.brimeno.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.android.download.DownloadInfo;
import com.brimeno.android.download.DownloadManager;
import com.brimeno.android.download.DownloadService;
import com.brimeno.android.download.DownloadState;
import com.brimeno.android.download.DownloadViewHolder;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DownloadFragment extends Fragment {
	
	protected class DownloadAdapter extends RecyclerView.Adapter<ViewHolder> {
    	/**
    	 * Starts as an empty array so getItemCount returns 0 before the first updateData.
    	 */
    	private DownloadInfo[] downloads = new DownloadInfo[0];
    	
    	public int getItemCount() {
    		return downloads.length;
    	}

    	public void onBindViewHolder(ViewHolder holder, int position) {
    		holder.update(downloads[position]);
    	}

    	@Override
    	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    		// create a new view
    		View v = LayoutInflater.from(parent.getContext())
    				.inflate(R.layout.view_notification, parent, false);
    		return new ViewHolder(v);
    	}
    	
    	/**
    	 * Replaces the whole array and redraws every row; there is no per-item diffing.
    	 */
    	public void updateData(DownloadInfo[] downloads) {
    		this.downloads = downloads;
    		notifyDataSetChanged();
    	}	
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements DownloadViewHolder {
		public ImageButton mButtonDelete;
		public ImageButton mButtonPause;
		private DownloadInfo downloadInfo;
		
		public ProgressBar mProgress;
		public TextView mTextViewName;
		public TextView mTextViewStatus;
		
		public ViewHolder(View v) {
			super(v);
			
			mTextViewName = (TextView) v.findViewById(R.id.txt_name);
			mTextViewStatus = (TextView) v.findViewById(R.id.txt_status);
			mProgress = (ProgressBar) v.findViewById(android.R.id.progress);
			
			mButtonPause = (ImageButton) v.findViewById(R.id.btn_pause);			
			mButtonDelete = (ImageButton) v.findViewById(R.id.btn_delete);
		}

		@Override
		public DownloadInfo getDownloadInfo() {
			return downloadInfo;
		}

		/**
		 * Each of the six download callbacks ignores its arguments and redraws the row from the
		 * stored DownloadInfo.
		 */
		public void onCancelled(Callback.CancelledException cex) {
			update(downloadInfo);
		}

		public void onError(Throwable ex, boolean isOnCallback) {
			update(downloadInfo);
		}

		public void onLoading(long total, long current) {
			update(downloadInfo);
		}

		public void onStarted() {
			update(downloadInfo);
		}

		public void onSuccess(File result) {
			update(downloadInfo);
		}

		public void onWaiting() {
			update(downloadInfo);
		}

		/**
		 * A null info leaves the row unchanged. Otherwise the holder stores info and re-registers
		 * with the manager, which rebinds a recycled holder to its new task.
		 */
		public void update(final DownloadInfo info) {
			if (info != null) {
				downloadInfo = info;
				downloadManager.switchViewHolder(info, this);
				DownloadState state = info.getState();
				
				// WAITING hides the pause button and shows indeterminate progress.
				if (state == DownloadState.WAITING) {
					mButtonPause.setVisibility(View.GONE);
					mProgress.setIndeterminate(true);
				} else {
					mProgress.setIndeterminate(false);
					// ERROR shows retry, STOPPED shows resume and STARTED shows pause; any other
					// state keeps whatever image the button last had.
					if (state == DownloadState.ERROR) {
						mButtonPause.setImageResource(R.drawable.core_btn_retry);						
					} else if (state == DownloadState.STOPPED) {
						mButtonPause.setImageResource(R.drawable.core_btn_resume);
					} else if (state == DownloadState.WAITING || state == DownloadState.STARTED) {
						mButtonPause.setImageResource(R.drawable.core_btn_pause);
					}
					mButtonPause.setVisibility(View.VISIBLE);
				}

				mTextViewName.setText(info.getLabel());
				mTextViewStatus.setText(info.getDownloadStatusDesc(x.app()));

				// Max is fixed at 100, so getProgress is read as a percentage; for example, 45
				// fills 45 of 100.
				mProgress.setMax(100);
				mProgress.setProgress(info.getProgress());

				// Both listeners are replaced on every update and capture this call's info, so a
				// recycled row acts on its latest task.
				mButtonDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A DbException from removal is ignored; the temp file is still deleted
						// and the list refreshed.
						try {
							downloadManager.removeDownload(info);
						} catch (DbException ignored) {
						}
						downloadManager.delTempFile(info);
						refreshList();
					}
				});
				
				mButtonPause.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DownloadState state = info.getState();
						
						// ERROR and STOPPED restart the task with its stored settings and this
						// holder as the receiver of callbacks; STARTED and WAITING stop it. Any
						// other state does nothing.
						switch (state) {
						case ERROR:
						case STOPPED:
							try {
								downloadManager.startDownload(info.getUrl(), info.getLabel(), info.getFileSavePath(), info.isAutoResume(), info.isAutoRename(), info.isAllowScanner(), ViewHolder.this);
							} catch (DbException e) {
								// Shows a long toast saying the download could not be added.
								Toast.makeText(x.app(), "添加下载失败", Toast.LENGTH_LONG).show();
							}
							break;
						case STARTED:
						case WAITING:
							downloadManager.stopDownload(info);
							break;
						}
					}
				});				
			}
		}
	}

	private class DownloadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Changed and complete broadcasts refresh and close the host activity once the list is
			// empty; status-changed only refreshes.
			if ("com.brimeno.android.download.ACTION_TASK_CHAGED".equals(intent.getAction()) 
					|| "com.brimeno.android.download.ACTION_TASK_COMPLETE".equals(intent.getAction())) {				
				refreshList();
				if (adapter.getItemCount() < 1) {
					getActivity().finish();
				}
				
			} else if ("com.brimeno.android.download.ACTION_TASK_STATUS_CHANGED".equals(intent.getAction())){
				refreshList();
			}
		}
	}
	
	private DownloadBroadcastReceiver downloadReceiver;
	private DownloadManager downloadManager;
	private SuperRecyclerView recyclerView;
	private DownloadAdapter adapter;
	
	protected void refreshList() {
		DownloadInfo[] downloads = downloadManager.getDownloadInfos();
		adapter.updateData(downloads);
		// The adapter is attached on the first refresh, not in onCreateView, so the list first
		// shows with data already set.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(adapter);
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_download, container, false);
		// The layout's root view is itself the SuperRecyclerView.
		recyclerView = (SuperRecyclerView) view;
		
		adapter = new DownloadAdapter();
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		
		return view;
	}
	
    @Override
    public void onStart() {
        super.onStart();

        // Fetched on every onStart, using the application context.
        downloadManager = DownloadService.getDownloadManager(getActivity().getApplicationContext());

        downloadReceiver = new DownloadBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.brimeno.android.download.ACTION_TASK_CHAGED");
        filter.addAction("com.brimeno.android.download.ACTION_TASK_STATUS_CHANGED");
        filter.addAction("com.brimeno.android.download.ACTION_TASK_COMPLETE");
        // Paired with unregisterReceiver in onStop, so broadcasts arrive only while the fragment
        // is started.
        getActivity().registerReceiver(downloadReceiver, filter);
                
        refreshList();
    }
    
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(downloadReceiver);
		// Runs after unregistering, once this screen stops showing downloads.
		downloadManager.checkStopService();
	}
}

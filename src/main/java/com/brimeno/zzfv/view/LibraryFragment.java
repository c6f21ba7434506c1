/*
 * Lists media downloaded into the configured cache path and plays them. scanMedias starts
 * ScanMediaTask with the activity, messageHandler and cache path. The result arrives as
 * media_scanned in dispatchMessage and goes to the adapter, while media_changed triggers a new
 * scan. Between onStart and onStop, a receiver listens for media-scan-complete broadcasts and
 * rescans when the saved file lies under the cache path. play picks a player from the use-player
 * setting and the file extension.
 */
package com.brimeno.zzfv.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.android.DividerItemDecoration;
import com.brimeno.android.VideoPlayerActivity;
import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.MediaInfo;
import com.brimeno.zzfv.MainApplication;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.conf.SettingsConf;
import com.brimeno.zzfv.fb.LibraryItemAdapter;
import com.brimeno.zzfv.utils.PlaylistPlayer;

import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private class DownloadedBroadcastReceiver extends BroadcastReceiver {
            
        /**
         * Read once when the receiver is built; onStart builds a new receiver on each start, so a
         * changed cache path takes effect at the next start.
         */
        private String cachePath = new SettingsConf(getActivity().getApplicationContext()).getCachePath();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brimeno.android.download.ACTION_MEDIASCAN_COMPLETE".equals(action)) {
                String filePath = intent.getStringExtra("file_save_path");
                // Broadcasts without a saved path are ignored.
                if (TextUtils.isEmpty(filePath)) {
                    return;
                }
                
                // A prefix match, so only files saved under the cache directory trigger a rescan.
                if (filePath.startsWith(cachePath)) {
                    performRefresh();
                    
                    if (adapter.isZZPlayerIntalled()) {
                        // The file is also passed to PlaylistPlayer.scanFile when the adapter
                        // reports the external player installed.
                        PlaylistPlayer.scanFile(context, filePath);
                    }
                }
            }
            
        }
        
    }

    private SuperRecyclerView recyclerView;

    private LibraryItemAdapter adapter;

    private DownloadedBroadcastReceiver downloadReceiver;

    private ScanMediaTask scanTask;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case R.id.media_changed:
            scanMedias();
            break;
                    
        case R.id.media_scanned:
            @SuppressWarnings("unchecked")
            List<MediaInfo> result = (List<MediaInfo>) msg.obj;
            // A null result leaves the adapter's data as it is and only notifies the list; the
            // adapter is attached on the first non-null result.
            if (result != null && adapter != null) {
                adapter.updateData(result);
                
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
            break;     
            
        default:
            break;
        }
    }

    @Override
    public boolean isNeedLogin() {
        // Unlike the base default, this screen reports no login requirement.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so recyclerView is set. The adapter must exist before
        // performRefresh, because scanMedias does nothing without one.
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        adapter = new LibraryItemAdapter(this, recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        
        recyclerView.setRefreshListener(this);
        if (isAdded()) {
            performRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_library, container,
                false);
        recyclerView = (SuperRecyclerView) root.findViewById(R.id.list);
        recyclerView.getRecyclerView().setHasFixedSize(true);
        
        return root;
    }

    @Override
    public void onRefresh() {
        performRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Both receivers registered here are unregistered in onStop, so the two methods must stay
        // paired.
        adapter.registerReceiver();
        
        IntentFilter filter = new IntentFilter(
                "com.brimeno.android.download.ACTION_MEDIASCAN_COMPLETE");
        downloadReceiver = new DownloadedBroadcastReceiver();
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        
        adapter.unRegisterReceiver();
        
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void performRefresh() {
        scanMedias();
    }

    public void play(int position) {
        MediaInfo mediaInfo = adapter.getItems()[position];
        SettingsConf settingsConf = new SettingsConf(getActivity().getApplicationContext());
        String userZZPlayer = settingsConf.getUseZZPlayer();
        // With "all", every file goes to the external player if it is installed; otherwise the
        // user is prompted to download it.
        if ("all".equals(userZZPlayer)) {
            if (PlaylistPlayer.isZZPlayerIntstalled(getActivity())) {
                MainApplication.getApplication().getPlayer().play(getActivity(), adapter.getItems(), position);
            } else {
                PlaylistPlayer.promptForDownloadZZPlayer(getActivity());
            }
        } else {
            String extension = FileUtils.getFileExtension(mediaInfo.getDataPath());
            // .mp4 and .3gp files use the built-in player regardless of the setting unless it is
            // "all". Other files open by content URI with "none" or in the external player with
            // "flvonly"; any other setting does nothing.
            if (".mp4".equalsIgnoreCase(extension) || ".3gp".equalsIgnoreCase(extension)) {
                Intent playerIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MediaInfo[] medias = adapter.getItems();
                ArrayList<IVideo> medias2 = new ArrayList<IVideo>(
                        medias.length);
                // Rotates the list so that the tapped item comes first: with 5 items and position
                // 2 the order is 2, 3, 4, 0, 1, and playback starts at index 0.
                for (int i = position; i < medias.length; i++) {
                    medias2.add(medias[i]);
                }
                for (int i = 0; i < position; i++) {
                    medias2.add(medias[i]);
                }
                // The playlist is handed to the player through static fields, which must be set
                // before the activity starts.
                VideoPlayerFragment.Playlist.sVideos = medias2;
                VideoPlayerFragment.Playlist.sCurrentIndex = 0;
                startActivity(playerIntent);
            } else if ("none".equals(userZZPlayer)) {
                try {
                    Uri uri = Uri.parse(mediaInfo.getContentUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                } catch (Exception e) {

                }
            } else if ("flvonly".equals(userZZPlayer)) {
                //FLVOnly
                if (PlaylistPlayer.isZZPlayerIntstalled(getActivity())) {
                    MainApplication.getApplication().getPlayer().play(getActivity(), adapter.getItems(), position);
                } else {
                    PlaylistPlayer.promptForDownloadZZPlayer(getActivity());
                }
            }
        }
    }

    public void scanMedias() {
        // Does nothing until onActivityCreated has built the adapter.
        if (adapter != null) {
            SettingsConf settingsConf = new SettingsConf(getActivity().getApplicationContext());
            // Read fresh on every scan, unlike the receiver's copy.
            String cachePath = settingsConf.getCachePath();
            
            if ((scanTask != null) && (!scanTask.isCancelled())) {
                scanTask.cancel(true);
            }
            
            // Clears the list and hides the empty view while the spinner shows, so stale items or
            // a no-data tip do not appear during the scan.
            adapter.updateData(new ArrayList<MediaInfo>());
            recyclerView.getEmptyView().setVisibility(View.GONE);
            
            recyclerView.getSwipeToRefresh().setRefreshing(true);
            
            scanTask = new ScanMediaTask();
            scanTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, getActivity(), messageHandler, cachePath);
        }
    }

}

/*
 * Lists the quality variants of one video, one row each, with a play button and a cache button
 * labelled with the variant's name and size. Cache builds download metadata and hands it to the
 * task manager. Play picks an external player, the built-in player or a system viewer from the
 * use-player setting and the file extension. Both then notify the optional listener with the row
 * position and whether it was a download.
 */
package com.brimeno.zzfv.fb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brimeno.android.VideoPlayerActivity;
import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.NumberUtils;
import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.Video;
import com.brimeno.zzfv.MainApplication;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.conf.SettingsConf;
import com.brimeno.zzfv.utils.PlaylistPlayer;
import com.brimeno.zzfv.vo.FBVideoInfo;
import com.brimeno.zzfv.vo.VideoQualityInfo;

import java.util.ArrayList;

public class ChoiceItemAdapter extends BaseAdapter {

    /**
     * position is the row index; isDownload is true after a cache click and false after a play
     * click.
     */
    public interface ChoiceItemSelectedListener {
        void onSelected(int position, boolean isDownload);
    }
    private Activity activity;
    private FBVideoInfo videoInfo;
    private LayoutInflater inflater;
    private ChoiceItemSelectedListener listener;

    public ChoiceItemAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * updateData must run before the list asks for rows, since the count and items read videoInfo
     * directly.
     */
    @Override
    public int getCount() {
        return videoInfo.getQalities().length;
    }

    @Override
    public Object getItem(int position) {
        return videoInfo.getQalities()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.quality_listitem, parent, false);

        ImageButton btnPlay = (ImageButton) convertView.findViewById(R.id.btn_play);
        Button btnCache = (Button) convertView.findViewById(R.id.btn_cache);
        // Row label: the quality, or the video title when the quality is empty, plus the
        // extension, e.g. quality 720p and .mp4 give 720p.mp4.
        VideoQualityInfo vq = videoInfo.getQalities()[position];
        String title;
        if (TextUtils.isEmpty(vq.getQuality())) {
            title = videoInfo.getTitle();
        } else {
            title = vq.getQuality();
        }
        title += vq.getFileExt();
        // With a known size the label gains it in brackets, formatted by NumberUtils; zero or
        // negative sizes show the label alone.
        if (vq.getSize() > 0) {
            btnCache.setText(String.format("%s (%s)", title, NumberUtils.getSizeDesc(vq.getSize())));
        } else {
            btnCache.setText(title);
        }
        // position is final, so each click handler captures the row it was bound for; a recycled
        // view gets new handlers on its next bind.
        btnCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadQuality(position);
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playQuality(position);
            }
        });

        return convertView;
    }

    /**
     * Builds metadata from both the video and the chosen variant, queues the download, then
     * notifies the listener.
     */
    protected void downloadQuality(int position) {
        String title = FileUtils.processPathChar(videoInfo.getTitle());
        // The title is shortened for a file name: path characters are processed, it is cut to 25
        // characters, then trailing dots are dropped, e.g. a cut ending in "Clip..." becomes
        // "Clip".
        if (title.length() > 25) {
            title = title.substring(0, 25);
        }
        while (title.endsWith(".")) {
            title = title.substring(0, title.length() - 1);
        }
        VideoQualityInfo vq = videoInfo.getQalities()[position];
        MediaFileMetaData metadata = new MediaFileMetaData();
        metadata.setFileExt(vq.getFileExt());
        metadata.setLength(videoInfo.getDuration());
        metadata.setQuality(vq.getQuality());
        metadata.setSize(vq.getSize());
        metadata.setThumbnail(videoInfo.getThumbnail());
        // Saved title is the short title, then " - quality" when the quality is not empty, then
        // the extension: Clip - 720p.mp4, or Clip.mp4 with no quality.
        metadata.setTitle(String.format("%s%s", title, ("".equals(vq.getQuality())?"":" - " + vq.getQuality()) + vq.getFileExt()));
        metadata.setUrl(vq.getUrl());
        // Start to download.
        TaskManager.sManager.addDownloadTask(activity, metadata);

        if (listener != null) {
            listener.onSelected(position, true);
        }
    }

    protected void playQuality(int position) {
        // Same title shortening as downloadQuality.
        String title = FileUtils.processPathChar(videoInfo.getTitle());
        if (title.length() > 25) {
            title = title.substring(0, 25);
        }
        while (title.endsWith(".")) {
            title = title.substring(0, title.length() - 1);
        }
        VideoQualityInfo vq = videoInfo.getQalities()[position];
        SettingsConf settings = new SettingsConf(activity.getApplicationContext());
        String useZZPlayer = settings.getUseZZPlayer();
        // With all, every format goes to the external player when it is installed; otherwise the
        // user is prompted to install it and nothing plays.
        if (SettingsConf.USE_ZZPLAYER_ALL.equals(useZZPlayer)) {
            if (PlaylistPlayer.isZZPlayerIntstalled(activity.getApplicationContext())) {
                String sVideoTitle = String.format("%s%s", title, ("".equals(vq.getQuality()) ? "" : " - " + vq.getQuality()) + vq.getFileExt());
                MainApplication.getApplication().getPlayer().playUrl(activity, vq.getUrl(), sVideoTitle);
            } else {
                PlaylistPlayer.promptForDownloadZZPlayer(activity);
            }
        } else {

            // Otherwise .mp4 and .3gp, in any letter case, play in the built-in player, with a
            // one-item playlist set in shared static fields before the activity starts.
            if (".mp4".equalsIgnoreCase(vq.getFileExt()) || ".3gp".equalsIgnoreCase(vq.getFileExt())) {
                String sVideoTitle = String.format("%s%s", title, ("".equals(vq.getQuality()) ? "" : " - " + vq.getQuality()) + vq.getFileExt());
                // Play with the built-in video player.
                Video videoInfo = new Video();
                videoInfo.setTitle(sVideoTitle);
                videoInfo.setUrl(vq.getUrl());
                ArrayList<IVideo> videos = new ArrayList<IVideo>(1);
                videos.add(videoInfo);
                VideoPlayerFragment.Playlist.sVideos = videos;
                VideoPlayerFragment.Playlist.sCurrentIndex = 0;
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                activity.startActivity(intent);
            } else {
                // For other formats, none hands the URL to any app that can view it, and flvonly
                // uses the external player or prompts for it; any other stored value plays
                // nothing.
                if (SettingsConf.USE_ZZPLAYER_NONE.equals(useZZPlayer)) {
                    // Any failure, such as no app being able to open the URL, is told and
                    // nothing plays.
                    try {
                        Uri uri = Uri.parse(vq.getUrl());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(activity, R.string.error_play_video, Toast.LENGTH_SHORT).show();
                    }
                } else if (SettingsConf.USE_ZZPLAYER_FLVONLY.equals(useZZPlayer)) {
                    if (PlaylistPlayer.isZZPlayerIntstalled(activity)) {
                        String sVideoTitle = String.format("%s%s", title, ("".equals(vq.getQuality()) ? "" : " - " + vq.getQuality()) + vq.getFileExt());
                        MainApplication.getApplication().getPlayer().playUrl(activity, vq.getUrl(), sVideoTitle);
                    } else {
                        PlaylistPlayer.promptForDownloadZZPlayer(activity);
                    }
                }
            }
        }

        // Reached on every branch, including prompts and failures, so the listener learns of the
        // choice, not of playback.
        if (listener != null) {
            listener.onSelected(position, false);
        }
    }

    /**
     * Keeps the passed object, not a copy, and redraws every row.
     */
    public void updateData(FBVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        notifyDataSetChanged();
    }

    public FBVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public ChoiceItemSelectedListener getListener() {
        return listener;
    }

    public void setListener(ChoiceItemSelectedListener listener) {
        this.listener = listener;
    }

}

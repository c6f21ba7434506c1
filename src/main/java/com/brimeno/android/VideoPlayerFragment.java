/*
 * Plays a static playlist of IVideo items in a CustomVideoView with a MediaController and a title
 * popup. play(int) loads the current entry, either directly or after the static
 * VideoPlayPauseListener's prepareStart, which can load at once or report back later through
 * VideoPreparedListener. Completion and errors move to the next video or call finish, which
 * notifies the listener and clears the playlist. The playback position is kept in currentPosition
 * from onStop to onStart and through saved instance state. onCreateView must build the views
 * before onStart calls play.
 */
package com.brimeno.android;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeno.android.vo.IVideo;
import com.brimeno.android.widget.CustomVideoView;

import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class VideoPlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, CustomVideoView.PlayPauseListener {
	
	/**
	 * Reports the result of a deferred prepareStart: onPrepared replaces the video's URL and loads
	 * it, onError skips ahead or finishes.
	 */
	public static interface VideoPreparedListener {
		public void onError(String errorMessage);
		public void onPrepared(String url);
	}
	
	public static interface VideoPlayPauseListener {
		public boolean prepareStart(VideoPlayerFragment fragment, IVideo video, VideoPreparedListener listener);
		public void onVideoPlay(VideoPlayerFragment fragment, IVideo video);
		public void onVideoPause(VideoPlayerFragment fragment, IVideo video);
		public void onStop(VideoPlayerFragment fragment, IVideo video);
		public void onFinish(IVideo video);
		public void initalize(VideoPlayerFragment fragment);
	}
	
	/**
	 * Static state shared by every instance of the fragment; it outlives fragment recreation and
	 * is cleared only by reset.
	 */
	public static class Playlist {
		public static int sCurrentIndex = 0;
		public static ArrayList<IVideo> sVideos = new ArrayList<IVideo>();
		
		public static IVideo getCurrentVideo() {
			IVideo video;
			
			// An out-of-range index, including any index on an empty list, gives null, which
			// callers treat as nothing to play.
			if (sCurrentIndex >= 0 && sCurrentIndex < sVideos.size()) {
				video = sVideos.get(sCurrentIndex);
			} else {
				video = null;
			}
			
			return video;
		}
		
		public static boolean hasNext() {
			// With 3 videos, index 1 gives true and index 2 false; on an empty list size minus 1
			// is -1, so it gives false.
			return sCurrentIndex < sVideos.size() - 1;					
		}
		
		public static boolean isCurrentLocalVideo() {
			return isLocalVideo(getCurrentVideo());
		}
		
		public static boolean isLocalVideo(IVideo video) {
			boolean isLocal = false;
			
			if (video != null) {
				String uri = video.getUrl();
				isLocal = uri != null && (uri.startsWith("/") || uri.startsWith("file://") || uri.startsWith("content://"));				
			}
			
			return isLocal;
		}
		
		/**
		 * Wraps to the start: with 3 videos, index 2 becomes 0.
		 */
		public static void moveNext() {
			if (sCurrentIndex < sVideos.size() - 1) {
				sCurrentIndex++;
			} else {
				sCurrentIndex = 0;
			}
		}
		
		/**
		 * Wraps to the end; on an empty list the index becomes -1 and getCurrentVideo returns
		 * null.
		 */
		public static void movePrev() {
			if (sCurrentIndex > 0) {
				sCurrentIndex--;
			} else {
				sCurrentIndex = sVideos.size() - 1;
			}
		}
		
		public static void reset() {
			sCurrentIndex = 0;
			sVideos.clear();
		}
	}
	
	/**
	 * Static, so one listener serves every instance of the fragment.
	 */
	private static VideoPlayPauseListener listener;
	public static VideoPlayPauseListener getVideoPlayPauseListener() {
		return listener;
	}
	public static void setVideoPlayPauseListener(VideoPlayPauseListener _listener) {
		listener = _listener;
	}
	
	private PopupWindow popupWindow;
	private TextView titleView;

	protected CustomVideoView videoView;
	protected ProgressBar progressBar;

    protected MediaController mediaController;
    
    protected int currentPosition = 0;
    
    /**
     * Seeks to playPosition in milliseconds; playback itself starts in onPrepared.
     */
    protected void loadVideo(IVideo video, int playPosition) {
		videoView.setVideoURI(Uri.parse(video.getUrl()));
		videoView.seekTo(playPosition);
    }
    
    /**
     * Returns true only when another video was started. onError returns this value, so false
     * leaves the error to VideoView's default handling.
     */
    protected boolean playNextOrFinish() {
    	boolean playing;
    	
    	if (Playlist.hasNext()) {
    		playNext();
    		playing = true;
    	} else {
    		progressBar.setVisibility(View.GONE);
   			finish();
   			playing = false;
    	}
    	
    	return playing;
    }
    
    /**
     * The listener is told about the current video before reset empties the playlist. Hiding the
     * controller also dismisses the title popup through the overridden hide.
     */
    public void finish() {
    	mediaController.hide();
    	
    	VideoPlayPauseListener listener = getVideoPlayPauseListener();
    	IVideo video = Playlist.getCurrentVideo();
    	if (listener != null && video != null) {
    		listener.onFinish(video);
    	}
    	
    	Playlist.reset();
    }
    
    public CustomVideoView getVideoView() {
    	return videoView;
    }
    
    @Override
    public void onCompletion(MediaPlayer player) {
    	VideoPlayPauseListener listener = getVideoPlayPauseListener();
    	IVideo video = Playlist.getCurrentVideo(); 
    	if (listener != null && video != null) {
    		listener.onStop(this, video);
    	}
    		
    	// Unlike playNextOrFinish, this path leaves the progress bar's visibility unchanged.
    	if (Playlist.hasNext()) {
    		playNext();
    	} else {
    		finish();
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videoplayer, container, false);
        
        final FragmentActivity activity = getActivity();
        
        videoView = (CustomVideoView) view.findViewById(R.id.core_videoview);
        videoView.setPlayPauseListener(this);

        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        
        // Inflated separately and shown in the popup whenever the controller shows.
        View titleLayout = inflater.inflate(R.layout.mediacontrollertitle, container, false);  
        
        popupWindow = new PopupWindow(activity);
    	popupWindow.setFocusable(false);  
    	popupWindow.setBackgroundDrawable(null);  
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setAnimationStyle(android.R.style.Animation);      	
    	popupWindow.setContentView(titleLayout);
    	popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);  
    	popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);     	
    	
    	titleView = (TextView)titleLayout.findViewById(R.id.lbl_video_title);
    	
        // 创建一个控制器给videoView
        // 这个控制器提供了播放／暂停／停止／前进／后退等按钮
        // 它继承于FrameLayout
        mediaController = new MediaController(activity) {
        	@Override
        	public boolean dispatchKeyEvent(KeyEvent event) {
        		// Back finishes the playlist and still passes the event on, so the default back
        		// handling runs too.
        		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
        			finish();
        		}
        		
        		return super.dispatchKeyEvent(event);
        	}
        	
        	@Override
        	public void hide() {
        	    super.hide();
        	    // An IllegalArgumentException from dismissing is ignored so hide always completes.
        	    try {
        	    	popupWindow.dismiss();
        	    } catch (IllegalArgumentException ex) {}
        	}  
  
        	@Override   
        	public void show(int timeout) {
        	    super.show(timeout);
        	    
        	    // After the controls appear, the title popup is placed at the video view's
        	    // top-left corner on screen.
        	    setWindowLayoutType();
        	    int[] locations = new int[2];
        	    videoView.getLocationOnScreen(locations);
        	    
        	    Rect anchorRect = new Rect(locations[0], locations[1],  
        	    		locations[0] + videoView.getWidth(), locations[1] + videoView.getHeight());  
        	    
        	    popupWindow.showAtLocation(videoView, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.top);
        	}   
        }; 
        
        // Prev/next buttons appear only when the playlist holds more than one video when the view
        // is created; the first listener passed is the next handler.
        if (Playlist.sVideos.size() > 1) {
	        mediaController.setPrevNextListeners(new View.OnClickListener() {
	            public void onClick(View v) {
	            	playNext();
	            }
	        }, new View.OnClickListener() {
	            public void onClick(View v) {
	            	playPrev();
	            }
	        });        	
        }
        
        // 设置videoView的控制器
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(this);

        // Reset first so a fresh view starts at 0 unless saved state holds a position.
        currentPosition = 0;
        if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("videoPosition");
		}

        // Called once per view creation, after the player and controller are wired.
        VideoPlayPauseListener listener = getVideoPlayPauseListener();
        if (listener != null) {
        	listener.initalize(this);
        }
        
		return view;
    }
    
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
    	return playNextOrFinish();
    }
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button finishes the playlist and still passes the item on to the superclass.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onPrepared(MediaPlayer player) {
    	progressBar.setVisibility(View.GONE);
    	videoView.start();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the position captured in onStop, or the value restored earlier.
		outState.putInt("videoPosition", currentPosition);
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	// videoView is null when no view was created; otherwise playback resumes at the stored
    	// position.
    	if (videoView != null) {
    		play(currentPosition);
    	}
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The position is saved while playing or paused; while loading, the earlier value stays.
        if( videoView!=null && (videoView.isPlaying() || videoView.getCurrentPosition() > 0) ) {
            currentPosition = videoView.getCurrentPosition();
            // Releases the player; onStart reloads the video from currentPosition.
            videoView.stopPlayback();
        }
    }
    
	@Override
	public void onVideoPause() {
		IVideo video = Playlist.getCurrentVideo();
		VideoPlayPauseListener listener = getVideoPlayPauseListener();
    	if (video != null && listener != null ) {
    		listener.onVideoPause(this, video);
    	}
	}

	@Override
	public void onVideoPlay() {
		IVideo video = Playlist.getCurrentVideo();
		VideoPlayPauseListener listener = getVideoPlayPauseListener();
		if (video != null && listener != null) {
	    	listener.onVideoPlay(this, video); 
    	}
	}
  
    public void play(final int playPosition) {
        final IVideo video = Playlist.getCurrentVideo();
        // No current video, such as an empty or reset playlist, finishes instead of playing.
        if (video == null) {
        	finish();
        	return;
        }

        if (videoView.isPlaying()) {
      		videoView.stopPlayback();
      	}

    	titleView.setText(video.getTitle());
        progressBar.setVisibility(View.VISIBLE);
        
        VideoPlayPauseListener listener = getVideoPlayPauseListener();
    	// Without a listener the URL is used as is and loaded immediately.
    	if (listener == null) {
    		loadVideo(video, playPosition);
    		return;
    	}
    	
    	// True loads at once; false waits for the callback to load the video or skip past it.
    	boolean prepared = listener.prepareStart(VideoPlayerFragment.this, video, new VideoPreparedListener() {
			@Override
			public void onError(String errorMessage) {
				playNextOrFinish();
			}
			
			@Override
			public void onPrepared(String url) {
				// The URL is replaced on the IVideo itself, so it stays in the playlist entry.
				video.setUrl(url);
        		loadVideo(video, playPosition);
			}
		});
    	
    	if (prepared) {
    		loadVideo(video, playPosition);
    	}
    }
    
    public void playNext() {
    	// Moving past the last video wraps to the first; the new video always starts at 0.
    	Playlist.moveNext();
    	play(0);
    }
    
    public void playPrev() {
    	Playlist.movePrev();
    	play(0);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setWindowLayoutType() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    try{
		    	videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		        // setWindowLayoutType is not public API on older platforms, so it is invoked via reflection
		        Method method_setWindowLayoutType = PopupWindow.class.getMethod("setWindowLayoutType", int.class);
		        method_setWindowLayoutType.invoke(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		    }catch(Exception e){
		    }
		}
    }
}

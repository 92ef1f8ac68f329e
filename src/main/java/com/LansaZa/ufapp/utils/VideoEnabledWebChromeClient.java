package com.LansaZa.ufapp.utils;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.LansaZa.ufapp.widget.CustomWebView;

/**
 * Moves the web view's full-screen video view into activityVideoView and back. isVideoFullscreen
 * stays true from a handled onShowCustomView until onHideCustomView.
 */
@SuppressWarnings({"unused"})
public class VideoEnabledWebChromeClient extends WebChromeClient implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private View activityNonVideoView;
	private ViewGroup activityVideoView;
	private View loadingView;
	private CustomWebView webView;
	private boolean isVideoFullscreen; // Indicates if the video is being displayed using a custom view (typically full-screen)
	private FrameLayout videoViewContainer;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	/**
	 * Builds a video enabled WebChromeClient.
	 * @param activityNonVideoView A View in the activity's layout that contains every other view that should be hidden when the video goes full-screen.
	 * @param activityVideoView A ViewGroup in the activity's layout that will display the video. Typically you would like this to fill the whole layout.
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = null;
		this.webView = null;
		this.isVideoFullscreen = false;
	}

	/**
	 * Builds a video enabled WebChromeClient.
	 * @param activityNonVideoView A View in the activity's layout that contains every other view that should be hidden when the video goes full-screen.
	 * @param activityVideoView A ViewGroup in the activity's layout that will display the video. Typically you would like this to fill the whole layout.
	 * @param loadingView A View to be shown while the video is loading (typically a progress bar). Will be shown only when needed.
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
		this.webView = null;
		this.isVideoFullscreen = false;
	}
	
	/**
	 * Builds a video enabled WebChromeClient.
	 * @param activityNonVideoView A View in the activity's layout that contains every other view that should be hidden when the video goes full-screen.
	 * @param activityVideoView A ViewGroup in the activity's layout that will display the video. Typically you would like this to fill the whole layout.
	 * @param loadingView A View to be shown while the video is loading (typically a progress bar). Will be shown only when needed.
	 * @param webView The owner web view. Passing it lets the page notify the web view when the video ends.
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, CustomWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
		this.webView = webView;
		this.isVideoFullscreen=false;
	}

	/**
	 * Indicates if the video is being displayed using a custom view (typically full-screen)
	 * @return true it the video is being displayed using a custom view (typically full-screen)
	 */
	public boolean isVideoFullscreen() {
		return isVideoFullscreen;
	}

	/**
	 * Set the callback that will be notified when the fullscreen is diplayed/hidden
	 * @param callback the callback that will be notified when the fullscreen is diplayed/hidden
	 */
	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		// Returning true marks page console messages as handled, so they are not logged by the
		// WebView, including the console.log calls in onHideCustomView.
		return true;
	}
	
 	@Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
		// Views that are not a FrameLayout are ignored, and their callback is never invoked.
		if (view instanceof FrameLayout) {
			FrameLayout frameLayout = (FrameLayout) view;
			// Taken before the container is re-parented below.
			View focusedChild = frameLayout.getFocusedChild();

			// Save video related variables
			if(isVideoFullscreen) {
				callback.onCustomViewHidden();
				return;
			}

			this.isVideoFullscreen=true;
			this.videoViewContainer=frameLayout;
			this.videoViewCallback=callback;

			// Add the video view and show it
			activityVideoView.removeAllViews();
			activityVideoView.addView(videoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			activityVideoView.setVisibility(View.VISIBLE);
			activityVideoView.bringToFront();

			// Native playback: onPrepared hides the loading view and onCompletion leaves full
			// screen.
			if (focusedChild instanceof VideoView) {
				// android.widget.VideoView
				VideoView videoView = (VideoView) focusedChild;

				// Handle all the required events
				videoView.setOnPreparedListener(this);
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);

				videoView.start();
			}
			else if(webView != null && webView.getSettings().getJavaScriptEnabled()){
				// Run javascript code that detects the video end and notifies the Javascript interface
				String js = "javascript:";
				js += "_ytrp_html5_video = document.getElementsByTagName('video')[0];";
				js += "if (_ytrp_html5_video !== undefined) {";
					js += "function _ytrp_html5_video_ended() {";
						js += "_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);";
						// Expects the page to expose an object named _VideoEnabledWebView. The
						// listener removes itself, so the notification fires at most once per
						// video.
						js += "_VideoEnabledWebView.notifyVideoEnd();";
					js += "}";
					js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
				js += "}";
				webView.loadUrl(js);
			}

			// Notify full-screen change
			if(toggledFullscreenCallback != null) {
				toggledFullscreenCallback.toggledFullscreen(true);
			}
		}
	}
	
	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// The requested orientation is ignored.
		onShowCustomView(view, callback);
	}
	
	@Override
	public void onHideCustomView() {
		// Any exception is swallowed here, including one from loadUrl when no web view was passed
		// to the constructor; by then the state is already reset.
		try {
			// Hide the custom view.
			if (isVideoFullscreen) {
				activityVideoView.setVisibility(View.GONE);

				// Remove the custom view
				activityVideoView.removeAllViews();
				// Call back
				if (videoViewCallback != null)
					videoViewCallback.onCustomViewHidden();

				// Reset video related variables
				isVideoFullscreen = false;
				videoViewContainer = null;
				videoViewCallback = null;

				// Notify full-screen change
				if (toggledFullscreenCallback != null) {
					toggledFullscreenCallback.toggledFullscreen(false);
				}

				//Resume video playing
				String js = "javascript:{";
				//pause video
				js += "html5Video = document.getElementsByTagName('video')[0];";
				js += "console.log(\"Starting JS\");";
				js += "if (html5Video !== undefined) {";
				//Play video again
				js += "if (html5Video.paused !== true){";
				// Steps a playing video back one second and resumes it 500 ms later; a paused
				// video is left alone.
				js += "html5Video.pause();";
				js += "html5Video.currentTime = html5Video.currentTime - 1;";
				js += "console.log(\"paused\");";
				js += "function onCanPlayCallBack(){";
				js += "html5Video.play();";
				js += "console.log(\"onCanPlayCallBack executed\");";
				js += "};";
				js += "setTimeout(onCanPlayCallBack, 500);";
				js += "};";
				js += "};";
				js += "console.log(\"JS finished running\");";
				js += "}";
				webView.loadUrl(js);
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Shown here and hidden again in onPrepared for native playback.
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			return loadingView;
		}
		else {
			return super.getVideoLoadingProgressView();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, which leaves full screen.
        return false;
    }

	// Returns true when the back press was used to leave full screen, false when the caller should
	// handle it.
	public boolean onBackPressed() {
		if (this.isVideoFullscreen) {
			this.onHideCustomView();
			return true;
		} else {
			return false;
		}
	}
}

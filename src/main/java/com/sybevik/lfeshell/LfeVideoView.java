package com.sybevik.lfeshell;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.MediaController;

import java.util.Map;

/**
 * interface LfeVideoView.
 *
 * Abstraction to be implemented by different Video implementations.
 *
 */
public interface LfeVideoView {

	void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

	void start();

	void stopPlayback();

	boolean requestFocus();

	void setMediaController(MediaController mediaController);

	/**
	 * Returns true when the event is consumed, as View.onTouchEvent does.
	 */
	boolean onTouchEvent(MotionEvent motionEvent);

	/**
	 * initialize with the hosting activity.
	 *
	 * @param activity context
	 */
	void init(Activity activity);

	void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setFitsSystemWindows(boolean enabled);

    /**
     * Takes View.SYSTEM_UI_FLAG_ bits, the values View.setSystemUiVisibility accepts.
     */
    void setSystemUiVisibility(int visibility);

	void setVisibility(int visibility);

	void setVideoURI(Uri uri, Map<String, String> headers);

}
